package com.sellelor.webviewapp.app

import android.app.Application
import com.sellelor.webviewapp.utils.AppPref

class ColorApp : Application() {

    companion object {
        lateinit var appPref: AppPref
    }

    override fun onCreate() {
        super.onCreate()
        appPref = AppPref(this)
    }
}
