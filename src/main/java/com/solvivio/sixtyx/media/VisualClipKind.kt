/*
 * The kinds of visual clip a spec can describe: image, video or end card.
 */
package com.solvivio.sixtyx.media

enum class VisualClipKind { IMAGE, VIDEO, END_CARD }
