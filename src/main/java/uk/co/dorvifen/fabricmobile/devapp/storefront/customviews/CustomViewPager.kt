package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager

class CustomViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    companion object {
        val TAG = "Fabric.${CustomViewPager::class.java.simpleName}"
    }

    /**
     * If the page shown on screen is a ViewGroup with children, reports whether
     * its first child can still scroll up. Falls back to the default behaviour otherwise.
     */
    override fun canScrollVertically(direction: Int): Boolean {
        val count = this.childCount
        if ( count > 0) {
            // Children are not kept in page order, so look up the page laid out on screen; no
            // match gives null, which fails the ViewGroup check and falls through.
            val selfView = currentPageView()
            if (selfView is ViewGroup) {
                if (selfView.childCount > 0) {
                    val recyclerView = selfView.getChildAt(0)
                    // Checks upward scrolling whatever direction was asked, so a parent
                    // swipe-to-refresh only starts once the page's list is at its top.
                    return recyclerView.canScrollVertically(-1)
                }
            }
        }
        return super.canScrollVertically(direction)
    }

    private fun currentPageView(): View? {
        val centreX = scrollX + paddingLeft + (width - paddingLeft - paddingRight) / 2
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as? ViewPager.LayoutParams
            if (lp != null && lp.isDecor) continue
            if (child.left <= centreX && centreX < child.right) return child
        }
        return null
    }
}
