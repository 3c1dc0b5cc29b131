/*
 * Declares the JNI entry points bound to the library that GlKontext loads; the JvmName fixes the
 * facade class name that native symbols are resolved against.
 */
@file:JvmName("GlKontextKt")

package vet.inpulse.glkontext

import java.nio.ByteBuffer

public external fun nGlkLoad(): Boolean

public external fun nGlkSaveContext()

public external fun nGlkRestoreContext()

public external fun nGlkDestroyContext(context: Long)

public external fun nGlkCreateContext(debug: Boolean): Long

public external fun nGlkMakeContextCurrent(context: Long)

public external fun nGlkGetDirectByteBufferAddress(byteBuffer: ByteBuffer): Long
