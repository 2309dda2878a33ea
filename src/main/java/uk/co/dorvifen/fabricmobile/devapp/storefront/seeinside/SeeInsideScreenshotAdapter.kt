/*
 * Shows screenshot URLs as thumbnails in a RecyclerView, loading each one with Glide over a
 * placeholder logo and loading background. Tapping a thumbnail starts SeeInsideFullscreenActivity.
 * The intent carries the whole URL list, the tapped index and the thumbnail's measured size. The
 * secondary constructor must be used, because the no-arg one leaves the lateinit fields unset.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import uk.co.dorvifen.fabricmobile.devapp.R

class SeeInsideScreenshotAdapter() : RecyclerView.Adapter<SeeInsideScreenshotAdapter.ViewHolder>() {
    lateinit var context: Context

    private lateinit var fragmentManager: FragmentManager
    /**
     * Must be assigned before getItemCount or onBindViewHolder runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var urlDataset: List<String>

    companion object {
        private val TAG = "Fabric.${SeeInsideScreenshotAdapter::class.java.simpleName}"
        // Intent extras
        const val SCREENSHOT_URL_ARRAY = "screenshotUrlArray"
        // Extra keys that viewScreenshot puts on the launch intent.
        const val SCREENSHOT_INDEX = "screenshotIndex"
        const val SMALL_SCREENSHOT_WIDTH = "smallScreenshotWidth"
        const val SMALL_SCREENSHOT_HEIGHT = "smallScreenshotHeight"
    }

    /**
     * Keep a reference to the data set and context so that we can access it
     * when the thumbnail is tapped.
     */
    constructor(context: Context, fragManager: FragmentManager, importDataset: List<String>) : this() {
        this.context = context
        this.fragmentManager = fragManager
        this.updateIssueDataset(importDataset)
    }

    /**
     * Update the backing dataset for the adapter.
     */
    private fun updateIssueDataset(dataset: List<String>) {
        this.urlDataset = dataset

    }

    /**
     * Launch the fullscreen screenshot activity with the image set to the position that
     * was clicked
     */
    private fun viewScreenshot(item: ImageView, position: Int) {
        Log.i(TAG, "Viewing screenshot $position")

        // Start the fullscreen screenshot activity
        val i = Intent(context, SeeInsideFullscreenActivity::class.java)
        i.putExtra(SCREENSHOT_INDEX, position)
        // Measured size of the tapped thumbnail at its last layout pass, for example 120 by 90
        // pixels.
        i.putExtra(SMALL_SCREENSHOT_WIDTH, item.measuredWidth)
        i.putExtra(SMALL_SCREENSHOT_HEIGHT, item.measuredHeight)

        // The list is copied into an ArrayList because putStringArrayListExtra only accepts an
        // ArrayList.
        val urls = ArrayList(urlDataset)
        i.putStringArrayListExtra(SCREENSHOT_URL_ARRAY, urls)

        // Run the scale up animation (if on API 16 or higher)
        if (Build.VERSION.SDK_INT >= 16) {
            // The bitmap is sized to the thumbnail's current width and height and is used as the
            // animation's thumbnail.
            val bmp = Bitmap.createBitmap(item.width, item.height, Bitmap.Config.ARGB_8888)
            val options = ActivityOptions
                    .makeThumbnailScaleUpAnimation(item, bmp, 0, 0).toBundle()
            context.startActivity(i, options)
        } else {
            // No animation for everyone else
            context.startActivity(i)
        }
    }

    class ViewHolder(thisItem: View) : RecyclerView.ViewHolder(thisItem)

    override fun getItemCount(): Int {
        return urlDataset.size
    }

    override fun getItemId(position: Int): Long {
        // Each item's id is its position, so item 3 has id 3.
        return position.toLong()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = holder.itemView.findViewById<ImageView>(R.id.iv_see_inside_screenshot)
        // Resets a reused holder to the placeholder, so the previous row's image is not shown
        // while Glide loads the new URL.
        item.setImageResource(R.drawable.ic_logo_white)
        item.setBackgroundResource(R.drawable.loading_background_with_border)

        // Load image into view
        Glide.with(item.context).load(urlDataset[position]).into(item)

        // The position is captured when the row is bound, and the click listener is replaced on
        // every bind.
        item.setOnClickListener {
           viewScreenshot(holder.itemView.findViewById(R.id.iv_see_inside_screenshot), position)

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_see_inside_screenshot, parent, false)

        return ViewHolder(v)
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        val view = holder.itemView.findViewById<ImageView>(R.id.iv_see_inside_screenshot)

        if (view != null) {
            // Clears the tag and drawable so a recycled holder no longer holds the previous
            // screenshot's image.
            view.tag = null
            view.setImageDrawable(null)
        }
    }
}
