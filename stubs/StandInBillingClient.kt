// Stand-in for the Play Store's billing service (not present here). ShadowBillingClientBuilder makes
// BillingClient.newBuilder(context)...build() return a StandInBillingClient, so the project's own
// GoogleBillingClientFacade runs unchanged on it. The store lists the premium offer with a price and
// answers unpaid: a purchase flow comes back USER_CANCELED with no purchase, and a purchase query finds
// none. Only a test's own call to reportPurchaseForTest makes it report a purchase.
package com.solvivio.sixtyx.stubs

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.AlternativeBillingOnlyAvailabilityListener
import com.android.billingclient.api.AlternativeBillingOnlyInformationDialogListener
import com.android.billingclient.api.AlternativeBillingOnlyReportingDetailsListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ExternalOfferAvailabilityListener
import com.android.billingclient.api.ExternalOfferInformationDialogListener
import com.android.billingclient.api.ExternalOfferReportingDetailsListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.InAppMessageResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryProductDetailsResult
import com.android.billingclient.api.QueryPurchasesParams
import com.solvivio.sixtyx.billing.PREMIUM_LIFETIME_PRODUCT_ID
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(BillingClient.Builder::class)
class ShadowBillingClientBuilder {
    @RealObject
    private lateinit var realBuilder: BillingClient.Builder
    private var listener: PurchasesUpdatedListener? = null

    @Implementation
    fun setListener(listener: PurchasesUpdatedListener): BillingClient.Builder {
        this.listener = listener
        return realBuilder
    }

    @Implementation
    fun build(): BillingClient = StandInBillingClient(listener)
}

class StandInBillingClient(private val updates: PurchasesUpdatedListener?) : BillingClient() {
    private var connected = false
    private val owned = mutableListOf<Purchase>()

    init {
        latest = this
    }

    override fun startConnection(listener: BillingClientStateListener) {
        connected = true
        // The library reports setup finished later and off the caller's call; here the listener
        // runs at once, inside startConnection.
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun isReady(): Boolean = connected

    override fun endConnection() {
        connected = false
    }

    override fun queryProductDetailsAsync(
        params: QueryProductDetailsParams,
        listener: ProductDetailsResponseListener,
    ) {
        if (!connected) {
            listener.onProductDetailsResponse(disconnected(), QueryProductDetailsResult.create(emptyList(), emptyList()))
            return
        }
        listener.onProductDetailsResponse(
            result(BillingResponseCode.OK),
            QueryProductDetailsResult.create(listOf(premiumOffer()), emptyList()),
        )
    }

    /** The flow comes back, as after the user closes the Play sheet, cancelled and with no purchase. */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return disconnected()
        Handler(Looper.getMainLooper()).post {
            updates?.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        }
        return result(BillingResponseCode.OK)
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // The library answers asynchronously, and with an empty list when disconnected; here the
        // answer comes at once and lists the owned purchases even when disconnected.
        listener.onQueryPurchasesResponse(
            if (connected) result(BillingResponseCode.OK) else disconnected(),
            owned.toList(),
        )
    }

    override fun acknowledgePurchase(
        params: AcknowledgePurchaseParams,
        listener: AcknowledgePurchaseResponseListener,
    ) {
        // No connection check here, unlike the library, which answers SERVICE_DISCONNECTED when
        // the client is not ready.
        val known = owned.any { it.purchaseToken == params.purchaseToken }
        listener.onAcknowledgePurchaseResponse(
            result(if (known) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED),
        )
    }

    override fun getConnectionState(): Int = unused()
    override fun isFeatureSupported(feature: String): BillingResult = unused()
    override fun showAlternativeBillingOnlyInformationDialog(
        activity: Activity,
        listener: AlternativeBillingOnlyInformationDialogListener,
    ): BillingResult = unused()
    override fun showExternalOfferInformationDialog(
        activity: Activity,
        listener: ExternalOfferInformationDialogListener,
    ): BillingResult = unused()
    override fun showInAppMessages(
        activity: Activity,
        params: InAppMessageParams,
        listener: InAppMessageResponseListener,
    ): BillingResult = unused()
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener): Unit = unused()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(
        listener: AlternativeBillingOnlyReportingDetailsListener,
    ): Unit = unused()
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener): Unit = unused()
    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener): Unit = unused()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener): Unit = unused()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener): Unit = unused()

    /**
     * Each method routed here throws, where the library answers through a result or its listener.
     */
    private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")

    companion object {
        private var latest: StandInBillingClient? = null

        /**
         * A test's own call: the store reports this purchase to the last built client, as bought,
         * and lists it from then on. The app still verifies its signature.
         */
        fun reportPurchaseForTest(originalJson: String, signature: String) {
            val client = checkNotNull(latest) { "no billing client was built" }
            val purchase = Purchase(originalJson, signature)
            client.owned += purchase
            client.updates?.onPurchasesUpdated(result(BillingResponseCode.OK), listOf(purchase))
        }

        private fun result(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

        private fun disconnected(): BillingResult = result(BillingResponseCode.SERVICE_DISCONNECTED)

        private fun premiumOffer(): ProductDetails {
            val json = JSONObject()
                .put("productId", PREMIUM_LIFETIME_PRODUCT_ID)
                .put("type", ProductType.INAPP)
                .put("title", "Premium — lifetime")
                .put("name", "Premium — lifetime")
                .put("description", "Full creative control")
                .put(
                    "oneTimePurchaseOfferDetails",
                    JSONObject()
                        .put("formattedPrice", "$4.99")
                        .put("priceAmountMicros", 4_990_000L)
                        .put("priceCurrencyCode", "USD")
                        .put("offerIdToken", "premium_lifetime_offer"),
                )
            // ProductDetails is built by the library from the store's JSON; its constructor is not public.
            return ProductDetails::class.java.getDeclaredConstructor(String::class.java)
                .apply { isAccessible = true }
                .newInstance(json.toString())
        }
    }
}
