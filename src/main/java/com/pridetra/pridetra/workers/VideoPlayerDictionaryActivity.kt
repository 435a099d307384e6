/*
 * Shows a dictionary entry for a word passed in by intent: it asks PridetraRepository to look up
 * the word and renders the returned HTML in a WebView. The search view starts filled with that
 * word, and each submitted query repeats the lookup with the same language and caption ids.
 * Lookups report back through dictReceived, which either loads the HTML or shows a dialog that
 * closes the activity.
 */
package com.pridetra.pridetra.workers

import android.os.Bundle
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.repositories.PridetraRepository

private const val NO_GROUP = -1

class VideoPlayerDictionaryActivity : AppCompatActivity() {

    private lateinit var output_lang_id: String
    private lateinit var word_lang_id: String
    private lateinit var caption_id: String
    private lateinit var word: String
    private lateinit var searchView: SearchView
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_video_player_dictionary)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        webView = findViewById(R.id.dict_view)

        toolbar.findViewById<TextView>(R.id.toolbar_title).text = getString(R.string.dictionary_title)

        // All four extras are required: if one is missing, getStringExtra returns null, the cast
        // to String fails and onCreate throws.
        word = intent.getStringExtra(INTENT_EXTRA_WORD) as String
        word_lang_id = intent.getStringExtra(INTENT_EXTRA_WORD_LANG_ID) as String
        output_lang_id = intent.getStringExtra(INTENT_EXTRA_OUTPUT_LANG_ID) as String
        caption_id = intent.getStringExtra(INTENT_EXTRA_CAPTION_ID) as String

        PridetraRepository.lookUpWord(Pridetra.product.product_id, word_lang_id, output_lang_id, word, caption_id, ::dictReceived)

        searchView = findViewById(R.id.search_view)
        // The field is expanded with the word pre-filled but unfocused. Because setQuery is called
        // with submit false, it does not start a second lookup.
        searchView.clearFocus()
        searchView.isIconified = false
        searchView.setQuery(word, false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                PridetraRepository.lookUpWord(Pridetra.product.product_id, word_lang_id, output_lang_id, query, caption_id, ::dictReceived)
                return true
            }

            // Returning false leaves typing to the default handling; only a submit starts a
            // lookup.
            override fun onQueryTextChange(newText: String?): Boolean {
                return false
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Keeps the search field from holding focus when the activity comes back to the
        // foreground.
        searchView.clearFocus()
    }

    fun dictReceived(success: Boolean, html: String) {
        if (success) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
        } else {
            showDialog()
        }
    }

    private fun showDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.dictionary))
        builder.setMessage(resources.getString(R.string.no_internet_connection))
        // Acknowledging the dialog finishes the dictionary activity.
        builder.setNeutralButton(resources.getString(R.string.ok)) { _, _ -> finish() }
        val dialog = builder.create()
        // A lookup result may arrive after the activity has started finishing; in that case the
        // dialog is not shown.
        if (!isFinishing)
            dialog.show()
    }
}
