/*
 * Measures as RecyclerView normally does, then replaces the width with the largest multiple of
 * maxSpan that does not exceed the width spec size, and keeps the height spec size.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.floor

class CustomRecyclerView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {

    companion object {
        val TAG = "Fabric.${CustomRecyclerView::class.java.simpleName}"
    }

    var maxSpan = 1

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        super.onMeasure(widthSpec, heightSpec)

        val parentWidth = View.MeasureSpec.getSize(widthSpec)
        val parentHeight = View.MeasureSpec.getSize(heightSpec)
        // Integer division floors here: 1000 pixels with maxSpan 3 gives 333 per span, so the
        // measured width is 999.
        val width = parentWidth/maxSpan
        setMeasuredDimension(floor(width.toDouble()*maxSpan).toInt(), parentHeight)
    }
}
