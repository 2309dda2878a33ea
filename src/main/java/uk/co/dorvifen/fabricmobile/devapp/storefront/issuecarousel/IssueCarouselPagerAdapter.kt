/*
 * Supplies carousel pages from the database, using DatabaseController over a Realm-backed service.
 * getCount and getItem each run a fresh query for content objects, and getItem wraps the object at
 * the given position in an IssueCarouselItem. Positions therefore line up only while repeated
 * queries return the same list in the same order.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class IssueCarouselPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {

    companion object {
        val TAG = "Fabric.${IssueCarouselPagerAdapter::class.java.simpleName}"
    }

    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()

    override fun getCount(): Int {
        return DatabaseController(databaseService).getContentObjects(null, false).size
    }

    override fun getItem(position: Int): Fragment {
        // The position must be below the size of this same query's result, or the list lookup
        // throws.
        val contentObject = DatabaseController(databaseService).getContentObjects(null, false)[position]
        return IssueCarouselItem.newInstance(contentObject)
    }
}
