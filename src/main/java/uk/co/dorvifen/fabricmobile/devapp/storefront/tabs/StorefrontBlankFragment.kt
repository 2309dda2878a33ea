/*
 * A placeholder storefront tab that inflates a blank layout and fills its single text view with
 * one line picked at random from a fixed list.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.tabs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import java.util.Random

import uk.co.dorvifen.fabricmobile.devapp.R

class StorefrontBlankFragment : StorefrontFragment() {


    private fun createLoadingText(): String {
        val loadingArray = listOf(
            "Nothing to see here!",
            "Hello World!",
            "Content coming soon!",
            "Coming soon to a Fabric Mobile app near you!",
            "It's in a ticket",
            "Remember, it's only a prototype",
            "Reticulating splines..."
        )
        // nextInt(size) returns 0 to 6 for the seven entries, so the index always falls inside the
        // list.
        return loadingArray[Random().nextInt(loadingArray.size)]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blank, container, false)
    }

    /**
     * Runs after onCreateView, so requireView returns the inflated layout and tv_text is found in
     * it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.tv_text).apply {
            text = createLoadingText()
        }
    }

}
