/*
 * Shared setup for the Robolectric tests: starts the local HTTP service once, resets the app's
 * shared objects, launches MainActivity and offers helpers that wait, navigate, sign in or cut the
 * network. waitFor is the loop the rest rests on: it idles the main looper and sleeps between
 * checks, so answers from the service can arrive. launch must come first in each test, since it
 * starts the service and clears the user and product an earlier test set.
 */
package com.pridetra.pridetra

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.kittinunf.fuel.core.Client
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.data.UserData
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.start.runUntilLoaded
import com.pridetra.pridetra.stubs.ServiceStandIn
import com.pridetra.pridetra.workers.MainActivity
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.net.URI

/** The web-service stand-in, started once for the tests on the port that pridetra.service names. */
object StandIn {
    /**
     * A Kotlin object initialises on first access, so the service starts once, when launch first
     * reads this field, on the port of the URI that the system property holds.
     */
    val service = ServiceStandIn().apply { start(URI(System.getProperty("pridetra.service")).port) }
}

/**
 * Starts the app as Android would, after clearing what an earlier test left in the app's shared
 * objects (they live as long as Robolectric's sandbox), and runs it until its first screen is loaded.
 */
fun launch(): MainActivity {
    // Reading the field forces the service to start before any request is made.
    StandIn.service
    Pridetra.mainActivity = null
    Pridetra.product = Product()
    Pridetra.showSubscribeLayout = false
    Pridetra.loginRequest = false
    PridetraRepository.userData = UserData()
    PridetraRepository.setBaseHeaders()
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // Runs the looper until the first screen has loaded.
    runUntilLoaded(activity)
    return activity
}

/** Runs the main looper until the condition holds; fails after the time is up. */
fun waitFor(what: String, timeoutMillis: Long = 10000, condition: () -> Boolean) {
    // Measured on the wall clock, not the looper's clock, since the answers awaited come from
    // outside the main looper.
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        // The condition is checked before each pass, so one that already holds returns without
        // idling.
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        shadowOf(Looper.getMainLooper()).idle()
        // The short sleep leaves other threads time to deliver their work.
        Thread.sleep(20)
    }
}

/** The fragment that MainActivity shows. */
val MainActivity.shown: Fragment?
    get() = supportFragmentManager.findFragmentById(R.id.container)

/** Taps the product at this position of the grid a first start shows, and runs until its videos are loaded. */
fun MainActivity.chooseProduct(position: Int): MainActivity {
    (shown!!.view as RecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    runUntilLoaded(this)
    return this
}

/** Picks this item of the bottom navigation and runs until its screen is loaded. */
fun MainActivity.tapTab(id: Int) {
    // Setting selectedItemId runs the navigation's selection handling, as a tap would.
    bottomNavigation.selectedItemId = id
    runUntilLoaded(this)
}

/** Runs [block] with every request of the app failing, as it does without a network. */
fun <T> offline(block: () -> T): T {
    // The current client is kept, to be put back afterwards.
    val client = FuelManager.instance.client
    FuelManager.instance.client = object : Client {
        // Every request throws IOException before reaching the service.
        override fun executeRequest(request: Request): Response = throw IOException("offline")
    }
    try {
        return block()
    } finally {
        // Restored even when block throws, so later requests reach the service again.
        FuelManager.instance.client = client
    }
}

/** Signs in through the app's repository, as the sign-in screen does, and waits for the answer. */
fun signIn(activity: MainActivity, username: String, password: String): Boolean {
    // Set by the login callback; waitFor idles until it arrives.
    var result: Boolean? = null
    PridetraRepository.login(activity, username, password) { result = it }
    waitFor("the sign-in answer") { result != null }
    return result!!
}
