/*
 * Shows the vocabulary game settings and keeps them in two places: a private shared-preferences
 * file and mutable fields on the companion object. When the view is built, onCreateView loads the
 * stored level, timer, tiles and accent flags into those fields, then draws the ticks and switches
 * from them. It then attaches listeners that update a field and commit the matching preference on
 * every change. The companion fields live for the whole process, so other code can read the
 * current settings from them without opening the preferences file. onActivityCreated then sets up
 * the host's toolbar, which requires the host to be MainActivity.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra

class VocabularySettingsFragment(
) : Fragment(), PridetraFragment {

    override val fragmentName: FragmentName
        get() = FragmentName.VocabularySettings

    override var toolbarTitle: String = ""

    /**
     * Null until onCreateView runs, and it stays null if no activity is attached; in that case
     * nothing is loaded or saved, and only the companion fields change.
     */
    private var prefs: SharedPreferences? = null

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_vocabulary_settings, container, false)
        val easyLayout = view.findViewById<LinearLayout>(R.id.easy)
        val normalLayout = view.findViewById<LinearLayout>(R.id.normal)
        val hardLayout = view.findViewById<LinearLayout>(R.id.hard)
        val easyTick = view.findViewById<ImageView>(R.id.easy_game)
        val normalTick = view.findViewById<ImageView>(R.id.normal_game)
        val hardTick = view.findViewById<ImageView>(R.id.hard_game)
        val timerSwitch = view.findViewById<Switch>(R.id.timer_switch)
        val tilesSwitch = view.findViewById<Switch>(R.id.tiles_switch)
        val accentsSwitch = view.findViewById<Switch>(R.id.accents_switch)
        val accentsText = view.findViewById<TextView>(R.id.accents_text)

        prefs = activity?.getSharedPreferences(Pridetra.SETTINGS, Context.MODE_PRIVATE)
        // valueOf turns the stored constant name back into a GameLevel, and "Easy" is used when
        // nothing is stored; the click handlers below store the value returned by toString.
        prefs?.getString(Pridetra.GAMELEVEL, "Easy")?.let { gameLevel = GameLevel.valueOf(it) }
        // The stored default is true, as the companion field starts.
        prefs?.getBoolean(Pridetra.TIMER, true)?.let { timer = it }
        prefs?.getBoolean(Pridetra.TILES, true)?.let { tiles = it }
        prefs?.getBoolean(Pridetra.ACCENTS, false)?.let { ignore_accents = it }

        showAccentsText(accentsText)
        // At most one of the three ticks is made visible; any other level leaves the ticks as the
        // layout inflated them.
        when (gameLevel) {
            GameLevel.Easy -> {
                easyTick.visibility = View.VISIBLE
                normalTick.visibility = View.INVISIBLE
                hardTick.visibility = View.INVISIBLE
            }
            GameLevel.Normal -> {
                easyTick.visibility = View.INVISIBLE
                normalTick.visibility = View.VISIBLE
                hardTick.visibility = View.INVISIBLE
            }
            GameLevel.Hard -> {
                easyTick.visibility = View.INVISIBLE
                normalTick.visibility = View.INVISIBLE
                hardTick.visibility = View.VISIBLE
            }
            else -> {
                // Do nothing
            }
        }
        // The switches are set before their listeners are attached, so this first sync does not
        // write the same values back to preferences.
        timerSwitch.isChecked = timer
        tilesSwitch.isChecked = tiles
        accentsSwitch.isChecked = ignore_accents

        // One editor is shared by all the handlers below; commit writes synchronously, so each
        // change is saved as soon as it is made.
        val editor = prefs?.edit()
        easyLayout.setOnClickListener {
            gameLevel = GameLevel.Easy
            easyTick.visibility = View.VISIBLE
            normalTick.visibility = View.INVISIBLE
            hardTick.visibility = View.INVISIBLE
            editor?.putString(Pridetra.GAMELEVEL, GameLevel.Easy.toString())
            editor?.commit()
        }
        normalLayout.setOnClickListener {
            gameLevel = GameLevel.Normal
            easyTick.visibility = View.INVISIBLE
            normalTick.visibility = View.VISIBLE
            hardTick.visibility = View.INVISIBLE
            editor?.putString(Pridetra.GAMELEVEL, GameLevel.Normal.toString())
            editor?.commit()
        }
        hardLayout.setOnClickListener {
            gameLevel = GameLevel.Hard
            easyTick.visibility = View.INVISIBLE
            normalTick.visibility = View.INVISIBLE
            hardTick.visibility = View.VISIBLE
            editor?.putString(Pridetra.GAMELEVEL, GameLevel.Hard.toString())
            editor?.commit()
        }
        timerSwitch.setOnCheckedChangeListener { _, isChecked ->
            timer = isChecked
            editor?.putBoolean(Pridetra.TIMER, isChecked)
            editor?.commit()
        }
        tilesSwitch.setOnCheckedChangeListener { _, isChecked ->
            tiles = isChecked
            editor?.putBoolean(Pridetra.TILES, isChecked)
            editor?.commit()
        }
        accentsSwitch.setOnCheckedChangeListener { _, isChecked ->
            ignore_accents = isChecked
            editor?.putBoolean(Pridetra.ACCENTS, isChecked)
            editor?.commit()
            // This runs after ignore_accents is updated, so the label shows the new choice.
            showAccentsText(accentsText)
        }
        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            (it as MainActivity).apply {
                setMainToolbar()
                navigationVisible(false)
                showProductIcon(false)
            }
        }
    }

    companion object {

        fun newInstance(
        ) =
                VocabularySettingsFragment()

        /**
         * These defaults hold until onCreateView loads the stored values; every instance shares
         * them for the life of the process.
         */
        var gameLevel = GameLevel.Easy
        var tiles = true
        var ignore_accents = false
        var timer = true
    }

    /**
     * Reads the companion flag rather than the switch, so callers must update ignore_accents
     * before calling this.
     */
    private fun showAccentsText(v: TextView) {
        if (ignore_accents)
            v.text = getString(R.string.not_using_accents)
        else
            v.text = getString(R.string.using_accents)
    }
}
