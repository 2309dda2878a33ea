/*
 * Shows screenshots fullscreen in a ViewPager, using the URL list, start index and small width and
 * height sent in the launching intent. These values go into a
 * SeeInsideFullscreenActivityPagerAdapter, which builds one SeeInsideFullscreenItem page per URL.
 * The pager then moves to the requested index.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import uk.co.dorvifen.fabricmobile.devapp.R

/**
 * A fullscreen paging view for screenshots
 */
class SeeInsideFullscreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_see_inside_fullscreen)

        // A missing extra gives an empty list, so the pager has zero pages instead of failing on
        // null.
        val screenshotUrlArray = intent.getStringArrayListExtra("screenshotUrlArray")?.toList()
            ?: emptyList<String>()
        // -1 marks a size absent from the intent; it is passed on unchanged to the adapter and the
        // pages.
        val smallScreenshotWidth = intent.getIntExtra("smallScreenshotWidth", -1)
        val smallScreenshotHeight = intent.getIntExtra("smallScreenshotHeight", -1)

        // Stops setup quietly if the layout has no pager with this id.
        val viewpagerFullscreen = findViewById<ViewPager>(R.id.vp_see_inside_fullscreen) ?: return
        // A pager that already has an adapter is left as it is, so nothing below runs for it
        // again.
        if (viewpagerFullscreen.adapter != null) return

        val fragmentTransaction = supportFragmentManager.beginTransaction()

        // Create a ViewPager adapter instance and set to the view pager
        val seeInsideFullscreenActivityPagerAdapter =
            SeeInsideFullscreenActivityPagerAdapter(supportFragmentManager).also {
                it.screenshotUrls = screenshotUrlArray
                it.smallWidth = smallScreenshotWidth
                it.smallHeight = smallScreenshotHeight
            }

        viewpagerFullscreen.adapter = seeInsideFullscreenActivityPagerAdapter
        // Set after the adapter so the index refers to its pages; with no extra, the first page
        // opens.
        viewpagerFullscreen.currentItem = intent.getIntExtra("screenshotIndex", 0)

        for (url in seeInsideFullscreenActivityPagerAdapter.screenshotUrls) {
            val seeInsideFullscreenItem = SeeInsideFullscreenItem.newInstance(
                url,
                smallScreenshotWidth,
                smallScreenshotHeight
            )
            fragmentTransaction.add(viewpagerFullscreen.id, seeInsideFullscreenItem)
        }
        fragmentTransaction.commit()
    }

}
