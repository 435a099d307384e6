/*
 * Shows search results for the current query inside a WebView. Creating the view prefills the
 * activity's search view, attaches its listener and starts a repository search. The HTML that
 * later arrives through SearchViewModel's search response replaces the progress bar. Scripts in
 * that page call transportMessage with JSON, which becomes an Action whose media id is used to
 * fetch a MediaItem that MainActivity opens in its video fragment. Editing or submitting the
 * search text leaves this screen through onBackPressed.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.gson.Gson
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.Action
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.viewmodels.SearchViewModel

class SearchFragment : Fragment(), PridetraFragment {

    override val fragmentName: FragmentName
        get() = FragmentName.Search

    companion object {
        fun newInstance(): SearchFragment {
            return SearchFragment()
        }
    }

    lateinit var mainActivity: MainActivity
    lateinit var resultView: WebView
    private lateinit var progressBar: ProgressBar
    lateinit var searchView: SearchView
    override var toolbarTitle = ""
    var result = ""
    /**
     * Read in onCreateView to prefill the search view and run the search, so it must be set before
     * the view is created.
     */
    var query = ""

    /**
     * Relative links and resources in the loaded result HTML resolve against this base.
     */
    private val baseUrl = "https://www.learning-site.example"

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_search, container, false)

        resultView = view.findViewById(R.id.resultView)
        progressBar = view.findViewById(R.id.progressBar)

        // The progress bar stays visible until the first non-null search response arrives.
        resultView.visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        resultView.settings.javaScriptEnabled = true
        // Page scripts reach transportMessage through the object registered under
        // Pridetra.ANDROID.
        resultView.addJavascriptInterface(JavaScriptInterface(), Pridetra.ANDROID)

        // mainActivity is assigned only on this path, and result() reads it later.
        if (activity != null) {
            mainActivity = activity as MainActivity
            searchView = mainActivity.findViewById(R.id.search_view)
            searchView.isIconified = false
            // Passing false fills in the text without triggering onQueryTextSubmit.
            searchView.setQuery(query, false)

            // The listener is attached after setQuery, so prefilling the text does not fire
            // onQueryTextChange.
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextChange(newText: String?): Boolean {
                    if (newText != null) {
                        // Any non-null edit, even typing one character, returns to the previous
                        // screen.
                        mainActivity.onBackPressed()
                        return true
                    }
                    return false
                }

                override fun onQueryTextSubmit(query: String): Boolean {
                    // Clearing focus hides the keyboard before the bottom navigation is shown
                    // again.
                    searchView.clearFocus()

                    mainActivity.bottomNavigation.visibility = View.VISIBLE
                    mainActivity.onBackPressed()

                    return true
                }
            })
        }

        PridetraRepository.search(Pridetra.product.product_id, query)

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val model = ViewModelProviders.of(this).get(SearchViewModel::class.java)
        // Observing with viewLifecycleOwner drops the observer when this fragment's view is
        // destroyed.
        model.getSearchResponse().observe(viewLifecycleOwner, object : Observer<String?> {
            override fun onChanged(s: String?) {
                // A null response is ignored, so the progress bar keeps showing.
                if (s != null) {
                    resultView.visibility = View.VISIBLE
                    progressBar.visibility = View.INVISIBLE

                    result = s

                    resultView.loadDataWithBaseURL(
                        baseUrl,
                        result,
                        "text/html; charset=UTF-8",
                        null,
                        null
                    )
                }
            }
        })
    }

    private inner class JavaScriptInterface {

        @JavascriptInterface
        fun transportMessage(result: String) {
            Log.d("transportMessage", result)

            // Malformed JSON makes Gson throw here, so loadMediaItem is not reached.
            val action = Gson().fromJson(result, Action::class.java)
            loadMediaItem(action)
        }
    }

    private fun loadMediaItem(action: Action) {
        // For example, "42" becomes 42, while "abc" or an empty id gives null and nothing is
        // requested.
        val mediaId = action.media_id.toIntOrNull()
        if (mediaId != null) {
            PridetraRepository.getMediaItem(
                    Pridetra.product.product_id,
                    mediaId,
                    { result(it) })
        }
    }

    /**
     * After getting media object show it in the VideoFragment
     */
    private fun result(mediaItem: MediaItem?) {
        // A null item from the repository callback opens nothing.
        if (mediaItem != null) {
            mainActivity.openVideoFragment(mediaItem)
        }
    }


}
