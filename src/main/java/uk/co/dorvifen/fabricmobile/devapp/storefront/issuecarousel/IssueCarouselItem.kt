/*
 * A pager page fragment that shows one content object's subtitle and thumbnail. newInstance copies
 * the object's fields into the arguments bundle, so the fragment can be rebuilt from those
 * arguments alone. onCreateView then inflates the layout, and onViewCreated reads the bundle back
 * into the views, loading the image through Glide.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject

class IssueCarouselItem : Fragment() {

    companion object {
        val TAG = "Fabric.${IssueCarouselItem::class.java.simpleName}"

        /**
         * Pages need to be built through this method, because onViewCreated dereferences arguments
         * with !! and throws if the bundle is absent.
         */
        fun newInstance(resource: ContentObject): IssueCarouselItem {

            val fragment = IssueCarouselItem()
            val bundle = Bundle()
            bundle.putString("title", resource.title)
            bundle.putString("subtitle", resource.subtitle)
            bundle.putString("thumbnailUrl", resource.thumbnail)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_issue_carousel_item, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val desc = view.findViewById<TextView>(R.id.tv_issue_carousel_item_description)

        // The description view may be missing from the layout, in which case this step is skipped.
        if (desc != null) {
            // A missing subtitle shows the placeholder text instead.
            val description = arguments!!.getString("subtitle") ?: "NO DESCRIPTION"
            desc.text = description
        }

        // Load in the thumbnail
        val imageUrl = arguments!!.getString("thumbnailUrl") ?: "NO THUMBNAIL"
        val image = view.findViewById<ImageView>(R.id.iv_issue_carousel_image)
        // Glide.with(view) ties the image request to the view's lifecycle.
        Glide.with(view).load(imageUrl).into(image)
    }
}
