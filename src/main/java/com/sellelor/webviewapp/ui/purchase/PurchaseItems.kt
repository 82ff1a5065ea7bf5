package com.sellelor.webviewapp.ui.purchase

import com.google.gson.JsonParser

data class ColPurchaseItem(
    val productId: String,
    val type: String,
    val title: String,
    val price: String,
    val priceCurrencyCode: String
)

// Gson target of a subscription's product JSON.
data class SubscriptionItem(
    val productId: String? = null,
    val type: String? = null,
    val title: String? = null,
    val price: String? = null,
    val price_currency_code: String? = null
)

// Gson target of a purchase JSON.
data class PremiumPackage(
    val productId: String? = null,
    val title: String? = null,
    val price: String? = null,
    val price_currency_code: String? = null
)

fun getProductIdFromOriginalJson(json: String): String =
    JsonParser.parseString(json).asJsonObject.get("productId").asString
