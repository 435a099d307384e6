/*
 * Sign-in screen: the name and password are passed to PridetraRepository.login, and its callback
 * lands in loginResult. Other buttons open the forgot-password dialog or hand off to the main
 * activity's create-account screen. Each move to another screen goes through the shared
 * Pridetra.mainActivity reference, so a null reference leaves those screens unopened.
 */
package com.pridetra.pridetra.workers

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.repositories.PridetraRepository

class SigninActivity : AppCompatActivity() {

    lateinit var passwordButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)

        // run scopes the lookup to the toolbar, so the title view is found inside it.
        findViewById<Toolbar>(R.id.toolbar).run {
            findViewById<TextView>(R.id.toolbar_title).apply {
                text = resources.getString(R.string.sign_in)
            }
        }

        passwordButton = findViewById(R.id.passwordForgotten)
        passwordButton.setOnClickListener {
            showDialog()
        }
        findViewById<Button>(R.id.createAccount).setOnClickListener {
            Pridetra.mainActivity?.openCreateAccountFragment()
            // Runs even when Pridetra.mainActivity is null, so sign-in closes with nothing new
            // opened.
            finish()
        }
        val signInButton = findViewById<Button>(R.id.signIn)
        signInButton.setOnClickListener {
            // Both fields are read at click time, so they hold what was typed just before the tap.
            val name = findViewById<TextView>(R.id.name).text.toString()
            val password = findViewById<TextView>(R.id.password).text.toString()
            PridetraRepository.login(this, name, password) {
                loginResult(it)
            }
        }
    }

    companion object {
        fun newInstance(): SigninActivity {
            return SigninActivity()
        }
    }

    private fun showDialog() {
        val dialog = ForgotPasswordDialog.newInstance()
        // The string is the tag the dialog is registered under in the fragment manager.
        dialog.show(supportFragmentManager, "fragment_edit_name")
    }

    /**
     * Builds a separate AlertDialog from the dialog_forgot_password layout with OK and Cancel
     * buttons, independent of ForgotPasswordDialog.
     */
    fun showForgottenPasswordDialog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        // The parent is null because the alert supplies the container once setView attaches the
        // view.
        val dialogView = layoutInflater.inflate(R.layout.dialog_forgot_password, null)

        builder.setView(dialogView)

        val emailField = dialogView.findViewById<EditText>(R.id.email_edit_text)
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->
            val emailText = emailField.text
            // isBlank treats empty text and whitespace-only text alike as blank.
            if (!emailText.isBlank()) {
                dialog.dismiss()
            }
        }
        builder.setNegativeButton(android.R.string.cancel) { dialog, which ->
            dialog.cancel()
        }


        builder.show()
    }

    /**
     * Does nothing, in either outcome, while Pridetra.mainActivity is null. On success the main
     * activity switches to the account and new-video screens and this screen closes. On failure an
     * alert shows and sign-in stays open.
     */
    fun loginResult(result: Boolean) {
        Pridetra.mainActivity?.let {
            if (result) {
                it.openAccountFragment()
                // The featured-videos URL is opened as the new-videos list, with an empty string
                // as the second argument.
                it.openVideoListFragment(getString(R.string.title_new_videos), "", Pridetra.featuredVideosUrl)
                it.showNavigation()
                // Finishes only after the main activity has been switched, so its new screens are
                // what remain.
                finish()
            }
            else {
                // This activity is the alert's context, so the alert belongs to the still-open
                // sign-in screen.
                val builder = AlertDialog.Builder(this)
                builder.setMessage(resources.getString(R.string.no_signin))
                    .setPositiveButton(resources.getString(R.string.ok)) { dialog, _ ->
                        dialog.cancel()
                    }
                builder.create().show()
            }
        }
    }
}
