/*
 * Contract for app fragments: a fixed name plus a settable toolbar title.
 */
package com.pridetra.pridetra.workers

import com.pridetra.pridetra.application.FragmentName

interface PridetraFragment {

    val fragmentName: FragmentName

    var toolbarTitle: String
}
