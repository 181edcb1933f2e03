package com.solvivio.sixtyx.app

/** The screens the app shows; RECOVERY stands while start-up recovery has not decided yet. */
enum class Destination {
    RECOVERY,
    STUDIO,
    REVIEW,
    PREMIUM,
    SETTINGS,
    ABOUT,
    PRIVACY,
    LICENSES,
    EXPORT,
    RESULT,
}
