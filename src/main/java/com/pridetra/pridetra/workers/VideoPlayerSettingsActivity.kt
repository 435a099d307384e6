/*
 * Shows the video player's toggle settings, built from the flags and titles in the launching
 * intent, and sends the chosen values back when the user presses back. Every option is a
 * SettingsItem in mListItems, and its id picks its table: 10–19 for language, 20–29 for font size
 * and 30–39 for repeat. A table and its header are set up only when its id range has items. Taps
 * reach onSettingItemInteraction, which changes the shared items and refreshes every adapter.
 * saveSettings then reads each item's selected flag by id.
 */
package com.pridetra.pridetra.workers

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.SettingsAdapter
import com.pridetra.pridetra.data.SettingsItem
import com.pridetra.pridetra.recyclerviews.RecyclerViewSmallDecoration

/**
 * An item in this group toggles by itself. An item in any other group acts as a radio button
 * within that group.
 */
private const val NO_GROUP = -1

class VideoPlayerSettingsActivity : AppCompatActivity(), SettingsAdapter.OnSettingItemInteractionListener {

    private var languageAdapter: SettingsAdapter? = null
    private var fontSizeAdapter: SettingsAdapter? = null
    private var repeatAdapter: SettingsAdapter? = null

    /**
     * This is the single store of items. getSubList filters it into new lists that hold the same
     * objects, so a change made here shows in every adapter.
     */
    private val mListItems: MutableList<SettingsItem> = mutableListOf()
    private var romanizationPresent: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player_settings)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = getString(R.string.settings_menu_title)

        val commonTitle = intent.getStringExtra(INTENT_EXTRA_SETTINGS_LANGUAGE_STRING)
        val commonIn = intent.getBooleanExtra(INTENT_EXTRA_SETTINGS_LANGUAGE, true)

        romanizationPresent = intent.getBooleanExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION_PRESENT, false)
        // The empty title is never shown, because item 11 is added only when romanization is
        // present.
        val romanizationTitle = if (romanizationPresent) { intent.getStringExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION_STRING).toString()} else { "" }
        val romanizationIn = if (romanizationPresent) { intent.getBooleanExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION, false)} else { false }

        val translation = intent.getStringExtra(INTENT_EXTRA_SETTINGS_TRANSLATION_STRING)
        val translationIn = intent.getBooleanExtra(INTENT_EXTRA_SETTINGS_TRANSLATION, true)
        val repeatIn = intent.getBooleanExtra(INTENT_EXTRA_SETTINGS_REPEAT, false)

        if (commonTitle != null) { mListItems.add(SettingsItem(10, commonTitle, commonIn, NO_GROUP)) }
        if (romanizationPresent) { mListItems.add(SettingsItem(11, romanizationTitle, romanizationIn, NO_GROUP)) }
        // Translation is added only when it is non-null and differs from the common title.
        // Example: both "X" gives no item 12, so its result is false.
        if (!commonTitle.equals(translation) && translation != null) { mListItems.add(SettingsItem(12, translation, translationIn, NO_GROUP)) }
        // Repeat is always added, so the repeat table is always built.
        mListItems.add(SettingsItem(30, getString(R.string.settings_menu_repeat_item), repeatIn, NO_GROUP))

        // The range is inclusive. With ids 10, 11, 12 and 30, this gives 10, 11 and 12.
        val languageList = getSubList(10, 19)
        if (languageList.isNotEmpty()) {
            setTableHeader(R.id.settings_language_header, R.string.settings_menu_language_title)
            languageAdapter = SettingsAdapter(languageList)
            setTableContent(R.id.settings_language, languageAdapter!!)
        }

        val fontList = getSubList(20, 29)
        if (fontList.isNotEmpty()) {
            setTableHeader(R.id.settings_font_header, R.string.settings_menu_font_size_title)
            fontSizeAdapter = SettingsAdapter(fontList)
            setTableContent(R.id.settings_font, fontSizeAdapter!!)
        }

        val repeatList = getSubList(30, 39)
        if (repeatList.isNotEmpty()) {
            setTableHeader(R.id.settings_repeat_header, R.string.settings_menu_repeat_title)
            repeatAdapter = SettingsAdapter(repeatList)
            setTableContent(R.id.settings_repeat, repeatAdapter!!)
        }

    }

    private fun setTableContent(tableResId: Int, adapter: SettingsAdapter) {
        findViewById<RecyclerView>(tableResId).apply {
            layoutManager = LinearLayoutManager(this@VideoPlayerSettingsActivity)
            addItemDecoration(RecyclerViewSmallDecoration())
            this.adapter = adapter
        }
    }

    private fun saveSettings() {
        val returnIntent: Intent = Intent().apply {
            putExtra(INTENT_EXTRA_SETTINGS_LANGUAGE_RESULT, getListToggleValue(10))
            // Leaving this extra out when romanization is absent lets the caller tell "absent"
            // from "off".
            if (romanizationPresent) putExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION_RESULT, getListToggleValue(11))
            putExtra(INTENT_EXTRA_SETTINGS_TRANSLATION_RESULT, getListToggleValue(12))
            putExtra(INTENT_EXTRA_SETTINGS_REPEAT_RESULT, getListToggleValue(30))
        }
        // The result is set only from onBackPressed, so the toggles are reported only when leaving
        // by back.
        setResult(SETTINGS_RESULT_CODE, returnIntent)
    }

    private fun setTableHeader(source: Int, title: Int) {
        val linearLayout: LinearLayout = findViewById<View>(source) as LinearLayout
        val tvHeading = linearLayout.findViewById<TextView>(R.id.category_list_header_text)
        tvHeading.text = getString(title)
        // The header is made visible only for tables that have items.
        tvHeading.visibility = View.VISIBLE
    }


    /**
     * All three adapters are refreshed because one tap can change items in several tables.
     */
    override fun onSettingItemInteraction(item: SettingsItem) {
        unSelectGroupedItem(item.id, item.group)
        languageAdapter?.notifyDataSetChanged()
        fontSizeAdapter?.notifyDataSetChanged()
        repeatAdapter?.notifyDataSetChanged()
    }
    /**
     * Example: for a tap on id 11 with NO_GROUP, only item 11 flips. If items 21 and 22 shared
     * group 2 and 22 was tapped, 22 would become selected and 21 unselected.
     */
    private fun unSelectGroupedItem(id: Int, group: Int) {
        mListItems
            .forEach {
                when (it.group) {
                    NO_GROUP -> {
                        if (it.id == id) {
                            it.selected = !it.selected
                        }
                    }
                    else -> {
                        if (it.group == group) {
                            it.selected = (it.id == id)
                        }
                    }
                }

            }
    }

    private fun getSubList(start: Int, end: Int): List<SettingsItem> {
        return mListItems.filter {
            (start <= it.id) and (end >= it.id)
        }
    }

    /**
     * Returns the first item with a matching id, or false when no item has that id.
     */
    private fun getListToggleValue(itemId: Int): Boolean {
        mListItems
            .forEach {
                if (it.id == itemId) {
                    return it.selected
                }
            }
        return false
    }

    override fun onBackPressed() {
        // The result must be set before super.onBackPressed finishes the activity.
        saveSettings()
        super.onBackPressed()
    }
}
