/*
 * Base row holder for swipeable items. It looks up view_foreground when it is built, so each item
 * layout must contain that ConstraintLayout.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.dorvifen.bbchistorymag.R

open class SwipableViewHolder(itemView : View) : RecyclerView.ViewHolder(itemView)
{
    var viewForeground : ConstraintLayout = itemView.findViewById(R.id.view_foreground)
}
