/*
 * Keeps one process-wide subscription flag in a mutable companion field, initially false.
 */
package com.pridetra.pridetra.repositories

class BillingRepository {
    companion object {
        var hasActiveSubscription: Boolean = false
    }
}
