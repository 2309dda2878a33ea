/*
 * Fragment that shows a single screenshot, loaded by Glide into an ImageView. newInstance puts the
 * URL and the small width and height into the arguments Bundle, so they are kept when the fragment
 * is recreated. onViewCreated reads the URL back and starts the load.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide

import uk.co.dorvifen.fabricmobile.devapp.R

/**
 * Shows a single fullscreen screenshot
 */
class SeeInsideFullscreenItem : Fragment() {

    companion object {
        val TAG = "Fabric." + SeeInsideFullscreenItem::class.java.simpleName

        const val BUNDLE_IMAGE_URL = "imageUrl"
        const val BUNDLE_SMALL_WIDTH = "smallWidth"
        const val BUNDLE_SMALL_HEIGHT = "smallHeight"

        /**
         * Both sizes default to 0 when a caller leaves them out.
         */
        fun newInstance(
            resource: String,
            smallThumbWidth: Int = 0,
            smallThumbHeight: Int = 0
        ): SeeInsideFullscreenItem {
            val seeInsideFullscreenItem = SeeInsideFullscreenItem()
            seeInsideFullscreenItem.arguments = Bundle().apply {
                putString(BUNDLE_IMAGE_URL, resource)
                putInt(BUNDLE_SMALL_WIDTH, smallThumbWidth)
                putInt(BUNDLE_SMALL_HEIGHT, smallThumbHeight)
            }
            return seeInsideFullscreenItem
        }
    }

    /**
     * Returns no view when there is no container; the framework then skips onViewCreated, and
     * nothing is loaded.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = container?.let {
        inflater.inflate(
            R.layout.view_see_inside_fullscreen_screenshot, container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the arguments are missing or hold no URL, the method returns and the image view stays
        // empty.
        val imageUrl = arguments?.getString(BUNDLE_IMAGE_URL) ?: let {
            return
        }

        val smallWidth = arguments?.getInt(BUNDLE_SMALL_WIDTH) ?: 0
        val smallHeight = arguments?.getInt(BUNDLE_SMALL_HEIGHT) ?: 0

        // Returns quietly if the inflated layout lacks the image view.
        val imageView = view.findViewById<ImageView>(R.id.iv_see_inside_fullscreen_screenshot) ?: return

        // Passing the view lets Glide tie the request to the hosting fragment's lifecycle, so the
        // load stops when the fragment does.
        Glide.with(imageView)
            .load(imageUrl)
            .into(imageView)
    }
}
