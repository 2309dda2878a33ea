/*
 * Shows a loading dialog for bundle details. show is overridden to add the fragment with
 * commitAllowingStateLoss, so it does not throw after the host's state is saved, though that
 * addition can be lost on restore.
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

class LoadingBundlesDetailsFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_loading_bundle_details, container)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val transaction: FragmentTransaction = manager.beginTransaction()
        transaction.add(this, tag)
        transaction.commitAllowingStateLoss()
    }

    companion object {
        val TAG: String = "Fabric." + LoadingBundlesDetailsFragment::class.java.simpleName

        /**
         * Attaches an empty argument Bundle, so arguments is never null after this factory.
         */
        fun newInstance(): LoadingBundlesDetailsFragment {
            val args = Bundle()
            val fragment: LoadingBundlesDetailsFragment = LoadingBundlesDetailsFragment()
            fragment.arguments = args
            return fragment
        }
    }

}
