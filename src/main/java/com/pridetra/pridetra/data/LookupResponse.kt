/*
 * Word lookup result holding the word, success flag and full HTML.
 */
package com.pridetra.pridetra.data

data class LookupResponse(val word:String = "", val success:Boolean = false, val full_html:String = "")
