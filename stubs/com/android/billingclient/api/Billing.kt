// Stand-in for the Google Play Billing library, which no registry here serves: a store kept in
// memory with the library's names and call shapes. It sells only the products a caller gives it
// (addProduct) and owns nothing until a test's own call adds a purchase (addPurchase): unpaid by
// default. Queries answer at once on the calling thread; launchBillingFlow buys nothing, it keeps
// the params it was given (launchedFlows) and answers OK.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class BillingResult(val responseCode: Int = BillingClient.BillingResponseCode.OK, val debugMessage: String = "")

class BillingClient private constructor() {
    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    object BillingResponseCode {
        const val OK = 0
    }

    class Builder {
        fun setListener(listener: PurchasesUpdatedListener) = this
        fun enablePendingPurchases() = this
        fun build() = BillingClient()
    }

    private val products = ArrayList<JsonObject>()
    private val purchases = ArrayList<Pair<String, Purchase>>()
    val launchedFlows = ArrayList<BillingFlowParams>()

    fun addProduct(productJson: String) {
        products.add(JsonParser.parseString(productJson).asJsonObject)
    }

    fun addPurchase(productType: String, purchaseJson: String) {
        purchases.add(productType to Purchase(purchaseJson))
    }

    private fun sold(productId: String, type: String) =
        products.filter { it.get("productId").asString == productId && it.get("type").asString == type }

    fun startConnection(listener: BillingClientStateListener) = listener.onBillingSetupFinished(BillingResult())

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(
            BillingResult(),
            params.skusList.flatMap { sold(it, params.type) }.map { SkuDetails(it.toString()) }.toMutableList()
        )

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) =
        listener.onProductDetailsResponse(
            BillingResult(),
            params.productList.flatMap { sold(it.productId, it.productType) }.map { ProductDetails(it.toString()) }
                .toMutableList()
        )

    fun queryPurchasesAsync(productType: String, listener: PurchasesResponseListener) =
        listener.onQueryPurchasesResponse(
            BillingResult(),
            purchases.filter { it.first == productType }.map { it.second }.toMutableList()
        )

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launchedFlows.add(params)
        return BillingResult()
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(billingResult: BillingResult, purchases: MutableList<Purchase>)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(billingResult: BillingResult, productDetailsList: MutableList<ProductDetails>)
}

interface SkuDetailsResponseListener {
    fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?)
}

interface PurchaseHistoryResponseListener

class PurchaseHistoryRecord

class QueryPurchaseHistoryParams

class Purchase(val originalJson: String) {
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    // A purchase JSON without a purchaseState is a completed purchase.
    val purchaseState: Int
        get() = JsonParser.parseString(originalJson).asJsonObject.get("purchaseState")?.asInt ?: PurchaseState.PURCHASED
}

class SkuDetails(val originalJson: String) {
    private fun field(name: String) = JsonParser.parseString(originalJson).asJsonObject.get(name).asString
    val price get() = field("price")
    val priceCurrencyCode get() = field("price_currency_code")
}

class SkuDetailsParams(val skusList: List<String>, val type: String) {
    class Builder {
        private var skus: List<String> = emptyList()
        private var type = ""
        fun setSkusList(skusList: List<String>) = apply { skus = skusList }
        fun setType(type: String) = apply { this.type = type }
        fun build() = SkuDetailsParams(skus, type)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class ProductDetails(private val originalJson: String) {
    class OneTimePurchaseOfferDetails(val formattedPrice: String, val priceCurrencyCode: String)
    class SubscriptionOfferDetails(val offerToken: String)

    private val json get() = JsonParser.parseString(originalJson).asJsonObject
    val productId: String get() = json.get("productId").asString
    val oneTimePurchaseOfferDetails
        get() = if (json.get("type").asString != BillingClient.ProductType.INAPP) null
        else OneTimePurchaseOfferDetails(json.get("price").asString, json.get("price_currency_code").asString)
    val subscriptionOfferDetails
        get() = json.getAsJsonArray("offerTokens")?.map { SubscriptionOfferDetails(it.asString) }
}

class QueryProductDetailsParams(val productList: List<Product>) {
    class Product(val productId: String, val productType: String) {
        class Builder {
            private var productId = ""
            private var productType = ""
            fun setProductId(productId: String) = apply { this.productId = productId }
            fun setProductType(productType: String) = apply { this.productType = productType }
            fun build() = Product(productId, productType)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productList: List<Product> = emptyList()
        fun setProductList(productList: List<Product>) = apply { this.productList = productList }
        fun build() = QueryProductDetailsParams(productList)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}

class BillingFlowParams(val productDetailsParamsList: List<ProductDetailsParams>, val skuDetails: SkuDetails?) {
    class ProductDetailsParams(val productDetails: ProductDetails, val offerToken: String?) {
        class Builder {
            private var productDetails: ProductDetails? = null
            private var offerToken: String? = null
            fun setProductDetails(productDetails: ProductDetails) = apply { this.productDetails = productDetails }
            fun setOfferToken(offerToken: String) = apply { this.offerToken = offerToken }
            fun build() = ProductDetailsParams(productDetails!!, offerToken)
        }

        companion object {
            @JvmStatic
            fun newBuilder() = Builder()
        }
    }

    class Builder {
        private var productDetailsParamsList: List<ProductDetailsParams> = emptyList()
        private var skuDetails: SkuDetails? = null
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { productDetailsParamsList = list }
        fun setSkuDetails(skuDetails: SkuDetails) = apply { this.skuDetails = skuDetails }
        fun build() = BillingFlowParams(productDetailsParamsList, skuDetails)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
