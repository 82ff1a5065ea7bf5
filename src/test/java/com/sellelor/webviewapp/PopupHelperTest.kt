package com.sellelor.webviewapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.sellelor.webviewapp.api_service.getMainApiRequestParams
import com.sellelor.webviewapp.api_service.popupApiUrl
import com.sellelor.webviewapp.app.ColorApp
import com.sellelor.webviewapp.ui.purchase.PopupHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PopupHelperTest {
    private val server = MockWebServer()
    private var body = ""
    private lateinit var activity: MainActivity

    private fun splash(fragment: String = "http://cookbook-site.example/premium", unlimited: String = "false") =
        """{"splashes":[{"button":"Get it","fragment":"$fragment","image":"${server.url("/banner.png")}",
        "message":"Go premium","translate":0,"type":"premium","unlimited":"$unlimited"}],"showAds":false}"""

    @Before
    fun startServer() {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/banner.png")
                    MockResponse().setBody(Buffer().write(File("stubs/popup-api/banner.png").readBytes()))
                else MockResponse().setBody(body)
        })
        server.start()
        popupApiUrl = server.url("/").toString()
    }

    @After
    fun stopServer() = server.shutdown()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { activity = it }

    // Waits until the response has come and had time to show a dialog; true if a new one shows.
    private fun launchAndShows(): Boolean {
        val shown = ShadowDialog.getShownDialogs().size
        launch()
        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS))
        return idleUntil(100) { ShadowDialog.getShownDialogs().size > shown && shownDialog() != null }
    }

    @Test
    fun appStartsWithWebViewAndBilling() {
        body = splash()
        launch()
        assertTrue(activity.application is ColorApp)
        assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) === activity.webView)
        val purchases = activity.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)
        assertEquals("[]", purchases.getString("purchaseProductsList", null))
        assertFalse(purchases.getBoolean("fullPurchased", true))
    }

    @Test
    fun fetchesAndShowsTheFirstSplash() {
        body = splash()
        launch()
        assertTrue(idleUntil { shownDialog() != null })
        assertEquals("/splash.php" + getMainApiRequestParams(), server.takeRequest().path)
        val dialog = shownDialog()!!
        assertEquals("Go premium", dialog.findViewById<TextView>(R.id.tvPremiumText)!!.text.toString())
        assertEquals("Get it", dialog.findViewById<TextView>(R.id.textButton)!!.text.toString())
        assertTrue(idleUntil { dialog.findViewById<ImageView>(R.id.imgBanner)!!.drawable != null })
        assertEquals("/banner.png", server.takeRequest().path)
    }

    @Test
    fun onceSplashShowsOnceAndUnlimitedAlways() {
        body = splash()
        assertTrue(launchAndShows())
        shownDialog()!!.dismiss()
        assertFalse(launchAndShows())
        body = splash(unlimited = "true")
        assertTrue(launchAndShows())
        shownDialog()!!.dismiss()
        assertTrue(launchAndShows())
    }

    @Test
    fun offerTapBuysPremiumOrOpensLink() {
        body = splash(unlimited = "true")
        launch()
        assertTrue(idleUntil { shownDialog() != null })
        shownDialog()!!.findViewById<View>(R.id.btnClickGetOffer)!!.performClick()
        assertEquals("buyCategory();", shadowOf(activity.webView).lastEvaluatedJavascript)
        assertNull(shownDialog())

        body = splash(fragment = "https://offers.example/deal", unlimited = "true")
        launch()
        assertTrue(idleUntil { shownDialog() != null })
        shownDialog()!!.findViewById<View>(R.id.rootView)!!.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("https://offers.example/deal"), intent.data)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_DOCUMENT != 0)
    }

    @Test
    fun showAdsIsStoredUnlessSplashesFailToParse() {
        body = """{"splashes":"none","showAds":false}"""
        assertFalse(launchAndShows())
        assertTrue(ColorApp.appPref.ads)

        body = splash()
        PopupHelper(activity, activity.webView).getPremiumSplashAndShow(false)
        assertTrue(idleUntil { !ColorApp.appPref.ads })
        assertFalse(idleUntil(20) { shownDialog() != null })
    }
}
