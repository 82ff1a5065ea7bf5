package com.sellelor.webviewapp.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import android.widget.Toast
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.concurrent.thread

fun Context.toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

// Loads the image off the main thread and shows it on the main thread; a failed load leaves the view as it is.
fun ImageView.setImageFromUrl(url: String) {
    thread {
        try {
            OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { response ->
                val bitmap = BitmapFactory.decodeStream(response.body()!!.byteStream())
                if (bitmap != null) post { setImageBitmap(bitmap) }
            }
        } catch (e: Exception) {
        }
    }
}
