@file:JvmName("MainActivityKt")

package com.pridetra.pridetra.workers

private const val TAG = "MainActivity"
/**
 * Resolves to "MainActivity Subscription"; TAG itself stays private.
 */
const val TAG_SUBSCRIPTION = "$TAG Subscription"
