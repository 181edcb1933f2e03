/*
 * An IOException subtype with no message or cause, marking insufficient capture storage.
 */
package com.solvivio.sixtyx.capture

import java.io.IOException

internal class InsufficientCaptureStorage : IOException()
