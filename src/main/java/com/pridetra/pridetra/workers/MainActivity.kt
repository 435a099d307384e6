/*
 * Hosts the app's screens as fragments in one container and switches between them in response to
 * bottom navigation, toolbar menu taps and callbacks from the fragments and adapters it listens
 * to. At startup it restores the stored product, then picks the first screen from whether a
 * product id is set and whether a username is stored, logging in when one is. Each open method
 * sets the toolbar title and the menu-visibility flags, then replaces the container and pushes a
 * back-stack entry named after the fragment; onCreateOptionsMenu reads those flags when the menu
 * is rebuilt. Shared state lives in Pridetra (current product, list URLs, login flag) and in
 * PridetraRepository.userData, whose subscriptions decide the navigation menu, bookmark access and
 * playback from downloads. Back-stack entry names are FragmentName values, which onBackPressed and
 * the name lookups parse back.
 */
package com.pridetra.pridetra.workers

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.pridetra.pridetra.R
import com.pridetra.pridetra.adapters.AccountAdapter
import com.pridetra.pridetra.adapters.SearchTermInteractionListener
import com.pridetra.pridetra.adapters.VideoCategoriesAdapter
import com.pridetra.pridetra.application.FragmentName
import com.pridetra.pridetra.application.SortOrder
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.CategoryListing
import com.pridetra.pridetra.data.Comment
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.data.UserData
import com.pridetra.pridetra.data.VocabularyCard
import com.pridetra.pridetra.repositories.PridetraRepository
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.utils.PridetraCredentials

import java.util.concurrent.ExecutionException

/**
 * Tag for this activity's log output.
 */
private const val TAG = "MainActivity"
/**
 * Public tag built from TAG, so its value is "MainActivity Subscription".
 */
const val TAG_SUBSCRIPTION = "$TAG Subscription"

class MainActivity : AppCompatActivity(), DownloadsFragment.OnDownloadsInteractionListener,
    VideoListFragment.OnVideoListInteractionListener,
    VideoFragment.OnVideoDetailInteractionListener,
    VideoCategoriesAdapter.OnVideoCategoriesInteractionListener,
    VideoFragment.OnCommentInteractionListener,
    AccountAdapter.OnAccountItemInteractionListener,
    AccountFragment.OnAccountListener,
    CreateAccountFragment.OnCreateAccountListener,
    ProductSelectionFragment.OnProductSelectionListener,
    SubscribeFragment.OnSubscribeListener,
    TestSubscribeFragment.OnSubscribeListener,
    VocabularyTilesFragment.OnVideoPlayListener,
    SearchTermInteractionListener {
    lateinit var toolbar: Toolbar
    lateinit var titleView: TextView
    lateinit private var fullSeriesButton: Button
    lateinit var bottomNavigation: BottomNavigationView
    /**
     * Menu-visibility flags written only by setMenuItems and read by onCreateOptionsMenu. bookmark
     * decides whether the bookmark item shows, and bookmarked picks its icon.
     */
    private var search = false
    private var send = false
    private var signin = false
    private var sort = false
    private var bookmark = false
    private var bookmarked = false
    private var settings = false
    /**
     * Vocabulary score, set to 0 when the vocabulary screen opens and when back is pressed on it.
     */
    var vocabularyScore = 0
    var playCard = false
    /**
     * Explicit references to the activity, for code inside anonymous objects and the inner
     * AsyncTask, where "this" would mean that object instead.
     */
    val activity: MainActivity = this
    val context: Context = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before any other step so code reaching the activity through Pridetra works
        // during the rest of setup.
        Pridetra.mainActivity = this

        setContentView(R.layout.activity_main)

        toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The built-in title is hidden because the toolbar layout has its own title view, which
        // setToolbarTitle fills.
        supportActionBar!!.setDisplayShowTitleEnabled(false)

        titleView = toolbar.findViewById(R.id.toolbar_title)
        fullSeriesButton = toolbar.findViewById<Button>(R.id.fullSeriesButton)

        bottomNavigation = findViewById(R.id.navigationView)

        // The navigation menu is built from whatever subscriptions PridetraRepository.userData
        // holds at this point. It is built again after login and sign-out.
        showNavigation()
        bottomNavigation.setOnNavigationItemSelectedListener(onNavigationItemSelectedListener)

        // Restores a stored product. With none stored, Pridetra.product keeps its current value and
        // initiate decides from its product_id.
        val activeProduct = RealmHelper().getProduct()
        if (activeProduct != null) {
            Pridetra.product = activeProduct
        }

        // Called last, after the stored product (if any) has been applied, so initiate sees the
        // restored product_id.
        initiate()
    }

    /**
     * Chooses the first screen. A product_id of 0 means no product is chosen, so product selection
     * opens. Otherwise an empty stored username gives the free-videos list, and any other username
     * starts a login and opens the featured list.
     */
    fun initiate() {
        PridetraRepository.getUserData()
        val credentials = PridetraCredentials(this@MainActivity)
        val username = credentials.username

        if (Pridetra.product.product_id == 0) {
            openProductSelectionFragment()
        } else {
            if (username == "") {
                // loginRequest stays true while a login is in flight. loginResult clears it.
                Pridetra.loginRequest = false
                val toolbarTitle = getString(R.string.title_free_videos)
                openVideoListFragment(toolbarTitle, "", Pridetra.freeVideosUrl)
            } else {
                Pridetra.loginRequest = true
                // The login finishes through the loginResult callback. The featured list is queued
                // at once, and a successful login can later replace it with another screen.
                login()
                val toolbarTitle = getString(R.string.title_new_videos)
                openVideoListFragment(toolbarTitle, "", Pridetra.featuredVideosUrl)
            }
        }
    }

    /**
     * The title is also stored on the fragment, so onBackPressed can put it back in the toolbar
     * when that fragment is on top again.
     */
    fun setToolbarTitle(title: String, fragment: PridetraFragment) {
        fragment.toolbarTitle = title
        titleView.text = title
    }

    /**
     * The replace runs in a posted Runnable, so it happens after the caller returns. Callers can
     * set the toolbar title and menu flags first. The fragment must be a PridetraFragment or the cast
     * throws.
     */
    private fun openFragment(fragment: Fragment) {
        // A Handler made with no arguments posts to the current thread's looper, which is the main
        // thread when the open methods are called from UI code.
        Handler().post(object : Runnable {
            override fun run() {
                val myFragment = fragment as PridetraFragment
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.container, fragment)
                    .addToBackStack(myFragment.fragmentName.toString())
                    .commitAllowingStateLoss()
                // Runs the committed replace at once, so the new back-stack entry is in place
                // before anything else runs on the queue.
                supportFragmentManager.executePendingTransactions()
            }
        })
    }

    /**
     * Works like openFragment but runs right away rather than in a posted Runnable, and adds slide
     * animations. The four resources are the enter and exit animations for the push, then for the
     * pop.
     */
    private fun openFragmentWithAnim(fragment: Fragment) {
        val myFragment = fragment as PridetraFragment

        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        transaction.setCustomAnimations(
            R.anim.slide_in_left, R.anim.slide_out_left,
            R.anim.slide_in_right, R.anim.slide_out_right
        )

        transaction.replace(R.id.container, fragment)
            .addToBackStack(myFragment.fragmentName.toString())
            .commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
    }

    override fun onDestroy() {
        try {
            super.onDestroy()
        } catch (e: UninitializedPropertyAccessException) {
        }
    }

    /**
     * Reads the name of the top back-stack entry and parses it with FragmentName.valueOf. Returns
     * null when the stack is empty or the entry has no name. valueOf throws on a name that is not
     * a FragmentName constant.
     */
    private fun getCurrentFragmentName(): FragmentName? {
        var fragmentName: FragmentName? = null

        val stackCount = supportFragmentManager.backStackEntryCount
        if (stackCount - 1 >= 0) {
            val currentFragment = supportFragmentManager.getBackStackEntryAt(stackCount - 1)
            if (currentFragment.name != null) {
                fragmentName = FragmentName.valueOf(currentFragment.name!!)
            }
        }

        return fragmentName
    }

    /**
     * Same lookup as getCurrentFragmentName, one entry lower. At least two entries are needed;
     * with three entries it reads index 1.
     */
    fun getPreviousFragmentName(): FragmentName? {
        var fragmentName: FragmentName? = null

        val stackCount = supportFragmentManager.backStackEntryCount
        if (stackCount - 2 >= 0) {
            val previousFragment = supportFragmentManager.getBackStackEntryAt(stackCount - 2)
            if (previousFragment.name != null) {
                fragmentName = FragmentName.valueOf(previousFragment.name!!)
            }
        }

        return fragmentName
    }

    /**
     * Pops fragmentCount entries from the top. For example, a stack of 5 and a count of 2 loop
     * over i = 4 and 3, giving two pops. A count of 0 gives an empty range and no pops.
     * popBackStack only queues each pop; it does not run it at once.
     */
    fun clearStack(fragmentCount: Int) {
        val stackCount = supportFragmentManager.backStackEntryCount
        if (stackCount > 0) {
            for (i in stackCount - 1 downTo stackCount - fragmentCount) {
                supportFragmentManager.popBackStack()
            }
        }
    }

    /**
     * An action of "search" opens the search suggestions instead, and the title and URL go unused.
     * Any other action opens a video list that loads from actionUrl.
     */
    fun openVideoListFragment(toolbarTitle: String, action: String, actionUrl: String) {
        // Set before the branch, so the search item is marked visible on both paths.
        setMenuItems(search = true)
        if (action == "search") {
            openSearchSuggestFragment()
        } else {
            val fragment = VideoListFragment.newInstance()
            setToolbarTitle(toolbarTitle, fragment)
            fragment.toolbarTitle = toolbarTitle
            fragment.actionUrl = actionUrl
            openFragment(fragment)
        }
    }

    private fun openVideoCategoriesFragment() {
        val fragment = VideoCategoriesFragment.newInstance()
        val title = getString(R.string.title_videos)
        setToolbarTitle(title, fragment)
        setMenuItems(search = true)
        openFragment(fragment)
    }

    fun openDownloadsFragment(sortOrder: SortOrder) {
        val fragment = DownloadsFragment.newInstance()
        val args = Bundle()
        // The sort order travels to the fragment as its enum string under the SORT_ORDER argument
        // key.
        args.putString(SORT_ORDER, sortOrder.toString())
        fragment.arguments = args
        val title = getString(R.string.title_downloaded)
        setToolbarTitle(title, fragment)
        setMenuItems(sort = true)
        openFragment(fragment)
    }

    fun openVideoFragment(video: MediaItem) {
        val fragment = VideoFragment.newInstance()
        setToolbarTitle(video.program_name, fragment)
        // The bookmark item is shown, and its icon follows the video's current is_bookmarked
        // value.
        setMenuItems(showBookmark = true, bookmark = video.is_bookmarked)
        // The full-series listener is attached only for videos with more than one segment. A click
        // fetches the product's category listings and passes them, along with the program name, to
        // listingResult.
        if (video.max_segment > 1) {
            fullSeriesButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    PridetraRepository.getCategoryListings(
                        Pridetra.product.product_id,
                        video.program_name,
                        activity::listingResult
                    )
                }
            })
        }
        fragment.video = video
        openFragment(fragment)
    }

    /**
     * Switches to the main toolbar, hides the bottom navigation and product icon, and saves the
     * current product through RealmHelper before the selection screen is queued.
     */
    private fun openProductSelectionFragment() {
        val fragment = ProductSelectionFragment.newInstance()
        setMainToolbar()
        navigationVisible(false)
        showProductIcon(false)
        setMenuItems(search = false)
        RealmHelper().addProduct(Pridetra.product)

        val username = PridetraCredentials(this).username
        // An empty username gives the choose-language title; a signed-in user sees the
        // switch-language title.
        if (username == "") {
            val title = getString(R.string.title_choose_language)
            setToolbarTitle(title, fragment)
        } else {
            val title = getString(R.string.title_switch_language)
            setToolbarTitle(title, fragment)
        }

        openFragment(fragment)
    }

    private fun openSearchSuggestFragment() {
        val fragment = SearchSuggestFragment.newInstance()
        val title = getString(R.string.title_search)
        setToolbarTitle(title, fragment)
        openFragment(fragment)
    }

    private fun openSearchFragment(term: String) {
        val fragment = SearchFragment.newInstance()
        fragment.query = term
        // Search results use the separate search toolbar, with navigation and product icon hidden.
        // Going back to a video list restores the main toolbar in onBackPressed.
        setSearchToolbar()
        navigationVisible(false)
        showProductIcon(false)
        val title = getString(R.string.title_search)
        setToolbarTitle(title, fragment)
        openFragment(fragment)
    }

    fun openVocabularyFragment(mediaId: Int) {
        val fragment = VocabularyFragment.newInstance()
        setToolbarTitle("", fragment)
        setMenuItems(settings = true)
        fragment.mediaId = mediaId
        // Each visit to the vocabulary screen starts counting from zero.
        vocabularyScore = 0
        openFragment(fragment)
    }

    fun openVocabularyTilesFragment(
        totalCards: Int,
        cards: List<VocabularyCard>,
        mediaId: Int
    ) {
        val fragment = VocabularyTilesFragment.newInstance()
        setToolbarTitle("", fragment)
        fragment.setTotalCards(totalCards)
        fragment.setCards(cards)
        fragment.setMediaId(mediaId)
        openFragment(fragment)
    }

    fun openVocabularySettingsFragment() {
        // The settings item is hidden on the settings screen itself. This screen opens through the
        // animated transaction.
        setMenuItems(settings = false)
        val fragment = VocabularySettingsFragment.newInstance()
        val title = getString(R.string.title_vocabulary_settings)
        setToolbarTitle(title, fragment)
        openFragmentWithAnim(fragment)
    }

    fun openAccountFragment() {
        val fragment = AccountFragment.newInstance()
        val title = getString(R.string.title_account)
        setToolbarTitle(title, fragment)
        setMenuItems()
        openFragment(fragment)
        // The navigation menu is rebuilt at once, while the account screen itself is still queued.
        showNavigation()
    }

    fun openCreateAccountFragment() {
        setMenuItems(signin = true)
        val fragment = CreateAccountFragment.newInstance()
        val title = getString(R.string.title_account)
        setToolbarTitle(title, fragment)
        openFragment(fragment)
    }

    fun openTestSubscribeFragment() {
        val fragment = TestSubscribeFragment.newInstance()
        val title = getString(R.string.title_subscribe)
        setToolbarTitle(title, fragment)
        openFragment(fragment)
    }

    fun openAssignmentsFragment() {
        setMenuItems()
        val fragment = AssignmentsFragment.newInstance()
        val title = getString(R.string.title_assignments)
        setToolbarTitle(title, fragment)
        openFragment(fragment)
    }

    fun openNoConnectionFragment() {
        val fragment = NoConnectionFragment.newInstance()
        openFragment(fragment)
    }

    fun openSubRequiredDialog() {
        val dialog = SubRequiredDialog()
        // The dialog is shown under its own tag and gets no named back-stack entry.
        dialog.show(supportFragmentManager, "subRequiredFragment")
    }

    fun openSubscribeFragment() {
        val fragment = SubscribeFragment.newInstance()
        val title = getString(R.string.title_subscribe)
        setToolbarTitle(title, fragment)
        openFragment(fragment)
    }

    /**
     * Looks through every item of every category and opens a video list for each item whose label
     * equals name, using that item's action and URL. With no match nothing opens. With two matches
     * two lists are queued, and the later one ends on top.
     */
    fun listingResult(catList: List<CategoryListing>, name: String) {
        for (cat in catList) {
            for (item in cat.list) {
                if (item.label == name) {
                    openVideoListFragment(name, item.action, item.action_url)
                }
            }
        }
    }

    /**
     * The toolbar field is pointed at whichever toolbar is now visible, so later calls such as
     * showProductIcon act on it. invalidateOptionsMenu makes the menu rebuild from the current
     * flags.
     */
    fun setSearchToolbar() {
        toolbar.setVisibility(View.GONE)
        toolbar = findViewById<Toolbar>(R.id.toolbar_search)
        toolbar.setVisibility(View.VISIBLE)
        invalidateOptionsMenu();
    }

    fun setMainToolbar() {
        toolbar.setVisibility(View.GONE)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The main toolbar shows either the plain title or the vocabulary layout. This variant
        // shows the title and hides the vocabulary row, and setMainToolbarVocabulary does the
        // opposite.
        toolbar.findViewById<TextView>(R.id.toolbar_title).visibility = View.VISIBLE
        toolbar.findViewById<LinearLayout>(R.id.vocabulary_layout).visibility = View.GONE
        toolbar.setVisibility(View.VISIBLE)
        invalidateOptionsMenu();
    }

    fun setMainToolbarVocabulary() {
        toolbar.setVisibility(View.GONE)
        toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.findViewById<TextView>(R.id.toolbar_title).visibility = View.GONE
        toolbar.findViewById<LinearLayout>(R.id.vocabulary_layout).visibility = View.VISIBLE
        toolbar.setVisibility(View.VISIBLE)
        invalidateOptionsMenu();
    }

    /**
     * Builds the line as score, opening text, total, closing text. For example, a score of 3 out
     * of 10 cards reads "3 <open> 10 <close>".
     */
    fun setScoreInToolbar(score: Int, totalCards: Int) {
        val vocabView = findViewById<TextView>(R.id.vocabulary_text)
        val learnedWordsOpen = getString(R.string.learned_words_open)
        val learnedWordsClose = getString(R.string.learned_words)
        vocabView.setText("$score $learnedWordsOpen $totalCards $learnedWordsClose")
    }

    /**
     * Showing the icon loads the logo asynchronously, while hiding it clears the icon at once.
     */
    fun showProductIcon(visible: Boolean) {
        if (visible) {
            LoadIcon().execute()
        } else {
            toolbar.setNavigationIcon(null)
        }
    }

    fun navigationVisible(visible: Boolean){
        if (visible){
            bottomNavigation.setVisibility(View.VISIBLE)
        } else {
            bottomNavigation.setVisibility(View.GONE)
        }
    }

    /**
     * Loads the current product's logo as a bitmap on a background thread, using Glide's blocking
     * get. onPostExecute sets it as the navigation icon of whichever toolbar the field points to
     * when the task finishes.
     */
    private inner class LoadIcon() : AsyncTask<Void, Void, Bitmap?>() {
        override fun doInBackground(vararg params: Void?): Bitmap? {
            try {
                return Glide.with(activity)
                    .asBitmap()
                    .load(Pridetra.product.product_logo)
                    .submit()
                    .get()
            } catch (e: ExecutionException) {
                // A failed load returns null, and onPostExecute then leaves the current icon
                // unchanged.
                return null
            }
        }

        override fun onPostExecute(result: Bitmap?) {
            super.onPostExecute(result)
            if (result != null) {
                val icon = BitmapDrawable(resources, result)
                toolbar.setNavigationIcon(icon)
            }
        }
    }

    /**
     * Makes the bottom navigation visible and then rebuilds its menu.
     */
    fun showNavigation(){
        navigationVisible(true)
        // If there is one products in user_data.subscriptions that is group, change navigation menu to navigation_student
        val menu = bottomNavigation.getMenu()
        // The menu is emptied first because inflateMenu adds items to those already present.
        menu.clear()
        for (subscription in PridetraRepository.userData.subscriptions) {
            if (subscription.product_id == Pridetra.product.product_id) {
                if (subscription.is_group) {
                    bottomNavigation.inflateMenu(R.menu.navigation_student)
                    // The student menu is returned early, so the account-title step below runs
                    // only for the standard menu.
                    return
                }
            }
        }
        bottomNavigation.inflateMenu(R.menu.navigation)
        val username = PridetraCredentials(this).username
        val accountMenuItem = bottomNavigation.getMenu().findItem(R.id.account)
        // The same account item reads "sign in" when no username is stored and "account"
        // otherwise. Tapping it branches the same way in the navigation listener.
        if (username == "") {
            accountMenuItem.setTitle(resources.getString(R.string.title_signin))
        } else {
            accountMenuItem.setTitle(resources.getString(R.string.title_account))
        }
    }

    /**
     * Runs when the menu is first created and again after invalidateOptionsMenu. Each item's
     * visibility comes from the flag setMenuItems last stored, and the bookmark icon is chosen
     * only when the item is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        val searchItem = menu.findItem(R.id.search)
        searchItem.setVisible(search)

        val bookmarkItem = menu.findItem(R.id.bookmark)
        bookmarkItem.setVisible(bookmark)
        if (bookmark) {
            if (bookmarked) {
                bookmarkItem.setIcon(getDrawable(R.drawable.bookmarked))
            } else {
                bookmarkItem.setIcon(getDrawable(R.drawable.not_bookmarked))
            }
        }

        val signinItem = menu.findItem(R.id.signin)
        signinItem.setVisible(signin)

        val sendItem = menu.findItem(R.id.send)
        sendItem.setVisible(send)

        val sortItem = menu.findItem(R.id.sort)
        sortItem.setVisible(sort)

        val settingsItem = menu.findItem(R.id.vocabulary_settings)
        settingsItem.setVisible(settings)

        return true
    }

    /**
     * Every flag is overwritten, and omitted arguments reset to false. For example,
     * setMenuItems(settings = true) also hides search, sort and bookmark. The parameter
     * showBookmark sets the bookmark field, while the parameter bookmark sets bookmarked.
     */
    fun setMenuItems(
        search: Boolean = false, showBookmark: Boolean = false, signin: Boolean = false,
        send: Boolean = false, sort: Boolean = false, settings: Boolean = false,
        bookmark: Boolean = false
    ) {
        this.search = search
        this.bookmark = showBookmark
        this.signin = signin
        this.send = send
        this.sort = sort
        this.settings = settings
        this.bookmarked = bookmark
    }

    override fun onBackPressed() {
        Log.i(TAG, "onBackPressed")

        // Captured before the pop, so it names the screen being left.
        val currentFragment = getCurrentFragmentName()
        // Reset the vocabulary score when leaving the vocabulary screen.

        if (currentFragment == FragmentName.Vocabulary) {
            vocabularyScore = 0
        }
        super.onBackPressed() // Will pop a fragment if there is one to pop

        // After the pop, the last fragment in the manager's list is taken as the screen now
        // visible.
        val fragmentList = supportFragmentManager.fragments

        if (!fragmentList.isEmpty()) {
            val currentFragments = fragmentList[fragmentList.size - 1]

            if (currentFragments is PridetraFragment) {
                setToolbarTitle(currentFragments.toolbarTitle, currentFragments)

                // Read after the pop, so this is the entry now on top, meaning the screen being
                // returned to, despite the variable name.
                val previousFragment = getCurrentFragmentName()
                if (previousFragment != null) {
                    when (previousFragment) {
                        FragmentName.Vocabulary -> {
                            setMenuItems(settings = true)
                        }
                        FragmentName.VocabularyTiles -> {
                            setMenuItems(settings = true)
                        }
                        FragmentName.VideoDetail -> {
                            // Relies on the visible fragment being a VideoFragment whenever the
                            // top entry is VideoDetail, so its bookmark state can restore the menu
                            // flags.
                            val video = (currentFragments as VideoFragment).video

                            setMenuItems(showBookmark = true, bookmark = video.is_bookmarked)
                            // Leaving Downloads back to a video detail opens a fresh, unsorted
                            // Downloads screen on top of it.
                            if (currentFragment == FragmentName.Downloads) {
                                openDownloadsFragment(SortOrder.NoOrder)
                            }
                        }
                        // A video list gets the main toolbar, navigation and product icon back,
                        // since search and product selection hide them.
                        FragmentName.VideoList -> {
                            setMainToolbar()
                            navigationVisible(true)
                            showProductIcon(true)
                            setMenuItems(search = true)
                        }
                        else -> {
                        }
                    }
                }
            }
        } else {
            // With no fragments left, back on product selection closes the activity. From anywhere
            // else it goes to product selection.
            if (currentFragment == FragmentName.ProductSelection) {
                finish()
            } else {
                openProductSelectionFragment()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.bookmark -> {
                // Check if subscribed to product
                var subscribed = false
                for (subscription in PridetraRepository.userData.subscriptions) {
                    if (Pridetra.product.product_id == subscription.product_id) {
                        subscribed = true
                        break
                    }
                }
                if (subscribed) {
                    val fragment = supportFragmentManager.findFragmentById(R.id.container)
                    if (fragment is VideoFragment) {
                        // The menu item is passed to the repository so the result callbacks can
                        // swap its icon.
                        val video = fragment.mediaItem
                        if (video.is_bookmarked) {
                            PridetraRepository.removeBookmark(
                                video.media_id,
                                item,
                                activity::removeBookmarkResult
                            )
                        } else {
                            PridetraRepository.setBookmark(
                                video.media_id,
                                item,
                                activity::setBookmarkResult
                            )
                        }
                    }
                } else {
                    // A user without a subscription sees the free-videos list with the subscribe
                    // layout flag set, titled as needing a subscription.
                    Pridetra.showSubscribeLayout = true
                    val title = getString(R.string.title_subscription_required)
                    openVideoListFragment(title, "", Pridetra.freeVideosUrl)
                }
                return true
            }
            R.id.search -> {
                openSearchSuggestFragment()
                return true
            }
            R.id.signin -> {
                startActivity(
                    Intent(
                        applicationContext,
                        SigninActivity::class.java
                    )
                )

                return true
            }
            R.id.sort -> {
                showSortDialog()
                return true
            }
            R.id.vocabulary_settings -> {
                openVocabularySettingsFragment()
                return true
            }
            // The home button is the navigation icon, which shows the product logo, so tapping it
            // returns to product selection.
            android.R.id.home -> {
                openProductSelectionFragment()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    fun showSortDialog() {
        val dialog = SortDialogFragment()
        dialog.show(supportFragmentManager, "sortDialogFragment")
    }

    /**
     * Returning true marks the tapped item as selected. Ids not listed fall through to false,
     * which leaves the selection unchanged.
     */
    private val onNavigationItemSelectedListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.featured -> {
                    // The featured tab picks free or featured videos by the same stored-username
                    // test initiate uses.
                    val username = PridetraCredentials(this).username
                    if (username == "") {
                        val toolbarTitle = getString(R.string.title_free_videos)
                        openVideoListFragment(toolbarTitle, "", Pridetra.freeVideosUrl)
                    } else {
                        val toolbarTitle = getString(R.string.title_new_videos)
                        openVideoListFragment(toolbarTitle, "", Pridetra.featuredVideosUrl)
                    }
                    return@OnNavigationItemSelectedListener true
                }
                R.id.videos -> {
                    openVideoCategoriesFragment()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.subscribe -> {
                    val username = PridetraCredentials(this).username
                    if (username == "") {
                        openTestSubscribeFragment()
                    } else {
                        openSubscribeFragment()
                    }
                    return@OnNavigationItemSelectedListener true
                }
                R.id.account -> {
                    val username = PridetraCredentials(this).username
                    if (username == "") {
                        val myIntent = Intent(this, SigninActivity::class.java)
                        startActivity(myIntent)
                    } else {
                        openAccountFragment()
                    }
                    return@OnNavigationItemSelectedListener true
                }
                R.id.assignments -> {
                    openAssignmentsFragment()
                    return@OnNavigationItemSelectedListener true
                }
                R.id.downloaded -> {
                    openDownloadsFragment(SortOrder.NoOrder)
                    return@OnNavigationItemSelectedListener true
                }
            }
            false
        }

    override fun onDownloadsInteraction(video: MediaItem, captions: CaptionData) {
        // Playing a download needs a current subscription to the current product. Without one, the
        // test subscribe screen opens instead.
        if (subscribedToProduct()) {
            val myIntent = Intent(this, VideoPlayerActivity::class.java)
            myIntent.putExtra(INTENT_EXTRA_VIDEO, video)
            myIntent.putExtra(INTENT_EXTRA_CAPTIONS, captions)
            startActivity(myIntent)
        } else {
            openTestSubscribeFragment()
        }
    }

    /**
     * Starts the player with the video and its captions as extras, with no subscription check
     * here.
     */
    override fun onVideoDetailInteraction(video: MediaItem, captions: CaptionData) {
        val myIntent = Intent(this, VideoPlayerActivity::class.java)
        myIntent.putExtra(INTENT_EXTRA_VIDEO, video)
        myIntent.putExtra(INTENT_EXTRA_CAPTIONS, captions)
        startActivity(myIntent)
    }

    override fun onVideoCategoriesInteraction(label: String, action: String, url: String) {
        openVideoListFragment(label, action, url)
    }

    override fun onVideoListInteraction(video: MediaItem) {
        openVideoFragment(video)
    }

    override fun onAccountInteraction(requestType: RequestType) {
        when (requestType) {
            RequestType.Contact -> {
                val title = getString(R.string.mail_subject)
                createMail(title)
            }
            RequestType.Feedback -> {
                val credentials = PridetraCredentials(this)
                // Feedback mail adds the stored username to the subject. Request types not listed
                // do nothing.
                createMail("${getString(R.string.mail_fr_subject)} ${credentials.username}")
            }
            RequestType.Signout -> {
                signout()
            }
            else -> {
            }
        }
    }

    /**
     * The send intent carries recipient, subject and footer, and its selector is a SENDTO intent
     * with a mailto: URI, so only email apps are offered in the chooser.
     */
    fun createMail(subject: String) {
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.setData(Uri.parse("mailto:"))
        val mailTo = Intent(Intent.ACTION_SEND)
        mailTo.putExtra(Intent.EXTRA_EMAIL, arrayOf(getString(R.string.mail_dest)))
        mailTo.putExtra(Intent.EXTRA_SUBJECT, subject)
        mailTo.putExtra(
            Intent.EXTRA_TEXT,
            getFooter()
        )
        mailTo.setSelector(emailIntent)
        activity.startActivity(Intent.createChooser(mailTo, getString(R.string.send_email)))
    }

    /**
     * Five leading newlines leave space above the footer for the user's message. Each following
     * line joins a string-resource label with its value, ending with the OS line in the form
     * "Android <release> API <sdk level>".
     */
    fun getFooter(): String {
        val credentials = PridetraCredentials(this)
        val username = "${getString(R.string.mail_user_name)} ${credentials.username}\n"
        val packageName = "${getString(R.string.mail_app_id)} ${getPackageName()}\n"
        val version = "1.29"
        val appVersion = "${getString(R.string.mail_app_version)} ${version}\n"
        val model = "${getString(R.string.mail_model)} ${Build.MODEL}\n"

        val androidVersion = Build.VERSION.RELEASE
        val androidApiLevel = Build.VERSION.SDK_INT
        val operatingSystem =
            "${getString(R.string.mail_os)} Android $androidVersion API $androidApiLevel\n"

        return "\n\n\n\n\n$username$packageName$appVersion$model$operatingSystem"
    }

    /**
     * An empty username is the signed-out test used throughout this class, so both stored values
     * are cleared. userData is replaced before showNavigation so the menu is rebuilt from the new
     * UserData rather than the old subscriptions.
     */
    fun signout() {
        val credentials = PridetraCredentials(this)
        credentials.storeUsername("")
        credentials.storePassword("")
        PridetraRepository.userData = UserData()
        PridetraRepository.signOut()

        showNavigation()
        val title = getString(R.string.title_free_videos)
        openVideoListFragment(title, "", Pridetra.freeVideosUrl)
    }

    override fun onCreateAccountInteraction(
        action: CreateAccountAction,
        user: String,
        email: String,
        firstName: String,
        lastName: String,
        password: String
    ) {
        // Create starts registration, with the result delivered through registerResult. NotEqual
        // and TooShort show an information dialog that uses the create-account string as both its
        // header and its fragment tag.
        when (action) {
            CreateAccountAction.Create -> {
                PridetraRepository.register(
                    this, user, email, firstName, lastName,
                    password, activity::registerResult
                )
            }
            CreateAccountAction.NotEqual -> {
                val dialog = InformationDialog.newInstance()
                dialog.header = getString(R.string.create_account)
                dialog.msg = getString(R.string.passwords_dont_match)
                dialog.show(
                    supportFragmentManager,
                    getString(R.string.create_account)
                )
            }
            CreateAccountAction.TooShort -> {
                val dialog = InformationDialog.newInstance()
                dialog.header = getString(R.string.create_account)
                dialog.msg = getString(R.string.password_too_short)
                dialog.show(
                    supportFragmentManager,
                    getString(R.string.create_account)
                )
            }
            CreateAccountAction.Contact -> {
                val subject = getString(R.string.mail_subject)
                createMail(subject)
            }
        }
    }

    /**
     * Only a failure is reported here, using the message from the repository. Success does nothing
     * in this method.
     */
    fun registerResult(result: Boolean, msg: String) {
        if (!result) {
            val dialog = InformationDialog.newInstance()
            dialog.msg = msg
            dialog.show(
                supportFragmentManager,
                getString(R.string.create_account)
            )
        }
    }

    override fun onLoginInteraction() {
        val myIntent = Intent(this, SigninActivity::class.java)
        startActivity(myIntent)
    }

    override fun onProductSelectionInteraction(product: Product) {
        // The chosen product becomes current and is saved through RealmHelper, so onCreate can
        // restore it on the next launch.
        Pridetra.product = product
        RealmHelper().addProduct(product)
        if (PridetraCredentials(this@MainActivity).username == "") {
            val title = getString(R.string.title_free_videos)
            openVideoListFragment(title, "", Pridetra.freeVideosUrl)
        } else {
            val title = getString(R.string.title_new_videos)
            openVideoListFragment(title, "", Pridetra.featuredVideosUrl)
        }
    }

    /**
     * Uses the stored credentials and makes no call when the username is empty. The outcome
     * arrives in loginResult.
     */
    private fun login() {
        val credentials = PridetraCredentials(this@MainActivity)
        val username = credentials.username
        val password = credentials.password
        if (username != "") {
            PridetraRepository.login(
                this@MainActivity,
                username,
                password,
                activity::loginResult
            )
        }
    }

    /**
     * The login flag is cleared on both outcomes. Only success changes the screen, and a failed
     * login leaves the current one showing.
     */
    private fun loginResult(result: Boolean) {
        Pridetra.loginRequest = false
        if (result) {
            getVideoListFragment()
        }
    }

    /**
     * Rebuilds the navigation for the current user data. A group subscription to the current
     * product opens assignments; anything else opens the featured video list.
     */
    fun getVideoListFragment() {
        showNavigation()

        for (subscription in PridetraRepository.userData.subscriptions) {
            if (subscription.product_id == Pridetra.product.product_id) {
                if (subscription.is_group) {
                    openAssignmentsFragment()
                    return
                }
            }
        }
        val title = getString(R.string.title_new_videos)
        openVideoListFragment(title, "", Pridetra.featuredVideosUrl)
    }

    private fun productsResult(result: Boolean) {
        if (result) {
            openProductSelectionFragment()
        } else {
            openNoConnectionFragment()
        }
    }

    /**
     * On success the icon is switched, and the container's VideoFragment video is marked
     * bookmarked, so later menu rebuilds and onBackPressed read the new state. The as? cast turns
     * this into a no-op when another fragment is in the container.
     */
    fun setBookmarkResult(result: Boolean, item: MenuItem) {
        if (result) {
            item.setIcon(getDrawable(R.drawable.bookmarked))
            (supportFragmentManager.findFragmentById(R.id.container) as? VideoFragment)?.video?.is_bookmarked = true
        }
    }

    /**
     * Mirror of setBookmarkResult, which sets the not-bookmarked icon and clears the flag on
     * success.
     */
    fun removeBookmarkResult(result: Boolean, item: MenuItem) {
        if (result) {
            item.setIcon(getDrawable(R.drawable.not_bookmarked))
            (supportFragmentManager.findFragmentById(R.id.container) as? VideoFragment)?.video?.is_bookmarked = false
        }
    }

    override fun onSearchTermInteraction(term: String) {
        openSearchFragment(term)
    }

    /**
     * True on the first subscription that matches the current product_id and is current. An empty
     * subscription list gives false.
     */
    fun subscribedToProduct(): Boolean {
        for (subscription in PridetraRepository.userData.subscriptions) {
            if (subscription.product_id == Pridetra.product.product_id
                && subscription.current
            ) {
                return true
            }
        }
        return false
    }

    override fun onAccountItemInteraction(title: String) {
    }

    override fun onRestoreInteraction() {
    }

    override fun onSubscribeInteraction() {
    }

    override fun onCommentInteraction(comment: Comment) {
    }


}
