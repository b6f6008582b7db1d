/*
 * Holds the settings of a single-field edit dialog until onCreateDialog builds the field and an
 * AlertDialog from them, so the setters take effect only if called before the dialog is created.
 * The positive button is wired after the dialog shows; it runs every validator, and only when all
 * of them pass does it report to the listener and dismiss. getInputText reads the live field, or
 * the prefilled text before the field exists.
 */
package flipboard.gui.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator

/**
 * A dialog with one text field (a board's title or description): prefilled, checked by its
 * validators before the positive button reports, with OK and cancel.
 */
class EditTextDialogFragment : FLDialogFragment() {
    private var titleResource = 0
    private var positiveButtonResource = 0
    private var negativeButtonResource = 0
    private var inputType = InputType.TYPE_CLASS_TEXT
    private var prefilledText: String? = null
    private var maxLines = Int.MAX_VALUE
    private val validators = ArrayList<METValidator>()
    private var listener: FLDialogAdapter? = null
    private var editText: MaterialEditText? = null

    fun setTitleRes(id: Int) {
        titleResource = id
    }

    fun setPositiveButtonRes(id: Int) {
        positiveButtonResource = id
    }

    fun setNegativeButtonRes(id: Int) {
        negativeButtonResource = id
    }

    fun setDialogResponse(listener: FLDialogAdapter) {
        this.listener = listener
    }

    fun setInputType(type: Int) {
        // TYPE_CLASS_TEXT is always kept and the given flags are added to it; a later call
        // replaces the earlier flags.
        inputType = InputType.TYPE_CLASS_TEXT or type
    }

    fun setPrefilledText(text: String?) {
        prefilledText = text
    }

    fun addValidator(validator: METValidator) {
        validators.add(validator)
    }

    /** A title: one line. */
    fun setupForTitle() {
        maxLines = 1
    }

    /** A title may not be longer than [MAX_TITLE_LENGTH]. */
    fun setupTitleValidation() {
        validators.add(object : METValidator("") {
            // Counts characters with text.length, so a title of exactly 60 passes and one of 61
            // fails; empty text passes.
            override fun isValid(text: CharSequence, isEmpty: Boolean) = text.length <= MAX_TITLE_LENGTH
        })
    }

    /** A description: a few lines. */
    fun setupForDescription() {
        maxLines = 4
    }

    /** The dialog is closed with back or cancel, never by a tap outside it. */
    fun setupEditDialog() {
        cancelable = true
    }

    /**
     * Falls back to prefilledText, and then to an empty string, when no field has been created.
     */
    fun getInputText(): String = editText?.text?.toString() ?: prefilledText ?: ""

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val field = MaterialEditText(activity, null)
        field.inputType = inputType
        field.maxLines = maxLines
        field.setText(prefilledText)
        validators.forEach { field.addValidator(it) }
        editText = field
        val builder = AlertDialog.Builder(activity).setView(field)
        if (titleResource != 0) builder.setTitle(titleResource)
        if (negativeButtonResource != 0) builder.setNegativeButton(negativeButtonResource) { _, _ -> listener?.onNegativeButtonClicked(this) }
        // The listener is null here so the builder does not close the dialog on every tap; the
        // click handler is set in the show listener below.
        if (positiveButtonResource != 0) builder.setPositiveButton(positiveButtonResource, null)
        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                val text = field.text.toString()
                // Every validator must accept the text; if any one fails, the dialog stays open
                // and the listener is not called.
                if (validators.all { it.isValid(text, text.isEmpty()) }) {
                    listener?.onPositiveClicked(this)
                    dismiss()
                }
            }
        }
        return dialog
    }

    companion object {
        const val MAX_TITLE_LENGTH = 60
    }
}
