/*
 * Robolectric tests of the account flows: signing in and out, stored credentials, the session
 * cookie, forgotten passwords, the account screen's mails and game scores, account creation and
 * the subscribe tab. Each test starts from launch(). It drives real views with performClick, then
 * waits with waitFor or runUntilLoaded, because service answers arrive asynchronously on the main
 * looper. The sign-in screen is never started by Android itself: signinScreen takes the intent
 * MainActivity recorded and builds the activity from it. The ask helper sends raw HTTP requests
 * outside the app, to check what the service itself holds for a given cookie.
 */
package com.pridetra.pridetra

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.core.FuelManager
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.UserData
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.start.runUntilLoaded
import com.pridetra.pridetra.start.screenText
import com.pridetra.pridetra.utils.PridetraCredentials
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.workers.AccountFragment
import com.pridetra.pridetra.workers.AssignmentsFragment
import com.pridetra.pridetra.workers.CreateAccountFragment
import com.pridetra.pridetra.workers.InformationDialog
import com.pridetra.pridetra.workers.MainActivity
import com.pridetra.pridetra.workers.SigninActivity
import com.pridetra.pridetra.workers.SubscribeFragment
import com.pridetra.pridetra.workers.TestSubscribeFragment
import com.pridetra.pridetra.workers.VideoListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountTest {

    /** The sign-in screen that MainActivity asked Android to start. */
    private fun signinScreen(activity: MainActivity): SigninActivity {
        // nextStartedActivity consumes the recorded intent. Each call therefore needs a new start
        // request, and the component check fails when there is none.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(SigninActivity::class.java.name, intent.component!!.className)
        // Building from the same intent hands SigninActivity whatever extras MainActivity put
        // there.
        return Robolectric.buildActivity(SigninActivity::class.java, intent).setup().get()
    }

    /**
     * Each pair is a view id and the text to put in it. The lookup is relative to screen, so the
     * id must lie inside that view.
     */
    private fun type(screen: View, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> screen.findViewById<TextView>(id).text = text }

    /** Waits for the information dialog, closes it with its button and returns its message. */
    private fun information(fm: FragmentManager): String {
        // Waits for the dialog's view as well as the fragment, because the message is read from
        // the view.
        waitFor("the information dialog") { fm.fragments.any { it is InformationDialog && it.view != null } }
        val view = fm.fragments.first { it is InformationDialog }.view!!
        val msg = view.findViewById<TextView>(R.id.information_msg).text.toString()
        view.findViewById<TextView>(R.id.information_ok_button).performClick()
        // Waiting for the removal keeps a later call from finding this same dialog again.
        waitFor("the dialog to close") { fm.fragments.none { it is InformationDialog } }
        return msg
    }

    private fun alert(): AlertDialog {
        // getLatestAlertDialog keeps returning a dismissed dialog. The isShowing check makes a
        // call after a dismiss wait for a new alert.
        waitFor("an alert") { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Mode 0 is MODE_PRIVATE. The result is null when no session cookie is stored.
     */
    private fun cookie(activity: MainActivity) =
        activity.getSharedPreferences(PridetraRepository.prefName, 0).getString(PridetraRepository.sessionCookie, null)

    /** What the stand-in answers to a request that carries the given Cookie header. */
    private fun ask(query: String, cookie: String?) =
        (URL(Pridetra.pridetraService + "?" + query).openConnection() as HttpURLConnection).run {
            // A null cookie becomes an empty header, so the request carries no session.
            setRequestProperty("Cookie", cookie.orEmpty())
            // HttpURLConnection throws IOException here for an error status of 400 or above, which
            // fails the test.
            inputStream.bufferedReader().readText()
        }

    private fun mail(activity: MainActivity): Intent {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the mail intent in EXTRA_INTENT, and that inner intent holds the
        // subject and body.
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    }

    @Test
    fun signInFromTheAccountTab() {
        val activity = launch().chooseProduct(0)
        activity.tapTab(R.id.account)
        val signin = signinScreen(activity)
        // A wrong password first: the alert must appear while the sign-in screen stays open for
        // another try.
        type(signin.window.decorView, R.id.name to "maria", R.id.password to "wrong")
        signin.findViewById<TextView>(R.id.signIn).performClick()
        assertEquals(activity.getString(R.string.no_signin), shadowOf(alert()).message)
        assertFalse(signin.isFinishing)
        // alert() returns the same dialog while it is still showing. It is dismissed so that the
        // next alert() waits for a new one.
        alert().dismiss()

        type(signin.window.decorView, R.id.password to "maria123")
        // without a network the answer is the same refusal
        offline {
            signin.findViewById<TextView>(R.id.signIn).performClick()
            assertEquals(activity.getString(R.string.no_signin), shadowOf(alert()).message)
        }
        alert().dismiss()
        // The same click outside offline now succeeds, and the screen finishes itself.
        signin.findViewById<TextView>(R.id.signIn).performClick()
        waitFor("the sign-in screen to close") { signin.isFinishing }
        runUntilLoaded(activity)
        val screen = screenText(activity)
        assertTrue(screen, screen.contains("toolbar_title: New videos") && screen.contains("item_title: Viaje a Sevilla"))
        val stack = activity.supportFragmentManager
        // The entry just below the top of the back stack is named Account.
        assertEquals("Account", stack.getBackStackEntryAt(stack.backStackEntryCount - 2).name)
        assertEquals("Account", activity.bottomNavigation.menu.findItem(R.id.account).title)
        assertEquals("maria", PridetraCredentials(activity).username)
        // Later requests carry the session: the stand-in knows the user from the cookie alone.
        PridetraRepository.userData = UserData()
        PridetraRepository.getUserData()
        waitFor("the user data of the session") { PridetraRepository.userData.username == "maria" }
    }

    @Test
    fun credentialsAreStoredEncrypted() {
        val activity = launch()
        val credentials = PridetraCredentials(activity)
        // Before anything is stored, the username reads as an empty string.
        assertEquals("", credentials.username)
        credentials.storeUsername("María")
        credentials.storePassword("pässwörd 1")
        val prefs = activity.getSharedPreferences(credentials.prefName, 0)
        // The raw stored value must not hold the plain username. The non-ASCII characters also
        // test that the round trip below keeps them.
        assertFalse(prefs.getString(credentials.userKey, "")!!.contains("Mar"))
        assertNotEquals("pässwörd 1", prefs.getString(credentials.passwordKey, ""))
        // A new instance reads the stored values back, so decoding does not depend on the instance
        // that wrote them.
        val again = PridetraCredentials(activity)
        assertEquals("María", again.username)
        assertEquals("pässwörd 1", again.password)
    }

    @Test
    fun sessionCookieIsParsedStoredAndSent() {
        val activity = launch().chooseProduct(0)
        assertTrue(signIn(activity, "sam", "sam12345"))
        val first = cookie(activity)!!
        // Only the name=value pair is kept: PHPSESSID followed by exactly 32 lowercase hex digits.
        assertTrue(first, Regex("PHPSESSID=[0-9a-f]{32}").matches(first))
        // Fuel's base headers carry the stored cookie followed by ";;", so every later Fuel
        // request sends it.
        assertEquals("$first;;", FuelManager.instance.baseHeaders!!["Cookie"])
        assertTrue(signIn(activity, "maria", "maria123"))
        val second = cookie(activity)!!
        // A second sign-in replaces both the stored cookie and the header.
        assertNotEquals(first, second)
        assertEquals("$second;;", FuelManager.instance.baseHeaders!!["Cookie"])
        // A raw request with only the second cookie is answered with maria's data, so the cookie
        // alone identifies the session.
        assertTrue(ask("action=user_data&product_id=1", second).contains("\"username\":\"maria\""))
    }

    @Test
    fun startWithStoredCredentialsSignsInAgain() {
        // The first launch signs kenji in with product 1 and leaves his credentials stored.
        val first = launch().chooseProduct(1)
        assertTrue(signIn(first, "kenji", "kenji123"))
        val oldCookie = cookie(first)

        // The second launch signs in again from the stored credentials, without showing the
        // sign-in screen. The new cookie shows that a fresh session was opened.
        val activity = launch()
        waitFor("the assignments") { activity.shown is AssignmentsFragment }
        assertEquals("kenji", PridetraRepository.userData.username)
        assertFalse(Pridetra.loginRequest)
        assertNotEquals(oldCookie, cookie(activity))
        val menu = activity.bottomNavigation.menu
        // This user gets an assignments tab in place of the featured tab.
        assertTrue(menu.findItem(R.id.assignments) != null && menu.findItem(R.id.featured) == null)

        // A group subscription's summary names the product without an end date.
        activity.openSubscribeFragment()
        runUntilLoaded(activity)
        val screen = screenText(activity)
        // The line ends right after the product name, so no "until" date follows.
        assertTrue(screen, screen.contains("sub_active_text: You have an active subscription to Pridetra Japanese\n"))
    }

    @Test
    fun startWithStoredCredentialsListsNewVideosAfterSigningIn() {
        // The first launch only stores credentials. The second launch must sign in by itself
        // before it lists the new videos.
        assertTrue(signIn(launch().chooseProduct(0), "maria", "maria123"))
        val activity = launch()
        waitFor("the new videos") { screenText(activity).contains("item_title: Viaje a Sevilla") }
        assertTrue(activity.shown is VideoListFragment)
        assertEquals("maria", PridetraRepository.userData.username)
        // When signed in, the account tab is titled Account. After sign-out it becomes Sign in.
        assertEquals("Account", activity.bottomNavigation.menu.findItem(R.id.account).title)
    }

    @Test
    fun forgottenPasswordShowsTheServiceAnswer() {
        val activity = launch().chooseProduct(0)
        activity.tapTab(R.id.account)
        val signin = signinScreen(activity)
        // One address is known and one is not. Each answer from the service must be shown word for
        // word.
        for ((email, answer) in listOf("maria@example.com" to "A password reminder was sent to maria@example.com",
            "nobody@example.com" to "No account uses nobody@example.com")) {
            signin.findViewById<TextView>(R.id.passwordForgotten).performClick()
            // The dialog is looked up by its tag fragment_edit_name. Its view must exist before
            // the email can be typed.
            waitFor("the dialog") { signin.supportFragmentManager.findFragmentByTag("fragment_edit_name")?.view != null }
            val dialog = signin.supportFragmentManager.findFragmentByTag("fragment_edit_name")!!.view!!
            type(dialog, R.id.email_edit_text to email)
            dialog.findViewById<TextView>(R.id.ok_button).performClick()
            // information() closes the dialog, so the next round opens and finds a new one.
            assertEquals(answer, information(signin.supportFragmentManager))
        }
    }

    @Test
    fun accountScreenMailAndSignOut() {
        val activity = launch().chooseProduct(0)
        assertTrue(signIn(activity, "maria", "maria123"))
        // The session is kept so that, after sign-out, the service can be asked whether it still
        // knows it.
        val session = cookie(activity)
        activity.tapTab(R.id.account)
        assertTrue(activity.shown is AccountFragment)
        val screen = screenText(activity)
        assertTrue(screen, screen.contains("username: maria") && screen.contains("games_scores: 0"))
        activity.findViewById<View>(R.id.account_game_scores_row).performClick()
        // With no scores stored, the row's click shows this message instead of offering to save.
        assertEquals("There are no game scores waiting to be saved.", shadowOf(alert()).message)
        alert().dismiss()

        activity.findViewById<TextView>(R.id.contact).performClick()
        var mail = mail(activity)
        assertEquals("Pridetra support", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The support mail's body starts with the user name and the App ID, one per line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.contains("User name: maria\nApp ID: com.pridetra.pridetra\n"))
        activity.findViewById<TextView>(R.id.feedback).performClick()
        mail = mail(activity)
        assertEquals("Feedback from maria", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // The feedback mail's body is exactly getFooter().
        assertEquals(activity.getFooter(), mail.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<TextView>(R.id.signOut).performClick()
        runUntilLoaded(activity)
        assertEquals("", PridetraCredentials(activity).username)
        assertNull(cookie(activity))
        // The service may end the session after the app has already cleared it locally. Until it
        // does, the answer for the old cookie is not "false", so the check is retried.
        waitFor("the stand-in to end the session") { ask("action=user_data&product_id=1", session) == "false" }
        assertTrue(screenText(activity).contains("toolbar_title: Free videos"))
        assertEquals("Sign in", activity.bottomNavigation.menu.findItem(R.id.account).title)
    }

    @Test
    fun savingScoresRemovesOnlyTheSavedOnes() {
        val activity = launch().chooseProduct(0)
        assertTrue(signIn(activity, "maria", "maria123"))
        // Two scores are stored: one for video 101 and one for 9999, which the service refuses.
        RealmHelper().addGameScore(101, "choice", 37)
        RealmHelper().addGameScore(9999, "choice", 50) // no such video: the stand-in refuses it
        waitFor("the stored scores") { RealmHelper().totalGameScores() == 2 }
        activity.tapTab(R.id.account)
        activity.findViewById<View>(R.id.account_game_scores_row).performClick()
        // The positive button saves the scores. Only the accepted one is removed, so the count
        // drops from 2 to 1 and 9999 is left.
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor("the saved score to go") { activity.findViewById<TextView>(R.id.games_scores).text == "1" }
        assertEquals(listOf(9999), RealmHelper().getAllGameScores().map { it.videoID })
        // The service now reports score 37 for video 101.
        assertTrue(ask("action=media_details&media_id=101", cookie(activity)).contains("\"score\":\"37\""))

        activity.findViewById<View>(R.id.account_game_scores_row).performClick()
        // The negative button discards what is left unsaved, so the count drops from 1 to 0.
        alert().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitFor("the scores to go") { activity.findViewById<TextView>(R.id.games_scores).text == "0" }
        assertEquals(0, RealmHelper().totalGameScores())
    }

    /**
     * Tapping createAccount finishes the sign-in screen and shows CreateAccountFragment in
     * MainActivity. Its view is returned for typing.
     */
    private fun createAccountScreen(activity: MainActivity): View {
        activity.tapTab(R.id.account)
        val signin = signinScreen(activity)
        signin.findViewById<TextView>(R.id.createAccount).performClick()
        assertTrue(signin.isFinishing)
        runUntilLoaded(activity)
        assertTrue(activity.shown is CreateAccountFragment)
        return activity.shown!!.view!!
    }

    /**
     * The email is made from the username, and confirm defaults to the password, so only a
     * mismatch test passes a different one.
     */
    private fun create(screen: View, user: String, password: String, confirm: String = password) {
        type(screen, R.id.account_username to user, R.id.account_email to "$user@example.com", R.id.account_firstname to "Ana",
            R.id.account_lastname to "Ruiz", R.id.account_password to password, R.id.account_confirm to confirm)
        screen.findViewById<TextView>(R.id.account_create).performClick()
    }

    @Test
    fun createAccountFromSignInRegistersAndSignsIn() {
        val activity = launch().chooseProduct(0)
        val screen = createAccountScreen(activity)
        // The nanoTime suffix gives a name the service has not yet registered.
        val user = "ana" + System.nanoTime()
        create(screen, user, "secret1")
        waitFor("the new account") { PridetraCredentials(activity).username == user }
        assertEquals("secret1", PridetraCredentials(activity).password)
        assertEquals(user, PridetraRepository.userData.username)
        activity.tapTab(R.id.featured)
        activity.tapTab(R.id.account)
        assertTrue(screenText(activity).contains("username: $user"))
    }

    @Test
    fun createAccountChecks() {
        val activity = launch().chooseProduct(0)
        val screen = createAccountScreen(activity)
        val fm = activity.supportFragmentManager
        // The checks run in order on the same screen: a 5-character password, a mismatched
        // confirmation, a taken name and no network. Each attempt uses a new name, so only the
        // intended check fails.
        create(screen, "ana" + System.nanoTime(), "abc12")
        assertEquals("The password must have at least 6 characters.", information(fm))
        create(screen, "ana" + System.nanoTime(), "abcdef", "abcdeg")
        assertEquals("The passwords do not match.", information(fm))
        create(screen, "sam", "abcdef")
        assertEquals("The username sam is already taken", information(fm))
        assertEquals("No internet connection.", offline { create(screen, "ana" + System.nanoTime(), "abcdef"); information(fm) })
        // None of the failed attempts stored a username.
        assertEquals("", PridetraCredentials(activity).username)
        screen.findViewById<TextView>(R.id.account_support).performClick()
        assertEquals("Pridetra support", mail(activity).getStringExtra(Intent.EXTRA_SUBJECT))
        // The toolbar's sign-in item leads back to the sign-in screen.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.signin))
        signinScreen(activity)
    }

    @Test
    fun subscribeTabForSignedOutNonSubscriberAndSubscriber() {
        val activity = launch().chooseProduct(0)
        activity.tapTab(R.id.subscribe)
        // A signed-out user gets TestSubscribeFragment on the subscribe tab.
        assertTrue(activity.shown is TestSubscribeFragment)
        activity.findViewById<TextView>(R.id.subscribe_signin).performClick()
        val signin = signinScreen(activity)
        // sam signs in but has no subscription, so the tab shows the offer and no
        // active-subscription text.
        type(signin.window.decorView, R.id.name to "sam", R.id.password to "sam12345")
        signin.findViewById<TextView>(R.id.signIn).performClick()
        waitFor("the sign-in screen to close") { signin.isFinishing }
        runUntilLoaded(activity)

        activity.tapTab(R.id.subscribe)
        assertTrue(activity.shown is SubscribeFragment)
        var screen = screenText(activity)
        assertTrue(screen, screen.contains("subscribe_title: Subscribe to Pridetra Spanish"))
        assertFalse(screen, screen.contains("sub_active_text"))

        assertTrue(signIn(activity, "maria", "maria123"))
        // Leaving for featured and coming back rebuilds the subscribe tab after the account
        // change. Maria's subscription shows an end date with a two-digit day.
        activity.tapTab(R.id.featured)
        activity.tapTab(R.id.subscribe)
        screen = screenText(activity)
        assertTrue(screen, Regex("sub_active_text: You have an active subscription to Pridetra Spanish until \\d\\d Dec 2030\n")
            .containsMatchIn(screen))
        assertFalse(screen, screen.contains("subscribe_title"))
    }
}
