/*
 * Sets SimplePostItemList's toolbar view and its two pixel sizes during ButterKnife.bind.
 * InnerUnbinder only drops its reference to the target.
 */
package flipboard.gui.item

import butterknife.Unbinder
import butterknife.internal.Finder
import butterknife.internal.ViewBinder
import flipboard.app.R

class `SimplePostItemList$$ViewBinder`<T : SimplePostItemList> : ViewBinder<T> {
    override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        val unbinder = InnerUnbinder(target)

        target.toolbar = finder.castView(finder.findRequiredView(source, R.id.toolbar, "field 'toolbar'"), R.id.toolbar, "field 'toolbar'")

        val resources = finder.getContext(source).resources

        // Both sizes must be set before createItemViews runs. itemHeight is its divisor, and
        // toolbarHeight is subtracted from the screen height.
        target.toolbarHeight = resources.getDimensionPixelSize(R.dimen.toolbar_height)
        target.itemHeight = resources.getDimensionPixelSize(R.dimen.simple_post_item_height)

        return unbinder
    }

    protected open class InnerUnbinder<T : SimplePostItemList>(private var target: T?) : Unbinder {
        override fun unbind() {
            target = null
        }
    }
}
