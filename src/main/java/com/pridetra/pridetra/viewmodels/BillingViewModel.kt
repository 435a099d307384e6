/*
 * Exposes BillingRepository's subscription flag to the UI as a single read-only query.
 */
package com.pridetra.pridetra.viewmodels

import androidx.lifecycle.ViewModel
import com.pridetra.pridetra.repositories.BillingRepository

class BillingViewModel : ViewModel() {

    fun hasActiveSubscription() : Boolean {
        return BillingRepository.hasActiveSubscription
    }
}
