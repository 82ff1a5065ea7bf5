package com.sellelor.webviewapp.utils

import android.content.Context
import com.google.gson.Gson
import com.sellelor.webviewapp.ui.purchase.ColPurchaseItem
import com.sellelor.webviewapp.ui.purchase.SubscriptionItem

class PurchasePref(context: Context) {
    private val prefs = context.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)

    fun setPurchaseProductsList(list: List<ColPurchaseItem>) = putJson("purchaseProductsList", list)

    fun setPurchasedItemList(list: List<ColPurchaseItem>) = putJson("purchasedItemList", list)

    fun setSubscriptionsList(list: List<SubscriptionItem>) = putJson("subscriptionsList", list)

    fun setFullPurchased(purchased: Boolean) = prefs.edit().putBoolean("fullPurchased", purchased).apply()

    private fun putJson(key: String, list: List<Any>) = prefs.edit().putString(key, Gson().toJson(list)).apply()
}
