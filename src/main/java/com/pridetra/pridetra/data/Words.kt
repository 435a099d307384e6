/*
 * Pairs a list of indices with a list of words, both empty by default.
 */
package com.pridetra.pridetra.data

data class Words(
    val indices: List<Int> = listOf(),
    val words: List<String> = listOf()
)
