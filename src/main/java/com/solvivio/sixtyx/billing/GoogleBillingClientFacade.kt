/*
 * Adapts the Play Billing client to the BillingClientFacade interface for one-time in-app
 * products. Each callback-based query runs inside suspendCancellableCoroutine and resumes at most
 * once, dropping results that arrive after cancellation. queryOffer stores the matched
 * ProductDetails and the chosen offer in productLaunchState, and launchPurchase depends on that
 * state. Launching before a successful query for the same product id returns SERVICE_UNAVAILABLE.
 * Purchase updates from the client go to purchaseUpdateListener, and close clears both the
 * listener and the launch state.
 */
package com.solvivio.sixtyx.billing

import android.app.Activity
import android.content.Context

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

internal class GoogleBillingClientFacade(context: Context) : BillingClientFacade {
    /**
     * Starts as a no-op, so updates that arrive before a listener is set are dropped; close puts
     * the no-op back.
     */
    private var purchaseUpdateListener: (BillingResponse, List<PurchaseRecord>) -> Unit = { _, _ -> }

    /**
     * The client is built on the application context rather than the given context. A null
     * purchase list from the client's listener is passed on as an empty list.
     */
    private val client: BillingClient = BillingClient.newBuilder(context.applicationContext)
        .setListener { billingResult, purchases ->
            purchaseUpdateListener(
                billingResult.toFacadeResponse(),
                purchases.orEmpty().mapNotNull(Purchase::toRecord),
            )
        }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableAutoServiceReconnection()
        .build()

    /**
     * Connection handling is delegated to SharedBillingConnection. A disconnect does nothing here
     * because the client is built with enableAutoServiceReconnection.
     */
    private val connection = SharedBillingConnection(
        isReady = client::isReady,
        startConnection = { onFinished ->
            client.startConnection(
                object : BillingClientStateListener {
                    override fun onBillingSetupFinished(billingResult: BillingResult) {
                        onFinished(billingResult.toFacadeResponse())
                    }

                    override fun onBillingServiceDisconnected() = Unit
                },
            )
        },
    )

    /**
     * Returns false once the facade is closed, even if the client itself still reports ready.
     */
    override fun isReady(): Boolean = !connection.isClosed && client.isReady

    override fun setPurchaseUpdateListener(
        listener: (BillingResponse, List<PurchaseRecord>) -> Unit,
    ) {
        // After close, new listeners are ignored, so a closed facade keeps its no-op listener.
        if (!connection.isClosed) {
            purchaseUpdateListener = listener
        }
    }

    override suspend fun connect(): BillingResponse = connection.connect()

    override suspend fun queryOffer(productId: String): ProductOfferQueryResult {
        return suspendCancellableCoroutine { cont ->
            val product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(listOf(product))
                .build()
            // The isActive check stops a cancelled coroutine from being resumed.
            client.queryProductDetailsAsync(params) { billingResult, productDetailsResult ->
                if (!cont.isActive) return@queryProductDetailsAsync
                // Only an unambiguous match for the requested in-app product is used.
                val matchingProductDetails = productDetailsResult.productDetailsList
                    .singleOrNull {
                        it.productId == productId &&
                            it.productType == BillingClient.ProductType.INAPP
                    }
                // The top-level price and the per-offer list both go into selectOneTimeOffer. A
                // null selection means no usable offer.
                val topLevelPrice = matchingProductDetails?.oneTimePurchaseOfferDetails?.formattedPrice
                val oneTimeOffers = matchingProductDetails?.oneTimePurchaseOfferDetailsList.orEmpty()
                val offerSelection = selectOneTimeOffer(
                    topLevelPrice,
                    oneTimeOffers.map { offer ->
                        OneTimeOfferSelection(
                            formattedPrice = offer.formattedPrice,
                            launchOfferToken = offer.offerToken,
                        )
                    },
                )
                // The launch state is stored only when the response is OK and an offer was
                // selected. Any other result clears it, so a failed re-query also disables an
                // earlier launch.
                productLaunchState = if (
                    billingResult.responseCode == BillingClient.BillingResponseCode.OK &&
                    offerSelection != null
                ) {
                    ProductLaunchState(
                        productDetails = checkNotNull(matchingProductDetails),
                        selection = offerSelection,
                    )
                } else {
                    null
                }
                cont.resume(
                    ProductOfferQueryResult(
                        response = billingResult.toFacadeResponse(),
                        offer = if (matchingProductDetails != null && offerSelection != null) {
                            PremiumOffer(
                                productId = productId,
                                formattedPrice = offerSelection.formattedPrice,
                            )
                        } else {
                            null
                        },
                    ),
                )
            }
        }
    }

    override suspend fun queryPurchases(): PurchaseQueryResult {
        return suspendCancellableCoroutine { cont ->
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            // mapNotNull drops any purchase that toRecord maps to null.
            client.queryPurchasesAsync(params, PurchasesResponseListener { billingResult, purchases ->
                if (!cont.isActive) return@PurchasesResponseListener
                cont.resume(
                    PurchaseQueryResult(
                        response = billingResult.toFacadeResponse(),
                        purchases = purchases.mapNotNull(Purchase::toRecord),
                    ),
                )
            })
        }
    }

    override suspend fun acknowledgePurchase(purchaseToken: String): BillingResponse {
        return suspendCancellableCoroutine { cont ->
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build()
            client.acknowledgePurchase(params, AcknowledgePurchaseResponseListener { billingResult ->
                if (!cont.isActive) return@AcknowledgePurchaseResponseListener
                cont.resume(billingResult.toFacadeResponse())
            })
        }
    }

    override fun launchPurchase(activity: Activity, productId: String): BillingResponse {
        // The state is read once into a local, so the checks and the launch use the same snapshot.
        val launchState = productLaunchState
        val productDetails = launchState?.productDetails
        // For example, after queryOffer("a"), calling launchPurchase(activity, "b") returns
        // SERVICE_UNAVAILABLE without calling the client.
        if (!isReady() || productDetails == null || productDetails.productId != productId || productDetails.productType != BillingClient.ProductType.INAPP) {
            return BillingResponse(BillingResponseCode.SERVICE_UNAVAILABLE)
        }

        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetails)
        // The offer token is set only when the selection has one; otherwise no token is passed.
        launchState?.selection?.launchOfferToken?.let(productParams::setOfferToken)
        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams.build()))
            .build()

        return client.launchBillingFlow(activity, flowParams).toFacadeResponse()
    }

    override fun close() {
        // Cleanup runs only when connection.close returns true.
        if (connection.close()) {
            purchaseUpdateListener = { _, _ -> }
            productLaunchState = null
            client.endConnection()
        }
    }

    /**
     * Set by queryOffer's callback, read by launchPurchase and cleared by close.
     */
    private var productLaunchState: ProductLaunchState? = null

    private data class ProductLaunchState(
        val productDetails: ProductDetails,
        val selection: OneTimeOfferSelection,
    )
}
