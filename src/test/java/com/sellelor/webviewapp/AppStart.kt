package com.sellelor.webviewapp

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import android.widget.TextView
import com.sellelor.webviewapp.api_service.popupApiUrl
import com.sellelor.webviewapp.app.ColorApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Starts the app: MainActivity under Robolectric with the popup API given by -DpopupApi, then
// prints what the popup shows and saves it as target/app-start.png.
// mvn test -Dtest=AppStart -DpopupApi=http://127.0.0.1:8000/
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() {
        System.getProperty("popupApi")?.let { popupApiUrl = it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { shownDialog() != null }
        val dialog = shownDialog() ?: return println("No popup shown from $popupApiUrl")
        idleUntil(50) { dialog.findViewById<ImageView>(R.id.imgBanner)!!.drawable != null }
        println("Popup message: " + dialog.findViewById<TextView>(R.id.tvPremiumText)!!.text)
        println("Popup button: " + dialog.findViewById<TextView>(R.id.textButton)!!.text)
        println("Ads shown: " + ColorApp.appPref.ads)
        val view = dialog.window!!.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/app-start.png")
    }
}
