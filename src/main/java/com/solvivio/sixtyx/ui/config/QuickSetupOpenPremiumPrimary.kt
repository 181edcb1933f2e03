package com.solvivio.sixtyx.ui.config

/**
 * Holds the callbacks so the handler is a class instance, not a lambda.
 */
private class QuickSetupOpenPremiumPrimary(
    private val callbacks: ConfigurationCallbacks
) : Function0<Unit> {
    override fun invoke() = callbacks.openPremium()
}
