/*
 * A SwipeRefreshLayout with no added behaviour; it only adds a log tag built from its class name.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.content.Context
import android.util.AttributeSet
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CustomSwipeLayout(context: Context, attrs: AttributeSet?) : SwipeRefreshLayout(context, attrs) {

    companion object {
        val TAG = "Fabric.${CustomSwipeLayout::class.java.simpleName}"
    }
}
