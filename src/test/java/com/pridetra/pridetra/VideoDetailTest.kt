/*
 * Drives the app under Robolectric through a video's detail screen and the downloads tab, and
 * checks what each screen shows, which activity it starts and what lands in the local store. The
 * file-level helpers pick a product, find list rows, and tap views or menu items. Each tap is
 * followed by runUntilLoaded, so a test can go straight from start to openVideo, then tap, then
 * screenText. Downloads are written straight into RealmHelper by store. They are then listed,
 * sorted and swiped away through the real RecyclerView, driven by synthetic touch events and
 * main-looper idling.
 */
package com.pridetra.pridetra

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.VideoData
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.start.runUntilLoaded
import com.pridetra.pridetra.start.screenText
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.workers.InformationDialog
import com.pridetra.pridetra.workers.MainActivity
import com.pridetra.pridetra.workers.SubRequiredDialog
import com.pridetra.pridetra.workers.TestSubscribeFragment
import com.pridetra.pridetra.workers.VideoFragment
import com.pridetra.pridetra.workers.VideoPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** Chooses the product at this grid position; with a user, signs in and lands where the app does after sign-in. */
private fun start(product: Int, user: String? = null, password: String = ""): MainActivity {
    val activity = launch().chooseProduct(product)
    // The sign-in is asserted, so a failed sign-in stops the test here and not at some later
    // check. getVideoListFragment is then called and loading run to completion, so callers begin
    // on a loaded list.
    if (user != null) {
        assertTrue(signIn(activity, user, password))
        activity.getVideoListFragment()
        runUntilLoaded(activity)
    }
    return activity
}

/**
 * Maps every adapter position of the shown fragment's list to its bound row view.
 * findViewHolderForAdapterPosition gives null for a position with no bound holder, so the !! needs
 * every row to be laid out at once.
 */
private fun rows(activity: MainActivity, id: Int = R.id.list): List<View> {
    val list = activity.shown!!.requireView().findViewById<RecyclerView>(id)
    return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
}

/** Taps the row of the shown video list that holds this video, and waits for its detail. */
private fun openVideo(activity: MainActivity, mediaId: Int): VideoFragment {
    // Looked up afresh on each call, because the list may rebind while it loads. A row's tag is a
    // Pair whose first element is its MediaItem.
    fun row() = rows(activity).find { ((it.tag as Pair<*, *>).first as MediaItem).media_id == mediaId }
    waitFor("video $mediaId in the list") { row() != null }
    row()!!.performClick()
    // The detail counts as open only once the shown fragment is a VideoFragment for this media_id.
    // A detail for an earlier video that is still shown does not meet the wait.
    waitFor("the detail of $mediaId") { (activity.shown as? VideoFragment)?.video?.media_id == mediaId }
    runUntilLoaded(activity)
    return activity.shown as VideoFragment
}

private fun tap(activity: MainActivity, id: Int) {
    // The view is looked up inside the shown fragment's own view. Loading then runs to completion,
    // so the next read sees the screen the click leads to.
    activity.shown!!.requireView().findViewById<View>(id).performClick()
    runUntilLoaded(activity)
}

private fun menu(activity: MainActivity, id: Int) {
    // performIdentifierAction with flags 0 runs the toolbar item's action as a tap on it would,
    // without opening the menu.
    activity.toolbar.menu.performIdentifierAction(id, 0)
    runUntilLoaded(activity)
}

/** Chooses this order in the downloads' sort dialog. */
private fun sortBy(activity: MainActivity, choice: Int) {
    menu(activity, R.id.sort)
    // The dialog is found by the tag it is shown under. The cast fails at once if the sort item
    // shows anything else.
    val dialog = activity.supportFragmentManager.findFragmentByTag("sortDialogFragment") as DialogFragment
    dialog.requireView().findViewById<View>(choice).performClick()
    runUntilLoaded(activity)
}

private fun bookmarkIcon(activity: MainActivity) =
    shadowOf(activity.toolbar.menu.findItem(R.id.bookmark).icon).createdFromResId

private fun playerIntent(activity: MainActivity): Pair<MediaItem, CaptionData> {
    // nextStartedActivity removes and returns the oldest intent the activity started, or null when
    // there is none. Each call therefore uses up one launch.
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(VideoPlayerActivity::class.java.name, intent.component!!.className)
    // The player gets the video and its captions as Serializable extras under these two keys.
    return intent.getSerializableExtra("EXTRA_VIDEO") as MediaItem to intent.getSerializableExtra("EXTRA_CAPTIONS") as CaptionData
}

private fun titles(activity: MainActivity) =
    rows(activity).map { it.findViewById<TextView>(R.id.downloaded_item_title).text.toString() }

private fun store(id: Int, lang: String, name: String, duration: Int, date: Long) {
    // Writes a download straight into the local store with no network: a MediaItem with the given
    // language, duration and download date, and VideoData with one caption. For example, store(2,
    // ...) gives the transcript "Hola 2".
    RealmHelper().addMediaItem(MediaItem(media_id = id, episode_name = name, lang_id = lang, duration = duration, downloadDate = date))
    RealmHelper().addVideoData(VideoData(id, """{"captions":[{"transcript":"Hola $id","translation":"Hello"}]}"""))
    // Waits until the VideoData, which is written last, can be read back, so the downloads tab
    // finds both records.
    waitFor("stored video $id") { RealmHelper().getVideoData(id) != null }
}

/** Drags the row from its right edge to the left, as a finger does, and lets the swipe animation end. */
private fun swipeLeft(list: RecyclerView, row: View) {
    // The gesture runs along the row's vertical centre, so the list's hit test lands on this row.
    val y = row.top + row.height / 2f
    val w = list.width.toFloat()
    val t = SystemClock.uptimeMillis()
    list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 5, y, 0))
    // Ten moves, each a tenth of the width and 10 ms apart. On a 1000 px list x goes 995, 895 and
    // so on down to -5, so the drag spans the whole row.
    for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w - 5 - i * w / 10, y, 0))
    list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 0f, y, 0))
    // Ten idles of 100 ms move the main looper's clock a second forward in steps. This lets the
    // swipe-away animation, and the removal it triggers, run before the caller's wait.
    repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
}

/**
 * The h1400dp qualifier makes the screen tall enough that every row of these short lists is bound
 * at once, which rows depends on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1400dp")
class VideoDetailTest {
    @Test
    fun detailShowsItsTabsSeriesAndPlaysForASubscriber() {
        val activity = start(0, "maria", "maria123")
        openVideo(activity, 101)
        var screen = screenText(activity)
        // screenText lists views as "id: text" lines, so this pins the three header lines in
        // order. Passing screen as the message prints the whole screen when the check fails.
        assertTrue(screen, screen.contains("video_title: En el mercado\nvideo_subtitle: Naranjas y manzanas\nvideo_info: Spain · Newbie · 0:42"))
        assertTrue(screen, screen.contains("video_segmentation_text: María buys fruit"))
        tap(activity, R.id.video_control_script)
        screen = screenText(activity)
        assertTrue(screen, screen.contains("¡Hola! Buenos días, señora.\nHello! Good morning, ma'am."))
        tap(activity, R.id.video_control_comment)
        screen = screenText(activity)
        assertTrue(screen, screen.contains("comment: ¡Por fin entiendo los precios!") && screen.contains("comment: Useful phrase"))
        tap(activity, R.id.video_control_point)
        screen = screenText(activity)
        assertTrue(screen, screen.contains("game_score_points: 80 points"))
        tap(activity, R.id.video_action_play)
        val (video, captions) = playerIntent(activity)
        assertEquals(101, video.media_id)
        assertEquals("¡Hola! Buenos días, señora.", captions.captions[0].transcript)

        // Going back returns to the list, so the next openVideo can find row 102.
        activity.onBackPressed()
        runUntilLoaded(activity)
        openVideo(activity, 102)
        tap(activity, R.id.video_control_comment)
        screen = screenText(activity)
        assertTrue(screen, screen.contains("video_subtitle: La estación Part 1") && screen.contains("No comments yet."))
        tap(activity, R.id.video_control_point)
        assertTrue(screenText(activity).contains("No games played yet."))
        // fullSeriesButton is looked up on the activity, not the fragment. It opens a screen
        // titled with the series name that lists the series' other parts.
        activity.findViewById<View>(R.id.fullSeriesButton).performClick()
        runUntilLoaded(activity)
        screen = screenText(activity)
        assertTrue(screen, screen.contains("toolbar_title: Viaje a Sevilla") && screen.contains("El río Part 2"))
    }

    @Test
    fun signedOutDetailShowsLocalScoresAndPlaysDemoAndTutorial() {
        val activity = start(0)
        // Signed out, the score tab reads scores stored on the device, so one is written before
        // the detail opens. The wait makes sure it can be read back.
        RealmHelper().addGameScore(101, "cloze", 70)
        waitFor("the stored score") { RealmHelper().getGameScores(101).isNotEmpty() }
        openVideo(activity, 101)
        tap(activity, R.id.video_control_point)
        assertTrue(screenText(activity).contains("game_score_points: 70 points"))
        tap(activity, R.id.video_action_play)
        assertEquals(101, playerIntent(activity).first.media_id)
        activity.onBackPressed()
        runUntilLoaded(activity)
        // Video 104 also starts the player with nobody signed in.
        openVideo(activity, 104)
        tap(activity, R.id.video_action_play)
        assertEquals(104, playerIntent(activity).first.media_id)
    }

    @Test
    fun bookmarkTogglesAtTheServiceBothWays() {
        val activity = start(0, "maria", "maria123")
        openVideo(activity, 102)
        // Asks PridetraRepository directly for item 102 instead of trusting the icon. The callback
        // fills item, and the wait holds until it arrives.
        fun atService(): Boolean {
            var item: MediaItem? = null
            PridetraRepository.getMediaItem(1, 102) { item = it }
            waitFor("the media item") { item != null }
            return item!!.is_bookmarked
        }
        // Video 102 starts out bookmarked for this user, so the first tap removes the bookmark and
        // the second restores it. Each tap is checked both at the service and in the icon.
        assertEquals(R.drawable.bookmarked, bookmarkIcon(activity))
        menu(activity, R.id.bookmark)
        assertFalse(atService())
        assertEquals(R.drawable.not_bookmarked, bookmarkIcon(activity))
        menu(activity, R.id.bookmark)
        assertTrue(atService())
        assertEquals(R.drawable.bookmarked, bookmarkIcon(activity))
    }

    @Test
    fun downloadStoresTheFileAndItsCaptions() {
        val activity = start(0, "maria", "maria123")
        openVideo(activity, 101)
        // Video 101 offers no download, and tapping the button shows an InformationDialog instead.
        assertTrue(screenText(activity).contains("video_action: No download"))
        tap(activity, R.id.video_image_download)
        val dialog = activity.supportFragmentManager.findFragmentByTag("Download unavailable") as InformationDialog
        assertTrue(dialog.dialog!!.isShowing)
        dialog.dismiss()
        activity.onBackPressed()
        runUntilLoaded(activity)

        val detail = openVideo(activity, 102)
        assertTrue(screenText(activity).contains("video_action: Download"))
        // a failed download shows its button again and stores nothing
        offline {
            // Inside offline the download fails, so the wait is on the download button becoming
            // visible again.
            tap(activity, R.id.video_image_download)
            waitFor("the download button back") { detail.requireView().findViewById<View>(R.id.video_image_download).visibility == View.VISIBLE }
        }
        assertEquals(View.INVISIBLE, detail.requireView().findViewById<View>(R.id.downloaded).visibility)
        assertNull(RealmHelper().getMediaItem(102))
        tap(activity, R.id.video_image_download)
        waitFor("the stored captions") { RealmHelper().getVideoData(102) != null }
        // The file is written to the app's data directory, named by media id plus .mp4.
        val file = File(activity.applicationInfo.dataDir, "102.mp4")
        // Bytes 4 to 11 of an MP4 file hold the ftyp box type and its major brand, so this checks
        // that video bytes were written.
        assertEquals("ftypisom", String(file.readBytes(), 4, 8))
        assertEquals(100, detail.requireView().findViewById<ProgressBar>(R.id.progressBar).progress)
        val stored = RealmHelper().getMediaItem(102)!!
        // The stored item's video_url holds the downloaded file's canonical path.
        assertEquals(file.canonicalPath, stored.video_url)
        assertTrue(stored.downloadDate > 0)
        // The stored captions are exactly the JSON the repository holds in captionDataJson.
        assertEquals(PridetraRepository.captionDataJson, RealmHelper().getVideoData(102)!!.captionDataJson)
        assertTrue(screenText(activity).contains("video_action: Downloaded"))

        activity.onBackPressed()
        runUntilLoaded(activity)
        // Reopening reads the downloaded state from the store: the downloaded mark is visible and
        // the download button hidden.
        val again = openVideo(activity, 102).requireView()
        assertTrue(screenText(activity).contains("video_action: Downloaded"))
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.downloaded).visibility)
        assertEquals(View.INVISIBLE, again.findViewById<View>(R.id.video_image_download).visibility)

        // the detail left before its download ends: the download is stored all the same
        RealmHelper().removeMediaItem(102)
        // The stored item is removed first, so the wait below can only be met by the new download.
        waitFor("the download removed") { RealmHelper().getMediaItem(102) == null }
        activity.onBackPressed()
        runUntilLoaded(activity)
        openVideo(activity, 102).requireView().findViewById<View>(R.id.video_image_download).performClick()
        // Back is pressed right after the click with no runUntilLoaded in between, so the detail
        // is gone before the download ends.
        activity.onBackPressed()
        waitFor("the download stored") { RealmHelper().getMediaItem(102) != null }
    }

    @Test
    fun downloadsTabPlaysAndSwipesAway() {
        val activity = start(0, "maria", "maria123")
        store(1, "es", "Uno", 20, 300)
        store(2, "es", "Dos", 30, 100)
        store(3, "ja", "San", 10, 200)
        activity.tapTab(R.id.downloaded)
        // San, stored with lang ja, is left out of this product's list. The two es rows appear in
        // the order they were stored.
        assertEquals(listOf(": Uno", ": Dos"), titles(activity))
        // Tapping a download plays it from the store: the player gets media 2 and the caption that
        // store wrote for it.
        rows(activity)[1].performClick()
        val (video, captions) = playerIntent(activity)
        assertEquals(2, video.media_id)
        assertEquals("Hola 2", captions.captions[0].transcript)

        val list = activity.shown!!.requireView().findViewById<RecyclerView>(R.id.list)
        swipeLeft(list, rows(activity)[0])
        // The count dropping to one shows the swipe removed a row. The store checks then show that
        // both the item and its captions were deleted.
        waitFor("the swiped row to go") { list.adapter!!.itemCount == 1 }
        assertNull(RealmHelper().getMediaItem(1))
        assertNull(RealmHelper().getVideoData(1))
        assertEquals(listOf(": Dos"), titles(activity))
    }

    @Test
    fun swipesInASortedListDeleteTheSwipedRows() {
        val activity = start(0, "maria", "maria123")
        store(1, "es", "Uno", 20, 300)
        store(2, "es", "Dos", 30, 100)
        store(3, "es", "Tres", 10, 200)
        activity.tapTab(R.id.downloaded)
        sortBy(activity, R.id.duration)
        // Sorted by duration the list reads Tres (10), Uno (20), Dos (30). Swiping positions 1 and
        // then 0 must delete Uno and then Tres, not the rows at those positions in stored order.
        assertEquals(listOf(": Tres", ": Uno", ": Dos"), titles(activity))
        val list = activity.shown!!.requireView().findViewById<RecyclerView>(R.id.list)
        swipeLeft(list, rows(activity)[1])
        waitFor("the first swiped row to go") { list.adapter!!.itemCount == 2 }
        swipeLeft(list, rows(activity)[0])
        waitFor("the second swiped row to go") { list.adapter!!.itemCount == 1 }
        // Only media 2 being left under "es" confirms that the deleted rows were the swiped ones.
        assertEquals(listOf(2), RealmHelper().getAllMediaItems("es").map { it.media_id })
        assertEquals(listOf(": Dos"), titles(activity))
    }

    @Test
    fun sortOrdersAndSignedOutTapOpensTestSubscribe() {
        val activity = start(0)
        store(1, "es", "Bb", 20, 300)
        store(2, "es", "Aa", 30, 100)
        store(3, "es", "Cc", 10, 200)
        activity.tapTab(R.id.downloaded)
        // The unsorted list keeps the stored order, Bb, Aa, Cc. Sorting by date ascending (100,
        // 200, 300) gives Aa, Cc, Bb, by duration (10, 20, 30) gives Cc, Bb, Aa, and by name gives
        // alphabetical order.
        assertEquals(listOf(": Bb", ": Aa", ": Cc"), titles(activity))
        for ((choice, order) in listOf(
            R.id.download_date to listOf(": Aa", ": Cc", ": Bb"),
            R.id.duration to listOf(": Cc", ": Bb", ": Aa"),
            R.id.episode_name to listOf(": Aa", ": Bb", ": Cc")
        )) {
            sortBy(activity, choice)
            assertEquals(order, titles(activity))
        }
        rows(activity)[0].performClick()
        runUntilLoaded(activity)
        // Signed out, a tap on a download opens TestSubscribeFragment instead of the player.
        assertTrue(activity.shown is TestSubscribeFragment)
    }

    @Test
    fun subscriberToAnotherProductGetsTheSubscriptionRequiredPaths() {
        // On product 1 this user's subscription does not apply. Download shows SubRequiredDialog,
        // play starts no activity and shows a "Subscription required" screen, and so does the
        // bookmark item after going back.
        val activity = start(1, "maria", "maria123")
        openVideo(activity, 202)
        tap(activity, R.id.video_image_download)
        val dialog = activity.supportFragmentManager.findFragmentByTag("subRequiredFragment") as SubRequiredDialog
        assertTrue(dialog.dialog!!.isShowing)
        dialog.dismiss()
        tap(activity, R.id.video_action_play)
        // null here means the play tap launched no activity at all.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(screenText(activity).contains("toolbar_title: Subscription required"))
        activity.onBackPressed()
        runUntilLoaded(activity)
        menu(activity, R.id.bookmark)
        assertTrue(screenText(activity).contains("toolbar_title: Subscription required"))
    }
}
