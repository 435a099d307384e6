/*
 * Runs a multiple-choice vocabulary quiz with an optional countdown. Cards arrive asynchronously
 * in cardsReceived. playCard then asks a session of totalGuesses cards front-to-back, asks the
 * same cards back-to-front, and hands the reverse-round cards to the tiles screen through
 * MainActivity. Each question shuffles the five answer buttons and writes the correct answer on
 * whichever button lands at buttons[0], so every right-answer check compares against buttons[0]. A
 * click, the don't-know button or the countdown reaching zero sets choiceMade and schedules
 * nextWord two seconds later, which resets the bar and calls playCard again. The countdown and
 * that advance are Handler callbacks that onPause cancels and onResume restarts.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.graphics.PorterDuff
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.VocabularyCard
import com.pridetra.pridetra.repositories.PridetraRepository

//-----------------------------------------------
class VocabularyFragment : Fragment(), PridetraFragment, View.OnClickListener {

    private lateinit var textView : TextView
    /**
     * Reshuffled for each question; after showButtonTitles, index 0 always holds the button
     * carrying the correct answer.
     */
    private lateinit var buttons : MutableList<Button>
    /**
     * Button texts in buttons order at the last question, replayed by showView when the view is
     * rebuilt.
     */
    private lateinit var buttonTexts : MutableList<String>
    /**
     * Prompt text of the current question, kept so showView can restore it after the view is
     * recreated.
     */
    private lateinit var textViewText : String
    private lateinit var currentCard : VocabularyCard
    private lateinit var progressBar : ProgressBar
    private lateinit var mainActivity : MainActivity
    private lateinit var waitAnimation: ProgressBar
    private lateinit var vocLayout: LinearLayout

    /**
     * False only until the first onCreateView; later onCreateView calls on this same instance
     * restore the last question instead of waiting for cards.
     */
    private var fromBackStack = false
    /**
     * Cards not yet used by a finished session; each completed reverse round subtracts
     * totalGuesses, and zero makes playCard close the screen.
     */
    private var availableCards = 0
    /**
     * Null until the repository callback runs; onResume restarts the countdown only once this is
     * set.
     */
    private var cardsReceived: List<VocabularyCard>? = null
    /**
     * Counts down from 100 by 1 every 200 ms, so a timed question lasts 20 seconds.
     */
    private var progressStatus = 100
    /**
     * Read in onCreate for the vocabulary request and passed on to the tiles screen, so it has to
     * be set before the fragment is created.
     */
    var mediaId = 0
    private var progressHandler : Handler? = null
    private var delayHandler : Handler? = null
    /**
     * When false, changeBar ignores the tick that playCard still schedules, so the chain stops
     * after one callback and the bar never moves.
     */
    private var timer = false
    /**
     * True from an answer until nextWord; it blocks further answers and tells onResume to restart
     * the advance rather than the countdown.
     */
    private var choiceMade = false
    /**
     * The button whose colour the pending advance turns back to white.
     */
    private var answeredView: View? = null
    /**
     * Questions asked in the current round; reset to 0 when the round turns to reverse and when a
     * session ends.
     */
    private var nrOfGuesses = 0
    /**
     * Questions per round, taken from the game level and lowered to availableCards when fewer
     * remain.
     */
    var totalGuesses = 0
    /**
     * True while the front is shown and the back is the answer; false during the reverse round.
     */
    private var forwardGame = true
    /**
     * Shared by both playSound overloads: prepareAsync ends in start(), and completion resets the
     * player so the next call begins from idle.
     */
    private val mediaPlayer = MediaPlayer().apply {
        setOnPreparedListener { start() }
        setOnCompletionListener { reset() }
    }
    override var toolbarTitle : String = ""
    override val fragmentName get() = FragmentName.Vocabulary

    //Game
    private val cardsPlayedTotal = ArrayList<VocabularyCard>()
    /**
     * This session's forward cards in the order asked; the reverse round reads and removes the
     * head, so it asks them in the same order.
     */
    private val cardsPlayedSession = ArrayList<VocabularyCard>()
    /**
     * Cards asked in the reverse round, handed to the tiles screen; each reverse round starts it
     * anew.
     */
    private val cardsForTiles = ArrayList<VocabularyCard>()
    private var gameLevel : GameLevel = GameLevel.Easy
    private val TAG = "VOCABULARY"

    //--------------------------------------------------
    companion object {
        fun newInstance() = VocabularyFragment()
    }
    //--------------------------------------------------
    // OnCreate
    //--------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The repository delivers the list to cardsReceived; until then the view shows only the
        // wait animation.
        PridetraRepository.getVocabulary(Pridetra.product.product_id, mediaId, ::cardsReceived)
        fromBackStack = false
    }
    //--------------------------------------------------
    // OnCreateView
    //--------------------------------------------------
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_vocabulary, container, false)

        // Setup views
        waitAnimation = view.findViewById(R.id.waitAnimation)
        vocLayout = view.findViewById(R.id.vocLayout)
        waitAnimation.visibility = View.VISIBLE
        vocLayout.visibility = View.INVISIBLE

        progressBar = view.findViewById(R.id.progressBar)
        textView = view.findViewById(R.id.vocabulary_textview)
        // Rebuilt in layout order on each view creation, so button1 is buttons[0] until the next
        // shuffle.
        buttons = ArrayList()
        buttons.add(view.findViewById(R.id.vocabulary_button1))
        buttons.add(view.findViewById(R.id.vocabulary_button2))
        buttons.add(view.findViewById(R.id.vocabulary_button3))
        buttons.add(view.findViewById(R.id.vocabulary_button4))
        buttons.add(view.findViewById(R.id.vocabulary_button5))
        for (button in buttons)
            button.setOnClickListener(this)

        val vocabularyDontKnowButton = view.findViewById<Button>(R.id.vocabulary_button_dont_know)
        vocabularyDontKnowButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Like a choice, it counts once per card.
                if (choiceMade) return
                var correctButton = ContextCompat.getDrawable(requireActivity(), R.drawable.button_vocabulary_green)
                buttons[0].background = correctButton
                correctAnswerDelay(buttons[0])
            }
        })

        if (fromBackStack) {
            // Choice made again or backstack
            waitAnimation.visibility = View.INVISIBLE
            vocLayout.visibility = View.VISIBLE
            // Puts buttonTexts[0], the correct answer, on button1, which is buttons[0] in the new
            // list, so the correct-button rule still holds after recreation.
            showView()
        } else {
            fromBackStack = true
        }

        return view
    }
    //--------------------------------------------------
    // OnActivityCreated
    //--------------------------------------------------
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            mainActivity = it as MainActivity
            mainActivity.setMainToolbarVocabulary()
            mainActivity.navigationVisible(false)
            mainActivity.showProductIcon(false)

            val sharedPreference = requireActivity().getSharedPreferences(Pridetra.SETTINGS, Context.MODE_PRIVATE)
            // The stored string must match a GameLevel constant name exactly, or valueOf throws.
            gameLevel = GameLevel.valueOf(sharedPreference.getString(Pridetra.GAMELEVEL, "Easy")!!)
            timer = sharedPreference.getBoolean(Pridetra.TIMER, true)

            totalGuesses = gameLevel.nrOfCards
            if(timer) {
                progressBar.visibility = View.VISIBLE
                progressBar.progressDrawable.setColorFilter(
                    ContextCompat.getColor(
                        requireActivity(),
                        android.R.color.holo_green_light
                    ), PorterDuff.Mode.SRC_IN
                )
            }
            else
                progressBar.visibility = View.INVISIBLE
        }
    }
    //--------------------------------------------------
    // onPause
    //--------------------------------------------------
    override fun onPause() {
        super.onPause()
        // Only the pending callbacks are dropped; choiceMade, answeredView and progressStatus stay
        // as they are so onResume can carry on.
        delayHandler?.removeCallbacksAndMessages(null)
        progressHandler?.removeCallbacksAndMessages(null)
    }
    //--------------------------------------------------
    // onResume
    //--------------------------------------------------
    override fun onResume() {
        super.onResume()
        // A set playCard flag on MainActivity takes priority: it is cleared and a new question
        // starts.
        if(mainActivity.playCard) {
            mainActivity.playCard = false
            playCard()
        }
        // What onPause cancelled starts again: the advance after a choice, or the countdown.
        else if (choiceMade) {
            // The full two-second wait starts again from the beginning.
            answeredView?.let { delayAndNextWord(it) }
        }
        else if (timer && cardsReceived != null) {
            // Continues from the current progressStatus; the bar is not reset.
            tick()
        }
    }
    //--------------------------------------------------
    // onDestroy
    //--------------------------------------------------
    override fun onDestroy() {
        super.onDestroy()
        mediaPlayer.release()
    }
    //--------------------------------------------------
    // cardsReceived
    //--------------------------------------------------
    fun cardsReceived(cards: List<VocabularyCard>) {
        vocLayout.visibility = View.VISIBLE
        waitAnimation.visibility = View.INVISIBLE

        cardsReceived = cards
        availableCards = cards.size
        val mainActivity = requireActivity() as MainActivity
        mainActivity.setScoreInToolbar(this.mainActivity.vocabularyScore, cards.size)
        playCard()
    }
    //--------------------------------------------------
    // PlayCard
    //--------------------------------------------------
    fun playCard() {
        Log.i(TAG,"playCard")
        Log.i(TAG,"nrOfGuesses :"+nrOfGuesses)
        Log.i(TAG,"availableCards :"+availableCards)
        Log.i(TAG,"totalGuesses :"+totalGuesses)
        // Every card has been through a session, or none arrived, so the screen is closed through
        // clearStack(1).
        if(availableCards == 0) {
            Log.i(TAG,"clearstack")
            mainActivity.clearStack(1)
            return
        }
        // Example with 12 cards and 5 per round: availableCards goes 12 to 7 to 2, then
        // totalGuesses drops to 2 and the third session takes it to 0.
        if(availableCards < totalGuesses)
            totalGuesses = availableCards

        if(nrOfGuesses < totalGuesses) {
            nrOfGuesses += 1
            if(forwardGame) {
                tick()

                cardsReceived?.let { it ->
                    currentCard = (it - cardsPlayedTotal).shuffled()[0]
                }

                cardsPlayedTotal.add(currentCard)
                cardsPlayedSession.add(currentCard)
                textViewText = currentCard.front
                textView.text = textViewText
                playSound(currentCard.front_audio_file)
            }
            else {
                tick()
                // Reverse question: the back is shown and its front is the answer.
                textViewText = cardsPlayedSession[0].back
                textView.text = textViewText
            }
            showButtonTitles()
        }
        else if(forwardGame) {
            // Forward round finished: switch to the reverse round over the same cards and ask its
            // first question straight away.
            forwardGame = false
            nrOfGuesses = 0
            cardsForTiles.clear()
            playCard()
        }
        else {
            // Both rounds finished, so this session's cards count as used.
            availableCards -= totalGuesses
            showTilesFragment()
        }
    }
    //--------------------------------------------------
    // ShowTilesFragment
    //--------------------------------------------------
    fun showTilesFragment() {
        forwardGame = true
        nrOfGuesses = 0
        cardsReceived?.let {
            // Passes the size of the whole received list, not the cards still available.
            mainActivity.openVocabularyTilesFragment(it.size, cardsForTiles, mediaId)
        }
    }
    //--------------------------------------------------
    // showView
    //--------------------------------------------------
    private fun showView() {
        textView.text = textViewText
        var i = 0
        for(button in buttons) {
            button.text = buttonTexts[i]
            i++
        }
    }
    //--------------------------------------------------
    // showButtonTitles
    //--------------------------------------------------
    private fun showButtonTitles() {
        Log.i(TAG,"showButtonTitles "+buttons.size.toString())

        // Shuffling decides which physical button becomes buttons[0] and so holds the answer.
        buttons.shuffle()
        if(forwardGame) {
            buttons[0].text = currentCard.back
            cardsReceived?.let { it ->
                val updatedList = it.toMutableList()
                updatedList.remove(currentCard)
                // Distractors are entries 0 to 3 of the list without the answer, so five cards are
                // enough.
                for (i in 1..4)
                    buttons[i].text = updatedList[i - 1].back
            }
        }
        else {
            buttons[0].text = cardsPlayedSession[0].front
            // The head of the session queue is recorded for the tiles screen and then removed
            // below, so each reverse question consumes one forward card.
            cardsForTiles.add(cardsPlayedSession[0])
            cardsReceived?.let { it ->
                val updatedList = it.toMutableList()
                updatedList.remove(cardsPlayedSession[0])
                cardsPlayedSession.removeAt(0)
                for (i in 1..4)
                    buttons[i].text = updatedList[i - 1].front
            }
        }
        // Snapshot taken after the texts are set, for showView after a view rebuild.
        buttonTexts = ArrayList()
        for(button in buttons)
            buttonTexts.add(button.text.toString())
    }
    //--------------------------------------------------
    // ChangeBar
    //--------------------------------------------------
    private fun changeBar()
    {
        // Each call schedules the next step first, so the countdown is a chain of single 200 ms
        // callbacks. The bar turns orange at 40 (12 s in) and red at 20 (16 s in).
        if(timer) {
            tick()
            progressBar.progress = progressStatus
            if (progressStatus == 40) {
                progressBar.progressDrawable.setColorFilter(
                    ContextCompat.getColor(requireActivity(), android.R.color.holo_orange_light),
                    PorterDuff.Mode.SRC_IN
                )
            } else if (progressStatus == 20) {
                progressBar.progressDrawable.setColorFilter(
                    ContextCompat.getColor(requireActivity(), android.R.color.holo_red_light),
                    PorterDuff.Mode.SRC_IN
                )
            } else if (progressStatus == 0) {
                // Timeout: the step posted just above is removed, and the answer is revealed as if
                // don't-know were pressed, without a sound.
                progressHandler?.removeCallbacksAndMessages(null)
                val correctButton =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.button_vocabulary_green)
                buttons[0].background = correctButton
                choiceMade = true
                delayAndNextWord(buttons[0])
            }
        }
    }
    //--------------------------------------------------
    // OnClick
    //--------------------------------------------------
        override fun onClick(v: View?) {
            v?.let {
                // Prevent duplicate calls within the answer delay period
                if (choiceMade) return

                val correctButton =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.button_vocabulary_green)
                val incorrectButton =
                    ContextCompat.getDrawable(requireActivity(), R.drawable.button_vocabulary_red)

                // Right only when the clicked view is the button that got the correct text; a
                // wrong pick also marks where the answer was.
                if (v == buttons[0]) {
                    v.background = correctButton
                    playSound(R.raw.correct)
                } else {
                    v.background = incorrectButton
                    buttons[0].background = correctButton
                }
                correctAnswerDelay(v)
            }
        }
    //--------------------------------------------------
    // CorrectAnswerDelay
    //--------------------------------------------------
        private fun correctAnswerDelay(v: View) {
            // Stops the countdown so it cannot reach zero and trigger a second advance while the
            // answer is shown.
            progressHandler?.removeCallbacksAndMessages(null)
            choiceMade = true
            delayAndNextWord(v)
        }
    //--------------------------------------------------
    // DelayAndNextWord
    //--------------------------------------------------
        private fun delayAndNextWord(v: View) {
            // Remembered so onResume can restart this advance if onPause cancels it.
            answeredView = v
            delayHandler = Handler()
            delayHandler!!.postDelayed({
                val whiteBackground = ContextCompat.getDrawable(requireActivity(), R.drawable.button_vocabulary_white)
                v.background = whiteBackground
                // Both are reset because a wrong pick leaves two buttons coloured; for a right
                // pick they are the same button.
                buttons[0].background = whiteBackground
                nextWord()
            }, 2000)
        }
    //--------------------------------------------------
    // NextWord
    //--------------------------------------------------
        fun nextWord() {
            // Resets the bar's colour and value before the next question, whether or not the timer
            // is on.
            progressBar.progressDrawable.setColorFilter(
                ContextCompat.getColor(requireActivity(), android.R.color.holo_green_dark),
                PorterDuff.Mode.SRC_IN
            )
            choiceMade = false
            progressStatus = 100
            progressBar.progress = progressStatus
            playCard()
        }
    //--------------------------------------------------
    // PlaySound
    //--------------------------------------------------
    fun playSound(rawRef: Int) {
        // The descriptor is closed right after setDataSource, before preparation starts; a null
        // descriptor plays nothing.
        val fd = requireActivity().resources.openRawResourceFd(rawRef)
        fd?.let {
            mediaPlayer.apply {
                reset()
                setDataSource(it.fileDescriptor, it.startOffset, it.declaredLength)
                it.close()
                prepareAsync()
            }
        }
    }
    //--------------------------------------------------
    // PlaySound
    //--------------------------------------------------
    fun playSound(audioFile: String) {
        // Takes the card's audio location as a string; reset first so a sound still playing is
        // stopped.
        mediaPlayer.apply {
            reset()
            setDataSource(audioFile)
            prepareAsync()
        }
    }
    //--------------------------------------------------
    // Tick
    //--------------------------------------------------
    fun tick() {
        // Each call creates a new Handler, and only the latest is kept in progressHandler, which
        // is the one onPause, correctAnswerDelay and the timeout cancel.
        progressHandler = Handler()
        progressHandler!!.postDelayed({
            progressStatus -= 1
            changeBar()
        }, 200)
    }
//---------------------------------------------------------
}
