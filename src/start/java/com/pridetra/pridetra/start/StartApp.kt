// The app's start here: runs it under Robolectric the way Android would (the Pridetra application,
// then MainActivity) against the web-service stand-in of stubs/service, and prints what the first
// screen shows. Run with the README's start command; tests reuse runUntilLoaded and screenText.
package com.pridetra.pridetra.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pridetra.pridetra.stubs.ServiceStandIn
import com.pridetra.pridetra.workers.MainActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

/**
 * RobolectricTestRunner supplies the Android framework inside the JVM. That is why start is a
 * JUnit test: main runs it through JUnitCore.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        // setup() drives the activity through create, start, resume and visible before the first
        // looper run.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        runUntilLoaded(activity)
        println(screenText(activity))
    }
}

/**
 * Runs the main looper, where Fuel delivers the service's answers, until what the screen shows has
 * not changed for half a second, or until the time is up.
 */
fun runUntilLoaded(activity: Activity, timeoutMillis: Long = 15000) {
    // Times come from the wall clock. If the deadline passes, the function returns without error,
    // and the caller reads whatever the screen shows by then.
    val end = System.currentTimeMillis() + timeoutMillis
    var last = ""
    var stableSince = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
        // Runs every task queued on the main looper that is due now, including responses already
        // posted there.
        shadowOf(Looper.getMainLooper()).idle()
        val text = screenText(activity)
        if (text != last) {
            last = text
            stableSince = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - stableSince > 500) {
            return
        }
        // The pause gives background threads time to post their responses before the next idle.
        Thread.sleep(20)
    }
}

/** The texts of the visible views, one line each, with the view's resource id name where it has one. */
fun screenText(activity: Activity): String {
    val lines = mutableListOf<String>()
    fun walk(view: View) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) {
            // Generated view ids stay below 0x01000000, and getResourceEntryName cannot resolve
            // them. Only ids with a non-zero top byte, for example 0x7f0a0012 ushr 24 = 0x7f, are
            // looked up by name.
            val id = if (view.id != View.NO_ID && view.id ushr 24 != 0) activity.resources.getResourceEntryName(view.id) else view.javaClass.simpleName
            lines.add("$id: ${view.text}")
        }
        // The walk is depth-first in child order, so the lines follow the layout's order.
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(activity.window.decorView)
    return lines.joinToString("\n")
}

fun main(args: Array<String>) {
    val service = ServiceStandIn()
    // The port comes from the first argument, or 0 when there is none. The property is set before
    // JUnitCore runs StartApp, so it is in place when the activity starts.
    System.setProperty("pridetra.service", service.start(args.firstOrNull()?.toInt() ?: 0))
    val result = JUnitCore.runClasses(StartApp::class.java)
    result.failures.forEach { println(it.trace) }
    // The service is stopped before exitProcess, which ends the JVM with 0 on success and 1 on any
    // failure.
    service.stop()
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
