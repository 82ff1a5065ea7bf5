package com.sellelor.webviewapp.utils

import android.content.Context
import com.google.gson.Gson

data class PremiumIds(val monthly: String? = null, val sixMonth: String? = null)

class ApiPref(context: Context) {
    private val prefs = context.getSharedPreferences("api_pref", Context.MODE_PRIVATE)

    var premiumIds: PremiumIds
        get() = Gson().fromJson(prefs.getString("premiumIds", null), PremiumIds::class.java) ?: PremiumIds()
        set(value) = prefs.edit().putString("premiumIds", Gson().toJson(value)).apply()
}
