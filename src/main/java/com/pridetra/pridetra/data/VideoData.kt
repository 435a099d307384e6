/*
 * Stores caption JSON for each media id as a Realm object keyed by media_id.
 */
package com.pridetra.pridetra.data

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class VideoData(@PrimaryKey var media_id: Int = 0,
                     var captionDataJson: String = "") : RealmObject()
