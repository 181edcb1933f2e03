/*
 * Tracks whether the user owns the one-time "premium_lifetime" product through a billing facade,
 * and publishes entitlement, offer and UI state as StateFlows. Each suspend entry point, and each
 * purchase-update callback, runs under operationMutex. Each first reloads the entitlement from
 * preferences, then talks to billing, then rebuilds the UI state from the offer and the
 * entitlement. Purchases are filtered by product, status and signature. Verified ones persist
 * PREMIUM and are acknowledged, and only authoritative query results may lower the stored value to
 * FREE. launchPurchase needs an offer loaded by an earlier connect or reconcile.
 */
package com.solvivio.sixtyx.billing

import android.app.Activity
import com.solvivio.sixtyx.data.PreferencesRepository
import com.solvivio.sixtyx.domain.Entitlement
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlayBillingRepository(
    private val billing: BillingClientFacade,
    private val preferences: PreferencesRepository,
    private val verifier: PurchaseVerifier,
    scope: CoroutineScope? = null,
    private val reviewerCodeHash: String =
        "6dcf27815978046d6ab43cebfb7d1e29ac2ebb7bda27a323e08ccf1acab05d44",
) : BillingRepository {
    /**
     * The scope is cancelled in close only when this class created it; a scope passed in by the
     * caller is left to its owner.
     */
    private val ownedJob = if (scope == null) SupervisorJob() else null
    private val billingScope = scope ?: CoroutineScope(checkNotNull(ownedJob) + Dispatchers.Main.immediate)
    internal val operationMutex = Mutex()
    /**
     * Held only in memory and filled only on successful acknowledgement, so a token is not
     * acknowledged twice in this instance while a failed one is retried on the next pass.
     */
    private val acknowledgedTokens = mutableSetOf<String>()
    private val mutableEntitlement = MutableStateFlow(Entitlement.FREE)
    override val entitlement: StateFlow<Entitlement> = mutableEntitlement.asStateFlow()
    private val mutableOffer = MutableStateFlow<PremiumOffer?>(null)
    override val offer: StateFlow<PremiumOffer?> = mutableOffer.asStateFlow()
    internal val mutableUiState = MutableStateFlow<BillingUiState>(BillingUiState.Connecting)
    override val uiState: StateFlow<BillingUiState> = mutableUiState.asStateFlow()

    init {
        // Callbacks are queued as coroutines and serialized by the mutex with connect, reconcile
        // and code redemption. A user cancel just restores the Available or Unavailable state
        // instead of an error, and updates go in as non-authoritative, so they can grant PREMIUM
        // but never store FREE.
        billing.setPurchaseUpdateListener { response, purchases ->
            billingScope.launch {
                operationMutex.withLock {
                    restoreCachedEntitlement()
                    if (!response.isSuccess) {
                        if (response.code == BillingResponseCode.USER_CANCELED) {
                            updateAvailableState()
                        } else {
                            mutableUiState.value = BillingUiState.Unavailable("Google Play billing is unavailable")
                        }
                    } else {
                        processPurchases(purchases, authoritative = false)
                    }
                }
            }
        }
    }

    override suspend fun connect() = operationMutex.withLock {
        restoreCachedEntitlement()
        mutableUiState.value = BillingUiState.Connecting
        if (ensureConnected().isSuccess) {
            refreshOffer()
            updateAvailableState()
        } else {
            mutableUiState.value = BillingUiState.Unavailable("Google Play billing is unavailable")
        }
    }

    /**
     * Loads the offer only if none is held, then queries all purchases authoritatively, so a
     * missing or unverified purchase clears a stored PREMIUM.
     */
    override suspend fun reconcile() = operationMutex.withLock {
        restoreCachedEntitlement()
        if (ensureConnected().isSuccess) {
            if (mutableOffer.value == null) refreshOffer()
            reconcileConnected()
        } else {
            mutableUiState.value = BillingUiState.Unavailable("Google Play billing is unavailable")
        }
    }

    /**
     * Neither suspending nor locked, it reads whatever offer the last connect or reconcile stored.
     * Success only means the purchase flow started; its outcome arrives through the update
     * listener.
     */
    override fun launchPurchase(activity: Activity): Result<Unit> {
        val offer = mutableOffer.value
        if (offer?.productId != "premium_lifetime") {
            mutableUiState.value = BillingUiState.Unavailable("Premium is unavailable")
            return Result.failure(IllegalStateException("Premium offer unavailable"))
        }
        val response = billing.launchPurchase(activity, "premium_lifetime")
        return if (response.isSuccess) {
            Result.success(Unit)
        } else {
            if (response.code != BillingResponseCode.USER_CANCELED) {
                mutableUiState.value = BillingUiState.Unavailable("Could not start purchase")
            }
            Result.failure(IllegalStateException("Could not start purchase"))
        }
    }

    /**
     * Length is checked on the raw input, before trimming. Because the digest is built as
     * lower-case hex, reviewerCodeHash can only match if it is written in lower-case hex too.
     * Input such as " abc" and "ABC" yields the same digest.
     */
    override suspend fun redeemReviewerCode(code: String): Boolean = operationMutex.withLock {
        if (code.length !in 1..128) return@withLock false
        // Codes are matched by the hex SHA-256 of the trimmed, upper-cased input.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(code.trim().uppercase().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        if (!MessageDigest.isEqual(
                digest.toByteArray(Charsets.UTF_8),
                reviewerCodeHash.toByteArray(Charsets.UTF_8),
            )
        ) {
            return@withLock false
        }
        preferences.setReviewerAccessGranted(true)
        restoreCachedEntitlement()
        updateAvailableState()
        true
    }

    override fun close() {
        billing.close()
        ownedJob?.let { billingScope.cancel() }
    }

    /**
     * Returns success without reconnecting while the client reports ready.
     */
    private suspend fun ensureConnected(): BillingResponse = if (billing.isReady()) {
        BillingResponse.success()
    } else {
        billing.connect()
    }

    /**
     * Any failed query or unexpected product id leaves the offer null, which makes launchPurchase
     * fail and the UI show Unavailable.
     */
    private suspend fun refreshOffer() {
        val result = billing.queryOffer("premium_lifetime")
        mutableOffer.value = result.offer?.takeIf {
            result.response.isSuccess && it.productId == "premium_lifetime"
        }
    }

    private suspend fun reconcileConnected() {
        val result = billing.queryPurchases()
        if (!result.response.isSuccess) {
            mutableUiState.value = BillingUiState.Unavailable("Could not restore purchases")
            return
        }
        processPurchases(result.purchases, authoritative = true)
    }

    /**
     * Branches are tried in order, and the first match wins. For example, one unverified PURCHASED
     * record plus one PENDING record gives "Could not verify", not Pending. One verified record is
     * enough for PREMIUM even if others fail verification.
     */
    internal suspend fun processPurchases(
        purchases: List<PurchaseRecord>,
        authoritative: Boolean,
    ) {
        val entitlementPurchases = purchases.filter {
            "premium_lifetime" in it.products
        }
        val purchased = entitlementPurchases.filter { it.status == PurchaseStatus.PURCHASED }
        val verified = purchased.filter { verifier.verify(it.originalJson, it.signature) }
        if (verified.isNotEmpty()) {
            persistEntitlement(Entitlement.PREMIUM)
            verified.filterNot { it.acknowledged }.forEach { purchase ->
                if (purchase.purchaseToken !in acknowledgedTokens &&
                    billing.acknowledgePurchase(purchase.purchaseToken).isSuccess) {
                    acknowledgedTokens.add(purchase.purchaseToken)
                }
            }
            updateAvailableState()
        } else if (purchased.isNotEmpty()) {
            if (authoritative) persistEntitlement(Entitlement.FREE)
            mutableUiState.value = BillingUiState.Unavailable("Could not verify Premium purchase")
        } else if (entitlementPurchases.any { it.status == PurchaseStatus.PENDING }) {
            if (authoritative) persistEntitlement(Entitlement.FREE)
            mutableUiState.value = BillingUiState.Pending("Purchase pending")
        } else {
            if (authoritative) persistEntitlement(Entitlement.FREE)
            updateAvailableState()
        }
    }

    /**
     * Publishes effectiveEntitlement, which is a separate field from the cachedEntitlement that
     * persistEntitlement compares and writes.
     */
    internal suspend fun restoreCachedEntitlement() {
        mutableEntitlement.value = preferences.preferences.first().effectiveEntitlement
    }

    /**
     * Writes only when the stored value changes, then reloads, so observers see the value derived
     * by preferences rather than the argument itself.
     */
    private suspend fun persistEntitlement(value: Entitlement) {
        val cached = preferences.preferences.first().cachedEntitlement
        if (cached != value) preferences.setEntitlement(value)
        restoreCachedEntitlement()
    }

    /**
     * Reads mutableEntitlement, so callers refresh the entitlement first. With an offer, the state
     * is Available carrying the entitlement; without one, the Unavailable message depends on
     * whether the entitlement is PREMIUM.
     */
    internal fun updateAvailableState() {
        mutableUiState.value = mutableOffer.value
            ?.let { BillingUiState.Available(it, mutableEntitlement.value) }
            ?: BillingUiState.Unavailable(
                if (mutableEntitlement.value == Entitlement.PREMIUM) {
                    "Premium is active; Google Play pricing is unavailable"
                } else {
                    "Premium is unavailable"
                },
            )
    }
}
