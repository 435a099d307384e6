/*
 * Hands the repository's search response LiveData straight through and starts no search itself.
 */
package com.pridetra.pridetra.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.pridetra.pridetra.repositories.PridetraRepository

class SearchViewModel() : ViewModel() {

    fun getSearchResponse() : LiveData<String> {
        return PridetraRepository.searchResponse
    }
}
