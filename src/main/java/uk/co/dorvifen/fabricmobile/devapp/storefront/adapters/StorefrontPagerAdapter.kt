/*
 * Supplies one pager fragment per storefront tab and picks the fragment class from the tab's
 * display type. changeDataset swaps the tab list and notifies the pager. The pager then asks
 * getItemPosition where each live fragment belongs, so pages whose tab was removed are rebuilt.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import uk.co.dorvifen.fabricmobile.devapp.data.enums.StorefrontTabDisplayType
import uk.co.dorvifen.fabricmobile.devapp.data.models.StorefrontTab
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontIssueTabFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontLibraryTabFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontNativeMoreFromUsFragment
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontNativeSubscribeFragment

open class StorefrontPagerAdapter : FragmentStatePagerAdapter {

    private var storefrontTabs = mutableListOf<StorefrontTab>()
    private var moreFromUsPageUrl: String? = null

    companion object {
        val TAG = "Fabric."+StorefrontPagerAdapter::class.java.simpleName
    }

    constructor(fm: FragmentManager) : super(fm)

    /**
     * Copies the given tabs into a new mutable list, so later edits to the caller's list do not
     * change the pages.
     */
    constructor(fm: FragmentManager, tabs: List<StorefrontTab>, moreFromUsUrl: String): this(fm) {
        storefrontTabs = tabs.toMutableList()
        moreFromUsPageUrl = moreFromUsUrl
    }

    fun changeDataset(newTabs: List<StorefrontTab>) {
        storefrontTabs = newTabs.toMutableList()

        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return storefrontTabs.size
    }

    /**
     * position must be within 0 until getCount, or the list lookup throws.
     */
    override fun getItem(position: Int): Fragment {

        val tab = storefrontTabs[position]

        when (tab.displayType) {
            StorefrontTabDisplayType.SUBSCRIBE -> {
                return StorefrontNativeSubscribeFragment.newInstance(tab)
            }
            StorefrontTabDisplayType.ARTICLEGRID -> {
                return StorefrontIssueTabFragment.newInstance(tab)
            }
            StorefrontTabDisplayType.COVERGRID -> {
                return StorefrontLibraryTabFragment.newInstance(tab)
            }
            StorefrontTabDisplayType.MORE -> {
                return StorefrontNativeMoreFromUsFragment.newInstance(tab)
            }
        }
    }

    /**
     * Matches a live fragment to its tab by equality. For example, tabs [A, B, C] changed to [A,
     * C] give 1 for C's fragment and POSITION_NONE for B's, which the pager then drops. Objects
     * that are not storefront fragments are logged and left in place.
     */
    override fun getItemPosition(obj: Any): Int {
        if (obj is StorefrontFragment) {
            // With no tabs the range 0..-1 is empty, so every storefront fragment gets
            // POSITION_NONE.
            for (i in 0..(storefrontTabs.size -1))
                if (obj.storefrontTab == storefrontTabs[i]) {
                    return i
                }
        } else {
            Log.w(TAG, "Not a storefront fragment view")
            return POSITION_UNCHANGED
        }

        return POSITION_NONE
    }
}
