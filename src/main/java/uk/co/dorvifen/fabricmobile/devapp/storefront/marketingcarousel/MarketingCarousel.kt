/*
 * Shows marketing slides in a ViewPager that pages itself when a local broadcast arrives and
 * reports touches so a separate timer can pause and restart. A "carouselNextPage" broadcast,
 * received only while the view is attached to a window, installs a one-second scroller and moves
 * one page forward. Any intercepted touch puts back the stock-speed scroller and broadcasts
 * "pauseTimer", and lifting a finger broadcasts "restartTimer". Both scrollers are set by
 * reflection into ViewPager's private scroller field, and usingSlowScroller records which one is
 * in place so repeated switches are skipped.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.marketingcarousel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Interpolator
import android.widget.LinearLayout
import android.widget.Scroller

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import java.lang.reflect.Field

class MarketingCarousel : ViewPager {

    companion object {
        val TAG: String = "Fabric." + MarketingCarousel::class.java.simpleName
    }

    private val slowScroller: SlowScroller
    private val normalScroller: NormalScroller

    /**
     * Starts false so the constructor's changeScroller(true) call gets past the early return and
     * actually installs the slow scroller.
     */
    private var usingSlowScroller: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        slowScroller = SlowScroller(context, AccelerateDecelerateInterpolator())
        normalScroller = NormalScroller(context)
        changeScroller(true)
    }

    /**
     * Allow the parent scroller to scroll when the contents inside this ViewPager does not warrant being something that needs to be scrolled.
     *
     * @param direction direction of scrolling. Supports directions as defined
     * in [View.canScrollVertically]
     */
    override fun canScrollVertically(direction: Int): Boolean {

        // When the current page is a LinearLayout with children, the answer comes from its first
        // child asked about scrolling up (direction -1), whatever direction was passed; any other
        // layout falls back to ViewPager's own answer.
        if (childCount > 0) {
            val child = this.getChildAt(currentItem)
            if (child != null && child is LinearLayout) {

                if ((child as LinearLayout).childCount > 0) {
                    return (child as LinearLayout).getChildAt(0).canScrollVertically(-1)
                }
            }
        }
        return super.canScrollVertically(direction)
    }


    class NormalScroller(context: Context) : Scroller(context)

    /**
     * Both startScroll overloads replace any duration with SCROLL_DURATION, so every page turn
     * made while this scroller is installed takes one second.
     */
    class SlowScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {

        companion object {

            const val SCROLL_DURATION = 1000 // In milliseconds.
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION)
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, SCROLL_DURATION)
        }
    }

    fun changeScroller(useSlow: Boolean) {
        if (useSlow == usingSlowScroller) {
            //NOTHING TO DO
            return
        }
        usingSlowScroller = useSlow

        // ViewPager offers no setter for its scroller, so the private mScroller field is replaced
        // by reflection; getDeclaredField throws NoSuchFieldException if the field does not exist.
        val scroller: Field = ViewPager::class.java.getDeclaredField("mScroller")
        scroller.isAccessible = true

        if (useSlow) {
            scroller.set(this, slowScroller)
        } else {
            scroller.set(this, normalScroller)
        }
    }


    /**
     * Runs on each carouselNextPage broadcast and does nothing when there are fewer than two
     * items, since there is nothing to cycle to. Because the adapter reports Int.MAX_VALUE pages,
     * currentItem + 1 still has a page to move to after the last slide, and the adapter's modulo
     * shows the first slide again.
     */
    val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) {

            //ON AUTO MOVE
            if (i != null && c != null) {
                if (adapter != null && adapter!! is MarketingCarouselPagerAdapter) {
                    if ((adapter!! as MarketingCarouselPagerAdapter).carouselItems.size > 1) {
                        changeScroller(true)
                        setCurrentItem(currentItem + 1)
                    }
                }
            }
        }
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Registering here and unregistering in onDetachedFromWindow means the carousel is only
        // paged automatically while it is attached to a window.
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(broadcastReceiver, IntentFilter("carouselNextPage"))

    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {

        // Returning false leaves touches to the children, so a carousel with one slide, or with a
        // different adapter, cannot be swiped.
        if (adapter == null || adapter !is MarketingCarouselPagerAdapter) {
            return false
        } else {

            if ((adapter as MarketingCarouselPagerAdapter).carouselItems.size > 1) {
                // A user swipe runs at stock speed; the slow scroller comes back on the next
                // automatic move.
                changeScroller(false)

                //PAUSE THE TIMER WHENEVER THE USER TOUCHES
                val pauseIntent = Intent("pauseTimer")
                LocalBroadcastManager.getInstance(context).sendBroadcast(pauseIntent)

                if (ev?.action == MotionEvent.ACTION_UP || ev?.action == MotionEvent.ACTION_CANCEL) {
                    val restartIntent = Intent("restartTimer")
                    LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent)
                }

                return super.onInterceptTouchEvent(ev)
            } else {
                return false
            }
        }
    }

    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        // Only the finger lift or a cancel sends a broadcast; the event still goes to ViewPager so
        // the swipe settles normally.
        if (ev?.action == MotionEvent.ACTION_UP || ev?.action == MotionEvent.ACTION_CANCEL) {

            //RESTART THE TIMER WHENEVER THE USER LIFTS THEIR FINGER
            val restartIntent = Intent("restartTimer")
            LocalBroadcastManager.getInstance(context).sendBroadcast(restartIntent)

        }
        return super.onTouchEvent(ev)
    }
}
