/*
 * Plays a captioned video through either the YouTube iframe player or ExoPlayer, chosen once in
 * onCreate from the item's source, and keeps an interactive caption under it in step with
 * playback. The position comes from ytCurrentSecond, pushed in by YouTube callbacks, or from
 * ExoPlayer's currentPosition, polled every CAPTION_REFRESH ms by a Timer that runs between
 * onResume and onPause. Both feed getCurrentCaption, which drives the caption text, the
 * caption-count seek bar, the per-caption skip buttons and swipes, and the one-caption loop.
 * mStopPosition, in milliseconds, carries the seek target or pause point between the pause, resume
 * and skip methods. Each caption word becomes a clickable span that opens a dictionary screen, a
 * settings screen returns which caption lines show and whether to repeat, and after a successful
 * start log two timers report the watched percentage and the seconds of play.
 */
package com.pridetra.pridetra.workers

import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.data.Caption
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.OnSwipeTouchListener
import com.pridetra.pridetra.utils.startImageAnimation

import java.util.Timer
import java.util.TimerTask

/**
 * Extra keys that MyClickableSpan.onClick puts on the intent for the dictionary screen.
 */
const val INTENT_EXTRA_WORD = "WORD"
const val INTENT_EXTRA_WORD_LANG_ID = "WORD_LANG_ID"
const val INTENT_EXTRA_OUTPUT_LANG_ID = "OUTPUT_LANG_ID"
const val INTENT_EXTRA_CAPTION_ID = "CAPTION_ID"
/**
 * Keys that carry the current state into the settings screen; SETTINGS_REQUEST_CODE ties the
 * returned result back to it in onActivityResult.
 */
const val INTENT_EXTRA_SETTINGS_TRANSLATION = "EXTRA_SETTINGS_TRANSLATION_IN"
const val INTENT_EXTRA_SETTINGS_LANGUAGE = "EXTRA_SETTINGS_LANGUAGE_IN"
const val INTENT_EXTRA_SETTINGS_ROMANIZATION = "EXTRA_SETTINGS_ROMANIZATION_IN"
const val INTENT_EXTRA_SETTINGS_ROMANIZATION_PRESENT = "EXTRA_ROMANIZATION_PRESENT"
const val INTENT_EXTRA_SETTINGS_REPEAT = "EXTRA_SETTINGS_REPEAT_IN"
const val SETTINGS_REQUEST_CODE = 101

/**
 * The _OUT keys are read back from the settings result, and only when its result code equals
 * SETTINGS_RESULT_CODE; the _STRING keys go out with the language names to show.
 */
const val INTENT_EXTRA_SETTINGS_TRANSLATION_RESULT = "EXTRA_SETTINGS_TRANSLATION_OUT"
const val INTENT_EXTRA_SETTINGS_TRANSLATION_STRING = "EXTRA_SETTINGS_TRANSLATION_STRING"
const val INTENT_EXTRA_SETTINGS_LANGUAGE_RESULT = "EXTRA_SETTINGS_LANGUAGE_OUT"
const val INTENT_EXTRA_SETTINGS_LANGUAGE_STRING = "EXTRA_SETTINGS_LANGUAGE_STRING"
const val INTENT_EXTRA_SETTINGS_ROMANIZATION_RESULT = "EXTRA_SETTINGS_ROMANIZATION_OUT"
const val INTENT_EXTRA_SETTINGS_ROMANIZATION_STRING = "EXTRA_SETTINGS_ROMANIZATION_STRING"
const val INTENT_EXTRA_SETTINGS_REPEAT_RESULT = "EXTRA_SETTINGS_REPEAT_OUT"
const val SETTINGS_RESULT_CODE = 201

/**
 * Keys for the serialized MediaItem and CaptionData that onCreate requires and that startGame
 * forwards to the game screen.
 */
const val INTENT_EXTRA_VIDEO = "EXTRA_VIDEO"
const val INTENT_EXTRA_CAPTIONS = "EXTRA_CAPTIONS"
const val CAPTION_BOUNDARY_MIN = 100
/**
 * Milliseconds added to a caption's time_in on every seek to it. getCurrentCaption uses strict
 * comparisons, so the offset makes the new position fall inside the caption; for example, time_in
 * 12.5 s seeks to 12600 ms.
 */
const val CAPTION_BOUNDARY_ADD = 100
/**
 * Period in milliseconds of the ExoPlayer polling timer, used as both its first delay and its
 * repeat interval.
 */
const val CAPTION_REFRESH = 50L
private const val INTRO_LENGTH_SKIP = 8000
private const val SPEED_NORMAL = 1f
/**
 * Playback rate while the slow toggle is on; only ExoPlayer playback applies it.
 */
private const val SPEED_SLOW = 0.7f

class VideoPlayerActivity : AppCompatActivity(), YouTubePlayerListener {

    private lateinit var video: MediaItem
    private lateinit var captionData: CaptionData
    private lateinit var videoPlayerLayout: ConstraintLayout

    private lateinit var exoPlayerView: PlayerView
    private lateinit var youTubePlayerView: YouTubePlayerView

    private lateinit var videoButtonCenter: ImageView
    private lateinit var videoButtonNext: ImageView
    private lateinit var videoButtonPrevious: ImageView
    private lateinit var videoButtonLoop: TextView
    private lateinit var videoButtonSlow: TextView

    private lateinit var videoPlayerHeader: ConstraintLayout
    private lateinit var videoPlayerFooter: ConstraintLayout
    private lateinit var videoPlayerCaption: TextView
    private lateinit var videoPlayerCaptionScrollView: ScrollView
    private lateinit var videoProgressTime: TextView
    private lateinit var videoTimelineText: TextView
    private lateinit var videoTimeline: SeekBar

    /**
     * Milliseconds. Holds the last pause point or seek target; videoOnResume seeks here before
     * playing, so a skip made while paused is kept.
     */
    private var mStopPosition: Long = 0
    private var mIsSlow: Boolean = false
    /**
     * The caption being looped, or null when looping is off. The skip methods move it along with
     * the position.
     */
    private var mIsLoop: Caption? = null
    /**
     * Set by videoOnPause and cleared by resume and repeat. onResume reads it to restart playback,
     * and the skip methods read it to decide whether to call play.
     */
    private var mIsPaused: Boolean = false

    /**
     * Non-null only between startTimerUpdate and stopTimerUpdate, and only for ExoPlayer playback.
     */
    private var mUpdateTimer: Timer? = null

    /**
     * youTubePlayer stays null until onReady and exoPlayer stays null for YouTube items, so calls
     * made through ?. before then do nothing.
     */
    internal var youTubePlayer: YouTubePlayer? = null
    internal var exoPlayer: SimpleExoPlayer? = null

    /**
     * Which caption lines to show and whether to replay at the end, all replaced from the settings
     * result; mRomanization is only updated there when mRomanizationPresent.
     */
    private var mLanguage: Boolean = true
    private var mRomanization: Boolean = true
    private var mRomanizationPresent: Boolean = false
    private var mTranslation: Boolean = true
    private var mRepeat: Boolean = false

    /**
     * Fixed in onCreate; every playback method branches on it.
     */
    internal var ytVideo: Boolean = false
    /**
     * Both in seconds, as reported by the YouTube callbacks; ytVideoDuration stays 0 until
     * onVideoDuration runs.
     */
    var ytVideoDuration: Float = 0f
    var ytCurrentSecond: Float = 0f

    /**
     * Scheduled only after a successful start log and cancelled in onDestroy. A logId of 0 means
     * no log yet, so updatePercentageWatched does nothing.
     */
    private var percentageWatchedTimer = Timer()
    internal val percentageWatchedInterval: Long = 5000
    internal val percentageWatchedFirstInterval:Long = 1000
    internal var logId:Int = 0
    private var engagementTimer = Timer()
    /**
     * Counts ticks of the 1000 ms engagement task that fell during playback, which is roughly the
     * seconds watched.
     */
    internal var engagementTime:Long = 0

    /**
     * Lets the anonymous listeners below pass the activity where their own this would be the
     * listener object.
     */
    val context = this
    /**
     * The last state from onStateChange; the center button and the engagement timer read it to
     * tell whether YouTube playback is running.
     */
    var ytState:PlayerConstants.PlayerState = PlayerConstants.PlayerState.UNKNOWN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)

        // Both extras are required: if either is missing, the non-null cast throws.
        video = intent.getSerializableExtra(INTENT_EXTRA_VIDEO) as MediaItem
        captionData = intent.getSerializableExtra(INTENT_EXTRA_CAPTIONS) as CaptionData
        // Romanization counts as available when the caption data names a romanization language;
        // this gates the romanization options sent to and read from settings.
        mRomanizationPresent = captionData.romanization_lang.isNotEmpty()

        videoPlayerLayout = findViewById(R.id.video_player)
        exoPlayerView = findViewById(R.id.video_player_view)
        youTubePlayerView = findViewById(R.id.youtube_player_view)
        videoPlayerHeader = findViewById(R.id.video_player_header)
        videoPlayerFooter = findViewById(R.id.video_player_footer)
        videoButtonSlow = findViewById(R.id.video_player_slow_button)
        videoButtonSlow.setOnClickListener {
            setVideoPlayerSpeed()
        }
        // The source string "youtube" selects the iframe player. The slow button is hidden because
        // speed is applied only to ExoPlayer.
        if (video.source == "youtube") {
            ytVideo = true
            youTubePlayerView.visibility = View.VISIBLE
            exoPlayerView.visibility = View.GONE
            videoButtonSlow.visibility = View.GONE
            // Registering the view as a lifecycle observer lets it receive this activity's
            // lifecycle events.
            lifecycle.addObserver(youTubePlayerView)

            // controls(0) hides the iframe's own controls and ccLoadPolicy(0) does not force its
            // captions on, since this screen draws its own caption and buttons.
            val options = IFramePlayerOptions.Builder().controls(0).ccLoadPolicy(0).build()
            // This activity is the listener, so playback begins only when onReady arrives.
            youTubePlayerView.initialize(this, false, options)
        }
        else {
            ytVideo = false
            val trackSelector = DefaultTrackSelector()
            // ExoPlayer path: build the player, bind it to its view and load video_url as a
            // progressive stream.
            exoPlayer = SimpleExoPlayer.Builder(baseContext).setTrackSelector(trackSelector).build()
            exoPlayerView.visibility = View.VISIBLE
            youTubePlayerView.visibility = View.GONE
            videoButtonSlow.visibility = View.VISIBLE
            exoPlayerView.player = exoPlayer

            val videoUri = Uri.parse(video.video_url)
            val dataSourceFactory = DefaultDataSourceFactory(baseContext, Util.getUserAgent(baseContext, "ExoPlayer"))
            val extractorsFactory = DefaultExtractorsFactory()
            val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(com.google.android.exoplayer2.MediaItem.fromUri(videoUri))

            // mStopPosition is still 0 here, so playback starts from the beginning as soon as the
            // player is ready.
            exoPlayer?.prepare(videoSource)
            exoPlayer?.seekTo(mStopPosition)
            exoPlayer?.playWhenReady = true
            exoPlayer?.addListener(object: Player.EventListener {
                // Keeps the screen on only while playback is wanted and the player is not idle.
                // Reaching the end with playWhenReady true either replays, when repeat is set in
                // settings, or closes the screen.
                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    if (playbackState != Player.STATE_IDLE && playWhenReady) {
                        if (playbackState == Player.STATE_ENDED) {
                            if (mRepeat) {
                                exoPlayerView.keepScreenOn = true
                                repeatVideo()
                            }
                            else {
                                exoPlayerView.keepScreenOn = false
                                finish()
                            }
                        }
                        else {
                            exoPlayerView.keepScreenOn = true
                        }
                    }
                    else {
                        exoPlayerView.keepScreenOn = false
                    }
                }
                override fun onTimelineChanged(timeline: Timeline?, reason: Int) { }
                override fun onLoadingChanged(isLoading: Boolean) { }
                override fun onRepeatModeChanged(repeatMode: Int) { }
                override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) { }
                override fun onTracksChanged(trackGroups: TrackGroupArray?, trackSelections: TrackSelectionArray?) { }
                override fun onPlayerError(error: ExoPlaybackException?) { }
                override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters?) { }
                override fun onPositionDiscontinuity(reason: Int) { }
                override fun onSeekProcessed() { }
            })
        }

        // Swipes act on whichever player view is visible: a left swipe steps back one caption and
        // a right swipe steps forward, each flashing the matching button.
        val targetView = if (ytVideo) youTubePlayerView else exoPlayerView
        targetView.setOnTouchListener(object: OnSwipeTouchListener(this) {
            override fun onSwipeLeft() {
                super.onSwipeLeft()
                startImageAnimation(context, videoButtonPrevious)
                videoSeekPrevious()
            }
            override fun onSwipeRight() {
                super.onSwipeRight()
                startImageAnimation(context, videoButtonNext)
                videoSeekNext()
            }
        })

        videoButtonCenter = findViewById(R.id.video_player_center)
        // The center button counts as playing only when YouTube reports PLAYING, or when ExoPlayer
        // wants to play and is READY. While buffering, a tap therefore resumes instead of pausing.
        videoButtonCenter.setOnClickListener {
            if (ytVideo) {
                if (ytState == PlayerConstants.PlayerState.PLAYING)
                    videoOnPause(true)
                else
                    videoOnResume(true)
            }
            else {
                if (exoPlayer != null && exoPlayer!!.playWhenReady && exoPlayer!!.playbackState == Player.STATE_READY)
                    videoOnPause(true)
                else
                    videoOnResume(true)
            }
        }
        videoButtonNext = findViewById(R.id.video_player_next)
        videoButtonNext.setOnClickListener {
            startImageAnimation(context, videoButtonNext)
            videoSeekNext()
        }
        videoButtonPrevious = findViewById(R.id.video_player_previous)
        videoButtonPrevious.setOnClickListener {
            startImageAnimation(context, videoButtonPrevious)
            // Unlike a left swipe, the button first restarts the current caption (see videoGoBack)
            // and only steps back when already near its start.
            videoGoBack()
        }
        videoButtonLoop = findViewById(R.id.video_player_loop_button)
        videoButtonLoop.setOnClickListener {
            setVideoPlayerLoop()
        }

        videoProgressTime = findViewById(R.id.video_player_time)
        videoPlayerCaption = findViewById(R.id.video_player_caption)
        videoPlayerCaptionScrollView = findViewById(R.id.video_player_caption_scroll_view)
        videoTimeline = findViewById(R.id.video_player_timeline)
        // The bar counts captions. Progress is the 1-based index of the current caption, and 0
        // before any caption.
        videoTimeline.max = captionData.captions.size
        videoTimeline.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekbar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Progress n maps to caption index n-1; for example, progress 3 seeks to
                    // captions[2].time_in*1000+100 ms. The seek is skipped unless the target is
                    // positive and before the end of the video. Progress 0 gives -1, which fails
                    // that check.
                    var timeIn = getTimeInForCaptionIndex(progress-1)
                    if (ytVideo) {
                        val skipTime = toSeconds(timeIn)
                        if (skipTime > 0 && ytVideoDuration > skipTime) {
                            youTubePlayer?.seekTo(skipTime)
                        }
                    }
                    else {
                        if (timeIn > 0L && (exoPlayer?.duration ?: 0) > timeIn) {
                              exoPlayer?.seekTo(timeIn)
                        }
                    }
                    mStopPosition = timeIn
                }
                // Runs for programmatic changes too, so the time and caption labels refresh
                // whenever updateCaptionText moves the bar.
                updateProgress()
                updateCaptionText()

                // While looping, the loop jumps to whatever caption is under the new position, or
                // switches off if the position falls between captions.
                if (mIsLoop != null) {
                    mIsLoop = getCurrentCaption()
                }
            }
            override fun onStartTrackingTouch(seekbar: SeekBar) { }
            override fun onStopTrackingTouch(seekbar: SeekBar) { }
        })
        videoTimelineText = findViewById(R.id.video_player_timeline_text)

        // Label shown until the first caption is reached; updateCaptionText then writes
        // index/total.
        videoTimelineText.text = String.format("0/%d", captionData.captions.size)

        findViewById<TextView>(R.id.video_player_game_button).setOnClickListener {
            showGameMenu()
        }

        findViewById<ImageView>(R.id.video_player_settings_button).setOnClickListener {
            showSettingsMenu()
        }

        // Starts the start-of-viewing log; the reporting timers are scheduled only in its success
        // callback.
        beginEngagementTracking()

        // Applies the orientation layout once at start, using the same code that handles
        // configuration changes.
        onConfigurationChanged(resources.configuration)

        val videoPlayerInstructions = findViewById<ImageView>(R.id.video_player_instructions)
        startImageAnimation(context, videoPlayerInstructions,0, 2000)
    }

    /**
     * Only ExoPlayer has a speed toggle; yellow text marks slow mode as on.
     */
    private fun setVideoPlayerSpeed() {
        if (!ytVideo) {
            mIsSlow = !mIsSlow
            val color = if (mIsSlow) R.color.pridetra_yellow else R.color.white
            videoButtonSlow.setTextColor(ContextCompat.getColor(applicationContext, color))
            setVideoSpeed()
        }
    }

    private fun setVideoSpeed() {
        val pm = if (mIsSlow) SPEED_SLOW else SPEED_NORMAL
        val params = PlaybackParameters(pm)
        exoPlayer?.playbackParameters = params
    }

    /**
     * Toggles the loop on the caption under the current position. Between captions
     * getCurrentCaption returns null, so the loop stays off and the button stays white.
     */
    private fun setVideoPlayerLoop() {
        if (mIsLoop == null) {
            mIsLoop = getCurrentCaption()
        }
        else {
            mIsLoop = null
        }
        val color = if (mIsLoop != null) R.color.pridetra_yellow else R.color.white
        videoButtonLoop.setTextColor(ContextCompat.getColor(applicationContext, color))
    }

    override fun onPause() {
        // Pausing here sets mIsPaused, so onResume restarts playback afterwards, whether the video
        // was paused by the user or by leaving the screen.
        videoOnPause(false)
        stopTimerUpdate()
        super.onPause()
    }

    override fun onDestroy() {
        // The watched-percentage and engagement timers run as long as the screen; engagement only
        // counts while the video plays.
        engagementTimer.cancel()
        percentageWatchedTimer.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        if (mIsPaused) {
            videoOnResume(false)
        }
        startTimerUpdate()
    }

    /**
     * Saves the position in milliseconds before pausing; for YouTube, 12.34 s becomes 12340 ms.
     * The icon flashes only for user taps.
     */
    private fun videoOnPause(animation: Boolean) {
        if (ytVideo) {
            mStopPosition = toMillis(ytCurrentSecond)
            youTubePlayer?.pause()
        }
        else {
            mStopPosition = exoPlayer?.currentPosition ?: 0
            exoPlayer?.playWhenReady = false
        }
        mIsPaused = true
        if (animation) {
            videoButtonCenter.setImageResource(R.drawable.player_pause)
            startImageAnimation(context, videoButtonCenter)
        }
    }

    private fun videoOnResume(animation: Boolean) {
        if (ytVideo) {
            // Both players seek to mStopPosition before playing, so any skip made while paused
            // takes effect now.
            val startSeconds = toSeconds(mStopPosition)
            youTubePlayer?.seekTo(startSeconds)
            youTubePlayer?.play()
        }
        else {
            exoPlayer?.seekTo(mStopPosition)
            exoPlayer?.playWhenReady = true
        }

        mIsPaused = false
        updateProgress()

        if (animation) {
            videoButtonCenter.setImageResource(R.drawable.player_play)
            startImageAnimation(context, videoButtonCenter)
        }
    }

    /**
     * Replays from position 0 on both players, shows the replay icon and refreshes the time label.
     */
    private fun repeatVideo() {
        if (ytVideo) {
            youTubePlayer?.seekTo(0f)
            youTubePlayer?.play()
        }
        else {
            exoPlayer?.seekTo(0)
            exoPlayer?.playWhenReady = true
        }
        videoButtonCenter.setImageResource(R.drawable.player_replay)
        startImageAnimation(context, videoButtonCenter)
        mIsPaused = false
        updateProgress()
    }

    private fun videoSeekNext() {
        // The target is the next caption's start plus 100 ms, or -1 when there is no next caption.
        // The loop, if on, moves to the next caption unless it is already the last.
        mStopPosition = getTimeInForCaptionSkip(1)
        if (mIsLoop != null) {
            val nextIndex = captionData.captions.indexOf(mIsLoop!!) + 1
            if (nextIndex < captionData.captions.size) {
                mIsLoop = captionData.captions[nextIndex]
            }
        }
        if (ytVideo) {
            val skipTime = toSeconds(mStopPosition)
            // A target outside the video, such as -1 past the last caption, seeks to the end of
            // the video instead. Play is called again only if the user had not paused.
            if (skipTime > 0 && ytVideoDuration > skipTime) {
                youTubePlayer?.seekTo(skipTime)
            }
            else {
                youTubePlayer?.seekTo(ytVideoDuration)
            }
            if (!mIsPaused) {
                youTubePlayer?.play()
            }
        }
        else {
            if (mStopPosition > 0 && exoPlayer!!.duration > mStopPosition) {
                exoPlayer?.seekTo(mStopPosition)
            }
            else {
                exoPlayer?.seekTo(exoPlayer?.duration ?: 0)
            }
            if (!mIsPaused) {
                exoPlayer?.playWhenReady = true
            }
        }
        updateCaptionText()
        updateProgress()
    }

    private fun videoGoBack() {
        //Go back to beginning of the current caption. If we are already at the beginning, go back to the beginning of the previous caption.
        val currentSecond = if (ytVideo) ytCurrentSecond.toDouble() else (exoPlayer?.currentPosition ?: 0) / 1000.0
        val curCaption = getCurrentCaption()
        if (curCaption != null) {
            // Seconds into the current caption. For a caption starting at 10.0 s, position 11.2 s
            // restarts it at 10100 ms, while position 10.5 s goes to the previous caption.
            val deltaSeconds = (currentSecond - curCaption.time_in)
            if (deltaSeconds > 0.8) {
                mStopPosition = getTimeInForCurrentCaption()
            }
            else {
                mStopPosition = getTimeInForCaptionSkip(-1)
                if (mIsLoop != null)
                {
                    // While looping, the loop caption also steps back one, unless it is already
                    // the first caption.
                    var curIndex = captionData.captions.indexOf(mIsLoop!!)
                    if (curIndex > 0) {
                        mIsLoop = captionData.captions[--curIndex]
                        mStopPosition = getTimeInForCaptionSkip(-1)
                    }
                }
            }
        }
        else {
            // Between captions, back goes to the start of the caption that has just ended.
            mStopPosition = getTimeInForCaptionSkip(-1)
        }
        adaptPosOfVideo()
    }

    private fun videoSeekPrevious() {
        // Always steps to the previous caption without first restarting the current one; the loop
        // follows unless it is on the first caption.
        mStopPosition = getTimeInForCaptionSkip(-1)
        if (mIsLoop != null) {
            var curIndex = captionData.captions.indexOf(mIsLoop!!)
            if (curIndex > 0) {
                mIsLoop = captionData.captions[--curIndex]
            }
        }
        adaptPosOfVideo()
    }

    /**
     * Applies mStopPosition for backward moves. A target of zero or below, including -1 when there
     * is no previous caption, clamps to the start of the video; no end check is needed when going
     * back.
     */
    private fun adaptPosOfVideo() {
        if (ytVideo) {
            val skipTime = toSeconds(mStopPosition)
            if (skipTime > 0) {
                youTubePlayer?.seekTo(skipTime)
            }
            else {
                youTubePlayer?.seekTo(0f)
            }
            if (!mIsPaused) {
                youTubePlayer?.play()
            }
        }
        else {
            if (mStopPosition > 0) {
                exoPlayer?.seekTo(mStopPosition)
            }
            else {
                exoPlayer?.seekTo(0)
            }
            if (!mIsPaused) {
                exoPlayer?.playWhenReady = true
            }
        }
        updateCaptionText()
        updateProgress()
    }

    private fun startTimerUpdate() {
        // Only ExoPlayer needs polling, since YouTube pushes positions through onCurrentSecond.
        // The null check stops a second timer from starting on repeated onResume calls.
        if (!ytVideo && mUpdateTimer == null) {
            mUpdateTimer = Timer()
            mUpdateTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The TimerTask runs on the timer's own thread, so the work hops to the UI
                    // thread, where views and the player are touched.
                    runOnUiThread {
                        if (mIsLoop != null) {
                            loopVideo()
                        }
                        updateProgress()
                        updateCaptionText()
                    }
                }
            }, CAPTION_REFRESH, CAPTION_REFRESH)
        }
    }

    private fun stopTimerUpdate() {
        if (mUpdateTimer != null) {
            // A cancelled java.util.Timer cannot be scheduled again, so the field is cleared and
            // startTimerUpdate builds a new one.
            mUpdateTimer!!.cancel()
            mUpdateTimer!!.purge()
            mUpdateTimer = null
        }
    }

    internal fun updateProgress() {
        // Whole seconds of position. For non-YouTube items exoPlayer must exist here.
        val seconds = if (ytVideo) ytCurrentSecond.toLong() else exoPlayer!!.currentPosition / 1000

        // Minutes are taken modulo 60, so hours drop out; 3725 s shows as 2:05.
        val minutes = seconds / 60 % 60
        val secs = seconds % 60

        val sNow = String.format("%d:%02d", minutes, secs)
        videoProgressTime.text = sNow
    }

    internal fun updateCaptionText() {
        // Builds one text of up to three sections (transcript, romanization, translation)
        // separated by blank lines. With no current caption nothing changes, so the last caption
        // stays on screen.
        var wordsPrimary = emptyList<String>()
        var wordsRomanization = emptyList<String>()
        var wordsTranslation = emptyList<String>()
        val currentCaption = getCurrentCaption()
        if (currentCaption != null) {
            // 1-based, matching the seek bar, whose progress is set below.
            val captionIndex = captionData.captions.indexOf(currentCaption) + 1
            val textPrimary = StringBuilder()
            if (mLanguage) {
                wordsPrimary = currentCaption.transcript.split("\\s+".toRegex())
                textPrimary.append(currentCaption.transcript)
            }
            if (mRomanization) {
                if (currentCaption.romanization.isNotEmpty()) {
                    textPrimary.append("\n\n")
                }
                wordsRomanization = currentCaption.romanization.split("\\s+".toRegex())
                textPrimary.append(currentCaption.romanization)
            }
            if (mTranslation) {
                // Translation is shown only when its language differs from the transcript's.
                if (captionData.transcript_lang != captionData.translation_lang) {
                    if (textPrimary.isNotEmpty()) {
                        textPrimary.append("\n\n")
                    }
                    wordsTranslation = currentCaption.translation.split("\\s+".toRegex())
                    textPrimary.append(currentCaption.translation)
                }
            }
            videoTimelineText.text = String.format("%d/%d", captionIndex, captionData.captions.size)
            videoTimeline.setProgress(captionIndex, true)
            val spannableText = SpannableString(textPrimary.toString())
            // A black background spans the whole text so it stays readable over the video.
            spannableText.setSpan(BackgroundColorSpan(Color.BLACK), 0, spannableText.length, 0)
            // start walks the text offsets, advancing by each word's length plus one separator
            // character; the later sections look their words up from there, past the blank lines.
            var start = 0
            for (word in wordsPrimary) {
                if (word.isNotEmpty()) {
                    val end = start + word.length
                    val language = captionData.transcript_lang_id
                    val outputLanguage = captionData.translation_lang_id
                    val captionId = currentCaption.caption_id
                    // Transcript words look up from the transcript language into the translation
                    // language; translation words further down look up the other way.
                    spannableText.setSpan(MyClickableSpan(word, language, outputLanguage, captionId), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = end + 1
                }
            }
            for (word in wordsRomanization) {
                if (word.isNotEmpty()) {
                    // indexOf from the running offset finds the word past the blank lines. In "ab
                    // cd\n\nxy", the primary words take 0–2 and 3–5, leaving start at 6, so "xy"
                    // is found at 7.
                    start = textPrimary.indexOf(word, start)
                    val end = start + word.length
                    val language = captionData.romanization_lang_id
                    val outputLanguage = captionData.translation_lang_id
                    val captionId = currentCaption.caption_id
                    spannableText.setSpan(MyClickableSpan(word, language, outputLanguage, captionId), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = end + 1
                }
            }
            for (word in wordsTranslation) {
                start = textPrimary.indexOf(word, start)
                val end = start + word.length
                if (word.isNotEmpty()) {
                    val language = captionData.translation_lang_id
                    val outputLanguage = captionData.transcript_lang_id
                    val captionId = currentCaption.caption_id
                    spannableText.setSpan(MyClickableSpan(word, language, outputLanguage, captionId), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    start = end + 1
                }
            }
            videoPlayerCaption.text = spannableText
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            videoPlayerCaption.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * ExoPlayer loop check, run on each poll. Within 0.1 s of the loop caption's time_out, it
     * jumps back to time_in plus 100 ms; for a caption from 5.0 s to 8.0 s, passing 7.9 s seeks to
     * 5100 ms. YouTube loops in onCurrentSecond.
     */
    internal fun loopVideo() {
        if (!ytVideo) {
            if (exoPlayer!!.currentPosition / 1000.0 > (mIsLoop!!.time_out - 0.1)) {
                val startTime = (mIsLoop!!.time_in * 1000).toLong() + CAPTION_BOUNDARY_ADD
                exoPlayer?.seekTo(startTime)
            }
        }
    }

    private fun currentPositionSeconds(): Double =
        if (ytVideo) ytCurrentSecond.toDouble() else exoPlayer!!.currentPosition / 1000.0

    /**
     * Linear scan returning the first caption whose open interval contains the position. A
     * position exactly on a time_in or time_out belongs to no caption.
     */
    private fun getCurrentCaption(): Caption? {
        val currentSecond = currentPositionSeconds()
        for(caption in captionData.captions) {
            if (caption.time_in < currentSecond && caption.time_out > currentSecond)
                return caption
        }
        return null
    }

    /**
     * Start of the current caption plus the boundary offset, or 0 when the position is between
     * captions.
     */
    private fun getTimeInForCurrentCaption(): Long {
        val caption = getCurrentCaption()
        return if (caption != null) {
            (caption.time_in * 1000).toLong() + CAPTION_BOUNDARY_ADD
        } else 0
    }

    /**
     * Returns -1 for any index outside the caption list, which callers treat as no target because
     * they only seek to positive times.
     */
    private fun getTimeInForCaptionIndex(index: Int): Long {
        val maxIndex = captionData.captions.lastIndex
        return if (index < 0 || maxIndex < index) {
            -1
        }
        else {
            (captionData.captions[index].time_in * 1000).toLong() + CAPTION_BOUNDARY_ADD
        }
    }

    /**
     * With no current caption (in a gap or before the first), a forward skip picks the next caption
     * to start and a back skip the last one that has ended; -1 when there is none.
     */
    private fun getTimeInForCaptionSkip(indexDiff:Int): Long {
        // With a current caption at index i, the result is the start of caption i+indexDiff, or -1
        // when that index does not exist.
        val caption = getCurrentCaption()
        if (caption != null) {
            return getTimeInForCaptionIndex(captionData.captions.indexOf(caption) + indexDiff)
        }
        // For captions at 2–5 s and 7–9 s and a position of 6 s, a forward skip picks the 7 s
        // caption (7100 ms) and a back skip the 2 s caption (2100 ms).
        val currentSecond = currentPositionSeconds()
        if (indexDiff > 0) {
            return getTimeInForCaptionIndex(captionData.captions.indexOfFirst { it.time_in >= currentSecond })
        }
        return getTimeInForCaptionIndex(captionData.captions.indexOfLast { it.time_out <= currentSecond })
    }

    private fun showGameMenu() {
        // The video is paused before the sheet opens, and since mIsPaused stays set, onResume
        // restarts it when the user comes back from the game.
        videoOnPause(false)
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(layoutInflater.inflate(R.layout.dialog_game, null))
        dialog.show()
        // The sheet's views are looked up after setContentView and show; each choice starts the
        // chosen game and then closes the sheet.
        dialog.findViewById<TextView>(R.id.game_cancel)!!.setOnClickListener { dialog.cancel() }
        dialog.findViewById<TextView>(R.id.game_multiple_choice)!!.setOnClickListener {
            startGame(false)
            dialog.cancel()
        }
        dialog.findViewById<TextView>(R.id.game_blank)!!.setOnClickListener {
            startGame(true)
            dialog.cancel()
        }
    }

    private fun startGame(isBlank: Boolean) {
        // The game screen gets the whole video and caption data, plus the game type and the
        // current romanization flag.
        val intent = Intent(this, VideoPlayerGameActivity::class.java)
        intent.putExtra(INTENT_EXTRA_VIDEO, video)
        intent.putExtra(INTENT_EXTRA_CAPTIONS, captionData)
        intent.putExtra(INTENT_EXTRA_GAME_BLANK, isBlank)
        intent.putExtra(INTENT_EXTRA_GAME_ROMANIZATION, mRomanization)
        startActivity(intent)
    }

    private fun showSettingsMenu() {
        // Romanization extras are sent only when the captions have a romanization language; the
        // result returns through onActivityResult with SETTINGS_REQUEST_CODE.
        val intent = Intent(this, VideoPlayerSettingsActivity::class.java)
        intent.putExtra(INTENT_EXTRA_SETTINGS_LANGUAGE_STRING, captionData.transcript_lang)
        intent.putExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION_PRESENT, mRomanizationPresent)
        if (mRomanizationPresent) {
            intent.putExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION_STRING, captionData.romanization_lang)
            intent.putExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION, mRomanization)
        }
        intent.putExtra(INTENT_EXTRA_SETTINGS_TRANSLATION_STRING, captionData.translation_lang)
        intent.putExtra(INTENT_EXTRA_SETTINGS_LANGUAGE, mLanguage)
        intent.putExtra(INTENT_EXTRA_SETTINGS_TRANSLATION, mTranslation)
        intent.putExtra(INTENT_EXTRA_SETTINGS_REPEAT, mRepeat)
        startActivityForResult(intent, SETTINGS_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            SETTINGS_REQUEST_CODE -> {
                if (resultCode == SETTINGS_RESULT_CODE && data != null) {
                    // Missing result extras fall back to showing every line and no repeat. The new
                    // flags show on the next updateCaptionText call, and mRepeat is read when
                    // playback ends.
                    mLanguage = data.getBooleanExtra(INTENT_EXTRA_SETTINGS_LANGUAGE_RESULT, true)
                    if (mRomanizationPresent) {
                        mRomanization = data.getBooleanExtra(INTENT_EXTRA_SETTINGS_ROMANIZATION_RESULT, true)
                    }
                    mTranslation = data.getBooleanExtra(INTENT_EXTRA_SETTINGS_TRANSLATION_RESULT, true)
                    mRepeat = data.getBooleanExtra(INTENT_EXTRA_SETTINGS_REPEAT_RESULT, false)
                }
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Clones the current constraints and changes only the caption scroll view's anchor. In
        // landscape its bottom sits on the footer; otherwise its top hangs below the video frame.
        // The header and footer stay visible in both.
        val c = ConstraintSet()
        val layout = findViewById<ConstraintLayout>(R.id.video_player)
        val videoView = findViewById<FrameLayout>(R.id.video_player_frame_view)
        c.clone(layout)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            c.setVisibility(videoPlayerHeader.id, View.VISIBLE)
            c.setVisibility(videoPlayerFooter.id, View.VISIBLE)
            c.clear(videoPlayerCaptionScrollView.id, ConstraintSet.TOP)
            c.connect(videoPlayerCaptionScrollView.id, ConstraintSet.BOTTOM, videoPlayerFooter.id, ConstraintSet.TOP)
        }
        else {
            c.setVisibility(videoPlayerHeader.id, View.VISIBLE)
            c.setVisibility(videoPlayerFooter.id, View.VISIBLE)
            c.clear(videoPlayerCaptionScrollView.id, ConstraintSet.BOTTOM)
            c.connect(videoPlayerCaptionScrollView.id, ConstraintSet.TOP, videoView.id, ConstraintSet.BOTTOM)
        }
        c.applyTo(layout)
    }

    fun beginEngagementTracking() {
        // The repository calls back with success and the new log id. Only on success are the id
        // stored, one percentage report sent at once, and both timers scheduled.
        PridetraRepository.log_video_start(video.media_id, fun(success, logId) {
            if (success) {
                this.logId = logId
                updatePercentageWatched()
                // Scheduling on a Timer already cancelled by onDestroy throws IllegalStateException;
                // it is swallowed so a late log callback cannot crash.
                try {
                    // Reports again after 1 s and then every 5 s until onDestroy cancels the
                    // timer.
                    percentageWatchedTimer.scheduleAtFixedRate(object : TimerTask() {
                        override fun run() = runOnUiThread {
                            updatePercentageWatched()
                        }
                    }, percentageWatchedFirstInterval, percentageWatchedInterval)
                }
                catch (e: IllegalStateException) {}
                try {
                    engagementTimer.schedule(object : TimerTask() {
                        // The player is read on the UI thread, as ExoPlayer requires.
                        override fun run() = runOnUiThread {
                            val play = if (ytVideo) {
                                ytState == PlayerConstants.PlayerState.PLAYING
                            }
                            else {
                                // Elvis binds tighter than &&, so this reads as playWhenReady
                                // (false for a null player) and state READY; buffering time is not
                                // counted.
                                exoPlayer?.playWhenReady ?: false && exoPlayer?.playbackState == Player.STATE_READY
                            }
                            if (play) {
                                engagementTime++
                            }
                        }
                    }, 0, 1000)
                }
                catch (e: IllegalStateException) {}
            }
        })
    }

    fun updatePercentageWatched() {
        // Skips reporting until the start log has returned an id.
        if (logId == 0)
            return
        // Integer percent of the duration reached; 30 s into a 120 s video gives 25. Sent together
        // with the engagement seconds so far.
        val timePct = if (ytVideo) {
            (ytCurrentSecond * 100 / ytVideoDuration).toLong()
        }
        else {
            ((exoPlayer?.currentPosition ?: 0) * 100 / (exoPlayer?.duration ?: 0))
        }
        PridetraRepository.update_pct_watched(logId, timePct, engagementTime)
    }

    // YOUTUBE CONTROLS
    override fun onReady(youTubePlayer: YouTubePlayer) {
        // Until this assignment every youTubePlayer?. call does nothing, so skips and pauses made
        // before the player is ready have no effect.
        this.youTubePlayer = youTubePlayer
        // Playback starts at the item's time_in, kept in milliseconds and passed to loadVideo as
        // seconds.
        mStopPosition = toMillis(video.time_in.toFloat())
        // source_id names the video for the iframe player.
        youTubePlayer.loadVideo(video.source_id, toSeconds(mStopPosition))
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, state: PlayerConstants.PlayerState) {
        // Handles the end of playback the same way as the ExoPlayer listener: replay when repeat
        // is set, otherwise close the screen.
        ytState = state
        if (state == PlayerConstants.PlayerState.ENDED) {
            if (mRepeat) {
                youTubePlayerView.keepScreenOn = true
                repeatVideo()
            }
            else {
                youTubePlayerView.keepScreenOn = false
                finish()
            }
        }
        else if (state == PlayerConstants.PlayerState.PLAYING){
            youTubePlayerView.keepScreenOn = true
        }
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float) {
        // YouTube's counterpart to the ExoPlayer poll. Each reported second updates the labels
        // and, while looping, jumps back to time_in + 0.1 s once within 0.1 s of time_out.
        ytCurrentSecond = second
        if (mIsLoop != null) {
            if (second > (mIsLoop!!.time_out - 0.1)) {
                youTubePlayer.seekTo(((mIsLoop!!.time_in + 0.1).toFloat()))
            }
        }
        updateProgress()
        updateCaptionText()
        // Closes the screen once playback passes the item's time_in plus its duration; with
        // time_in 60 and duration 30, that happens after 90 s.
        if (ytCurrentSecond - video.time_in > video.duration) {
            youTubePlayer.pause()
            finish()
        }
    }

    override fun onVideoDuration(youTubePlayer: YouTubePlayer, duration: Float) {
        // Upper bound for forward YouTube seeks. It stays 0 until reported, so forward seeks
        // before then fail their range check.
        ytVideoDuration = duration
    }

    override fun onApiChange(youTubePlayer: YouTubePlayer) {}

    override fun onError(youTubePlayer: YouTubePlayer, error: PlayerConstants.PlayerError) {}

    override fun onPlaybackQualityChange(youTubePlayer: YouTubePlayer, playbackQuality: PlayerConstants.PlaybackQuality) {}

    override fun onPlaybackRateChange(youTubePlayer: YouTubePlayer, playbackRate: PlayerConstants.PlaybackRate) {}

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {}

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float) {}

    fun toMillis(seconds: Float) : Long {
        // Truncates toward zero, so 1.2345 s becomes 1234 ms.
        return (seconds * 1000).toLong()
    }

    fun toSeconds(millis: Long) : Float {
        return millis / 1000.0f
    }

    /**
     * Each span carries the word, its language, the language to look it up in, and its caption id,
     * and opens the dictionary screen on tap.
     */
    private inner class MyClickableSpan(val word: String, val wordLanguage: String, val outputLanguage: String, val captionId: String) : ClickableSpan() {
        override fun onClick(textView: View) {
            val intent = Intent(this@VideoPlayerActivity, VideoPlayerDictionaryActivity::class.java)
            intent.putExtra(INTENT_EXTRA_WORD, word)
            intent.putExtra(INTENT_EXTRA_WORD_LANG_ID, wordLanguage)
            intent.putExtra(INTENT_EXTRA_OUTPUT_LANG_ID, outputLanguage)
            intent.putExtra(INTENT_EXTRA_CAPTION_ID, captionId)
            startActivity(intent)
        }
        /**
         * The empty override drops ClickableSpan's default link color and underline, so words look
         * like plain caption text while staying tappable.
         */
        override fun updateDrawState(ds: TextPaint) {
        }
    }
}
