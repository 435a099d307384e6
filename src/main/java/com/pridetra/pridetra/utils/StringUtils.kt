/*
 * Strips accents by decomposing text to NFD and deleting the combining marks, so é becomes e.
 */
package com.pridetra.pridetra.utils

import java.text.Normalizer

private val REGEX_UNACCENT = Regex("\\p{InCombiningDiacriticalMarks}+")

fun CharSequence.unAccent(): String {
    val temp = Normalizer.normalize(this, Normalizer.Form.NFD)
    return REGEX_UNACCENT.replace(temp, "")
}
