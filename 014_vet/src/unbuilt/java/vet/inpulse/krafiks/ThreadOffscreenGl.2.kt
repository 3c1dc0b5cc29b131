/*
 * Points LWJGL's OpenGL ES bindings at each desktop platform's OpenGL library, then builds the
 * GLES function table on the calling thread.
 */
package vet.inpulse.krafiks

import org.lwjgl.opengl.GL
import org.lwjgl.opengles.GLES
import org.lwjgl.system.Configuration
import org.lwjgl.system.Platform

/**
 * Other platforms keep LWJGL's defaults. GLES.create runs after any settings, and the !! throws if
 * GL has no function provider.
 */
fun createGlesOnCurrentThread() = when (Platform.get()) {
    Platform.LINUX -> {
        Configuration.OPENGLES_LIBRARY_NAME.set("libGL")
        Configuration.OPENGLES_EXPLICIT_INIT.set(true)
    }
    Platform.MACOSX -> {
        Configuration.OPENGLES_LIBRARY_NAME.set("/System/Library/Frameworks/OpenGL.framework/Versions/Current/OpenGL")
        Configuration.OPENGLES_EXPLICIT_INIT.set(true)
    }
    Platform.WINDOWS -> {
        Configuration.OPENGLES_LIBRARY_NAME.set("OpenGL32")
        Configuration.OPENGLES_EXPLICIT_INIT.set(true)
    }
    else -> { }
}.also { GLES.create(GL.getFunctionProvider()!!) }
