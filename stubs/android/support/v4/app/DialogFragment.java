// Stand-in for the support library's DialogFragment (android.support.v4.app.DialogFragment): a
// fragment that shows the dialog from onCreateDialog while it is started, hears it cancelled
// (onCancel), and is removed when the dialog is dismissed.
package android.support.v4.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment implements DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
    private Dialog dialog;
    private boolean cancelable = true;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity());
    }

    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (dialog == null) {
            dialog = onCreateDialog(null);
            dialog.setCancelable(cancelable);
            dialog.setOnDismissListener(this);
            dialog.setOnCancelListener(this);
        }
        dialog.show();
    }

    @Override
    public void onStop() {
        super.onStop();
        dialog.hide();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Dialog d = dialog;
        dialog = null;
        if (d != null) {
            d.dismiss();
        }
    }

    @Override
    public void onCancel(DialogInterface d) {
    }

    @Override
    public void onDismiss(DialogInterface d) {
        if (dialog != null && manager != null) {
            manager.beginTransaction().remove(this).commit();
        }
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
    }

    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * This only removes the fragment. The library's dismiss first dismisses the dialog itself;
     * here that waits until onDestroyView runs.
     */
    public void dismiss() {
        if (manager != null) {
            manager.beginTransaction().remove(this).commit();
        }
    }
}
