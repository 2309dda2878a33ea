/*
 * Span-size lookup that gives every grid position a span of one, so each item fills one column.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import androidx.recyclerview.widget.GridLayoutManager

class DownloadedIssuesActivityOnCreateClosure2 internal constructor() : GridLayoutManager.SpanSizeLookup()
{
    override fun getSpanSize(position: Int): Int
    {
        return 1
    }
}
