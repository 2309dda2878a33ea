/*
 * Feeds a RecyclerView with a carousel header at position 0, followed by one row per ContentObject
 * that is shown either as a section title or as an article card. Adapter positions are one ahead
 * of dataset indices, so getItemCount, getItemViewType and onBindViewHolder all allow for the same
 * header slot. The header hosts a ViewPager whose first fragment is built from the database, while
 * article rows turn taps into local broadcasts chosen by connectivity. The attach and detach hooks
 * keep the header's holder out of recycling while it is on screen.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.annotation.SuppressLint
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
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.ContentObjectType
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker
import uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel.IssueCarouselItem
import uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel.IssueCarouselPagerAdapter

class IssueStorefrontRecyclerAdapter() : RecyclerView.Adapter<IssueStorefrontRecyclerAdapter.ViewHolder>() {
    //Properties for the class. The context property isn't initialised here as it comes through in the constructor.
    lateinit var context: Context
    /**
     * Only the secondary constructor assigns this, so an adapter built with the no-argument
     * constructor throws UninitializedPropertyAccessException on its first header bind.
     */
    private lateinit var fragmentManager: FragmentManager

    //Set the database service to be used.
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    /**
    The dataset. It's modifiable, mutable and is a list of ContentObjects.

    @property dataset
     */
    private val dataset: MutableList<ContentObject> = mutableListOf()
    /**
    A secondary constructor to force the properties to be set correctly, and to show intellt the correct arguments to pass when intialising it.

    @param context - The application context.
    @param fragManager - The fragment manager used for the issue carousel.
    @param importDataset - A list of ContentObjects to import into the dataset.
     */
    @SuppressLint("NewApi")
    constructor(context: Context, fragManager: FragmentManager, importDataset: List<ContentObject>) : this() {
        this.context = context
        this.fragmentManager = fragManager
        // The elements are copied into the adapter's own list, so later additions to or removals
        // from the caller's list do not change what is shown.
        dataset.apply {
            clear()
            addAll(importDataset)
        }
    }
    /**
    Returns the size of the dataset.

    @return The size of the dataset. Has to be incremented to accomadate the fact that an offset of 1 will be applied due to the header.
     */
    override fun getItemCount(): Int {
        // With three content objects the list shows four rows: the header at position 0 and
        // dataset[0] to dataset[2] at positions 1 to 3.
        return dataset.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            // Position p reads dataset[p - 1], so position 3 uses dataset[2].
            when (dataset[position - 1].displayType) {
                ContentObjectType.SECTION -> {
                    VIEW_TYPE_SECTION
                }
                ContentObjectType.ARTICLE -> {
                    VIEW_TYPE_ARTICLE
                }
                else -> {
                    // Other display types get 0. onCreateViewHolder inflates an article layout for
                    // 0, but onBindViewHolder has no branch for it, so those rows stay unbound.
                    0
                }
            }
        }
    }

    /**
    Does stuff to the views onscreen

    @param holder - The viewHolder
    @param position - position of the view
     */
    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (holder.itemViewType) {
            VIEW_TYPE_HEADER  -> {
                val viewPager = holder.itemView.findViewById<ViewPager>(R.id.vp_issue_carousel)
                if (viewPager != null) {
                    // The pager adapter and its first fragment are set up only while the pager has
                    // no adapter, so binding the same header again adds no second fragment.
                    if (viewPager.adapter == null) {
                        val firstContentObject = DatabaseController(databaseService).getContentObjects(null, false).firstOrNull()
                        if (firstContentObject != null) {
                            viewPager.adapter = IssueCarouselPagerAdapter(fragmentManager)
                            val transaction = fragmentManager.beginTransaction()
                            // The fragment goes into the container whose id is the ViewPager's. It is
                            // built from the first object the database controller returns, not from
                            // this adapter's dataset.
                            transaction.add(viewPager.id, IssueCarouselItem.newInstance(firstContentObject))
                            transaction.commit()
                        }
                    }
                }
            }

            VIEW_TYPE_ARTICLE  -> {
                // Captured at bind time, so the click listener below acts on the object for this
                // position.
                val contentObject = dataset[position - 1]


                    holder.apply {
                        val articleTitle: TextView = holder.itemView.findViewById(R.id.tv_article_title)
                        val articleSubtitle: TextView = holder.itemView.findViewById(R.id.tv_article_subtitle)


                        articleTitle.text = contentObject.title
                        articleSubtitle.text = contentObject.subtitle

                            val thumbnailView = holder.itemView.findViewById<ImageView>(com.dorvifen.bbchistorymag.R.id.iv_recycler_issue_image)
                            Glide.with(thumbnailView.context).load(contentObject.thumbnail).into(thumbnailView)
                    }


                // The safe call skips the listener when the layout has no cl_article view. When
                // connected, a tap sends a local "openArticle" broadcast with the article id;
                // otherwise it sends "noInternetPopup" with a reason, and registered receivers
                // decide what to show.
                holder.itemView.findViewById<ConstraintLayout>(R.id.cl_article)?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        Log.d(TAG, "OnTap...")
                        if(ConnectivityChecker.isConnected(holder.itemView.context)) {
                            var intent = Intent().apply {
                                action = "openArticle"
                                putExtra("articleId", contentObject.id)
                            }
                            LocalBroadcastManager.getInstance(holder.itemView.context).sendBroadcast(intent)
                        } else {
                            var intent = Intent().apply {
                                // the action could be anything
                                action = "noInternetPopup"
                                putExtra("noInternetPopupReason", "No internet")
                            }
                            LocalBroadcastManager.getInstance(holder.itemView.context).sendBroadcast(intent)
                        }
                    }
                })
                // This listener on the whole row only logs; the article action comes from the
                // cl_article listener above.
                holder.itemView.setOnClickListener {
                    Log.v(TAG, "I've been clicked!")
                }

            }

            // Section rows only show their title and get no click handling.
            VIEW_TYPE_SECTION -> {
                val contentObject = dataset[position - 1]
                val sectionTitle: TextView = holder.itemView.findViewById(R.id.tv_section_name)
                sectionTitle.text = contentObject.title
            }
        }
    }
    /**
    Creates the viewHolder

    @param parent - Passes through the parent
    @param viewType - Passes through the viewtype

    @return - Returns the viewholder (new) and adds it the correct xml.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Each view type maps to its own layout, and unknown types fall back to the article
        // layout. Inflating with attachToRoot false lets RecyclerView add the view itself while
        // still using the parent's layout params.
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                Log.d(TAG, "Creating header...")
                val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.view_issue_carousel, parent, false) ?: throw TypeCastException("null cannot be cast to non-null type android.view.View")
                return ViewHolder(adapterLayout)
            }
            VIEW_TYPE_ARTICLE -> {
                val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.view_article_view, parent, false) ?: throw TypeCastException("null cannot be cast to non-null type android.view.View")
                return ViewHolder(adapterLayout)
            }
            VIEW_TYPE_SECTION -> {
                val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.view_section_view, parent, false) ?: throw TypeCastException("null cannot be cast to non-null type android.view.View")
                return ViewHolder(adapterLayout)
            }
            else -> {
                val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.view_article_view, parent, false) ?: throw TypeCastException("null cannot be cast to non-null type android.view.View")
                return ViewHolder(adapterLayout)
            }
        }





    }

    /**
     * A bare holder, so every bind looks up its child views with findViewById.
     */
    class ViewHolder(thisItem: View) : RecyclerView.ViewHolder(thisItem)

    override fun onViewAttachedToWindow(holder: ViewHolder) {
        /**
         * While the header is attached it is marked non-recyclable, which stops RecyclerView from
         * reusing its view and the pager fragment inside it for another position.
         */
        if (holder.itemViewType == VIEW_TYPE_HEADER) {
            holder.setIsRecyclable(false)
        }
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: ViewHolder) {
        // Once the header leaves the window, this makes the holder recyclable again.
        if (holder.itemViewType == VIEW_TYPE_HEADER) {
            holder.setIsRecyclable(true)
        }
        super.onViewDetachedFromWindow(holder)
    }

    companion object {
        /**
        A helpful companion object to make logging easier (standardised tag).
         */
        val TAG: String = "Fabric." + LibraryStorefrontRecyclerAdapter::class.java.simpleName
        /**
         * View type ids must stay distinct from each other and from 0, which getItemViewType
         * returns for unsupported display types.
         */
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_ARTICLE = 7
        const val VIEW_TYPE_SECTION = 8
    }
}
