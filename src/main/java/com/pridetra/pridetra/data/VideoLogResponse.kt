/*
 * Carries one video_log_id integer, which defaults to 0.
 */
package com.pridetra.pridetra.data

data class VideoLogResponse(
    val video_log_id: Int = 0
)
