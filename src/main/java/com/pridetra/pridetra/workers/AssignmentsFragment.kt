/*
 * Loads assignments HTML for the current product into a WebView and turns messages from the page's
 * JavaScript into opening a video. onCreateView sets up the MainActivity toolbar, enables
 * JavaScript, registers JavaScriptInterface, and requests the assignments with response as the
 * callback. response wraps the content with changedHeaderHtml and loads it. A page message is
 * parsed into an Action, its media_id turned into a number and fetched as a MediaItem, which
 * result passes to mainActivity.openVideoFragment.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.Action
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.repositories.PridetraRepository

class AssignmentsFragment : Fragment(), PridetraFragment {
    override val fragmentName: FragmentName
        get() = FragmentName.Assignment

    lateinit var webView: WebView
    override var toolbarTitle = ""
    /**
     * Assigned in onCreateView only when an activity is present; result relies on it being set.
     */
    lateinit var mainActivity: MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        activity?.let {
            mainActivity = it as MainActivity
            mainActivity.setMainToolbar()
            mainActivity.navigationVisible(true)
            mainActivity.showProductIcon(true)
        }

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_assignments, container, false)
        webView =  view.findViewById<WebView>(R.id.assignmentsview)

        val webSettings = webView.settings
        webSettings.setLoadsImagesAutomatically(true)
        webSettings.setJavaScriptEnabled(true)
        webSettings.setAllowContentAccess(true)
        // Page scripts reach transportMessage through the object registered under the name
        // Pridetra.ANDROID.
        webView.addJavascriptInterface(JavaScriptInterface(), Pridetra.ANDROID)

        PridetraRepository.getAssignments(Pridetra.product.product_id, this::response)

        return view
    }

    /**
     * On failure nothing is loaded and the WebView stays as it was.
     */
    fun response(result: Boolean, content: String) {
        if (result) {
            // Null base URL and null history URL; the content is loaded as UTF-8 HTML.
            webView.loadDataWithBaseURL(null, changedHeaderHtml(content),"text/html", "utf-8", null)
        }
    }

    /**
     * Prepends a head with a viewport meta tag and appends closing tags, so "<p>x</p>" becomes
     * "<head>…</head><p>x</p></body></html>".
     */
    fun changedHeaderHtml(htmlText: String): String {
        return "<head><meta name=\"viewport\" content=\"width=device-width, user-scalable=yes\" /></head>" + htmlText + "</body></html>"
    }

    // Receives actions posted from the assignments page's JavaScript
    private inner class JavaScriptInterface {
        @JavascriptInterface
        fun transportMessage(result: String) {
            val TAG = "transportMessage"
            Log.d(TAG, result)
            // Malformed JSON makes Gson throw here, so no media request is made.
            val action = Gson().fromJson(result, Action::class.java)
            loadMediaItem(action)
        }
    }

    private fun loadMediaItem(action: Action) {
        // A numeric id such as "12" gives 12; a non-numeric one such as "abc" gives null and no
        // request is sent.
        val mediaId = action.media_id.toIntOrNull()
        mediaId?.let { PridetraRepository.getMediaItem(Pridetra.product.product_id, mediaId) { result(it) } }
    }

    private fun result(mediaItem: MediaItem?) {
        // A null MediaItem is ignored, so no video is opened.
        mediaItem?.let { mainActivity.openVideoFragment(it) }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AssignmentsFragment.
         */
        fun newInstance(): AssignmentsFragment {
            return AssignmentsFragment()
        }
    }
}
