/*
 * Robolectric tests of browsing from the app's start: choosing a product, the video lists, the
 * category tabs, search with its results page, the subscription banner and the no-connection
 * screen. The helpers are extensions on MainActivity. They read the shown fragment's list or
 * category lists, tap a view and wait with runUntilLoaded, and call the results page's JavaScript
 * bridge from a worker thread. Most checks compare consecutive lines of screenText, so both the
 * order of rows and the view ids in them matter.
 */
package com.pridetra.pridetra

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.Category
import com.pridetra.pridetra.data.CategoryListing
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.start.runUntilLoaded
import com.pridetra.pridetra.start.screenText
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.viewmodels.VideoListModel
import com.pridetra.pridetra.workers.MainActivity
import com.pridetra.pridetra.workers.NoConnectionFragment
import com.pridetra.pridetra.workers.ProductSelectionFragment
import com.pridetra.pridetra.workers.SearchFragment
import com.pridetra.pridetra.workers.SearchSuggestFragment
import com.pridetra.pridetra.workers.SigninActivity
import com.pridetra.pridetra.workers.VideoFragment
import com.pridetra.pridetra.workers.VideoListFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URI
import kotlin.concurrent.thread

/** Browsing from the app's start: product choice, video lists, categories, search, no connection. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {

    /**
     * Recomputed on each access, so it always reflects the current screen.
     */
    private val MainActivity.screen get() = screenText(this)

    /** The list of the shown screen: the product grid, a video list or the search suggestions. */
    private fun MainActivity.rows(): RecyclerView =
        shown!!.requireView().let { it as? RecyclerView ?: it.findViewById(R.id.list) }

    /**
     * findViewHolderForAdapterPosition returns null for rows that are not laid out, so only rows
     * on screen can be used here.
     */
    private fun MainActivity.row(position: Int): View = rows().findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Each tap waits until the screen settles, so the next check sees the result.
     */
    private fun MainActivity.tap(view: View) {
        view.performClick()
        runUntilLoaded(this)
    }

    private fun MainActivity.categoryLists(): List<RecyclerView> {
        val layout = shown!!.requireView().findViewById<ViewGroup>(R.id.video_layout)
        // Only RecyclerViews directly under video_layout are kept, in layout order. On the videos
        // tab they are Topics, Series and Tools, with 2, 1 and 1 items.
        return (0 until layout.childCount).map { layout.getChildAt(it) }.filterIsInstance<RecyclerView>()
    }

    /** First start, then the product at this grid position is tapped. */
    /** Calls the bridge the results page reaches as `Android`, from another thread as a WebView does. */
    private fun MainActivity.pageCalls(message: String) {
        val web = shown!!.requireView().findViewById<WebView>(R.id.resultView)
        val bridge = shadowOf(web).getJavascriptInterface(Pridetra.ANDROID)
        // The method is looked up by name on the bridge's own class and made accessible, so it can
        // be called whatever its visibility.
        val call = bridge.javaClass.getDeclaredMethod("transportMessage", String::class.java).apply { isAccessible = true }
        // Joining the thread, then running runUntilLoaded, lets work the bridge posts to the main
        // thread finish before the checks.
        thread { call.invoke(bridge, message) }.join()
        runUntilLoaded(this)
    }

    @Test
    fun theProductLogoLeadsBackToTheGridAndTheChoiceIsKept() {
        val activity = launch().chooseProduct(1)
        waitFor("the product logo as navigation icon") { activity.toolbar.navigationIcon != null }
        // The toolbar draws its navigation icon in an ImageButton child, which is tapped here.
        val icon = (0 until activity.toolbar.childCount).map { activity.toolbar.getChildAt(it) }.first { it is ImageButton }
        activity.tap(icon)
        assertTrue(activity.shown is ProductSelectionFragment)
        assertTrue(activity.screen, activity.screen.contains("lang_name: Japanese"))
        assertNull(activity.toolbar.navigationIcon)

        activity.tap(activity.row(0))
        // Choosing from the grid is stored with product_id 1. The next launch then skips the grid
        // and opens the free videos list.
        waitFor("the stored product") { RealmHelper().getProduct()?.product_id == 1 }
        val next = launch()
        assertTrue(next.shown is VideoListFragment)
        assertTrue(next.screen, next.screen.contains("toolbar_title: Free videos\nitem_title: En el mercado"))
    }

    @Test
    fun videoListsShowTheirRowsAndOpenAVideo() {
        val activity = launch().chooseProduct(0)
        assertTrue(activity.screen, activity.screen.contains(
            "item_title: En el mercado\nitem_subtitle: Naranjas y manzanas\nitem_info: Spain · Newbie · 0:42\n" +
            "item_title: Primeros pasos\nitem_subtitle: Cómo ver un vídeo\nitem_info: Mexico · Newbie · 0:42"))
        // The row's image loads asynchronously, so its drawable is waited for.
        waitFor("the row's image") { activity.row(0).findViewById<ImageView>(R.id.video_image).drawable != null }
        assertFalse(activity.screen.contains("watched_charm"))

        assertTrue(signIn(activity, "maria", "maria123"))
        var logged = false
        // Logging a start for video 101 makes the featured list show a Watched charm on that
        // video's row.
        PridetraRepository.log_video_start(101) { ok, _ -> logged = ok }
        waitFor("the video log") { logged }
        activity.tapTab(R.id.featured)
        assertTrue(activity.screen, activity.screen.contains("toolbar_title: New videos\nitem_title: Viaje a Sevilla\n" +
            "item_subtitle: La estación Part 1\nitem_info: Spain · Beginner · 0:42\nitem_title: En el mercado\n" +
            "item_subtitle: Naranjas y manzanas\nitem_info: Spain · Newbie · 0:42\nwatched_charm: Watched"))

        val list = activity.shown as VideoListFragment
        // Row 1 of the featured list is video 101, and tapping it opens its VideoFragment.
        activity.tap(activity.row(1))
        assertEquals(101, (activity.shown as VideoFragment).video.media_id)
        assertTrue(activity.screen, activity.screen.contains("video_title: En el mercado"))
        // the list left for the video no longer follows its videos
        assertFalse(ViewModelProvider(list).get(VideoListModel::class.java).videos.hasObservers())
    }

    @Test
    fun theVideosTabListsCategoriesThatOpenTheirVideosOrSearch() {
        val activity = launch().chooseProduct(0)
        activity.tapTab(R.id.videos)
        assertTrue(activity.screen, activity.screen.contains("TextView: Topics\ncategory_list_item_title: Daily life") &&
            activity.screen.contains("TextView: Series\ncategory_list_item_title: Viaje a Sevilla") &&
            activity.screen.contains("TextView: Tools\ncategory_list_item_title: Search"))
        assertEquals(listOf(2, 1, 1), activity.categoryLists().map { it.adapter!!.itemCount })

        // Position 1 of the Topics list is Travel, which opens its own video list.
        activity.tap(activity.categoryLists()[0].findViewHolderForAdapterPosition(1)!!.itemView)
        assertTrue(activity.screen, activity.screen.contains("toolbar_title: Travel\nitem_title: Viaje a Sevilla\n" +
            "item_subtitle: La estación Part 1") && activity.screen.contains("item_subtitle: El río Part 2"))

        activity.tapTab(R.id.videos)
        // Position 0 of the Tools list is Search, which opens the suggestions with the search view
        // shown.
        activity.tap(activity.categoryLists()[2].findViewHolderForAdapterPosition(0)!!.itemView)
        assertTrue(activity.shown is SearchSuggestFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.search_view).visibility)
    }

    @Test
    fun searchSuggestsTermsAndAResultOpensItsVideo() {
        val activity = launch().chooseProduct(0)
        activity.tap(activity.toolbar.findViewById(R.id.search))
        assertTrue(activity.shown is SearchSuggestFragment)
        val searchView = activity.findViewById<SearchView>(R.id.search_view)
        // Passing false to setQuery only changes the query, so suggestions are asked for without a
        // search being submitted.
        searchView.setQuery("naranj", false)
        waitFor("the suggestions") { activity.rows().adapter!!.itemCount == 2 }
        runUntilLoaded(activity)
        assertTrue(activity.screen, activity.screen.contains("search_term: Naranjas y manzanas\nsearch_term: naranjas"))
        searchView.setQuery("xyzzy", false)
        // A term without a match empties the list, so new suggestions replace the old ones rather
        // than adding to them.
        waitFor("no suggestions for a term without a match") { activity.rows().adapter!!.itemCount == 0 }
        searchView.setQuery("manzan", false)
        waitFor("the suggestions") { activity.rows().adapter!!.itemCount == 2 }
        runUntilLoaded(activity)
        assertTrue(activity.screen, activity.screen.contains("search_term: Naranjas y manzanas\nsearch_term: manzanas"))

        // Row 1 is the term manzanas. Its results page is given to the WebView with
        // loadDataWithBaseURL and calls the Android bridge.
        activity.tap(activity.row(1))
        val page = shadowOf(activity.shown!!.requireView().findViewById<WebView>(R.id.resultView)).lastLoadDataWithBaseURL
        assertTrue(page.data, page.data.contains("manzanas (2)") && page.data.contains("Android.transportMessage"))
        activity.pageCalls("""{"action":"media_item","media_id":"101"}""")
        assertEquals(101, (activity.shown as VideoFragment).video.media_id)
    }

    @Test
    fun withoutTheServiceTheNoConnectionScreenShowsUntilTryAgainReachesIt() {
        // The port is read before stopping, so the service can be started again on the same port.
        // The finally block restarts it even if launch or the wait fails, so later tests still
        // reach it.
        val port = URI(System.getProperty("pridetra.service")).port
        StandIn.service.stop()
        val activity = try {
            launch().also { waitFor("the no-connection screen") { it.shown is NoConnectionFragment } }
        } finally {
            StandIn.service.start(port)
        }
        assertTrue(activity.screen, activity.screen.contains("try_again_button: Try again"))
        // Once the service is back, Try again reaches it and the product grid appears.
        activity.tap(activity.findViewById(R.id.try_again_button))
        assertTrue(activity.shown is ProductSelectionFragment)
        assertTrue(activity.screen, activity.screen.contains("lang_name: Spanish"))
    }

    @Test
    fun aStartWithoutAChosenProductShowsTheGridAgain() {
        launch()
        // A launch without a choice stores a product with id 0, and the next launch treats that as
        // no choice.
        waitFor("the stored empty product") { RealmHelper().getProduct() != null }
        assertEquals(0, RealmHelper().getProduct()!!.product_id)
        assertTrue(launch().shown is ProductSelectionFragment)
    }

    @Test
    fun aStoredUsernameStartsOnTheFeaturedList() {
        val activity = launch().chooseProduct(0)
        assertTrue(signIn(activity, "sam", "sam12345"))
        val next = launch()
        assertTrue(next.screen, next.screen.contains("toolbar_title: New videos\nitem_title: Viaje a Sevilla"))
        // A stored username opens the New videos list, which does not contain the free video
        // Primeros pasos.
        assertFalse(next.screen, next.screen.contains("Primeros pasos"))
    }

    @Test
    fun theSubscriptionBannerShowsOnceAndItsButtonOpensSignIn() {
        val activity = launch().chooseProduct(0)
        activity.tapTab(R.id.videos)
        activity.tap(activity.categoryLists()[0].findViewHolderForAdapterPosition(1)!!.itemView)
        activity.tap(activity.row(0))
        // Row 0 of the Travel list needs a subscription. Tapping its image shows the banner
        // instead of playing.
        activity.tap(activity.findViewById(R.id.video_image))
        assertTrue(activity.screen, activity.screen.contains("toolbar_title: Subscription required\n" +
            "subscribeText: You need a subscription to Español to watch this video."))
        activity.tap(activity.findViewById(R.id.subscribe_button))
        assertEquals(SigninActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        activity.tapTab(R.id.featured)
        assertTrue(activity.screen, activity.screen.contains("toolbar_title: Free videos"))
        // After leaving for the featured tab, the banner is not shown again.
        assertFalse(activity.screen, activity.screen.contains("subscribeText"))
    }

    @Test
    fun theFullSeriesOpensTheListingWhoseLabelIsTheProgram() {
        val activity = launch().chooseProduct(0)
        activity.tapTab(R.id.videos)
        activity.tap(activity.categoryLists()[0].findViewHolderForAdapterPosition(1)!!.itemView)
        activity.tap(activity.row(1))
        // The full-series button opens a listing titled with the program's name, with 2 rows.
        activity.tap(activity.findViewById(R.id.fullSeriesButton))
        assertTrue(activity.screen, activity.screen.contains("toolbar_title: Viaje a Sevilla\nitem_title: Viaje a Sevilla"))
        assertEquals(2, activity.rows().adapter!!.itemCount)

        val shown = activity.shown
        // A listing result is delivered for the program that is already shown. The shown fragment
        // must stay the same object.
        activity.listingResult(listOf(CategoryListing("Series", listOf(Category("Viaje", "2", "video_list", Pridetra.freeVideosUrl)))), "Viaje a Sevilla")
        runUntilLoaded(activity)
        assertSame(shown, activity.shown)
    }

    @Test
    fun theResultsPageBridgeIgnoresANonNumericMediaId() {
        val activity = launch().chooseProduct(0)
        activity.onSearchTermInteraction("tren")
        runUntilLoaded(activity)
        val results = activity.shown
        assertTrue(results is SearchFragment)
        // A media_id that is not a number is ignored, so the results page stays shown. A numeric
        // one opens that video.
        activity.pageCalls("""{"action":"media_item","media_id":"abc"}""")
        assertSame(results, activity.shown)
        activity.pageCalls("""{"action":"media_item","media_id":"103"}""")
        assertEquals(103, (activity.shown as VideoFragment).video.media_id)
    }
}
