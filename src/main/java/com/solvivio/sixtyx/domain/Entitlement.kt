/*
 * Lists the two entitlement levels, FREE and PREMIUM.
 */
package com.solvivio.sixtyx.domain

enum class Entitlement { FREE, PREMIUM }
