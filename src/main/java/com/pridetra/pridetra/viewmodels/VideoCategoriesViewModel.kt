/*
 * Starts loading the category listings for the current product as the model is created, and
 * exposes the repository's listings LiveData.
 */
package com.pridetra.pridetra.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pridetra.pridetra.application.Pridetra
import com.pridetra.pridetra.data.CategoryListing
import com.pridetra.pridetra.repositories.PridetraRepository

class VideoCategoriesViewModel : ViewModel() {

    private lateinit var categoryListings: MutableLiveData<List<CategoryListing>>

    init {
        // Pridetra.product must already be set when this model is created.
        loadCategoryListings(Pridetra.product.product_id)
    }

    fun loadCategoryListings(productId: Int) {
        PridetraRepository.getCategoryListings(Pridetra.product.product_id)
        // Because init already assigned this field, the lateinit field is set before
        // getCategoryListings can be called. It is the repository's own object.
        categoryListings = PridetraRepository.categoryListings
    }

    fun getCategoryListings() : LiveData<List<CategoryListing>> {
        return categoryListings
    }
}
