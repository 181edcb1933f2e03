// Stand-in for a gap in the Android host: Robolectric leaves android.system.Os.dup unimplemented,
// and ExifInterface(FileDescriptor), which the media inspector uses, needs it. The duplicate is the
// same descriptor, which serves a reader that closes only its own stream.
package com.solvivio.sixtyx.stubs

import android.system.Os
import java.io.FileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Os::class)
class ShadowOs {
    companion object {
        /**
         * Returns fd itself; Os.dup makes a new descriptor.
         */
        @JvmStatic
        @Implementation
        fun dup(fd: FileDescriptor): FileDescriptor = fd
    }
}
