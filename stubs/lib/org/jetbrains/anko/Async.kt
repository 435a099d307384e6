// Stand-in for Anko (org.jetbrains.anko): doAsync and activityUiThread.
package org.jetbrains.anko

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.Executors

class AnkoAsyncContext<T>(val weakRef: WeakReference<T>)

private val pool = Executors.newCachedThreadPool { Thread(it, "anko-async").apply { isDaemon = true } }

// Runs the task on a background thread. The context holds the receiver only weakly.
fun <T> T.doAsync(task: AnkoAsyncContext<T>.() -> Unit) {
    // This hands back nothing, unlike Anko's doAsync, which returns a Future.
    val context = AnkoAsyncContext(WeakReference(this))
    pool.execute { context.task() }
}

// Runs f on the activity's UI thread, unless the activity is gone or finishing.
fun <T : Activity> AnkoAsyncContext<T>.activityUiThread(f: (T) -> Unit): Boolean {
    val activity = weakRef.get() ?: return false
    if (activity.isFinishing) return false
    activity.runOnUiThread { f(activity) }
    return true
}
