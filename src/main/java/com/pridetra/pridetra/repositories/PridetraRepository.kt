/*
 * Wraps the app's web service in one companion object. Each method sends a Fuel request to
 * Pridetra.pridetraService with an action name, lang_id and platform flags. Results come back
 * asynchronously, either through a callback or by setting one of the shared LiveData fields that
 * screens observe. Login saves the server's cookies in SharedPreferences, and setBaseHeaders
 * copies them into Fuel's global headers so later requests carry them. Shared state is language,
 * userData and the LiveData fields. The first access to the companion runs init, which sets
 * headers and language before any request.
 */
package com.pridetra.pridetra.repositories

import android.content.Context
import android.util.Log
import android.view.MenuItem
import androidx.lifecycle.MutableLiveData
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.result.Result
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.pridetra.pridetra.R
import com.pridetra.pridetra.application.Device
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.CaptionData
import com.pridetra.pridetra.data.CategoryListing
import com.pridetra.pridetra.data.Distractor
import com.pridetra.pridetra.data.Gamewords
import com.pridetra.pridetra.data.LoginResponse
import com.pridetra.pridetra.data.LookupResponse
import com.pridetra.pridetra.data.MediaDetails
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.MsgResponse
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.data.RecordsUpdatedResponse
import com.pridetra.pridetra.data.RegisterResponse
import com.pridetra.pridetra.data.SearchTerm
import com.pridetra.pridetra.data.UserData
import com.pridetra.pridetra.data.VocabularyCard
import com.pridetra.pridetra.data.Bookmark
import com.pridetra.pridetra.data.VideoLogResponse
import com.pridetra.pridetra.utils.RealmHelper
import com.pridetra.pridetra.utils.PridetraCredentials
import java.util.Locale

/**
 * Has no instance state; callers use the companion members directly, so every part of the app
 * shares the same LiveData, userData and language.
 */
class PridetraRepository {

    companion object {
        /**
         * The LiveData-returning getMediaItem, getMediaDetails and getCaptionData fill video,
         * details and captionData. A failed request sets video and details to null but leaves
         * captionData unchanged.
         */
        var video = MutableLiveData<MediaItem>()
        var details = MutableLiveData<MediaDetails>()
        var captionData = MutableLiveData<CaptionData>()
        /**
         * Replaced as a whole by login, register and getUserData; it is never merged field by
         * field.
         */
        var userData = UserData()
        /**
         * Receives the raw search body, or null when the request fails, so observers must handle
         * null.
         */
        var searchResponse = MutableLiveData<String>()
        var categoryListings = MutableLiveData<List<CategoryListing>>()
        /**
         * Holds the unparsed caption body from the last successful getCaptionData, kept next to
         * the parsed captionData.
         */
        var captionDataJson = ""
        /**
         * Starts as "en", but setBaseHeaders overwrites it with the default locale string (for
         * example "en_US"). Most requests send it as lang_id.
         */
        var language = "en"
        /**
         * Name of the SharedPreferences file. The three names below are keys in it and also the
         * server's cookie names, because login stores each cookie under the text before its "=".
         */
        val prefName = "COOKIE"
        val sessionCookie = "PHPSESSID"
        val xtCookie = "xt"
        val iosCookie = "ios_token_0"
        val TAG = PridetraRepository::class.java.simpleName

        /**
         * This runs once, on first access to the companion. getCookie needs Pridetra.mainActivity, so
         * if that is still null here the Cookie header is ";;" until setBaseHeaders runs again.
         */
        init {
            // Runs before getProducts so that the product request already carries the language and
            // any stored cookies.
            setBaseHeaders()
            // No callback is passed, so the fetched product list is not handed to any caller from
            // here.
            getProducts()
        }

        // ensure user-agent and cookie headers are set for each request
        internal fun setBaseHeaders(){
            // A null main activity in getCookie yields "" for each cookie.
            val userAgent = System.getProperty("http.agent")
            language = Locale.getDefault().toString()
            // Each stored value is a whole "name=value" pair. For example, stored "PHPSESSID=a1",
            // "xt=b2" and an empty ios token give "PHPSESSID=a1;xt=b2;". Cookies stored under
            // other names are never sent.
            val cookie = getCookie(sessionCookie) + ";" + getCookie(xtCookie) + ";" + getCookie(iosCookie)

            // Assigning baseHeaders replaces the whole map, and Fuel adds it to every later
            // request. Call this again whenever the stored cookies or locale change.
            FuelManager.instance.baseHeaders = mapOf("User-Agent" to  userAgent + " Pridetra Android App:1.29,49", "Cookie" to cookie)
        }

        // this method stores a Pridetra cookie
        internal fun storeCookie(name: String, value: String){
            // With no main activity there are no SharedPreferences to write to, and the cookie is
            // dropped without error.
            Pridetra.mainActivity?.let {
                val sharedPref = it.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                with (sharedPref.edit()) {
                    putString(name, value)
                    // commit writes synchronously before returning, so a setBaseHeaders call right
                    // after login reads the new values.
                    commit()
                }
            }
        }

        // this method returns an individual stored cookie
        private fun getCookie(name: String): String {
            Pridetra.mainActivity?.let {
                val sharedPref = it.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                // A missing key gives "", which leaves an empty segment between the semicolons of
                // the Cookie header.
                return sharedPref.getString(name, "") ?: ""
            }
            return ""
        }

        // this method clears the session and ios token cookies
        private fun removeCookies() {
            Pridetra.mainActivity?.let {
                val sharedPref = it.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                with (sharedPref.edit()) {
                    // The xt cookie is kept. The global headers are not rebuilt here, so requests
                    // still send the old cookies until setBaseHeaders runs again.
                    remove(sessionCookie)
                    remove(iosCookie)
                    commit()
                }
            }
        }

        // this method pulls pridetra login response stores the cookie and userdata
        fun login(context: Context, username: String, password: String, callback: ((Boolean) -> Unit)? = null ) {
            // Fuel sends these pairs as a form body. Pridetra.product must already be set, because
            // its product_id is read here.
            Fuel.post(Pridetra.pridetraService + "?action=authenticate", listOf("username" to username, "password" to password, "product_id" to Pridetra.product.product_id, "lang_id" to language, "android" to 1))
            .responseString { _, resp, result ->
                val (response, _) = result
                // A failed request leaves response null and reports false. A body that cannot be
                // parsed keeps the default LoginResponse, and its success flag decides the result.
                if (response != null){
                    var loginResponse = LoginResponse()
                    try {
                        val gson = Gson()
                        loginResponse = gson.fromJson(response, LoginResponse::class.java)
                    }
                    catch (e:JsonSyntaxException){
                        print(e)
                    }
                    catch (e:IllegalStateException){
                        print(e)
                    }
                    if (loginResponse.success) {
                        userData = loginResponse.user
                        // The username and password are kept so they can be read back later
                        // through PridetraCredentials.
                        val pridetraCredentials = PridetraCredentials(context)
                        pridetraCredentials.storeUsername(username)
                        pridetraCredentials.storePassword(password)
                        // Takes only the first "name=value" part of each Set-Cookie line. For
                        // "PHPSESSID=a1; path=/" the split on ";" gives "PHPSESSID=a1", and the
                        // split on "=" gives the key "PHPSESSID".
                        for (cookie in resp.headers["Set-Cookie"]) {
                            val cookieData = cookie.split(";")
                            val cookieName = cookieData[0].split("=")[0]
                            storeCookie(cookieName, cookieData[0])
                        }
                        // Rebuilds the Cookie header from the cookies just saved, so requests
                        // after login are sent as the signed-in user.
                        setBaseHeaders()
                        callback?.invoke(true)
                    }
                    else {
                        callback?.invoke(false)
                    }
                }
                else {
                    callback?.invoke(false)
                }
            }
        }

        // this method logs the user out of pridetra
        fun signOut(){
            // Runs first, but the global headers still hold the old cookies, so the sign_out
            // request below still sends the session cookie.
            removeCookies()
            Fuel.get(Pridetra.pridetraService, listOf("action" to "sign_out", "lang_id" to language, "android" to 1))
                .responseString { _, _, _ ->
                    Log.i(TAG, "signout")
                }
        }

        // this method registers the user
        fun register(context: Context, username: String, email: String, first_name: String, last_name: String, password: String, callback: ((Boolean, String) -> Unit)? = null) {
            Fuel.post(Pridetra.pridetraService + "?action=register", listOf("username" to username, "email" to email, "first_name" to first_name, "last_name" to last_name, "password" to password, "lang_id" to language, "android" to 1))
            .responseString { _, _, result ->
                val (data, _) = result
                // Only JsonSyntaxException is caught, and in that case the callback is not
                // invoked. A failed request leaves data null, which is reported as no connection.
                try {
                    // Unlike login, this reads no Set-Cookie headers and does not rebuild the base
                    // headers. A successful registration keeps whatever cookies were stored
                    // before.
                    val response = Gson().fromJson(data, RegisterResponse::class.java) ?: RegisterResponse(msg = context.getString(R.string.no_internet_connection))
                    if (response.success) {
                        userData = response.userData
                        val pridetraCredentials = PridetraCredentials(context)
                        pridetraCredentials.storeUsername(username)
                        pridetraCredentials.storePassword(password)
                        callback?.invoke(true, "")
                    }
                    else {
                        callback?.invoke(false, response.msg)
                    }
                }
                catch (e: JsonSyntaxException){
                    print(e)
                }
            }
        }

        // this method fetches a set of user data
        fun getUserData() {
            // Sends no callback. Callers read userData after the response arrives and have no
            // signal that it did.
            Fuel.get(Pridetra.pridetraService, listOf("action" to "user_data", "product_id" to Pridetra.product.product_id, "lang_id" to language, "android" to 1))
            .responseString { _, _, result ->
                val (response, _) = result
                // The server answers with the literal body "false" when there is no user data. In
                // that case, as on failure, the current userData stays.
                if (response != null && response != "false"){
                    val gson = Gson()
                    userData = gson.fromJson(response, UserData::class.java)
                }
            }
        }

        // this method fetches the list of pridetra products
        fun getProducts(callback: ((Boolean, List<Product>?) -> Unit )? = null) {
            // The parsed items are copied into a fresh ArrayList before the callback gets them. On
            // failure the callback gets null instead of an empty list.
            val products = ArrayList<Product>()
            Fuel.get(Pridetra.pridetraService, listOf("action" to "product_list", "lang_id" to language, "android" to 1))
                .responseObject(Product.Deserializer()) { _, _, result ->
                    val (response, _) = result
                    if (response != null){
                        for (product in response) {
                            products.add(product)
                        }
                        callback?.invoke(true, products)
                    }
                    else {
                        callback?.invoke(false, null)
                    }
                }
        }

        // this method grabs a collection of videos based on the query url
        fun getVideos(url: String, callback: (List<MediaItem>?) -> Unit) {
            val videos = ArrayList<MediaItem>()
            // This catch only covers exceptions thrown while the request is built and started.
            // Exceptions inside the asynchronous response handler are not caught here.
            try {
                // The url must already contain a query string, because parameters are appended
                // with "&". For example, a url ending in "?action=list" with product 5 ends as
                // "?action=list&product_id=5&yt=1&android=1".
                Fuel.get(url + "&product_id=" + Pridetra.product.product_id + "&yt=1&android=1")
                    .responseObject(MediaItem.DeserializeArray()) { _, _, result ->
                        val (response, _) = result
                        if (response != null) {
                            for (video in response) {
                                videos.add(video)
                            }
                        }

                        // Runs on success and failure alike, so the caller always gets a list,
                        // empty when the request failed.
                        callback(videos)
                    }
            }
            catch (e:Exception){
                callback(videos)
            }
        }

        /**
         * Hands the parsed item to the caller, or null when the request or parsing failed.
         */
        fun getMediaItem(productId: Int, mediaId: Int, callback: (MediaItem?) -> Unit){
            Fuel.get(Pridetra.pridetraService, listOf("action" to "media_item", "product_id" to productId, "media_id" to mediaId, "lang_id" to language, "yt" to 1, "android" to 1))
                .responseObject(MediaItem.DeserializeItem()) { _, _, result ->
                    val (response, _) = result
                    callback(response)
                }
        }

        /**
         * Same request as the callback overload, but the result goes to the shared video LiveData.
         * A failure posts null to its observers.
         */
        fun getMediaItem(productId: Int, mediaId: Int){
            Fuel.get(Pridetra.pridetraService, listOf("action" to "media_item", "product_id" to productId, "media_id" to mediaId, "lang_id" to language, "yt" to 1, "android" to 1))
                .responseObject(MediaItem.DeserializeItem()) { _, _, result ->
                    val (response, _) = result
                    video.value = response
                }
        }

        fun getMediaDetails(productId: Int, mediaId: Int){
            Fuel.get(Pridetra.pridetraService, listOf("action" to "media_details", "product_id" to productId, "media_id" to mediaId, "lang_id" to language, "yt" to 1, "android" to 1))
                .responseObject(MediaDetails.Deserializer()) { _, _, result ->
                    val (response, _) = result
                    // A failed request sets details to null, which observers see as a change.
                    details.value = response
                }
        }

        fun getCaptionData(productId: Int, mediaId: Int){
            Fuel.get(Pridetra.pridetraService, listOf("action" to "captions", "product_id" to productId, "media_id" to mediaId, "lang_id" to language, "yt" to 1, "android" to 1))
                .responseString { _, _, result ->
                    val (response, _) = result
                    if (response != null){
                        // The raw body is saved before parsing, so captionDataJson is updated even
                        // if the parsed captionData turns out empty.
                        captionDataJson = response
                        val deserializer = CaptionData.Deserializer()
                        captionData.value = deserializer.deserialize(response)
                    }
                }
        }

        fun searchSuggest(productId: Int, term: String, callback: (List<SearchTerm>) -> Unit ) {
            val terms = mutableListOf<SearchTerm>()
            // Inside the handler, the loop variable term hides the term parameter. The callback
            // always gets a list, empty on failure or when there are no suggestions.
            Fuel.get(Pridetra.pridetraService, listOf("action" to "search_suggest", "product_id" to productId, "term" to term, "device" to "iphone", "lang_id" to language, "android" to 1, "yt" to 1))
                .responseObject(SearchTerm.DeserializeArray()) {_, _, result ->
                    val(response, _) = result
                    if (!response.isNullOrEmpty()) {
                        for (term in response){
                            terms.add(term)
                        }
                    }
                    callback(terms)
                }
        }

        fun search(productId: Int, query: String){
            Fuel.get(Pridetra.pridetraService, listOf("action" to "search", "product_id" to productId, "q" to query, "device" to "iphone", "lang_id" to language, "android"  to 1, "yt" to 1))
                .responseString {_, _, result ->
                    val(response, _) = result
                    // Set to the raw body, so observers parse it themselves; null means the
                    // request failed.
                    searchResponse.value = response
                }
        }

        fun getCategoryListings(productId: Int){
            // Device.iPhone selects the iphone listing action. Every other device value selects
            // the ipad one.
            val action = if (Pridetra.device == Device.iPhone) "iphone_category_listing" else "ipad_category_listing"
            val listings = mutableListOf<CategoryListing>()
            Fuel.get(Pridetra.pridetraService, listOf("action" to action, "product_id" to productId, "lang_id" to language, "android" to 1))
                .responseObject(CategoryListing.Deserializer()) { _, _, result ->
                    val (response, _) = result
                    if (!response.isNullOrEmpty()) {
                        for (cl in response) {
                            listings.add(cl)
                        }
                    }
                    // Always posts a list. An empty list stands for both a failed request and a
                    // product with no listings.
                    categoryListings.value = listings
                }
        }

        /**
         * Returns listings through a callback instead of LiveData. The name argument is passed
         * back unchanged so the caller can tell which request a response belongs to.
         */
        fun getCategoryListings(productId: Int, name: String, callback: (List<CategoryListing>, String)  -> Unit) {
            val action = if (Pridetra.device == Device.iPhone) "iphone_category_listing" else "ipad_category_listing"
            val listings = mutableListOf<CategoryListing>()
            Fuel.get(Pridetra.pridetraService, listOf("action" to action, "product_id" to productId, "lang_id" to language, "android" to 1))
                .responseObject(CategoryListing.Deserializer()) { _, _, result ->
                    val (response, _) = result
                    if (!response.isNullOrEmpty()) {
                        for (cl in response) {
                            listings.add(cl)
                        }
                    }
                    callback(listings, name)
                }
        }

        fun synchronizeScores(callback: (Boolean) -> Unit){
            // Each score stored locally gets its own POST. The callback therefore runs once per
            // score that gets a parsed reply, not once for the whole sync.
            val scores = RealmHelper().getAllGameScores()
            // With no stored scores no request is sent and the callback never runs.
            for (score in scores){
                // Every score is posted with using_romanization false. Its points go both in the
                // parameter list and in the body set below.
                Fuel.post(Pridetra.pridetraService + "?action=save_game_score", listOf("product_id" to Pridetra.product.product_id, "media_id" to score.videoID, "game_type" to score.game_type, "using_romanization" to false, "points" to score.score, "lang_id" to language, "yt" to 1, "android" to 1))
                    .body("points=" + score.score)
                    .responseString {_, _, result ->
                        val(response, _) = result
                        if (response != null && response != "false"){
                            val msgResponse = Gson().fromJson(response, MsgResponse::class.java)
                            if (msgResponse.success) {
                                // The local score is deleted by videoID only after the server
                                // reports success, so a failed post leaves the score for the next
                                // sync.
                                RealmHelper().removeGameScore(score.videoID)
                                callback(true)
                            }
                            else {
                                callback(false)
                            }
                        }
                    }
            }
        }

        fun getVocabulary(productId: Int, mediaId: Int, callback: (List<VocabularyCard>) -> Unit ){
            val vocabulary = mutableListOf<VocabularyCard>()
            Fuel.get(Pridetra.pridetraService, listOf("action" to "vocabulary_cards_for_media_id", "product_id" to productId, "media_id" to mediaId, "lang_id" to language, "yt" to 1, "android" to 1))
                .responseObject(VocabularyCard.DeserializeArray()) { _, _, result ->
                    val (response, _) = result
                    if (response != null) {
                        for (card in response) {
                            vocabulary.add(card)
                        }
                    }
                    // Always invoked, with an empty list when the request failed.
                    callback(vocabulary)
                }
        }

        fun getAssignments(productId: Int, callback: (Boolean, String)  -> Unit) {
            Fuel.get(Pridetra.pridetraService, listOf("action" to "assignments", "product_id" to productId, "device" to "iphone", "lang_id" to language, "yt" to 1, "android" to 1))
                .responseString {_, _, result ->
                    val(response, _) = result
                    if (response != null){
                        // The assignments body is passed on unparsed; the caller does the parsing.
                        // Failure is reported as false with an empty string.
                        callback(true, response)
                    }
                    else {
                        callback(false, "")
                    }
                }
        }

        fun lookUpWord(productId: Int, wordLangId: String, outputLangId: String, word: String, captionId: String, callback: (Boolean, String) -> Unit)
        {
            // full_html=1 asks for the rendered entry, which comes back in the response's
            // full_html field.
            Fuel.get(Pridetra.pridetraService, listOf("action" to "lookup_word", "product_id" to productId, "word_lang_id" to wordLangId, "output_lang_id" to outputLangId, "word" to word, "caption_id" to captionId, "full_html" to 1, "lang_id" to language, "yt" to 1, "android" to 1))
                .responseString { _, _, result ->
                    val (response, _) = result
                    if (response != null && response != "false") {
                        val responseData = Gson().fromJson(response, LookupResponse::class.java)
                        // A body that parses gives true and the HTML. A failed request or a
                        // "false" body gives false with "".
                        callback(true, responseData.full_html)
                    } else {
                        callback(false,"")
                    }
                }
        }

        fun setBookmark (mediaId: Int, item: MenuItem, callback: (Boolean, MenuItem) -> Unit) {
            // The same set_bookmark action is sent by removeBookmark. The callback result depends
            // on the bookmarked flag in the reply.
            Fuel.post(Pridetra.pridetraService + "?action=set_bookmark&yt=1&android=1&lang_id=" + language, listOf("media_id" to mediaId))
                .responseString { _, _, result ->
                    val (response, _) = result
                    if (response != null && response != "false"){
                        val data = Gson().fromJson(response, Bookmark::class.java)
                        // Reports true when the server says the media is now bookmarked. No
                        // callback runs when the request fails or the body is "false".
                        if (data.bookmarked) {
                            callback(true, item)
                        } else {
                            callback(false, item)
                        }
                    }
                }
        }

        fun removeBookmark(mediaId: Int, item: MenuItem, callback: (Boolean, MenuItem) -> Unit) {
            Fuel.post(Pridetra.pridetraService + "?action=set_bookmark&yt=1&android=1&lang_id=" + language, listOf("media_id" to mediaId))
                .responseString { _, _, result ->
                    val (response, _) = result
                    if (response != null && response != "false"){
                        val data = Gson().fromJson(response, Bookmark::class.java)
                        // The check is reversed from setBookmark: success here means the reply
                        // says the media is no longer bookmarked. The MenuItem is passed back so
                        // the caller can update that item.
                        if (!data.bookmarked) {
                            callback(true, item)
                        } else {
                            callback(false, item)
                        }
                    }
                }
         }

         fun log_video_start(mediaId: Int, callback: (Boolean, Int) -> Unit){
             Fuel.post(Pridetra.pridetraService + "?action=log_video_start&yt=1&android=1&lang_id=" + language, listOf("media_id" to mediaId))
                 .responseString { _, _, result ->
                     val (response, _) = result
                     if (response != null && response != "false") {
                         val videoLogResponse = Gson().fromJson(response, VideoLogResponse::class.java)
                         // The returned video_log_id is the id that update_pct_watched later
                         // needs. A failure reports 0.
                         callback(true, videoLogResponse.video_log_id)
                     } else {
                         callback(false, 0)
                     }
                 }
         }

        /**
         * video_log_id goes in the query string, while pct_watched and engagement_time are sent as
         * form parameters.
         */
        fun update_pct_watched(video_log_id:Int, pct_watched: Long, engagement_time:Long){
            Log.i(TAG, "update_pct_watched " + pct_watched)
            Fuel.post(Pridetra.pridetraService +
                    "?action=update_pct_watched&video_log_id=" +
                    video_log_id +
                    "&yt=1&android=1&lang_id=" +
                    language, listOf("pct_watched" to pct_watched, "engagement_time" to engagement_time))
                .responseString { _, _, result ->
                    val (response, _) = result
                    // The reply is parsed but nothing is reported back; the method has no
                    // callback.
                    if (response != null && response != "false") {
                        val recordsUpdatedResponse = Gson().fromJson(response, RecordsUpdatedResponse::class.java)
                    }
                }
        }

        /**
         * The callback runs only when a body other than "false" arrives. A failed request gives
         * the caller no answer.
         */
        fun send_user_password(email: String, callback: (MsgResponse) -> Unit){
            Fuel.get(Pridetra.pridetraService,
                listOf("action" to "send_user_password",
                        "email" to email,
                        "product_id" to Pridetra.product.product_id,
                        "lang_id" to language,
                        "android" to 1)
                )
                .responseString { _, _, result ->
                    val(response, _) = result
                    if (response != null && response != "false"){
                        val msgResponse = Gson().fromJson(response, MsgResponse::class.java)
                        callback(msgResponse)
                    }
                }
        }

        fun fetchRemoteGameWords(media_id: Int, callback: (Boolean, Gamewords) -> Unit){
            // Only action and media_id are sent; there is no product_id, lang_id or platform flag.
            Fuel.get(Pridetra.pridetraService,
                listOf("action" to "get_fitb_words",
                    "media_id" to media_id)
            )
                .responseString { _, _, result ->
                    val(response, _) = result
                    if (response != null && response != "false") {
                        val gamewords = Gson().fromJson(response, Gamewords::class.java)
                        if (gamewords.success){
                            callback(true, gamewords)
                        } else {
                            // Both the success=false case and a missing or "false" body give false
                            // with an empty Gamewords.
                            callback(false, Gamewords())
                        }
                    }
                    else {
                        callback(false, Gamewords())
                    }
                }
        }

        fun fetchRemoteDistractors(words: String, media_id: Int, romanization: Boolean, callback: (Boolean, List<Distractor>)-> Unit){
            Fuel.get(Pridetra.pridetraService,
                listOf("action" to "get_distractors",
                    "product_id" to Pridetra.product.product_id,
                    "words" to words,
                    "word_lang_id" to Pridetra.product.product_lang_id,
                    "romanization" to if (romanization) 1 else 0,
                    "media_id" to media_id)
            )
                .responseString {
                    _, _, result ->
                    when (result) {
                        is Result.Success -> {
                            val data = result.get()
                            Log.i("value", data)
                            // A TypeToken supplies the full List<Distractor> type, which Gson
                            // cannot get from a class literal because of type erasure.
                            val listType = object : TypeToken<List<Distractor>>() { }.type
                            val distractors = Gson().fromJson<List<Distractor>>(data, listType)
                            callback(true, distractors)
                        }
                        is Result.Failure -> {
                            Log.i("error", result.error.toString())
                            // A failed request reports false with an empty list, so the callback
                            // never receives null.
                            callback(false, mutableListOf())
                        }
                    }

                }

        }
    }
}
