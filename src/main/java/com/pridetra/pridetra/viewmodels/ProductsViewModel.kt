/*
 * Requests the product list as soon as the model is created and publishes whatever the repository
 * reports.
 */
package com.pridetra.pridetra.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.pridetra.pridetra.data.Product
import com.pridetra.pridetra.repositories.PridetraRepository

class ProductsViewModel: ViewModel() {

    var products = MutableLiveData<List<Product>?>()

    init {
        getProducts()
    }

    fun getProducts(){
        PridetraRepository.getProducts(::result)
    }

    fun result(result: Boolean, products: List<Product>?) {

        // On a failure or a null list, an empty list is published instead. So after each callback,
        // observers get a non-null list.
        if(result && products != null)
            this.products.value = products
        else
            this.products.value = ArrayList()

    }
}
