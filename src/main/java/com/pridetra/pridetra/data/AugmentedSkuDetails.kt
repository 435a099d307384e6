/*
 * Holds one SKU's details and a canPurchase flag; sku, the only non-null string, is marked
 * PrimaryKey.
 */
package com.pridetra.pridetra.data

import io.realm.annotations.PrimaryKey

data class AugmentedSkuDetails(
    val canPurchase: Boolean,
    @PrimaryKey val sku: String,
    val type: String?,
    val price: String?,
    val title: String?,
    val description: String?,
    val originalJson: String?
)
