package flipboard.gui.item

import butterknife.Unbinder
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

/**
 * Fills the toolbar field and the two pixel dimensions before SimplePostItemList builds its rows;
 * a zero itemHeight would make the row count divide by zero.
 */
class `SimplePostItemList$$ViewBinder`<T : SimplePostItemList> : ViewBinder<T> {
    override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        val unbinder = InnerUnbinder(target)

        // findRequiredView fails if the layout has no view with this id.
        target.toolbar = finder.castView(finder.findRequiredView(source, 2131887204, "field 'toolbar'"), 2131887204, "field 'toolbar'")

        val resources = finder.getContext(source).resources

        target.toolbarHeight = resources.getDimensionPixelSize(2131689531)
        target.itemHeight = resources.getDimensionPixelSize(2131689971)

        return unbinder
    }

    /**
     * Unbinding only drops the reference to the target; the fields already assigned stay set.
     */
    protected open class InnerUnbinder<T : SimplePostItemList>(private var target: T?) : Unbinder {
        override fun unbind() {
            target = null
        }
    }
}
