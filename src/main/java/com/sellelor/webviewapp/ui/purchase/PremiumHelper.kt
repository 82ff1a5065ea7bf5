/*
 * Wraps a Google Play BillingClient bound to one Activity: it looks up the one-time product and
 * the subscription products, saves their display data in PurchasePref, starts purchase screens,
 * and records the user's owned purchases. Two sets of calls exist side by side: the
 * SkuDetails-based ones (the Old methods and getSubscriptions) and the ProductDetails-based ones,
 * which share the productList and queryProductDetailsParams fields. Every query is asynchronous,
 * so results are handled only inside callbacks and the calling method returns first. The restore
 * paths show a toast and restart the app's process through ProcessPhoenix, so the restarted app
 * can read the saved purchase flags from preferences.
 */
package com.sellelor.webviewapp.ui.purchase

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchaseHistoryParams
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.google.common.collect.ImmutableList
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.jakewharton.processphoenix.ProcessPhoenix
import com.sellelor.webviewapp.R
import com.sellelor.webviewapp.utils.ApiPref
import com.sellelor.webviewapp.utils.PurchasePref
import com.sellelor.webviewapp.utils.toast

/**
 * context must be an Activity, not just a Context, because launchBillingFlow and runOnUiThread
 * both need one.
 */
class PremiumHelper(var context: Activity, var billingClient: BillingClient) {
    /**
     * Rebuilt at the start of each ProductDetails query, so it always holds the parameters of the
     * most recent one.
     */
    lateinit var queryProductDetailsParams:QueryProductDetailsParams

    /**
     * Replaced with a fresh empty list by each ProductDetails method and filled inside its
     * callback; the launch methods then take element 0 as the product to buy.
     */
    lateinit var productList: ArrayList<ProductDetails>
    companion object{
        // Product id of the single one-time purchase. It sits in a companion var, so every
        // instance reads the same value and any code can change it before a query.
        var CURRENT_IAP = "lifetime_coloring"
    }



    var TAG = "billing-test"
    /**
     * Looks up CURRENT_IAP through the SkuDetails API and saves each result as a ColPurchaseItem
     * with type "full" and the localized full-version title. When the list comes back null, only a
     * log line is written and nothing is saved.
     */
    fun getOneTimePurchaseListOld() {
        val skus = ArrayList<String>()
        skus.add(CURRENT_IAP)
        Log.e(TAG ,  ApiPref(context).premiumIds.toString())
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {

                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    // Process the result.
                    if (skuDetailsList != null) {
                        Log.i(TAG , "skudetails -> " + skuDetailsList)
                        val list = ArrayList<ColPurchaseItem>()
                        for (skuDetails in skuDetailsList) {

                            //each sku details
                            val sku = skuDetails.originalJson
                            // The product id is read from the raw JSON of the details rather than
                            // from an accessor; the price and currency come from the SkuDetails
                            // getters.
                            val jsonSkuDetails = JsonParser.parseString(sku).asJsonObject
                            val productId = jsonSkuDetails.get("productId").asString
                            val title = context.getString(R.string.iap_name_full_version)
                            val price = skuDetails.price
                            val priceCurrencyCode = skuDetails.priceCurrencyCode
                            val purchaseItem = ColPurchaseItem(
                                productId, "full", title, price,
                                priceCurrencyCode
                            )
                            list.add(purchaseItem)

                            Log.e(TAG, purchaseItem.toString())
                        }
                        // Runs only after the loop, so the list saved here holds every returned
                        // product. If the response is empty, an empty list is saved.
                        PurchasePref(context).setPurchaseProductsList(list)
                        Log.e(TAG, Gson().toJson(list))

                    } else {
                        Log.i(TAG, "No sku found from query")
                    }
                }
            }
        )



    }

    /**
     * ProductDetails version of getOneTimePurchaseList: it queries CURRENT_IAP as an INAPP product
     * and saves the same ColPurchaseItem shape to PurchasePref.
     */
    fun getOneTimePurchaseList() {

        // Reset before the query so that results from an earlier call are not carried into this
        // one.
        productList = ArrayList<ProductDetails>()
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(CURRENT_IAP)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(product))
                .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) {
                billingResult,
                productDetailsList ->

            productList.addAll(productDetailsList)

            val list = ArrayList<ColPurchaseItem>()
            for (productDetail in productList){
                val productId = productDetail.productId
                val title = context.getString(R.string.iap_name_full_version)
                // A product with no one-time offer details makes this !! throw, and nothing in
                // this callback catches it, so that item and everything after it are not saved.
                val price = productDetail.oneTimePurchaseOfferDetails?.formattedPrice!!
                val priceCurrencyCode= productDetail.oneTimePurchaseOfferDetails?.priceCurrencyCode!!
                val purchaseItem = ColPurchaseItem(
                    productId, "full", title, price,
                    priceCurrencyCode
                )
                list.add(purchaseItem)

                Log.e(TAG, Gson().toJson(purchaseItem))

            }
            // Saved even when the query returned nothing, in which case an empty list is stored.
            PurchasePref(context).setPurchaseProductsList(list)



            Log.e(TAG, "billingResult-> " + Gson().toJson(billingResult))
            Log.e(TAG, "productDetailsList-> " + Gson().toJson(productDetailsList))
        }
    }

    /**
     * Asks for productId as a SUBS SKU and opens a purchase screen for every SkuDetails returned.
     * With a single id, that normally means one screen.
     */
    fun checkAndLaunchSubsOld(productId: String) {
        val skus = ArrayList<String>()
        skus.add(productId)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skus).setType(BillingClient.SkuType.SUBS)

        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {

                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    // Process the result.
                    if (skuDetailsList != null) {
                        for (skuDetails in skuDetailsList) {
                            launchPurchaseFlow(skuDetails)
                        }
                    } else {
                        Log.i(TAG, "No sku found from query")
                    }
                }
            })

    }


    /**
     * Queries CURRENT_IAP as an INAPP product and opens the purchase flow for the first result.
     * One-time products need no offer token, unlike checkAndLaunchSubs.
     */
    fun checkAndLaunchIap() {

        productList = ArrayList<ProductDetails>()
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(CURRENT_IAP)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()

        queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(product))
                .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) {
                billingResult,
                productDetailsList ->

            Log.e(TAG, "productDetailsList -> " + Gson().toJson(productDetailsList))

            productList.addAll(productDetailsList)

            var purchaseData: List<BillingFlowParams.ProductDetailsParams>

            var productDetail: ProductDetails? = null
            var billingFlowParams: BillingFlowParams? = null
            try {

                // If the query returned nothing, this index throws. The catch below only logs it,
                // so no purchase screen opens and the caller is not told.
                productDetail = productList[0]
                Log.e(TAG, "productDetail -> " + Gson().toJson(productDetail))

                Log.e(TAG, "productList[0] -> " + Gson().toJson(productList[0] ))
                purchaseData = listOf(
                    ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetail)
                        .build()
                )

                // A single ProductDetailsParams entry means the user buys exactly one product in
                // this flow.
                billingFlowParams =
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(purchaseData)
                        .build()

                // Launch the billing flow
                billingClient.launchBillingFlow(context, billingFlowParams)
                Log.e(TAG, "launchBillingFlow called")


            }catch (e:Exception){
                e.printStackTrace()
                Log.e(TAG, "error-> " + e.message)
            }
        }
        // Logs as soon as the query is queued. It usually appears before the callback's own logs,
        // since the callback runs later.
        Log.e(TAG, "checkAndLaunchIap")
    }

    /**
     * Same as checkAndLaunchIap, but for a subscription id passed in by the caller. A SUBS
     * purchase must name an offer, so it takes the first one offered.
     */
    fun checkAndLaunchSubs(productId: String) {

        productList = ArrayList<ProductDetails>()
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        queryProductDetailsParams =
            QueryProductDetailsParams.newBuilder()
                .setProductList(ImmutableList.of(product))
                .build()

        billingClient.queryProductDetailsAsync(queryProductDetailsParams) {
                billingResult,
                productDetailsList ->

            Log.e(TAG, "productDetailsList -> " + Gson().toJson(productDetailsList))

            productList.addAll(productDetailsList)

            var purchaseData: List<BillingFlowParams.ProductDetailsParams>

            var productDetail: ProductDetails? = null
            // The empty default is never passed to the builder, because any failure to read a real
            // token jumps to the catch first.
            var offerToken: String = ""
            var billingFlowParams: BillingFlowParams? = null
            try {


                productDetail = productList[0]
                Log.e(TAG, "productDetail -> " + Gson().toJson(productDetail))
                // Uses the first entry of subscriptionOfferDetails. A null or empty list throws
                // here, and the catch turns that into a log line, so no flow launches.
                offerToken = productDetail.subscriptionOfferDetails?.get(0)!!.offerToken
                Log.e(TAG, "productList[0] -> " + Gson().toJson(productList[0] ))
                purchaseData = listOf(
                    ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetail)
                        .setOfferToken(offerToken)
                        .build()
                )

                billingFlowParams =
                    BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(purchaseData)
                        .build()

                // Launch the billing flow
                billingClient.launchBillingFlow(context, billingFlowParams)
                Log.e(TAG, "launchBillingFlow called")


            }catch (e:Exception){
                e.printStackTrace()
                Log.e(TAG, "error-> " + e.message)
            }
        }
        Log.e(TAG, "checkAndLaunchSubs")
    }

    /**
     * SkuDetails version of checkAndLaunchIap: it launches a flow for every INAPP result for
     * CURRENT_IAP instead of only the first.
     */
    fun checkAndLaunchIapOld() {
        val skus = ArrayList<String>()
        skus.add(CURRENT_IAP)
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skus).setType(BillingClient.SkuType.INAPP)

        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {

                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    // Process the result.
                    if (skuDetailsList != null) {
                        for (skuDetails in skuDetailsList) {
                            launchPurchaseFlow(skuDetails)
                        }
                    } else {
                        Log.i(TAG, "No sku found from query")
                    }
                }
            })
    }

    /**
     * Used only by the SkuDetails-based methods. The result returned by launchBillingFlow only
     * says whether the purchase screen could open, not whether the user paid, so here it is only
     * logged.
     */
    fun launchPurchaseFlow(skuDetails: SkuDetails) {
        val flowParams =
            BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()

        val responseCode = billingClient.launchBillingFlow(context, flowParams)

        if (responseCode.responseCode == BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, "launchPurchaseFlow result " + responseCode)
        }
        Log.i(TAG, "launchPurchaseFlow result " + responseCode)
    }


    /**
     * Reads the one-time purchases the user owns and updates the saved flags. When isRestore is
     * true, it also shows the result to the user and restarts the app after a restore.
     */
    fun queryPurchases(isRestore: Boolean) {

        billingClient.queryPurchasesAsync(
            BillingClient.ProductType.INAPP
        ) { billingResult: BillingResult, purchases: MutableList<Purchase> ->

            try {

                // Keeps only the PURCHASED state, so pending purchases count as not owned and can
                // lead to setFullPurchased(false).
                val ownedPurchases =
                    purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                val list = ArrayList<ColPurchaseItem>()
                if (ownedPurchases.size > 0) {
                    for (ownedPurchase in ownedPurchases) {
                        // Any single owned one-time purchase marks the full version as bought,
                        // whatever its product id is.
                        PurchasePref(context).setFullPurchased(true)
                        val productId =
                            getProductIdFromOriginalJson(ownedPurchase.originalJson)
                        val title = context.getString(R.string.iap_name_full_version)
                        // Owned items are saved without a price or currency; those fields are left
                        // as empty strings.
                        val purchaseItem = ColPurchaseItem(
                            productId, "full", title, "",
                            ""
                        )


                        list.add(purchaseItem)
                        // Saved inside the loop, so the stored list grows one item at a time.
                        // After the last pass it holds every owned purchase.
                        PurchasePref(context).setPurchasedItemList(list)

                        try {
                            if (isRestore) {
                                context.toast(context.getString(R.string.purchase_restored))
                                // Called inside the loop. With several owned purchases, the
                                // restart is requested on the first pass, and the empty catch
                                // hides any failure from the toast or the restart.
                                ProcessPhoenix.triggerRebirth(context)
                            }
                        } catch (e: Exception) {

                        }

                    }
                } else {
                    // The flag is also cleared when no purchases are owned, so a refund or
                    // cancellation reported by Play clears it on the next query.
                    PurchasePref(context).setFullPurchased(false)
                    if (isRestore) {
                        context.toast(context.getString(R.string.no_purchase_found))
                    }
                }

            } catch (e: Exception) {
                // Any exception while handling the result also restarts the app's process, even
                // when this was not a restore.
                ProcessPhoenix.triggerRebirth(context)
            }
        }
    }

    /**
     * Loads the monthly and six-month subscription ids from ApiPref, queries them as SUBS SKUs,
     * and saves each one's details as a SubscriptionItem.
     */
    fun getSubscriptions() {

        val skus = ArrayList<String>()


       // If either id is null, this !! throws on the calling thread before any query is sent.
       val p1m = ApiPref(context).premiumIds.monthly!!
        skus.add(p1m)
        val p6m = ApiPref(context).premiumIds.sixMonth!!
        skus.add(p6m)

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skus).setType(BillingClient.SkuType.SUBS)

        billingClient.querySkuDetailsAsync(params.build(),
            object : SkuDetailsResponseListener {

                override fun onSkuDetailsResponse(
                    billingResult: BillingResult,
                    skuDetailsList: MutableList<SkuDetails>?
                ) {
                    // Process the result.
                    if (skuDetailsList != null) {
                        Log.i(TAG, "skudetailssubs -> " + skuDetailsList)

                        var list = ArrayList<SubscriptionItem>()
                        for (skuDetails in skuDetailsList) {
                            val sku = skuDetails.originalJson
                            val jsonSkuDetails = JsonParser.parseString(sku).asJsonObject
                            // Gson maps the SKU's JSON keys straight onto SubscriptionItem fields,
                            // so any field whose name matches no key stays at its default value.
                            val subscriptionItem = Gson().fromJson(
                                jsonSkuDetails,
                                SubscriptionItem::class.java
                            )
                            list.add(subscriptionItem)

                        }
                        PurchasePref(context).setSubscriptionsList(list)

                    } else {
                        Log.i(TAG, "No sku found from query")
                    }
                }
            }
        )


    }

    /**
     * Reads the owned subscriptions, saves them as "subs" ColPurchaseItems, and shows a restore
     * message and restarts the app when any are found.
     */
    fun querySubSubscriptions(isRestore: Boolean) {

        billingClient.queryPurchasesAsync(
            BillingClient.ProductType.SUBS
        ) { billingResult: BillingResult, purchases: MutableList<Purchase> ->
            val list: ArrayList<ColPurchaseItem> = ArrayList()
            val ownedPurchases =
                purchases.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            for (purchase in ownedPurchases) {
                // Used only in the log line below; the saved product id comes from premiumPackage.
                val jsonProductId = getProductIdFromOriginalJson(purchase.originalJson)


                // Reads PremiumPackage fields from the purchase JSON by key name. If a field is
                // nullable and missing, the toString calls below give the text "null".
                val premiumPackage =
                    Gson().fromJson(purchase.originalJson, PremiumPackage::class.java)
                Log.e(TAG, jsonProductId)

                 // A purchase whose JSON has no productId makes this throw, and nothing in this
                 // callback catches it.
                 val productId= premiumPackage.productId!!
                val title = premiumPackage.title.toString()
                val price = premiumPackage.price.toString()
                val currencyCode = premiumPackage.price_currency_code.toString()

                val purchaseItem = ColPurchaseItem(
                    productId, "subs", title, price,
                    currencyCode
                )



                   list.add(purchaseItem)
                // Saved after each purchase, so the stored list grows the same way as in
                // queryPurchases.
                PurchasePref(context).setPurchasedItemList(list)

                if (isRestore) {
                    try {
                        // The toast and the restart are posted to the UI thread, once for each
                        // owned subscription.
                        context.runOnUiThread {
                            context.toast(context.getString(R.string.purchase_restored))
                            ProcessPhoenix.triggerRebirth(context)

                            Log.e(TAG, "lets restart")
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, e.message.toString())
                    }
                }
            }

            // Runs whether or not isRestore is set, so any owned subscription shows the restored
            // message and restarts the process again after the loop.
            if (ownedPurchases.isNotEmpty()) {
                try {
                    context.toast(context.getString(R.string.purchase_restored))
                    ProcessPhoenix.triggerRebirth(context)
                } catch (e: Exception) {

                }
            }

        }
    }


}
