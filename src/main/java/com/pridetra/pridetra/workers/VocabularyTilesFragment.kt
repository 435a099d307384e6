/*
 * Runs a spelling quiz over a list of vocabulary cards: it shows a card's back and the user
 * rebuilds its front by typing or by tapping shuffled letter tiles. A text watcher on the editor
 * and the tile click handlers share the state `wordText`, `selectedTiles`, `reverseAnimList`,
 * `anim` and `charFromKeyboard`, so a typed letter and a tapped tile move the same tile into the
 * editor, and a deletion plays the matching reverse animation. `handleAnswer` judges a full-length
 * input, or a shorter one after the keyboard's Next action. Each judgment schedules a delayed move
 * to the next card, or a return to the vocabulary screen. An optional AsyncTask timer runs down a
 * progress bar and gives up on the word when it empties. The setters at the end must be called
 * before `onCreate` and `onCreateView` run, because those read `mediaId` and `cards`.
 */
package com.pridetra.pridetra.workers

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Point
import android.graphics.PorterDuff
import android.graphics.Rect
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.VocabularyCard
import com.pridetra.pridetra.repositories.PridetraRepository

import kotlin.math.ceil

import org.apache.commons.lang3.StringUtils

class VocabularyTilesFragment : Fragment(), PridetraFragment
{
    override val fragmentName: FragmentName
        get() = FragmentName.VocabularyTiles
    override var toolbarTitle: String = ""

    // Number of correct answers needed to win; `handleAnswer` compares `score` to it.
    private var totalCards = 0
    // The deck being quizzed, read at `cardIndex`; if it is empty, `onCreateView` builds no tiles
    // and opens no keyboard.
    private var cards: List<VocabularyCard> = arrayListOf()
    private var cardIndex = 0                   // start with first card in list
    // Restored from MainActivity.vocabularyScore in `onActivityCreated` and written back in
    // `onPause`, so the score outlives this fragment's view.
    private var score = 0
    // Timer value, counting down by one per ProgressTask tick of 500 ms, so a full bar of 100
    // lasts about 50 seconds.
    private var progressStatus: Int = 100

    // Set once the current word is judged; it blocks typing, tile taps and further judging until
    // `showTextAndTiles` clears it for the next card.
    internal var wordDone = false
    private var timer = false
    // Whatever the setters stored here, `onCreateView` replaces this flag and its neighbours with
    // the saved settings when the activity is present.
    private var showTiles = false
    private var ignore_accents = false

    // Read in `onCreate` to request the media item, so it must be set before the fragment is
    // created.
    private var mediaId: Int = 0
    private lateinit var progressBar: ProgressBar
    private lateinit var correctAnswer: TextView
    private lateinit var textView: TextView
    private lateinit var wordEditor: EditText

    // Mirror of the answer text; tile taps append to it before the editor shows the letter, and
    // the forward animation then copies it into the editor.
    internal var wordText = ""
    private var shuffledWord = ""

    private var fromBackStack = false
    private var progressTask: ProgressTask? = null
    // Runs the delayed answer and reset of a judged word; they go with the view.
    private val handler = Handler()

    // Holds one reverse animation per tile moved to the editor, in the same order as
    // `selectedTiles`; a deletion pops the last entry of both together.
    internal var reverseAnimList: MutableList<AnimatorSet> = arrayListOf()
    internal var tiles: MutableList<Button> = arrayListOf()
    // Tiles already moved to the editor, in typing order, so the last one matches the last letter
    // of the answer.
    internal var selectedTiles: MutableList<Button> = arrayListOf()
    private var tilesBgView: View? = null

    internal val TAG = "TILES"

    private var listener: OnVideoPlayListener? = null
    private var mediaItem: MediaItem? = null
    // Set by the Next action and consumed by `handleAnswer`, which then judges an answer shorter
    // than the word.
    private var nextButtonClicked = false
    // Counts cards already advanced past; `resetTextAndTiles` leaves the quiz once it reaches
    // cards.size - 1.
    private var nrOfGuesses = 0

    private lateinit var congratLayout: LinearLayout
    private lateinit var tilesLayout: RelativeLayout
    // Layout slot of a tile: `first` marks the tile that starts a row and is placed from the left
    // edge, and every other tile is placed to the right of the previous tile's id.
    data class Tile(val first: Boolean = false, val row: Int = 0)

    private val animDuration: Long = 250
    // Pixel spacings used for tile margins; the vertical value also shrinks the tile size in
    // `showTextAndTiles`.
    internal val TileHorizonalSpace = 5
    internal val TileVerticalSpace = 10

    // False only while a tile tap's own editor update is applied, so `afterTextChanged` does not
    // move a second tile for the same letter; it goes back to true after every text change.
    internal var charFromKeyboard = true

    // Set by `beforeTextChanged` from the size of each edit and read by `afterTextChanged` to
    // decide whether a typed letter moves a tile.
    internal var anim = Anim.NoAnimation

    // One player serves every sound: `playSound` resets it and prepares a new source, the prepared
    // listener starts it, and completion resets it again, so a new sound cuts off the one still
    // playing.
    private val mediaPlayer = MediaPlayer().apply {
        setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer?) {
                this@apply.start()
            }
        })
        setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer: MediaPlayer?) {
                this@apply.reset()
            }
        })
    }

    // Locks portrait and requests the media item; the result arrives later through
    // `mediaItemReceived`, so the video button does nothing until then.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            PridetraRepository.getMediaItem(Pridetra.product.product_id, mediaId, ::mediaItemReceived)
            fromBackStack = false
        }
    }

    // Reads the timer, tiles and accents settings, wires the editor and buttons, and builds the
    // first card's tiles when there are cards.
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        Log.i(TAG, "VocabularyTilesFragment")
        activity?.getSharedPreferences(Pridetra.SETTINGS, Context.MODE_PRIVATE)?.let {
            timer = it.getBoolean(Pridetra.TIMER, true)
            showTiles = it.getBoolean(Pridetra.TILES, true)
            Log.i(TAG, "$showTiles")
            ignore_accents = it.getBoolean(Pridetra.ACCENTS, false)
        }

        val rootView = inflater.inflate(R.layout.fragment_vocabulary_tiles, container, false)

        progressBar = rootView.findViewById(R.id.progressBar)
        if(timer) progressBar.visibility = View.VISIBLE
        else progressBar.visibility = View.INVISIBLE

        correctAnswer = rootView.findViewById(R.id.correct_answer)
        textView = rootView.findViewById(R.id.vocabulary_textview)
        wordEditor = rootView.findViewById(R.id.word_editor)
        wordEditor.imeOptions = EditorInfo.IME_ACTION_NEXT
        wordEditor.requestFocus()
        // Tracks each edit in two steps. `beforeTextChanged` classifies it as an insert, a
        // replacement or a deletion. `afterTextChanged` handles a typed letter by flying the first
        // visible tile that matches it into the editor. Typing "a" for "cat": count 0 and after 1
        // give Animation, then the visible "a" tile moves and `animToEditor` judges `wordText`.
        wordEditor.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                Log.i(TAG,"afterTextChanged, string is $s")
                wordText = wordEditor.text.toString()
                if (!wordDone) {
                    if (s.isNotEmpty() && charFromKeyboard && showTiles && anim == Anim.Animation) {
                        val tile = tiles.find {
                            it.visibility == View.VISIBLE &&
                                    findTile(it.text.toString(), s.last().toString())
                        }
                        if (tile != null) {
                            playSound(R.raw.keypress)
                            animToEditor(tile, false)
                        }
                    }
                    // Without tiles no animation runs, so every change is judged here directly.
                    if(!showTiles) handleAnswer(s.toString())
                }
                charFromKeyboard = true

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                Log.i(TAG, "beforeTextChanged start :${start} count :${count}, after :${after}, string is ${s}")
                if (!wordDone && showTiles) {
                    // after - count gives the change in length: positive for an insert, zero for a
                    // replacement such as setText with equal length, and negative for a deletion.
                    if (after - count > 0) {
                        anim = Anim.Animation
                        Log.i(TAG, "Animation")
                    } else if (after - count == 0) {
                        logSelectedTiles()
                        anim = Anim.NoAnimation
                        Log.i(TAG, "NoAnimation")
                    } else if (after - count < 0) {
                        anim = Anim.ReverseAnimation
                        Log.i(TAG, "ReverseAnimation")
                        if (selectedTiles.size > 0) {
                            logSelectedTiles()
                            Log.i(TAG, "Text ${s}")
                            Log.i(TAG, "Tile char ${selectedTiles.last().text}")
                            Log.i(TAG, "removed char ${s.last()}")
                            // `s` is still the text before the deletion, so its last character is
                            // compared with the most recent tile; a reverse animation runs only
                            // when they match.
                            if (findTile(selectedTiles.last().text.toString(), s.last().toString())) {
                                Log.i(TAG, "1")
                                if (reverseAnimList.size > 0) {
                                    Log.i(TAG, "2")
                                    val tile =  selectedTiles.last()
                                    logSelectedTiles()
                                    // Popping both lists together keeps the tile and its reverse
                                    // animation paired for the next deletion.
                                    selectedTiles.remove(selectedTiles.last())
                                    val reverseAnim = reverseAnimList.removeAt(reverseAnimList.size - 1)
                                    reverseAnim.addListener( object : Animator.AnimatorListener {
                                        override fun onAnimationCancel(animation: Animator) {
                                            Log.i(TAG, "Reverse onAnimationCancel")
                                        }
                                        override fun onAnimationStart(animation: Animator) {
                                            Log.i(TAG, "Reverse onAnimationStart")
                                        }
                                        override fun onAnimationEnd(animation: Animator) {
                                            Log.i(TAG, "Reverse onAnimationEnd")
                                            Log.i(TAG, "3")
                                            // The tile returns to the pool only after it has flown
                                            // back, so it can be tapped or matched again.
                                            tile.visibility = View.VISIBLE
                                            tile.isEnabled = true
                                        }
                                        override fun onAnimationRepeat(animation: Animator) {
                                        }
                                    })
                                    playSound(R.raw.keypress_delete)
                                    reverseAnim.start()
                                }
                            }
                        }
                    }
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                Log.i(TAG,"onTextChanged")
            }
        })

        tilesLayout = rootView.findViewById(R.id.vocabulary_tiles)
        congratLayout = rootView.findViewById(R.id.congrat_layout)
        congratLayout.visibility = View.INVISIBLE

        // Opens the video only when both the media item and the captions have loaded; `listener`
        // is always set, because `onAttach` throws for a host without it. The stack is cleared in
        // either case.
        rootView.findViewById<Button>(R.id.view_video).setOnClickListener {
            mediaItem?.let { item ->
                PridetraRepository.captionData.value?.let { captions ->
                    listener!!.onVideoDetailInteraction(item, captions)
                }
            }

            activity?.let {
                (it as MainActivity).clearStack(2)
            }
        }

        rootView.findViewById<Button>(R.id.vocabulary_button_dont_know).setOnClickListener {
            // A word already judged waits for the next card.
            if (!wordDone) showCorrectAnswer()
        }

        // Needs `cards` to be set before the view is created; the keyboard toggle opens the soft
        // keyboard here.
        if (cards.isNotEmpty()) {
            // this call will instantiate soft keyboard
            toggleKeyboard()
            showTextAndTiles()

            // Tile ids are index + 1, so each tile selected before the view was rebuilt hides the
            // new tile with the same id.
            for (tile in selectedTiles) {
                val tileview = rootView.findViewById<Button>(tile.id)
                tileview.visibility = View.INVISIBLE
            }
        }

        listenForNextButton(wordEditor)

        return rootView
    }

    // Configures the toolbar and restores the running score from MainActivity, then shows it
    // against `totalCards`.
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            val mainActivity = it as MainActivity
            mainActivity.setMainToolbarVocabulary()
            mainActivity.navigationVisible(false)
            mainActivity.showProductIcon(false)
            score = mainActivity.vocabularyScore
            mainActivity.setScoreInToolbar(score, totalCards)
        }
    }

    override fun onPause() {
        super.onPause()
        // A cancelled AsyncTask does not call `onPostExecute`, so pausing stops the timer from
        // revealing the answer.
        if(timer) progressTask?.cancel(true)

        // keep track of the score in MainActivity
        activity?.let {
            (it as MainActivity).vocabularyScore = score
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the pending reveal and next-card runnables so they do not touch views that no
        // longer exist.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }

    // The host activity must implement OnVideoPlayListener; any other host fails at attach time
    // rather than later on the video button.
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnVideoPlayListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnVideoPlayListener")
        }
    }

    private fun listenForNextButton(word: EditText) {
        word.setOnEditorActionListener{ v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_NEXT) {
                // This makes handleAnswer judge an input shorter than the word instead of waiting
                // for more letters. A word already judged waits for the next card.
                if (!wordDone) {
                    nextButtonClicked = true
                    handleAnswer(word.text.toString())
                }
                true
            } else false
        }
    }

    // Compares a tile's one-character text with an input character; with `ignore_accents`, "é" and
    // "e" match, and without it they do not.
    internal fun findTile(tileString: String, inputString: String): Boolean {
        Log.i(TAG, "findTile, tile string is $tileString")
        Log.i(TAG, "findTile, input string is $inputString")
        // animToEditor is caused by tiles key presses, or user typed on keyboard
        return if(tileString == inputString ||
            ignore_accents && StringUtils.stripAccents(tileString) == StringUtils.stripAccents(inputString)) {
            Log.i(TAG, "findTile, ignore accents is $ignore_accents")
            Log.i(TAG, "findTile, tile string is $tileString")
            Log.i(TAG, "findTile, input string is $inputString")
            Log.i(TAG, "findTile, returns true")
            true
        }
        else {
            Log.i(TAG, "findTile, returns false")
            false
        }
    }

    internal fun logSelectedTiles() {
        var tileString = ""
        for (tile in selectedTiles) tileString += tile.text
        Log.i(TAG,"selectedTiles: $tileString")
    }

    // Clears `wordDone`, shows the card's back, lays the shuffled letters of its front out as tile
    // rows anchored to the bottom of `tilesLayout`, and restarts the timer.
    private fun showTextAndTiles() {
        wordDone = false
        Log.i(TAG, "showTextAndTiles ${cardIndex}")
        shuffledWord = shuffleWord(cards.get(cardIndex).front)
        Log.i(TAG, "showTextAndTiles, word on tiles is ${shuffledWord}")
        textView.text = cards.get(cardIndex).back

        if(showTiles) {
            val display = requireActivity().windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val width = size.x

            // Eight tile slots fit across the width. At a width of 1080: (1060 / 8) - 20 = 132 -
            // 20 = 112 px per tile.
            val tileSize = ((width - 20) / 8) - (TileVerticalSpace * 2)

            // at most 8 tiles per row
            val rows = ceil(cards.get(cardIndex).front.length.toDouble() / 8).toInt()
            val backgroundHeight = rows * tileSize + (rows + 1) * TileVerticalSpace * 2
            val tilesPerRow = ceil(cards.get(cardIndex).front.length.toDouble() / rows).toInt()

            // order tiles into rows
            val tilesList = mutableListOf<Tile>()
            for (i in 0 until cards.get(cardIndex).front.length) {
                var row = i / tilesPerRow
                var first = false
                if (i% tilesPerRow == 0) {
                    first = true
                }
                if (row == rows) {
                    row--
                    first = false
                }
                tilesList.add(Tile(first, row))
            }

            // background for tiles
            tilesBgView = View(activity)
            val bgParam = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, backgroundHeight)
            bgParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
            tilesBgView?.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.grey))
            tilesLayout.addView(tilesBgView, bgParam)

            // put the word to study on the tiles
            for (i in 0 until shuffledWord.length) {
                val tileButton = Button(activity)
                // Ids are index + 1, so RIGHT_OF id - 1 names the previous tile, and id 1 always
                // starts row 0.
                tileButton.id = i + 1
                tileButton.visibility = View.VISIBLE
                tileButton.text = shuffledWord[i].toString()
                tileButton.background = ContextCompat.getDrawable(requireContext(), R.drawable.rounded_corners_blue)
                tileButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                tileButton.textSize = 15F
                tileButton.setPadding(0, 0, 0, 6)
                tileButton.setOnClickListener {
                    // Ignores taps after judging and taps on a tile no longer in the current list.
                    if (!wordDone && tiles.contains(tileButton)) {
                        playSound(R.raw.keypress)
                        // Marks the coming editor update as tile-driven, so the text watcher does
                        // not also move a tile.
                        charFromKeyboard = false
                        animToEditor(tileButton, true)
                    }
                }
                tiles.add(tileButton)
                val param = RelativeLayout.LayoutParams(tileSize, tileSize)
                val tile = tilesList[i]
                if (tile.first) {
                    // The last row takes the remainder: 10 - (2 - 1) * 5 = 5 tiles.
                    val numOfTilesInRow = if (tile.row < rows - 1) {
                        tilesPerRow
                    } else {
                        cards.get(cardIndex).front.length - (rows - 1) * tilesPerRow
                    }
                    // Centres the row: with the numbers above, 1080 - (112 + 10) * 5 = 470, which
                    // gives a left margin of 235.
                    val restwidth = width - (tileSize + TileVerticalSpace) * numOfTilesInRow
                    val margin = restwidth / 2
                    param.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                    // The bottom margin stacks rows upward from the bottom. With 2 rows and 112 px
                    // tiles, row 0 gets 112 + 40 = 152 and row 1 gets 40.
                    param.setMargins(margin, TileHorizonalSpace * 2, TileHorizonalSpace, (rows - tile.row - 1) * tileSize + rows * TileVerticalSpace * 2)
                    tilesLayout.addView(tileButton, param)
                } else {
                    param.addRule(RelativeLayout.RIGHT_OF, tileButton.id - 1)
                    param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                    param.setMargins(TileHorizonalSpace, TileHorizonalSpace * 2, TileHorizonalSpace, (rows - tile.row - 1) * tileSize + rows * TileVerticalSpace * 2)
                    tilesLayout.addView(tileButton, param)
                }
            }
        }

        // Each card gets a fresh green bar at 100 and a new task; the previous task is cancelled
        // first so two never count down at once.
        if(timer) {
            progressBar.progressDrawable.setColorFilter(ContextCompat.getColor(requireActivity(), android.R.color.holo_green_light), PorterDuff.Mode.SRC_IN)
            progressStatus = 100
            progressTask?.cancel(true)
            progressTask = ProgressTask()
            progressTask?.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    // Removes the current card's tiles, background and tile bookkeeping, and clears the answer,
    // the editor and the prompt.
    private fun resetValues() {
        if(showTiles) {
            reverseAnimList.clear()
            selectedTiles.clear()
            tilesLayout.removeView(tilesBgView)
            Log.i(TAG, "resetValues, tiles size :${tiles.size}")
            for (tile in tiles) tilesLayout.removeView(tile)
            tiles.clear()
        }
        correctAnswer.text = ""
        wordEditor.text.clear()
        wordEditor.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.black))
        textView.text = ""
    }

    // Moves on to the next card or leaves. With 3 cards from index 0, `nrOfGuesses` goes 0 → 1 →
    // 2, and the third reset finds 2 < 2 false and returns to the vocabulary screen.
    private fun resetTextAndTiles() {
        Log.i(TAG, "resetTextAndTiles")
        Log.i(TAG, "nrOfGuesses :${nrOfGuesses}")
        Log.i(TAG, "cards.size :${cards.size}")
        if(cards.isNotEmpty() && nrOfGuesses < (cards.size - 1)) {
            cardIndex++
            nrOfGuesses++
            resetValues()
            showTextAndTiles()
        } else {
            showVocabularyFragment()
        }
    }

    // Records the tile as used, judges the answer so far, and flies the tile to the end of the
    // editor text while shrinking it to nothing. It stores the opposite animation so a later
    // deletion can bring the tile back.
    internal fun animToEditor(tile: Button, charFromTile: Boolean) {
        Log.i(TAG,"animToEditor,selectedTiles add")
        selectedTiles.add(tile)
        logSelectedTiles()
        Log.i(TAG, "Tile char ${selectedTiles.last().text}")

        tile.isEnabled = false
        if(!wordDone) {
            // Typed letters already reached `wordText` from the editor in `afterTextChanged`; only
            // a tap has to append the letter here.
            if(charFromTile) wordText += tile.text // add char from tile to wordText
            handleAnswer(wordText)
        }
        Log.i(TAG, "${wordEditor.text}")

        val rect = Rect()
        val paint = wordEditor.paint
        // The width of the current editor text sets the horizontal target, so each tile lands just
        // after the letters already shown.
        paint.getTextBounds(wordEditor.text.toString(), 0, wordEditor.text!!.length, rect)

        val animSetFwd = AnimatorSet()
        val moveFwdX = ObjectAnimator.ofFloat(tile, View.TRANSLATION_X, 0F, wordEditor.left.toFloat() - tile.left + rect.width())
        val moveFwdY = ObjectAnimator.ofFloat(tile, View.TRANSLATION_Y, 0F, wordEditor.top.toFloat() - tile.top)
        val scaleXFwd = ObjectAnimator.ofFloat(tile, View.SCALE_X, 1F, 0F)
        val scaleYFwd = ObjectAnimator.ofFloat(tile, View.SCALE_Y, 1F, 0F)
        animSetFwd.playTogether(moveFwdX, moveFwdY, scaleXFwd, scaleYFwd)
        animSetFwd.duration = animDuration

        val animSetRev = AnimatorSet()
        val moveRevX = ObjectAnimator.ofFloat(tile, View.TRANSLATION_X, wordEditor.left.toFloat() - tile.left + rect.width(), 0F)
        val moveRevY = ObjectAnimator.ofFloat(tile, View.TRANSLATION_Y, wordEditor.top.toFloat() - tile.top, 0F)
        val scaleXRev = ObjectAnimator.ofFloat(tile, View.SCALE_X, 0F, 1F)
        val scaleYRev = ObjectAnimator.ofFloat(tile, View.SCALE_Y, 0F, 1F)
        animSetRev.playTogether(moveRevX, moveRevY, scaleXRev, scaleYRev)
        animSetRev.duration = animDuration
        reverseAnimList.add(animSetRev)

        animSetFwd.addListener( object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
                Log.i(TAG, "onAnimationStart")
            }
            override fun onAnimationEnd(animation: Animator) {
                Log.w(TAG, "onAnimationEnd")
                tile.visibility = View.INVISIBLE
                // The editor shows a tapped letter only after the flight ends; this setText is
                // what the text watcher sees with `charFromKeyboard` false.
                wordEditor.setText(wordText)
                wordEditor.setSelection(wordText.length)
            }
            override fun onAnimationCancel(animation: Animator) {
            }
            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        animSetFwd.start()
    }

    // Runs on the UI thread for each tick. The bar turns orange at 40, after 60 ticks or 30
    // seconds, and red at 20, after 40 seconds.
    fun changeBar() {
        progressTask?.let {
            if (!it.isCancelled) {
                progressStatus--
                progressBar.progress = progressStatus
                if(progressStatus == 40) {
                    progressBar.progressDrawable.setColorFilter(ContextCompat.getColor(requireActivity(), android.R.color.holo_orange_light), PorterDuff.Mode.SRC_IN)
                } else if(progressStatus == 20) {
                    progressBar.progressDrawable.setColorFilter(ContextCompat.getColor(requireActivity(), android.R.color.holo_red_light), PorterDuff.Mode.SRC_IN)
                }
            }
        }
    }

    // Closes the resource descriptor once the player has taken it, then prepares asynchronously;
    // the prepared listener starts playback.
    fun playSound(file: Int) {
        val afd = requireActivity().resources.openRawResourceFd(file)
        if (afd != null) {
            mediaPlayer.reset()
            mediaPlayer.setDataSource(afd.fileDescriptor, afd.startOffset, afd.declaredLength)
            afd.close()
            mediaPlayer.prepareAsync()
        }
    }

    fun playSound(url: String) {
        mediaPlayer.reset()
        mediaPlayer.setDataSource(url)
        mediaPlayer.prepareAsync()
    }

    fun mediaItemReceived(item: MediaItem?) {
        mediaItem = item
    }

    // Toggles rather than shows: it opens the keyboard when a view is built and hides it on a win
    // or on leaving.
    fun toggleKeyboard() {
        activity?.let {
            val imm: InputMethodManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0)
        }
    }

    // Judges only a complete attempt. For the word "gato", "gata" has the same length and is
    // marked wrong. "gatos" is longer and is wrong at once. "gat" waits unless Next was pressed.
    fun handleAnswer(input: String) {
        Log.i(TAG,"handleAnswer, nr of cards ${cards.size}")
        Log.i(TAG,"handleAnswer, word is ${cards.get(cardIndex).front}")
        if (input.length == cards.get(cardIndex).front.length) {
            if (input == cards.get(cardIndex).front ||
                ignore_accents && StringUtils.stripAccents(input) == StringUtils.stripAccents(cards.get(cardIndex).front)) {

                wordDone = true
                wordEditor.setTextColor(ContextCompat.getColor(requireActivity(), R.color.pridetra_green))
                wordEditor.setText(input)
                score++

                activity?.let {
                    (it as MainActivity).setScoreInToolbar(score, totalCards)
                }

                // On the winning answer no next-card reset is scheduled; the timer stops and the
                // congratulation layout stays up.
                if (score == totalCards)
                {
                    playSound(R.raw.win)
                    progressTask?.cancel(true)
                    toggleKeyboard()
                    congratLayout.visibility = View.VISIBLE
                }
                else
                {
                    answerCorrect()
                }
            } else {
                showCorrectAnswer()
            }
        }
        else if(input.length > cards.get(cardIndex).front.length || nextButtonClicked) {
            nextButtonClicked = false
            showCorrectAnswer()
        }
    }

    // Reveals and speaks the word after 1 second, then moves on after 3 seconds; the reveal still
    // reads the same `cardIndex`, because the index only advances in the later reset.
    private fun answerCorrect() {
        Log.i(TAG,"answerCorrect!!")
        wordDone = true
        progressTask?.cancel(true)
        playSound(R.raw.correct)
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    resetTextAndTiles()
                }
            }, 3000
        )
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    correctAnswer.text = cards.get(cardIndex).front
                    playSound(cards.get(cardIndex).front_audio_file)
                }
            }, 1000
        )

    }

    // Marks the attempt wrong in red, reveals and speaks the word at once, and moves on after 3
    // seconds.
    private fun showCorrectAnswer() {
        Log.i(TAG,"showCorrectAnswer")
        wordDone = true
        progressTask?.cancel(true)
        correctAnswer.text = cards.get(cardIndex).front
        playSound(cards.get(cardIndex).front_audio_file)
        wordEditor.setTextColor(ContextCompat.getColor(requireActivity(), android.R.color.holo_red_dark))
        wordEditor.setText(wordEditor.text)
        handler.postDelayed(
            object : Runnable {
                override fun run() {
                    resetTextAndTiles()
                }
            }, 3000
        )
    }

    // Sets MainActivity's playCard flag and clears its stack back to the vocabulary screen.
    private fun showVocabularyFragment() {
        Log.i(TAG,"showVocabularyFragment")
        toggleKeyboard()
        activity?.let {
            val mainActivity = it as MainActivity
            mainActivity.playCard = true
            mainActivity.clearStack(1)
        }
    }

    // A random permutation of the letters, which may equal the word itself.
    private fun shuffleWord(word: String): String {
        val wordList = word.toMutableList()
        wordList.shuffle()
        return wordList.joinToString(separator = "")
    }

    // Publishes a tick every 500 ms while `progressStatus` is above zero. `changeBar` lowers that
    // value on the UI thread, so the loop ends after 100 ticks. `onPostExecute` then treats the
    // word as unanswered.
    private inner class ProgressTask: AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void?): Void? {
            while (progressStatus > 0) {
                Thread.sleep(500)

                publishProgress()
            }
            return null
        }

        override fun onProgressUpdate(vararg values: Void?) {
            super.onProgressUpdate()

            changeBar()
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)

            showCorrectAnswer()
        }
    }

    companion object {
        fun newInstance(): VocabularyTilesFragment {
            return VocabularyTilesFragment()
        }
    }

    // Configuration accessors; the fragment reads these values during creation, so they must be
    // set before it is added.
    fun getTotalCards() = totalCards
    fun setTotalCards(_totalCards: Int) {
        totalCards = _totalCards
    }
    fun getCards() = cards
    fun setCards(_cards: List<VocabularyCard>) {
        cards = _cards
    }
    fun getCardIndex() = cardIndex
    fun setCardIndex(_cardIndex: Int) {
        cardIndex = _cardIndex
    }
    fun getTimer() = timer
    fun setTimer(_timer: Boolean) {
        timer = _timer
    }

    fun getShowTiles() = showTiles
    fun setShowTiles(_showTiles: Boolean) {
        showTiles = _showTiles
    }

    fun getIgnore_accents() = ignore_accents
    fun setIgnore_accents(_ignore_accents: Boolean) {
        ignore_accents = _ignore_accents
    }

    fun getMediaId() = mediaId
    fun setMediaId(_mediaId: Int) {
        mediaId = _mediaId
    }
    fun getMediaItem() = mediaItem
    fun setMediaItem(_mediaItem: MediaItem?) {
        mediaItem = _mediaItem
    }

    // Implemented by the host activity to open a video with its captions from this screen.
    interface OnVideoPlayListener {
        fun onVideoDetailInteraction(video: MediaItem, captions: CaptionData)
    }

}
