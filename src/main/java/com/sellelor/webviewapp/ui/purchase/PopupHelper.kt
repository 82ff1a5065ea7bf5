/*
 * Fetches a JSON list of promotional splash entries from a remote endpoint and can show the first
 * entry as a dialog over the WebView. getPremiumSplashAndShow builds a Retrofit client and
 * requests the splash URL asynchronously. In the callback it parses the "splashes" array into
 * PremiumSplash objects, passes them to showPremiumPopup, then saves the "showAds" flag in the app
 * preferences. showPremiumPopup reads sharedPreferences, which only getPremiumSplashAndShow
 * assigns, so it must run after that method. A dismissed non-unlimited dialog sets a stored flag
 * that suppresses later non-unlimited popups.
 */
package com.sellelor.webviewapp.ui.purchase

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Handler
import android.util.Log
import android.view.Window
import android.view.WindowManager
import android.webkit.WebView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.sellelor.webviewapp.R
import com.sellelor.webviewapp.api_service.getMainApiRequestParams
import com.sellelor.webviewapp.api_service.popupApiUrl
import com.sellelor.webviewapp.app.ColorApp
import com.sellelor.webviewapp.utils.setImageFromUrl

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Url

class PopupHelper(val mContext: Context, val webview: WebView) {

    val TAG = "PopupHelperTag"
    private val SHARED_KEY_IS_PREMIUM_SHOWN = "isPopupAlreadyShown"
    lateinit var sharedPreferences: SharedPreferences

    /**
     * Gson fills these fields by name from each array element. Here only button, fragment, image,
     * message and unlimited are read, and unlimited is a string compared against "true".
     */
    data class PremiumSplash(
        val button: String,
        val fragment: String,
        val image: String,
        val message: String,
        val translate: Int,
        val type: String,
        val unlimited: String
    ) : Serializable

    interface PopupService {
        @GET
        fun getDataObject(
            @Url url: String
        ): Call<JsonObject>
    }

    /**
     * With showSplash false the list is still parsed and the ads flag is still updated, but no
     * dialog is built.
     */
    fun getPremiumSplashAndShow(showSplash: Boolean) {
        try {
            // Assigned before the request is enqueued, so the lateinit field is set by the time
            // the callback calls showPremiumPopup.
            sharedPreferences = mContext.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE)
            val splashUrl = popupApiUrl + "splash.php" + getMainApiRequestParams()
            Log.e(TAG, splashUrl)
            val retrofit = Retrofit.Builder()
                .baseUrl(popupApiUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            retrofit.create(PopupService::class.java)
                .getDataObject(splashUrl)
                .enqueue(object : Callback<JsonObject> {
                    override fun onResponse(
                        call: Call<JsonObject>,
                        response: Response<JsonObject>
                    ) {
                        Log.e(TAG, response.body().toString())
                        if (response.body() != null) {
                            try {
                                // A missing or non-array "splashes" value throws here and lands in
                                // the catch below.
                                val splashJsonArray = response.body()!!.get("splashes").asJsonArray
                                val gson = Gson()
                                val type = object : TypeToken<ArrayList<PremiumSplash>>(){}.type
                                val listSplash: ArrayList<PremiumSplash> =
                                    gson.fromJson(splashJsonArray, type)
                                if (showSplash)
                                    showPremiumPopup(listSplash)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Log.e(TAG, e.message!!)
                                // Returning here skips the showAds update, so a bad splash payload
                                // also leaves the ads preference unchanged.
                                return
                            }

                            try {
                                // A missing or non-boolean showAds is silently ignored and keeps
                                // the previous ColorApp.appPref.ads value.
                                val showAds = response.body()!!.get("showAds").asBoolean
                                ColorApp.appPref.ads = showAds
                            } catch (e: Exception) {
                            }
                        }
                    }

                    // Network or parse failures are only logged, with no retry and no change to
                    // preferences.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Log.e(TAG, t.message.toString())
                    }
                })
        } catch (e: Exception) {
        }
    }

    /**
     * Only the first entry is used, so the list must be non-empty; the check below runs outside
     * the try block.
     */
    fun showPremiumPopup(listSplash: ArrayList<PremiumSplash>) {
        // Non-unlimited popups are shown only once
        if (listSplash[0].unlimited != "true") {
            // For example, unlimited "false" with the flag already true returns before any dialog
            // is built, while unlimited "true" skips this check entirely.
            if (sharedPreferences.getBoolean(SHARED_KEY_IS_PREMIUM_SHOWN, false))
                return
        }
        try {
            val dialog = Dialog(mContext)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(R.layout.popup_premium_splash_01)

            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

            val imgBanner = dialog.findViewById<ImageView>(R.id.imgBanner)
            val tvPremiumText = dialog.findViewById<TextView>(R.id.tvPremiumText)
            val btnClickGetOffer = dialog.findViewById<CardView>(R.id.btnClickGetOffer)
            val textButton = dialog.findViewById<TextView>(R.id.textButton)
            val rootView = dialog.findViewById<RelativeLayout>(R.id.rootView)

            imgBanner.setImageFromUrl(listSplash[0].image)
            tvPremiumText.text = listSplash[0].message
            textButton.text = listSplash[0].button

            // A tap anywhere on the root layout acts like a tap on the offer button.
            rootView.setOnClickListener { btnClickGetOffer.callOnClick() }

            btnClickGetOffer.setOnClickListener {
                val fragment = listSplash[0].fragment
                // This check must come before the generic "http" branch because this link also
                // contains "http". It runs buyCategory() in the page and closes the dialog, while
                // other links leave the dialog open.
                if (fragment.contains("http://cookbook-site.example/premium")) {
                    webview.evaluateJavascript("buyCategory();", null)
                    dialog.dismiss()
                } else if (fragment.contains("http")) {
                    val uri: Uri = Uri.parse(listSplash[0].fragment)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // These flags open the link in a separate document task that is not kept in
                    // history.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        mContext.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        try {
                            mContext.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(listSplash[0].fragment)
                                )
                            )
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            // Only non-unlimited popups record the flag, so an unlimited popup can appear on every
            // call.
            dialog.setOnDismissListener {
                try {
                    if (listSplash[0].unlimited != "true")
                        sharedPreferences.edit().putBoolean(SHARED_KEY_IS_PREMIUM_SHOWN, true)
                            .apply()
                } catch (e: Exception) {
                }
            }
            // Shows the dialog after 1000 ms, and only if the activity is not finishing. If
            // mContext is not an Activity, the cast throws, the exception is swallowed and the
            // dialog never appears.
            Handler().postDelayed({
                try {
                    if (!(mContext as Activity).isFinishing)
                        dialog.show()
                } catch (e: Exception) {
                }
            }, 1000)

        } catch (e: Exception) {
        }
    }

}
