/*
 * Lists four sort choices, one of them NoOrder, as enum constants.
 */
package com.pridetra.pridetra.application

enum class SortOrder {
    NoOrder,
    DownloadDate,
    Duration,
    EpisodeName
}
