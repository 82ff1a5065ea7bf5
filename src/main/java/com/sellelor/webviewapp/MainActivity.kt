package com.sellelor.webviewapp

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.sellelor.webviewapp.ui.purchase.PopupHelper
import com.sellelor.webviewapp.ui.purchase.PremiumHelper

class MainActivity : Activity() {

    lateinit var webView: WebView
    lateinit var billingClient: BillingClient
    lateinit var premiumHelper: PremiumHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)

        PopupHelper(this, webView).getPremiumSplashAndShow(true)

        billingClient = BillingClient.newBuilder(this)
            .setListener { _, _ -> }
            .enablePendingPurchases()
            .build()
        premiumHelper = PremiumHelper(this, billingClient)
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    premiumHelper.getOneTimePurchaseList()
                    premiumHelper.queryPurchases(false)
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }
}
