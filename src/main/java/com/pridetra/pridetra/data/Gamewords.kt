/*
 * Bundles random and all words as Words, plus a success flag.
 */
package com.pridetra.pridetra.data

data class Gamewords (val random_words: Words = Words(), val all_words: Words = Words(), val success:Boolean = false)
