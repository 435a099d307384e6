/*
 * Shows either an active-subscription summary or the subscribe offer, choosing between them from
 * repository user data and the saved username. The host activity must implement
 * OnSubscribeListener, which onAttach enforces. Subscribe, restore and sign-in taps are forwarded
 * to that listener. The listener is cleared in onDetach, so taps after detaching are ignored. Both
 * content views live in the same layout, and onCreateView makes one visible and the other
 * invisible.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.UserData
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.PridetraCredentials
import com.pridetra.pridetra.viewmodels.BillingViewModel

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SubscribeFragment : Fragment(), PridetraFragment {
    override var toolbarTitle: String = ""

    override val fragmentName: FragmentName
        get() = FragmentName.Subscribe

    /**
     * Set only in onAttach and nulled in onDetach.
     */
    private var listener: OnSubscribeListener? = null

    var userData: UserData = UserData()
    private var model: BillingViewModel? = null

    lateinit var subscribeView: NestedScrollView
    lateinit var activeView: LinearLayout

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // This stays empty when there is no activity, and an empty username forces the subscribe
        // branch below.
        var username = ""
        activity?.let {
            val act = (it as MainActivity)
            act.setMainToolbar()
            act.navigationVisible(true)
            act.showProductIcon(true)
            val pridetraCredential = PridetraCredentials(it)
            username = pridetraCredential.username
        }

        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_subscribe, container, false)

        subscribeView = view.findViewById(R.id.subscribe_view)
        activeView = view.findViewById(R.id.active_layout)

        model = ViewModelProviders.of(this).get(BillingViewModel::class.java)

        userData = PridetraRepository.userData
        // The summary is shown only when registration is not needed and a username is saved;
        // otherwise the offer is shown.
        if (!userData.needs_registration && username!= "") {
            activeView.visibility = View.VISIBLE
            subscribeView.visibility = View.INVISIBLE
            var activeMember = false
            var endDate: Date? = null
            // There is no break, so if several subscriptions match the current product, the last
            // one decides both values.
            for (s in userData.subscriptions) {
                if (s.product_id == Pridetra.product.product_id) {
                    activeMember = s.is_group
                    // end_date is in seconds and is scaled to milliseconds for Date, so 60 becomes
                    // 60000.
                    endDate = Date(s.end_date * 1000.toLong())
                }
            }
            // Get Date String
            val dateTxt: String
            // The end date is appended only for a non-group subscription that matched; group
            // members, or users with no match, see the product name alone.
            if (!activeMember && endDate != null) {
                val formatDate = "dd MMM yyyy"
                // A fixed US locale keeps the month abbreviation in English whatever the device
                // language; the pattern gives a two-digit day, a three-letter month and a
                // four-digit year.
                val df = SimpleDateFormat(formatDate, Locale.US)
                val sDate = df.format(endDate)
                dateTxt = getString(R.string.active_part1) + " <b>Pridetra " +
                        Pridetra.product.product_lang_name +
                        "</b> " + getString(R.string.active_part2) + " <b>" + sDate + "</b>"
            } else {
                dateTxt = getString(R.string.active_part1) + " <b>Pridetra " +
                        Pridetra.product.product_lang_name + "</b>"
            }

            val tv = view.findViewById<TextView>(R.id.sub_active_text)
            // Html.fromHtml turns the <b> tags into bold spans.
            tv.text = Html.fromHtml(dateTxt)
        } else {
            activeView.visibility = View.INVISIBLE
            subscribeView.visibility = View.VISIBLE

            val title = view.findViewById<TextView>(R.id.subscribe_title)
            // subscribe_title is a format string that takes the product name as its argument.
            title.text = getString(R.string.subscribe_title, Pridetra.product.product_lang_name)

            val webTextView = view.findViewById<TextView>(R.id.subscribe_web_content)
            val htmlTxt = getString(R.string.subscribe_web_content)
            webTextView.text = Html.fromHtml(htmlTxt, Html.FROM_HTML_MODE_COMPACT)

            // Without this movement method, links in the HTML text would be shown but could not be
            // tapped.
            webTextView.movementMethod = LinkMovementMethod.getInstance()

            val subscribeButton = view.findViewById<TextView>(R.id.subscribe_button)
            subscribeButton.setOnClickListener {
                // The listener is null after detach, so the tap is then dropped.
                listener?.onSubscribeInteraction()
            }

            val restoreButton = view.findViewById<TextView>(R.id.subscribe_restore)
            restoreButton.setOnClickListener {
                listener?.onRestoreInteraction()
            }

            val loginText = view.findViewById<TextView>(R.id.subscribe_signin)
            loginText.setOnClickListener {
                listener?.onLoginInteraction()
            }
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // An attached context that does not implement the listener makes this fragment throw at
        // attach time.
        if (context is OnSubscribeListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    /**
     * Implemented by the host activity, which receives the button taps.
     */
    interface OnSubscribeListener {
        fun onSubscribeInteraction()
        fun onRestoreInteraction()
        fun onLoginInteraction()
    }

    companion object {

        fun newInstance(): SubscribeFragment {
            return SubscribeFragment()
        }
    }
}
