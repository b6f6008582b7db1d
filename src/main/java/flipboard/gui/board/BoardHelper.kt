/*
 * Top-level helpers for editing, deleting and customizing a board from action sheets and dialogs.
 * Editing goes from an action-sheet entry to editBoardTitleAndDescription, which fetches the
 * board, prepares an edit dialog and, on OK, hands both title and description to save. Deletion
 * goes from confirmDeleteBoard to an optional local cache removal and then deleteBoard, which
 * tells listeners through the user event bus. The server calls in deleteBoard, save and
 * editBoardTitleAndDescription run on the IO scheduler, deliver results on the main thread, and
 * close their progress dialog in doOnTerminate only while the activity is still active.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.View

import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.rengwuxian.materialedittext.validation.METValidator

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.io.UserDataCache
import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.bindActivity

import rx.Observable
import rx.functions.Action0
import rx.functions.Action1

/**
 * Asks the server to delete the board. A successful response posts BOARD_REMOVED with the section
 * on the user's event bus, and an unsuccessful response or an error shows a toast. The progress
 * dialog is created by the caller and is closed here, so the caller must not dismiss it itself.
 */
fun deleteBoard(boardId: String?, activity: FlipboardActivity, section: Section,
        dialog: FLProgressDialogFragment) {
    val observable = FlapClient.client.deleteBoard(boardId)
            .subscribeOnIo().observeOnMain()
            .doOnNext(Action1<FlipboardBaseResponse> { response ->
                if (response.success) {
                    FlipboardManager.instance.user.eventBus.post(User.UserEvent(User.Message.BOARD_REMOVED,
                            FlipboardManager.instance.user, section))
                } else {
                    showErrorToast(activity)
                }
            })
            .doOnError(Action1<Throwable> {
                showErrorToast(activity)
            })
            .doOnTerminate(Action0 {
                if (activity.isActive) {
                    dialog.dismiss()
                }
            })
    // The do-callbacks only run once something subscribes, so this bare adapter is what sets the
    // chain going.
    observable.subscribe(SubscriberAdapter())
}

/**
 * Shows a saving dialog and sends the new title and description with the board's version. Success
 * logs the edit with 1, shows a toast and refreshes the section. Failure logs 0 and shows the
 * failed-to-save toast.
 */
private fun save(activity: FlipboardActivity,
        section: Section,
        tocSection: TocSection,
        title: String,
        description: String,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String) {
    val dialog = FLProgressDialogFragment()
    dialog.setMessage(R.string.saving_progress)
    dialog.listener = object : FLDialogAdapter() {
    }
    dialog.show(activity, "saving")
    // Both fields are always sent, even though only one was edited; showEditDialog fills the
    // untouched one from the fetched board info.
    FlapClient.client.updateBoardTitleAndDescription(
            tocSection.boardId, title, description, tocSection.version)
            .subscribeOnIo().observeOnMain()
            .doOnNext(Action1 {
                logEditEvent(section,
                        UsageEvent.EventDataType.edit_title_description,
                        navMethod, navFrom, 1)
                activity.statusToast().showSuccess(activity.getString(R.string.success))
                Section.refresh(section, false)
            })
            .doOnError(Action1 {
                logEditEvent(section,
                        UsageEvent.EventDataType.edit_title_description,
                        navMethod, navFrom, 0)
                activity.statusToast().showError(activity.getString(R.string.failed_to_save))
            })
            .doOnTerminate(Action0 {
                if (activity.isActive) {
                    dialog.dismiss()
                }
            })
            .subscribe(ObserverAdapter())
}

/**
 * Does nothing if the activity is no longer active. Otherwise it finishes setting up the dialog
 * and wires OK to save.
 */
private fun showEditDialog(editFragment: EditTextDialogFragment,
        activity: FlipboardActivity,
        section: Section,
        tocSection: TocSection,
        isTitle: Boolean,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String) {
    if (activity.isActive) {
        editFragment.setTitleRes(if (isTitle) R.string.title else R.string.description)
        editFragment.setupEditDialog()
        editFragment.setPositiveButtonRes(R.string.button_label_ok)
        editFragment.setNegativeButtonRes(R.string.alert_dialog_cancel)
        editFragment.setDialogResponse(object : FLDialogAdapter() {
            override fun onPositiveClicked(dialog: DialogFragment) {
                super.onPositiveClicked(dialog)
                // For example, a description edit (isTitle false) with a null stored title sends
                // "" as the title and the typed text as the description; orEmpty turns null into
                // "".
                val title = if (isTitle) editFragment.getInputText() else tocSection.title.orEmpty()
                val description = if (isTitle) tocSection.description.orEmpty() else editFragment.getInputText()
                save(activity, section, tocSection, title, description,
                        navMethod, navFrom)
            }
        })
        editFragment.show(activity, "edit_dialog")
    }
}

/**
 * Fetches fresh board info before editing, so the prefilled text and the version passed on to save
 * match the server's copy.
 */
fun editBoardTitleAndDescription(flipboardActivity: FlipboardActivity,
        section: Section,
        isTitle: Boolean,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String) {
    val progressDialog = FLProgressDialogFragment()
    progressDialog.setMessage(R.string.loading_progress)
    progressDialog.show(flipboardActivity, "edit_board")
    FlapClient.client.getBoardInfo(section.tocSection.boardId)
            .subscribeOnIo().observeOnMain()
            .doOnNext(Action1<BoardsResponse> { response ->
                val tocSection = response.results.last()
                val fragment = EditTextDialogFragment()
                if (isTitle) {
                    // Titles capitalize each word and turn off suggestions; descriptions (below)
                    // capitalize sentences. Both allow several lines.
                    fragment.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS
                            or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                            or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    fragment.setupForTitle()
                    fragment.setupTitleValidation()
                    fragment.setPrefilledText(tocSection.title)
                    fragment.addValidator(object : METValidator("") {
                        // a title may not be left empty
                        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean = !isEmpty
                    })
                } else {
                    fragment.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    fragment.setupForDescription()
                    fragment.setPrefilledText(tocSection.description)
                }
                showEditDialog(fragment, flipboardActivity, section,
                        tocSection, isTitle, navMethod, navFrom)
            })
            .doOnError(Action1<Throwable> {
                flipboardActivity.statusToast().showError(flipboardActivity.getString(R.string.failed_to_save))
            })
            .doOnTerminate(Action0 {
                if (flipboardActivity.isActive) {
                    progressDialog.dismiss()
                }
            })
            .subscribe(ObserverAdapter())
}

/**
 * Asks for confirmation, naming the board in the message. On OK it shows a loading dialog that is
 * later closed by deleteBoard or by the cache-failure branch.
 */
fun confirmDeleteBoard(section: Section, activity: FlipboardActivity, boardId: String?,
        navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val dialog = FLAlertDialogFragment()
    dialog.title = activity.getString(R.string.alert_dialog_title_warning)
    dialog.message = Format.format(activity.getString(R.string.delete_board_message), section.title)
    dialog.setPositiveButton(R.string.alert_dialog_ok)
    dialog.setNegativeButton(R.string.alert_dialog_cancel)
    dialog.listener = (object : FLDialogAdapter() {
        override fun onPositiveClicked(dialog: DialogFragment) {
            super.onPositiveClicked(dialog)
            val loadingDialog = FLProgressDialogFragment()
            loadingDialog.setMessage(R.string.loading_progress)
            loadingDialog.show(activity, "delete_board_loading")

            // When the section is cached, the cache removal must succeed before the server delete
            // is requested. If it fails, the failure is logged with 0, a toast is shown, the
            // loading dialog is dismissed and no server call is made.
            if (UserDataCache.containsSection(section)) {
                UserDataCache.removeSections(listOf(section), "profile")
                        .subscribeOnIo().observeOnMain()
                        .bindActivity(activity)
                        .doOnError(Action1<Throwable> {
                            logEditEvent(section,
                                    UsageEvent.EventDataType.delete,
                                    navMethod, navFrom, 0)
                            showErrorToast(activity)
                            loadingDialog.dismiss()
                        })
                        .doOnNext(Action1<Any?> {
                            // Success is logged with 1 as soon as the cache removal emits, before
                            // the server has answered the delete.
                            logEditEvent(section,
                                    UsageEvent.EventDataType.delete,
                                    navMethod, navFrom, 1)
                            deleteBoard(boardId, activity, section, loadingDialog)
                        })
                        .subscribe(ObserverAdapter())
            } else {
                // A section that is not cached skips straight to the server delete.
                deleteBoard(boardId, activity, section, loadingDialog)
            }
        }
    })
    dialog.show(activity, "delete_board")
}

/**
 * Builds a sheet with entries to edit the title and the description, plus the shared section
 * actions. After showing it, this logs an enter event of type magazine_settings for the section's
 * remote id.
 */
fun showBagBoardOptions(flipboardActivity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)
    sheet.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_title), onActionClickListener = {
        editBoardTitleAndDescription(flipboardActivity, section, true, navMethod, navFrom)
    })
    sheet.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_description), onActionClickListener = {
        editBoardTitleAndDescription(flipboardActivity, section, false, navMethod, navFrom)
    })
    sheet.addSectionActions(flipboardActivity, section, navMethod, navFrom)

    sheet.show()

    val event: UsageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
    event.set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
    event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid).submit()
}

/**
 * Like showBagBoardOptions, but the sheet also has a content-guide entry and a red-tinted delete
 * entry whose subtitle names the board. It logs content-guide usage with the section's subsections
 * instead.
 */
fun showTocBagBoardOptions(flipboardActivity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)
    sheet.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_title), onActionClickListener = {
        editBoardTitleAndDescription(flipboardActivity, section, true, navMethod, navFrom)
    })
    sheet.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_description), onActionClickListener = {
        editBoardTitleAndDescription(flipboardActivity, section, false, navMethod, navFrom)
    })
    sheet.addAction(flipboardActivity.getString(R.string.action_sheet_edit_sources),
            onActionClickListener = { showContentGuide(flipboardActivity, section, navMethod, navFrom) })

    sheet.addAction(flipboardActivity.getString(R.string.action_sheet_delete_section),
            subtitle = Format.format(flipboardActivity.getString(R.string.delete_board), section.title),
            iconTint = ContextCompat.getColor(flipboardActivity, R.color.red_new),
            onActionClickListener = {
                confirmDeleteBoard(section, flipboardActivity, section.tocSection.boardId, navMethod, navFrom)
            })

    sheet.show()

    logSectionContentGuideUsage(navMethod, navFrom, section.tocSection.subsections)
}

/**
 * Root boards get an edit-section entry that opens showTocBagBoardOptions. Every other board gets
 * a customize entry that opens the customization bottom sheet.
 */
fun ActionSheet.addBoardCarouselOverflowOptions(flipboardActivity: FlipboardActivity,
        section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {

    if (section.isRootBoard) {
        val title = Format.format(flipboardActivity.getString(R.string.action_sheet_edit_section_format), section.title)
        addAction(title, onActionClickListener = {
            showTocBagBoardOptions(flipboardActivity, section, navMethod, navFrom)
        })
    } else {
        val drawable = ContextCompat.getDrawable(flipboardActivity, R.drawable.glyph_customize_section)
        drawable.setColorFilter(ColorFilterUtil.fromColorRes(flipboardActivity, R.color.gray_dark))
        val sideLength = flipboardActivity.resources.getDimensionPixelSize(R.dimen.base_margin)
        // The icon is a square whose side is base_margin pixels, which gives it a fixed size in
        // the sheet.
        drawable.setBounds(0, 0, sideLength, sideLength)


        addAction(flipboardActivity.getString(R.string.customize_section), iconTint = ContextCompat.getColor(flipboardActivity, R.color.gray_dark),
                icon = drawable, onActionClickListener = {
            showCustomizationSheet(flipboardActivity, section, navMethod, navFrom)
        })
    }
}

/**
 * Same as showCustomizationSheetWithCallback, but with a callback that does nothing.
 */
fun showCustomizationSheet(activity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData, navFrom: String) {
    showCustomizationSheetWithCallback(activity, section, navMethod, navFrom) {}
}

/**
 * Any open sheet is dismissed first, so the new presenter's view is the only sheet shown.
 * onSheetDismissedCallback is passed to the presenter.
 */
fun showCustomizationSheetWithCallback(activity: FlipboardActivity, section: Section,
        navMethod: UsageEvent.MethodEventData, navFrom: String, onSheetDismissedCallback: () -> Unit) {
    activity.bottomSheetLayout.dismissSheet()
    val presenter = BoardCustomizePresenter(section, activity, activity.bottomSheetLayout, navMethod, navFrom,
            onSheetDismissedCallback)
    val button = presenter.iconButton
    // The Int product is divided by a Float, so nothing is truncated: a height of 1000 gives 2000
    // / 3f = about 666.67 px, so the sheet peeks at two thirds of the layout height.
    activity.bottomSheetLayout.setPeekSheetTranslation(activity.bottomSheetLayout.getHeight() * 2 / 3.toFloat())
    activity.bottomSheetLayout.showWithSheetView(presenter.contentView, object : BaseViewTransformer() {
        override fun transformView(progress: Float, offset: Float, parent: BottomSheetLayout, transforming: View?) {
            // The button's bottom edge tracks the progress value, because its y is set to progress
            // minus its own height as the sheet moves.
            button.y = progress - button.height
        }
    })
    logSectionContentGuideUsage(navMethod, navFrom, section.tocSection.subsections)
}
