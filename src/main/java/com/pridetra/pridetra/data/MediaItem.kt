/*
 * Holds one media record that can be stored in Realm, keyed by media_id, and passed around as
 * Serializable, and supplies two Fuel deserializers that turn a JSON response body into records
 * with Gson. Response text goes to DeserializeArray or DeserializeItem, and Gson fills the fields
 * to give MediaItem instances.
 */
package com.pridetra.pridetra.data

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. Realm and
 * Gson can use it, and any JSON key that is absent keeps the default shown here.
 */
open class MediaItem (
    @PrimaryKey var media_id : Int = 0,
    var segment : Int = 0,
    var episode_name: String = "",
    var program_name : String = "",
    var difficulty : Int = 0,
    var rating : Int = 0,
    var episode_id : Int = 0,
    var duration : Int = 0,
    var lang_id : String = "",
    var created_at : Int = 0,
    var primary_color : String = "",
    var is_demo: Boolean = false,
    var is_tutorial: Boolean = false,
    var is_bookmarked : Boolean = false,
    var vocabulary_available : Boolean = false,
    var time_in : Double = 0.0,
    var time_out : Double = 0.0,
    var source : String = "",
    var source_id : String = "",
    var country : String = "",
    var max_segment : Int = 0,
    var primary_category : String = "",
    var last_watched : Long = 0,
    var previous_media_id : Int = 0,
    var next_media_id : Int = 0,
    var is_watched: Boolean = false,
    var download_allowed : Boolean = false,
    var is_music: Boolean = false,
    var img_thumb_url : String = "",
    var img_cover_url : String = "",
    var img_medium_url : String = "",
    var img_720p_url : String = "",
    var mediabook_url : String = "",
    var video_url : String = "",
    var video_hd_url : String = "",
    var difficulty_label : String = "",
    var watched_label : String = "",
    var downloadDate : Long = 0

) : RealmObject(), Serializable {

    //deserialize media item list
    class DeserializeArray : ResponseDeserializable<Array<MediaItem>> {
        /**
         * Gson matches JSON keys to these field names exactly, so the snake_case names must stay
         * as they are. A JSON array such as [{"media_id":5}] gives one item with media_id 5.
         */
        override fun deserialize(content: String): Array<MediaItem> = Gson().fromJson(content, Array<MediaItem>::class.java)
    }

    //deserialize single item
    class DeserializeItem : ResponseDeserializable<MediaItem> {
        /**
         * Works like DeserializeArray but expects one JSON object instead of an array.
         */
        override fun deserialize(content: String): MediaItem = Gson().fromJson(content, MediaItem::class.java)
    }
}
