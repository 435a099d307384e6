/*
 * Declares the storage operations for game scores, media items, video data and the single product
 * record, which RealmHelper implements against Realm, so callers can depend on this type instead.
 */
package com.pridetra.pridetra.utils

import com.pridetra.pridetra.data.GameScore
import com.pridetra.pridetra.data.MediaItem
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.data.VideoData

interface RealmInterface {

    fun addGameScore(id: Int, type: String, points: Int)
    fun getGameScores(id: Int): List<GameScore>
    fun totalGameScores(): Int

    fun removeGameScores()
    fun removeGameScore(id: Int)


    fun addMediaItem(mediaItem: MediaItem)

    fun getMediaItem(media_id: Int): MediaItem?
    fun removeMediaItem(media_id: Int)
    fun mediaItemDownloaded(media_id: Int): Boolean
    fun getAllMediaItems(lang_id: String): List<MediaItem>


    fun addVideoData(data: VideoData)
    fun getVideoData(media_id: Int): VideoData?
    fun removeVideData(media_id: Int)

    fun addProduct(product: Product)

    fun getProduct(): Product?

    fun removeProduct()

    /**
     * Unlike getGameScores, returns scores for every video.
     */
    fun getAllGameScores(): List<GameScore>
}
