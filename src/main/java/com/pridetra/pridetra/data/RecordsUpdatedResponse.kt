/*
 * Response body holding one boolean, records_updated, which defaults to false.
 */
package com.pridetra.pridetra.data

data class RecordsUpdatedResponse(
    val records_updated: Boolean = false
)
