/*
 * Pager adapter that creates a SeeInsideFullscreenItem for a screenshot URL when the pager asks
 * for a position. It passes the shared small width and height to each page. As a
 * FragmentStatePagerAdapter, it saves and removes pages that move out of the pager's range.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class SeeInsideFullscreenActivityPagerAdapter(
    fm: FragmentManager
) : FragmentStatePagerAdapter(fm) {

    /**
     * Must be assigned before the pager asks for its count, or getCount throws
     * UninitializedPropertyAccessException.
     */
    lateinit var screenshotUrls: List<String>
    var smallWidth = -1
    var smallHeight = -1

    override fun getCount(): Int {
        return screenshotUrls.size
    }

    override fun getItem(position: Int): Fragment = if (screenshotUrls.isNotEmpty()) {
        SeeInsideFullscreenItem.newInstance(
            screenshotUrls.get(position),
            smallWidth,
            smallHeight
        )
    } else {
        SeeInsideFullscreenItem.newInstance(
            "",
            smallWidth,
            smallHeight
        )
    }

}
