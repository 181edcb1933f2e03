/*
 * Merges concurrent connect calls into one start attempt, and every waiter shares that attempt's
 * response. connect returns at once when the connection is closed or already ready. Otherwise it
 * reuses or creates the in-flight deferred under the lock, then suspends on it outside the lock.
 * close marks the connection closed and releases the waiters. complete ignores callbacks that
 * arrive after close or from an attempt that has been replaced.
 */
package com.solvivio.sixtyx.billing

import kotlinx.coroutines.CompletableDeferred

class SharedBillingConnection(
    private val isReady: () -> Boolean,
    private val startConnection: (((BillingResponse) -> Unit) -> Unit),
) {
    private val lock = Any()
    private var inFlight: CompletableDeferred<BillingResponse>? = null
    private var closed = false

    val isClosed: Boolean
        get() = synchronized(lock) { closed }

    suspend fun connect(): BillingResponse {
        val attempt = synchronized(lock) {
            if (closed) return CLOSED_RESPONSE
            if (isReady()) return BillingResponse.success()
            inFlight ?: CompletableDeferred<BillingResponse>().also { deferred ->
                inFlight = deferred
                try {
                    // startConnection runs while the lock is held. A callback that fires
                    // synchronously on the same thread re-enters the lock, which JVM monitors
                    // allow.
                    startConnection { response -> complete(deferred, response) }
                } catch (_: Exception) {
                    complete(deferred, BillingResponse(BillingResponseCode.ERROR))
                }
            }
        }
        return attempt.await()
    }

    fun close(): Boolean {
        val deferred: CompletableDeferred<BillingResponse>?
        synchronized(lock) {
            if (closed) return false
            closed = true
            deferred = inFlight
            inFlight = null
        }
        // This is completed outside the lock, so suspended callers resume with
        // SERVICE_UNAVAILABLE.
        deferred?.complete(CLOSED_RESPONSE)
        return true
    }

    private fun complete(attempt: CompletableDeferred<BillingResponse>, response: BillingResponse) {
        synchronized(lock) {
            if (closed || inFlight !== attempt) return
            inFlight = null
            attempt.complete(response)
        }
    }

    private companion object {
        val CLOSED_RESPONSE = BillingResponse(BillingResponseCode.SERVICE_UNAVAILABLE)
    }
}
