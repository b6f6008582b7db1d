/*
 * Exposes a Builder that narrows the return type of four framework setters to itself, so calls
 * chained through them keep the subclass type. The outer class has a private constructor and
 * cannot be instantiated from outside.
 */
package flipboard.gui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * The app's alert dialogs, made by their [Builder].
 */
class FLAlertDialog private constructor() {
    /** The framework's builder, its setters returning this builder. */
    class Builder(context: Context) : AlertDialog.Builder(context) {
        /**
         * apply returns this builder after the framework setter has run.
         */
        override fun setTitle(titleId: Int): Builder = apply { super.setTitle(titleId) }

        override fun setMessage(messageId: Int): Builder = apply { super.setMessage(messageId) }

        override fun setPositiveButton(textId: Int, listener: DialogInterface.OnClickListener?): Builder = apply { super.setPositiveButton(textId, listener) }

        override fun setNegativeButton(textId: Int, listener: DialogInterface.OnClickListener?): Builder = apply { super.setNegativeButton(textId, listener) }
    }
}
