package com.pridetra.pridetra.workers

/**
 * Key name for a sort order value; it equals the constant's name.
 */
const val SORT_ORDER = "SORT_ORDER"
