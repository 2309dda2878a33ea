/*
 * Shows other apps as cover cards in a RecyclerView, and a tap on a cover or its button launches
 * the app if it is installed or else opens its store link. onCreateViewHolder inflates each card.
 * onBindViewHolder loads the cover with Glide, styles the button from the app's installed flag and
 * wires both click paths to openOrDownloadApp.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.MoreFromUsApp
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontNativeMoreFromUsFragment

class MoreFromUsRecyclerAdapter(private var dataset: List<MoreFromUsApp>) : RecyclerView.Adapter<MoreFromUsRecyclerAdapter.ViewHolder>() {

    companion object {
        val TAG = "Fabric."+MoreFromUsRecyclerAdapter::class.java.simpleName
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val moreFromUsApp = dataset[position]

        val coverImageView = holder.itemView.findViewById<ImageView>(R.id.iv_more_from_us_cover)
        Glide.with(coverImageView.context).load(moreFromUsApp.coverImageUrl).into(coverImageView)

        coverImageView.setOnClickListener {
            val context = holder.thisItem.context
            this.openOrDownloadApp(context, moreFromUsApp)
        }

        val downloadButton = holder.itemView.findViewById<Button>(R.id.bt_more_from_us_download_app)

        // findViewById returns null when the inflated layout has no such button; the button is
        // then neither wired nor styled, while the cover click still works.
        downloadButton?.let {
            it.setOnClickListener {
                val context = holder.thisItem.context
                openOrDownloadApp(context, moreFromUsApp)
            }

            // The label and colours follow the stored installed flag, but a click asks the package
            // manager again, so the label can disagree with what a tap actually does.
            val isInstalled = moreFromUsApp.installed

            if (isInstalled) {
                it.text = it.context.getString(R.string.more_from_us_open_app_button_label)
                // From Lollipop on, a tint list recolours the button's existing background; older
                // versions replace the background with a plain colour.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    it.setBackgroundTintList(it.resources.getColorStateList(R.color.moreFromUsOpenButtonColor))
                } else {
                    it.setBackgroundColor(it.resources.getColor(R.color.moreFromUsOpenButtonColor))
                }
                it.setTextColor(it.resources.getColor(R.color.moreFromUsOpenButtonTextColor))
            } else {
                it.text = it.context.getString(R.string.more_from_us_download_app_button_label)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    it.setBackgroundTintList(it.resources.getColorStateList(R.color.moreFromUsDownloadButtonColor))
                } else {
                    it.setBackgroundColor(it.resources.getColor(R.color.moreFromUsDownloadButtonColor))
                }
                it.setTextColor(it.resources.getColor(R.color.moreFromUsDownloadButtonTextColor))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.view_more_from_us_brand, parent, false)
        return ViewHolder(view)    }

    override fun getItemCount() = dataset.size

    private fun openOrDownloadApp(context: Context, app: MoreFromUsApp) {
        val packageManager = context.packageManager

        // The app is launched only when it is installed and has a launch intent; an installed
        // package with no launcher entry yields null and falls through to the store link.
        if (StorefrontNativeMoreFromUsFragment.isPackageInstalled(app.appId, packageManager)) {
            val intent = packageManager.getLaunchIntentForPackage(app.appId)

            intent?.let {
                context.startActivity(intent)
                return
            }
        }

        // Reached when the app is missing or cannot be launched; the link goes to whichever
        // activity handles ACTION_VIEW for that URI.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.storeLink)))
    }

    class ViewHolder(val thisItem: View) : RecyclerView.ViewHolder(thisItem) { }

}
