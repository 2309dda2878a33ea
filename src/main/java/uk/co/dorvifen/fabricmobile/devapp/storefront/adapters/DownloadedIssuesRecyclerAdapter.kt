/*
 * Fills a RecyclerView with downloaded issues. Each row shows the title, a Glide-loaded thumbnail,
 * a size text and a background colour that depends on selection. Sizes arrive separately through
 * issueSizeUpdated: they are kept by issue id and sent as a payload, and a full bind reads them
 * back or shows "Calculating...". Selection is a set of adapter positions. A long click always
 * toggles it, while a plain click toggles only once something is already selected, and both then
 * rebind the row. The delete button asks for confirmation and then sends a local
 * "issueHasBeenArchived" broadcast carrying the issue id.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject

class DownloadedIssuesRecyclerAdapter() : RecyclerView.Adapter<DownloadedIssuesRecyclerAdapter.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_ISSUE = 2
        val TAG = "Fabric.${DownloadedIssuesRecyclerAdapter::class.java.simpleName}"
    }

    class ViewHolder(thisItem: View) : SwipableViewHolder(thisItem)

    /**
     * Must be set before any row is clicked or long-clicked, and only the secondary constructor
     * sets it.
     */
    private lateinit var clickListener: OnRecyclerEventListener
    val issueDataset: MutableList<ContentObject> = mutableListOf()
    /**
     * Keyed by issue id rather than position, so a size stays attached to its issue when onNewData
     * replaces the list; onNewData does not clear it.
     */
    private val issueSizeDataset: MutableMap<String, String> = mutableMapOf()
    /**
     * Holds adapter positions, not ids, which is why onNewData clears it whenever the rows change.
     */
    val selected: MutableSet<Int> = mutableSetOf()

    private var fragmentManager: FragmentManager? = null

    override fun getItemCount() = issueDataset.size

    override fun getItemId(position: Int): Long {
        // Uses the issue's order value as the row id.
        return issueDataset[position].order.toLong()
    }

    override fun getItemViewType(position: Int) = VIEW_TYPE_ISSUE

    fun issueSizeUpdated(issueId: String, issueSize:String){

        issueSizeDataset[issueId] = issueSize

        // If the issue is not in the current list, the size is only stored and appears at that
        // issue's next full bind.
        val pos = issueDataset.indexOfFirst { it.id == issueId }

        if(pos >= 0){

            // Passing the size as a payload makes the partial bind show it directly as
            // payloads[0].
            notifyItemChanged(pos, issueSize)


        }

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // An empty payload list takes the full-bind path, which reads the size from
        // issueSizeDataset.
        onBindViewHolder(holder, position, mutableListOf())

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {

        val item = issueDataset.getOrNull(position)

        if(item != null){

            if(holder.itemViewType == VIEW_TYPE_ISSUE){

                // A payload is present only after issueSizeUpdated. The click handlers call
                // notifyItemChanged without one, so they lead to a full bind. In both cases the
                // rest of the row is bound again below.
                val payloadString = if(payloads.isEmpty()){

                    Log.d(TAG, "OnBind. Position: $position ID: ${item.id}")

                    issueSizeDataset[item.id] ?: "Calculating..."

                } else {

                    Log.d(TAG, "OnBind with payload. Position: $position ID: ${item.id} Payload: $payloads")

                    payloads[0].toString()

                }

                holder.itemView.findViewById<TextView>(R.id.tv_downloaded_issue_total_size).text = payloadString

                // Selection is checked by position. For example, if position 3 is in selected, row
                // 3 gets the selected colour.
                if(selected.contains(position)){

                    holder.itemView.isSelected = true

                    holder.itemView.findViewById<ConstraintLayout>(R.id.view_foreground).setBackgroundResource(R.color.downloadedIssueCellSelectedColor)

                } else {

                    holder.itemView.isSelected = false

                    holder.itemView.findViewById<ConstraintLayout>(R.id.view_foreground).setBackgroundResource(R.color.downloadedIssueCellNotSelectedColor)

                }

                //Populate the issue cell with issue information
                holder.itemView.findViewById<TextView>(R.id.tv_downloaded_issue_title).text = item.title

                // Set up the thumbnail image view
                val iv = holder.itemView.findViewById<ImageView>(R.id.iv_downloaded_image_view)

                // With no thumbnail any pending load is cleared and the view is emptied, so a
                // recycled row does not show the previous issue's image.
                if(!item.thumbnail.isNullOrBlank()){

                    Glide.with(iv.context).load(item.thumbnail).into(iv)
                } else {

                    Glide.with(iv.context).clear(iv)
                    iv.setImageDrawable(null)
                }

                val deleteButton = holder.itemView.findViewById<ImageView>(R.id.bt_downloaded_issue_delete)

                deleteButton?.setOnClickListener {


                    val builder = MaterialAlertDialogBuilder(holder.itemView.context)

                    builder.setTitle(
                        holder.itemView.context.getString(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_title))

                    builder.setMessage(
                        holder.itemView.context.getString(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_singular))

                    builder.setPositiveButton(R.string.downloaded_issues_screen_dialog_delete_downloaded_issue_warning_positive_button_text) { _, _ ->

                        Log.i(TAG, "Deleting issue from bin click")

                        // The row is not removed here; the adapter only sends the issue id.
                        LocalBroadcastManager.getInstance(holder.itemView.context).sendBroadcast(

                            Intent("issueHasBeenArchived").apply {

                                this.putExtra("issueId", item.id)
                            })
                    }

                    builder.setNegativeButton(android.R.string.cancel, null).show()

                }

                holder.itemView.run {

                    holder.itemView.isLongClickable = true

                    // Listeners capture the position from this bind, so they toggle and report
                    // that position.
                    setOnLongClickListener {

                        if (selected.contains(position)) {
                            selected.remove(position)
                        } else {
                            selected.add(position)
                        }

                        // The listener's return value becomes the long-click result, and the row
                        // is rebound to repaint its selection colour.
                        clickListener.onLongClick(it, position).also {

                            notifyItemChanged(position)
                        }
                    }

                    setOnClickListener {

                        // With nothing selected, a click only reaches the listener. Once any row
                        // is selected, clicks add or remove rows from the selection.
                        if (selected.isNotEmpty()) {

                            if (selected.contains(position)) {
                                selected.remove(position)
                            } else {
                                selected.add(position)
                            }
                        }

                        clickListener.onClick(it, position)

                        notifyItemChanged(position)
                    }
                }
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : ViewHolder {

        // Every view type inflates the same row layout.
        return when (viewType) {
            VIEW_TYPE_ISSUE -> ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_downloaded_issue_view, parent, false))
            else -> {

                ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.view_downloaded_issue_view, parent, false))
            }
        }

    }

    /**
     * onNewData runs before clickListener is set. That is fine because no click can happen until
     * views are bound.
     */
    constructor(context: Context, fragManager: FragmentManager, importDataset: MutableList<ContentObject>, clickListener: OnRecyclerEventListener) : this() {

        fragmentManager = fragManager

        // The click listener is not needed yet, because notifyDataSetChanged only schedules
        // binding.
        onNewData(importDataset)

        this.clickListener = clickListener

    }

    fun onNewData(newDataSet: MutableList<ContentObject>) {

        // Old positions would point at the wrong issues in the new list, so the selection is
        // dropped first.
        selected.run { clear() }

        issueDataset.run { clear() }

        // The elements are copied into this adapter's own list, so later changes to the caller's
        // list do not show until onNewData is called again.
        issueDataset.addAll(newDataSet)

        notifyDataSetChanged()
    }

    override fun onViewRecycled(holder: ViewHolder) {
        super.onViewRecycled(holder)

        val iv = holder.itemView.findViewById<ImageView>(R.id.iv_downloaded_image_view)

        // Clears any tag left on the thumbnail view when its row is recycled.
        iv?.tag = null
    }


}
