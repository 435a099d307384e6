/*
 * Realm-stored game score; created_at defaults to creation time in epoch milliseconds.
 */
package com.pridetra.pridetra.data

import io.realm.RealmObject
import java.util.Date

open class GameScore(
    var videoID:Int = -1,
    var score:Int = 0,
    var created_at:Long = Date().time,
    var game_type:String = ""
) : RealmObject()
