/*
 * Media kinds. PlanValidator expects exactly one kind for each SourceMode.
 */
package com.solvivio.sixtyx.domain

enum class SourceKind {
    CAPTURED_FRAME,
    IMAGE,
    VIDEO,
}
