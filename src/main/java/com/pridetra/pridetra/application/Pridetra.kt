package com.pridetra.pridetra.application

import android.app.Application

import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.workers.MainActivity

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.exceptions.RealmMigrationNeededException

class Pridetra : Application() {

    companion object {
        val ANDROID = "Android"
        const val ACCENTS = "Accents"
        const val GAMELEVEL = "GameLevel"
        const val TILES = "Tiles"
        const val SETTINGS = "VocabularySettings"
        const val TIMER = "Timer"
        var showSubscribeLayout = false
        var product = Product()
        /**
         * A val, so every reader sees iPhone for the process lifetime.
         */
        val device = Device.iPhone
        var mainActivity: MainActivity? = null
        /**
         * The system property "pridetra.service" (a base URL such as "http://127.0.0.1:8765") points
         * these three at another server, for example the stand-in in stubs/service.
         */
        val pridetraService = System.getProperty("pridetra.service", "https://pridetra.com") + "/ios_service.php"
        val freeVideosUrl = System.getProperty("pridetra.service", "https://www.pridetra.com") + "/ios_service.php?action=free_video_list"
        val featuredVideosUrl = System.getProperty("pridetra.service", "https://www.pridetra.com") + "/ios_service.php?action=featured_video_list"
        /**
         * Stored lowercase, so a case-sensitive match would miss capitalised input.
         */
        val FORBIDDEN_WORDS: List<String> =
                     listOf(
                         "pridetra",
                         "slow",
                         "loop",
                         "show",
                         "pause",
                         "play",
                         "hide",
                         "review",
                         "vocabulary",
                         "games",
                         "back",
                         "video",
                         "multiple",
                         "choice")
        var loginRequest = false

    }

    override fun onCreate() {
        super.onCreate()
        try {
           // Must run before any Realm configuration or instance is built.
           Realm.init(this)
            // A schema change wipes ybl.realm rather than migrating it, losing stored data.
            val config = RealmConfiguration.Builder()
                .name("ybl.realm")
                .deleteRealmIfMigrationNeeded() // this will delete the db if your model file is changed.
                .build()
            // Opened only to check the schema at startup, and closed at once.
            Realm.getInstance(config).close()
        } catch (migration: RealmMigrationNeededException) {
            // Uses the default configuration, not ybl.realm.
            Realm.getDefaultInstance().close()
        }
	}
}
