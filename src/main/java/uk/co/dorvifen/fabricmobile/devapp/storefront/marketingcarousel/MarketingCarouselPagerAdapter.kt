/*
 * Supplies the carousel's pages from a list of CarouselItem and presents that list as an endless
 * strip. getCount reports Int.MAX_VALUE and every position is reduced modulo the list size, so
 * ViewPager can keep moving forward while the slides repeat. instantiateItem inflates a page, and
 * onViewCreated loads its image with Glide. For items with an adaptDeepLink, onViewCreated also
 * adds a tap handler that broadcasts the tap, restarts the auto-slide timer and logs an analytics
 * event. The inflated view itself is used as the page key, which destroyItem and isViewFromObject
 * rely on.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.CarouselItem
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class MarketingCarouselPagerAdapter(val context: Context, var carouselItems: List<CarouselItem>) : PagerAdapter() {

    companion object {
        val TAG: String = "Fabric." + MarketingCarouselPagerAdapter::class.java.simpleName
    }

    /* Implement default methods for setting correct image / page
     view detail */

    private fun onViewCreated(view: ImageView, position: Int) {
        // An empty list still yields pages because getCount is fixed, so each page is hidden
        // instead of shown blank.
        if (carouselItems.isEmpty()) {
            Log.i(TAG, "No carousel items here!")
            view.visibility = View.GONE

        } else {
            // Example: with 3 items, position 7 maps to 7 % 3 = 1, the second slide.
            val carouselItem: CarouselItem = carouselItems[position % carouselItems.size]
            Glide.with(context).load(carouselItem.filePathMobile).into(view)

            // Only items with an adaptDeepLink respond to taps. The listener keeps the item chosen
            // here, so a later switchDataset call does not change what an already built page
            // sends.
            if (carouselItem.adaptDeepLink != null) {
                view.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {

                        //FIRST SEND A LOCAL BROADCAST THAT THE TAPPED SLIDE NEEDS TO BE OPENED
                        val sendAdIntent = Intent("carouselTap")

                        //Here is where you set up the data sent through the intent. External deep link to a web page or id to a product in the app.
                        sendAdIntent.putExtra("mediaLink", carouselItem.link)

                        //Here you set up whether it's an in-app buy button, to a product with video etc
                        sendAdIntent.putExtra("mediaAction", carouselItem.action)

                        //CHECK TO SEE IF THIS IS ADAPT OR NON-ADAPT CONTENT TO BE OPENED IN ADAPT READER
                        sendAdIntent.putExtra("mediaAdaptDeepLink", carouselItem.adaptDeepLink)
                        LocalBroadcastManager.getInstance(context).sendBroadcast(sendAdIntent)

                        //RESET THE TIMER FOR THE AUTO-SLIDE
                        val restartIntent = Intent("restartTimer")
                        LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent)

                        var itemTitle = carouselItem.link

                        // For buy actions the link is used as a lookup key. The issue found by it
                        // leads to a content object whose title replaces the link in the analytics
                        // event, and if either lookup returns null the link itself is logged.
                        if(!carouselItem.action.isNullOrBlank() && carouselItem.action == "buy") {

                            if(!itemTitle.isNullOrBlank()) {

                                val searchIssue = DatabaseController(RealmDatabaseService()).getIssue(null, itemTitle, null)
                                if(searchIssue != null) {
                                    val searchContentObject = DatabaseController(RealmDatabaseService()).getContentObject(searchIssue.id)

                                    if(searchContentObject != null) {
                                        itemTitle = searchContentObject.title
                                    }
                                }
                            }
                        }

                        // coerceAtLeast(1) keeps the modulo from dividing by zero if the list was
                        // swapped for an empty one after this page was built. The logged value is
                        // the slide index, not the raw pager position.
                        FabricEventLogger.getInstance(context).logAction("Component - Carousel", "Slide tapped", itemTitle , null, (position % carouselItems.size.coerceAtLeast(1)).toLong())

                    }
                })
            }
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return Int.MAX_VALUE
    }

    /**
     * POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, so the
     * pages pick up a list set by switchDataset.
     */
    override fun getItemPosition(obj: Any): Int {
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val inflater = LayoutInflater.from(context)
        // attachToRoot is false because the page is added to the container by hand below, after
        // its image has been set up.
        val view = inflater.inflate(R.layout.view_carousel_item,container,false)

        val img = view.findViewById<ImageView>(R.id.iv_issue_carousel_image)

        onViewCreated(img, position)
        container.addView(view)
        return view
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * Only replaces the list; pages that already exist keep their images and tap data until
     * ViewPager builds them again.
     */
    fun switchDataset(newDataset: List<CarouselItem>) {
        carouselItems = newDataset
    }
}
