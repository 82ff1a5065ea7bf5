package com.sellelor.webviewapp.utils

import android.content.Context

class AppPref(context: Context) {
    private val prefs = context.getSharedPreferences("app_pref", Context.MODE_PRIVATE)

    var ads: Boolean
        get() = prefs.getBoolean("ads", true)
        set(value) = prefs.edit().putBoolean("ads", value).apply()
}
