/*
 * Wraps every read and write of game scores, media items, video data and the product record in the
 * default Realm, opening a fresh instance per call and closing it before returning, so no Realm
 * state is held between calls. Reads return unmanaged copies made with copyFromRealm, which stay
 * usable after the instance closes. Score writes and all deletes commit synchronously on the
 * calling thread. Media item, video data and product writes are queued with
 * executeTransactionAsync and may land after the method returns. Rows are matched by media_id or
 * videoID, and the product by a fixed key value of 1.
 */
package com.pridetra.pridetra.utils

import com.pridetra.pridetra.data.GameScore
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.data.VideoData

import io.realm.Realm
import io.realm.Sort
import io.realm.kotlin.where

/**
 * Holds no fields, so one instance can be shared and each call stands alone.
 */
class RealmHelper : RealmInterface {

    override fun addGameScore(id: Int, type: String, points: Int) {
        // use closes the instance even if the transaction throws, and Realm cancels the write in
        // that case.
        val realm = Realm.getDefaultInstance()
        realm.use {
            // The write runs on this thread, so a read made straight after (the score sync) sees
            // the score.
            it.executeTransaction(Realm.Transaction { transactionRealm ->
                val score = GameScore()
                score.videoID = id
                score.game_type = type
                score.score = points
                transactionRealm.insert(score)
            })
        }
    }


    override fun getGameScores(id: Int): List<GameScore> {
        val realm = Realm.getDefaultInstance()

        return try {
            // Only scores whose videoID equals id match; an id with no scores gives an empty list.
            val result = realm.where<GameScore>().equalTo("videoID", id).findAll()
            // newest scores first
            realm.copyFromRealm(result.sort("created_at", Sort.DESCENDING))
        } finally {
            // Closing comes after copyFromRealm because managed results become invalid once the
            // instance is closed.
            realm.close()
        }
    }

    override fun getAllGameScores(): List<GameScore> {
        val realm = Realm.getDefaultInstance()

        return try {
            val result = realm.where<GameScore>().findAll()
            realm.copyFromRealm(result)
        } finally {
            realm.close()
        }
    }

    override fun totalGameScores(): Int {

        val realm = Realm.getDefaultInstance()
        return try {
            // Counts rows across every video, not per id, and reads the size before the finally
            // block closes the instance.
            realm.where<GameScore>().findAll().size
        } finally {
            realm.close()
        }

    }

    override fun removeGameScores() {
        val realm = Realm.getDefaultInstance()
        try {
            val results = realm.where<GameScore>().findAll()
            // The query runs outside the transaction, but the delete must run inside one because
            // Realm rejects writes outside a transaction.
            realm.executeTransaction { results.deleteAllFromRealm() }
        } finally {
            realm.close()
        }
    }

    override fun removeGameScore(id: Int) {
        val realm = Realm.getDefaultInstance()
        try {
            // Removes every score stored for this video, not just one row.
            val results = realm.where<GameScore>().equalTo("videoID", id).findAll()
            realm.executeTransaction { results.deleteAllFromRealm() }
        } finally {
            realm.close()
        }
    }

    override fun addMediaItem(mediaItem: MediaItem) {
        val realm = Realm.getDefaultInstance()

        realm.use {

            // Looked up on the calling thread before the write is queued; an existing item with
            // the same media_id makes the call do nothing.
            val item = it.where<MediaItem>().equalTo("media_id", mediaItem.media_id).findFirst()

            if (item == null) {

                // The insert runs on a background Realm, so a read made right after this method
                // returns may not see it yet.
                it.executeTransactionAsync(Realm.Transaction { bgRealm ->
                    bgRealm.insert(mediaItem)
                })
            }

        }

    }


    override fun getMediaItem(media_id: Int): MediaItem? {

        val realm = Realm.getDefaultInstance()
        var item: MediaItem? = null

        realm.use {

            // A missing id yields null; otherwise the copy is taken while the instance is still
            // open.
            val media = it.where<MediaItem>().equalTo("media_id", media_id).findFirst()
            item = if (media != null) {
                it.copyFromRealm(media)
            } else null

        }

        return item
    }

    override fun removeMediaItem(media_id: Int) {
        val realm = Realm.getDefaultInstance()
        try {
            val results = realm.where<MediaItem>().equalTo("media_id", media_id).findAll()
            realm.executeTransaction { results.deleteAllFromRealm() }
        } finally {
            realm.close()
        }
    }

    override fun mediaItemDownloaded(media_id: Int): Boolean {
        val realm = Realm.getDefaultInstance()
        return try {
            val media = realm.where<MediaItem>().equalTo("media_id", media_id).findFirst()
            // True as soon as one row with this media_id exists; no other field is checked.
            media != null

        } finally {
            realm.close()
        }
    }

    override fun getAllMediaItems(lang_id: String): List<MediaItem> {
        val realm = Realm.getDefaultInstance()
        return try {
            // Exact match on lang_id; no match gives an empty list.
            val array = realm.where<MediaItem>().equalTo("lang_id", lang_id).findAll()

            realm.copyFromRealm(array)

        } finally {
            realm.close()
        }
    }


    override fun addVideoData(data: VideoData) {
        val realm = Realm.getDefaultInstance()
        realm.use {

            // Same skip-if-present rule as addMediaItem: an existing VideoData with this media_id
            // leaves the store untouched and the passed data is dropped.
            val videoData = it.where<VideoData>().equalTo("media_id", data.media_id).findFirst()

            if (videoData == null) {

                it.executeTransactionAsync(Realm.Transaction { bgRealm ->
                    bgRealm.insert(data)
                })
            }

        }
    }

    override fun getVideoData(media_id: Int): VideoData? {

        val realm = Realm.getDefaultInstance()
        var data: VideoData? = null

        realm.use {

            val videoData = it.where<VideoData>().equalTo("media_id", media_id).findFirst()

            data = if (videoData != null) {
                it.copyFromRealm(videoData)
            } else null

        }

        return data
    }

    override fun removeVideData(media_id: Int) {
        val realm = Realm.getDefaultInstance()
        try {
            // Deletes only VideoData rows for the id; a MediaItem with the same media_id stays
            // stored.
            val results = realm.where<VideoData>().equalTo("media_id", media_id).findAll()
            realm.executeTransaction { results.deleteAllFromRealm() }
        } finally {
            realm.close()
        }
    }

    override fun addProduct(product: Product) {

        val realm = Realm.getDefaultInstance()

        realm.use {
            // insertOrUpdate writes even when a product is already stored, unlike the add methods
            // above that skip existing ids.
            it.executeTransactionAsync(Realm.Transaction { bgRealm ->
                bgRealm.insertOrUpdate(product)
            })
        }

    }


    override fun getProduct(): Product? {
        val realm = Realm.getDefaultInstance()

        var product: Product? = null

        realm.use {

            // Only the product whose productKey is 1 is read; any other stored product is ignored
            // here.
            val value = it.where<Product>().equalTo("productKey", 1).findFirst()

            product = if (value != null) {
                it.copyFromRealm(value)
            } else {
                null
            }

        }

        return product
    }

    override fun removeProduct() {

        val realm = Realm.getDefaultInstance()

        try {
            // Matches product_id equal to 1 and deletes every such row.
            val results = realm.where<Product>().equalTo("product_id", 1).findAll()
            realm.executeTransaction { results.deleteAllFromRealm() }
        } finally {
            realm.close()
        }
    }

}
