package com.sellelor.webviewapp

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.google.gson.JsonParser
import com.jakewharton.processphoenix.ProcessPhoenix
import com.sellelor.webviewapp.utils.ApiPref
import com.sellelor.webviewapp.utils.PremiumIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumHelperTest {
    private lateinit var activity: MainActivity
    private val store get() = activity.billingClient
    private val helper get() = activity.premiumHelper
    private val prefs get() = activity.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE)

    private val lifetime =
        """{"productId":"lifetime_coloring","type":"inapp","price":"4,99 €","price_currency_code":"EUR","title":"Lifetime"}"""

    private fun subscription(id: String) =
        """{"productId":"$id","type":"subs","price":"1,99 €","price_currency_code":"EUR","title":"$id","offerTokens":["$id-1","$id-2"]}"""

    private fun stored(key: String) = JsonParser.parseString(prefs.getString(key, null)).asJsonArray.map { it.asJsonObject }

    private fun restarted() = shadowOf(activity).nextStartedActivity?.component?.className == ProcessPhoenix::class.java.name

    @Before
    fun launch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun storesTheFullVersionProduct() {
        store.addProduct(lifetime)
        helper.getOneTimePurchaseList()
        val item = stored("purchaseProductsList").single()
        assertEquals("lifetime_coloring", item.get("productId").asString)
        assertEquals("4,99 €", item.get("price").asString)
        assertEquals("EUR", item.get("priceCurrencyCode").asString)
    }

    @Test
    fun launchesTheFullVersionFlowOnlyWhenSold() {
        helper.checkAndLaunchIap()
        helper.checkAndLaunchIapOld()
        assertTrue(store.launchedFlows.isEmpty())

        store.addProduct(lifetime)
        helper.checkAndLaunchIap()
        assertEquals("lifetime_coloring", store.launchedFlows[0].productDetailsParamsList[0].productDetails.productId)
        helper.checkAndLaunchIapOld()
        assertEquals(lifetime, store.launchedFlows[1].skuDetails!!.originalJson)
    }

    @Test
    fun launchesASubscriptionWithItsFirstOffer() {
        store.addProduct(subscription("premium_monthly"))
        helper.checkAndLaunchSubs("premium_monthly")
        assertEquals("premium_monthly-1", store.launchedFlows.single().productDetailsParamsList[0].offerToken)
    }

    @Test
    fun restoresTheFullVersionOnlyWhenPurchased() {
        store.addPurchase(BillingClient.ProductType.INAPP, """{"productId":"lifetime_coloring","purchaseState":2}""")
        helper.queryPurchases(true)
        assertFalse(prefs.getBoolean("fullPurchased", true))
        assertEquals("No purchase found", ShadowToast.getTextOfLatestToast())
        assertFalse(restarted())

        store.addPurchase(BillingClient.ProductType.INAPP, """{"productId":"lifetime_coloring"}""")
        helper.queryPurchases(true)
        assertTrue(prefs.getBoolean("fullPurchased", false))
        assertEquals("lifetime_coloring", stored("purchasedItemList").single().get("productId").asString)
        assertEquals("Purchase restored", ShadowToast.getTextOfLatestToast())
        assertTrue(restarted())
    }

    @Test
    fun storesTheSubscriptionsThatApiPrefNames() {
        ApiPref(activity).premiumIds = PremiumIds("premium_monthly", "premium_six_month")
        listOf("premium_monthly", "premium_six_month", "premium_yearly").forEach { store.addProduct(subscription(it)) }
        helper.getSubscriptions()
        assertEquals(listOf("premium_monthly", "premium_six_month"),
            stored("subscriptionsList").map { it.get("productId").asString })
    }

    @Test
    fun restoresOwnedSubscriptions() {
        helper.querySubSubscriptions(true)
        assertNull(prefs.getString("purchasedItemList", null))
        assertFalse(restarted())

        store.addPurchase(BillingClient.ProductType.SUBS,
            """{"productId":"premium_monthly","title":"Monthly","price":"1,99 €","price_currency_code":"EUR"}""")
        helper.querySubSubscriptions(true)
        val item = stored("purchasedItemList").single()
        assertEquals("premium_monthly", item.get("productId").asString)
        assertEquals("subs", item.get("type").asString)
        assertEquals("Purchase restored", ShadowToast.getTextOfLatestToast())
        assertTrue(restarted())
    }
}
