/*
 * Receives the term of a search row that the user clicked.
 */
package com.pridetra.pridetra.adapters

interface SearchTermInteractionListener {
    fun onSearchTermInteraction(term: String)
}
