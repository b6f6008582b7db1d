/*
 * Shows a help page in a web view under a toolbar, which becomes the hosting activity's action
 * bar. newInstance stores the URL in the arguments. onCreateView binds the views with ButterKnife,
 * loads that URL and shows the toolbar's loading indicator until the web view client reports the
 * page finished. An always-shown menu item opens the help screen.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.util.FLWebViewClient;
import flipboard.util.HelpshiftHelper;

public class WebHelpFragment extends FlipboardFragment {
    FLToolbar toolbar;
    FLWebView webView;

    /**
     * The argument key must match the one read back in onCreateView; the URL is stored as given.
     */
    public static WebHelpFragment newInstance(String helpUrl) {
        WebHelpFragment fragment = new WebHelpFragment();
        Bundle args = new Bundle();
        args.putString("extra_help_url", helpUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_help_fragment, container, false);
        ButterKnife.bind(this, view);
        setHasOptionsMenu(true);

        // Held in a final local so the web view client callback below can hide it.
        final ProgressBar loadingIndicator = toolbar.getLoadingIndicator();

        webView.setWebViewClient(new FLWebViewClient(getActivity(), null) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Lays the view out again once the content is in, then hides the indicator shown
                // after loadUrl.
                view.requestLayout();
                loadingIndicator.setVisibility(View.GONE);
            }
        });

        String webHelpFragmentUrl = getArguments().getString("extra_help_url");
        webView.loadUrl(webHelpFragmentUrl);

        loadingIndicator.setVisibility(View.VISIBLE);

        return view;
    }

    // Uses the toolbar as the hosting activity's action bar.
    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getFlipboardActivity().setSupportActionBar(toolbar);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the id matched in onOptionsItemSelected.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.help).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // Handles the help item added to the menu.
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                HelpshiftHelper.showHelp(getActivity(), "help");
                break;
            default:
                break;
        }
        // Both branches return the base class's result.
        return super.onOptionsItemSelected(item);
    }
}
