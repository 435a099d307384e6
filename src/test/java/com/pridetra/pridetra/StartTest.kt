/*
 * Checks the app's first screens against the service: the product grid that a fresh launch shows,
 * and the list of free videos that choosing the first product loads, both read through screenText
 * as "id: text" lines.
 */
package com.pridetra.pridetra

import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.start.screenText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheProductsOfTheService() {
        val activity = launch()
        // Robolectric creates the application class the manifest names, so this checks it is the
        // app's own class.
        assertTrue(RuntimeEnvironment.getApplication() is Pridetra)
        val screen = screenText(activity)
        assertTrue(screen, screen.contains("toolbar_title: Choose a language"))
        assertTrue(screen, screen.contains("lang_name: Spanish") && screen.contains("lang_name: Japanese"))
    }

    @Test
    fun choosingAProductShowsItsFreeVideos() {
        val activity = launch().chooseProduct(0)
        // chooseProduct leaves the picked product in a shared field, which the next launch resets.
        assertEquals("Spanish", Pridetra.product.product_lang_name)
        val screen = screenText(activity)
        assertTrue(screen, screen.contains("toolbar_title: Free videos") && screen.contains("Naranjas y manzanas"))
    }
}
