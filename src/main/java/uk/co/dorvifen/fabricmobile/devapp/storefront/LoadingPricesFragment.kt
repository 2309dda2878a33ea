/*
 * Inflates the loading layout and adds itself through a transaction committed with
 * commitAllowingStateLoss. Calling show after the host saved its state therefore does not throw,
 * but the dialog may not survive a restore.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import uk.co.dorvifen.fabricmobile.devapp.R

/**
 * A simple (empty) fragment for displaying a loading state while prices are fetched
 */
class LoadingPricesFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_loading_prices, container)
    }

    /**
     * Skips the usual DialogFragment show and adds the fragment directly under the given tag.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val transaction: FragmentTransaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commitAllowingStateLoss()
    }

    companion object {
        val TAG = "Fabric." + LoadingPricesFragment::class.java.simpleName

        /**
         * Always sets an empty argument Bundle, so arguments is non-null.
         */
        fun newInstance(): LoadingPricesFragment {
            val args = Bundle()
            val fragment: LoadingPricesFragment = LoadingPricesFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
