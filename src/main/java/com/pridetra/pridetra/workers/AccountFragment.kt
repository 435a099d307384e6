/*
 * Shows the account screen: a game-score total read from local storage, the username from
 * PridetraCredentials, and contact, feedback and sign-out rows that are forwarded to the host
 * activity. onAttach requires the host to implement OnAccountListener and throws otherwise.
 * onCreateView binds the score label and fills it through updateGameScores, which the dialogs call
 * again after removing or synchronizing scores. onActivityCreated casts the host to MainActivity
 * to set up the toolbar and navigation and to fill in the username.
 */
package com.pridetra.pridetra.workers

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.data.UserData
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.utils.PridetraCredentials

class AccountFragment : Fragment(), PridetraFragment {
    override val fragmentName: FragmentName
        get() = FragmentName.Account

    private var userData = UserData()
    override var toolbarTitle = ""
    private var listener: OnAccountListener? = null
    /**
     * Cached total from the last updateGameScores call; the score-row tap chooses its dialog from
     * this value without re-reading storage.
     */
    private var gameScores = 0
    private lateinit var gameScoresTextView: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_account, container, false)

        // Game Score
        gameScoresTextView = view.findViewById(R.id.games_scores)
        // Must run after gameScoresTextView is assigned, because reading an unassigned lateinit
        // property throws.
        updateGameScores()

        val accountGameScoresRow = view.findViewById<LinearLayout>(R.id.account_game_scores_row)
        accountGameScoresRow.setOnClickListener{
            // A total of 0 or less shows the no-score message; only a positive total offers save
            // or remove.
            if (gameScores > 0) {
                showDialogSave()
            } else {
                showDialogText(R.string.account_dialog_score_none_title, R.string.account_dialog_score_none_text)
            }
        }

        // listener is set in onAttach, so these taps reach the host activity as a RequestType.
        view.findViewById<TextView>(R.id.contact).setOnClickListener { listener?.onAccountInteraction(RequestType.Contact)}
        view.findViewById<TextView>(R.id.feedback).setOnClickListener { listener?.onAccountInteraction(RequestType.Feedback)}
        view.findViewById<TextView>(R.id.signOut).setOnClickListener { listener?.onAccountInteraction(RequestType.Signout)}

        return view
    }

    /**
     * Re-reads the total from RealmHelper and updates both the cached value and the label, so the
     * label and the score-row check stay in step.
     */
    internal fun updateGameScores() {
        gameScores = RealmHelper().totalGameScores()
        gameScoresTextView.text = gameScores.toString()
    }

    /**
     * Informational dialog whose only button dismisses it.
     */
    private fun showDialogText(id_title: Int, id_text: Int) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(id_title)
        alertDialogBuilder.setMessage(id_text)
        alertDialogBuilder.setPositiveButton(R.string.account_dialog_score_none_button) { dialog, _ ->
            dialog.cancel()
        }
        alertDialogBuilder.show()
    }

    private fun showDialogSave() {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(R.string.account_dialog_score_saving_title)
        // The count selects the plural form and is also substituted into the text, so 1 and 3 give
        // different wording.
        alertDialogBuilder.setMessage(resources.getQuantityString(R.plurals.account_dialog_score_saving_text, gameScores, gameScores))
        // Remove deletes the stored scores, then re-reads the total so the label shows the result.
        alertDialogBuilder.setNegativeButton(R.string.account_dialog_score_saving_button_remove) { dialog, _ ->
            RealmHelper().removeGameScores()
            updateGameScores()
            dialog.cancel()
        }
        alertDialogBuilder.setPositiveButton(R.string.account_dialog_score_saving_button_save) { dialog, _ ->
            dialog.cancel()
            // The dialog closes first; the callback re-reads the total once synchronizeScores
            // invokes it.
            PridetraRepository.synchronizeScores { updateGameScores() }
        }
        alertDialogBuilder.show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let { activity ->
            val mainActivity = activity as MainActivity
            mainActivity.setMainToolbar()
            mainActivity.showProductIcon(false)

            val pridetraCredentials = PridetraCredentials(activity)
            // onActivityCreated runs after onCreateView, so the fragment's view exists here.
            val username = view!!.findViewById<TextView>(R.id.username)
            username.text = pridetraCredentials.username
        }
        activity?.let { (it as MainActivity).showNavigation() }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Rejects any host that does not implement the listener, so clicks never go unhandled
        // silently.
        if (context is OnAccountListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnAccountListener")
        }
    }

    /**
     * Implemented by the host activity to act on which account row was tapped.
     */
    interface OnAccountListener {
        fun onAccountInteraction(requestType: RequestType)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment AccountFragment.
         */
        fun newInstance(): AccountFragment {
            return AccountFragment()
        }
    }

}
