/*
 * Binds ANGLE's EGL entry points through the Java foreign function API and wraps them as Kotlin
 * calls. Each native function gets a lazily built MethodHandle: the symbol is looked up in
 * AngleLoader.eglLib and linked with a descriptor that mirrors the C signature quoted beside it.
 * The wrapper functions copy Kotlin arrays into native memory from a confined arena, invoke the
 * handle and convert the results. A null pointer becomes Kotlin null, an EGLBoolean becomes
 * `result > 0`, and output parameters are copied back only on success. EGL itself expects displays
 * to be obtained and initialized before configs and contexts are chosen or created, then contexts
 * destroyed before terminate.
 */
package vet.inpulse.krafiks.angle

import java.lang.foreign.AddressLayout
import java.lang.foreign.Arena
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.MemorySegment
import java.lang.foreign.ValueLayout
import java.lang.invoke.MethodHandle

/**
 * ANGLE EGL functions.
 */
object EGL {

    /**
     * Null native display passed to eglGetDisplay to request the platform's default display.
     */
    val EGL_DEFAULT_DISPLAY: MemorySegment = MemorySegment.NULL

    /**
     * Sentinel handles wrapping null pointers; for example, EGL_NO_SURFACE as both draw and read
     * surface in eglMakeCurrent passes null pointers to EGL.
     */
    val EGL_NO_CONTEXT: EGLContext = EGLContext(MemorySegment.NULL)
    val EGL_NO_DISPLAY: EGLDisplay = EGLDisplay(MemorySegment.NULL)
    val EGL_NO_SURFACE: EGLSurface = EGLSurface(MemorySegment.NULL)

    const val EGL_OPENGL_ES3_BIT = 0x40
    const val EGL_TRUE = 1

    const val EGL_SUCCESS = 0x3000
    const val EGL_BAD_ATTRIBUTE = 0x3004
    const val EGL_BAD_DISPLAY = 0x3008
    const val EGL_BLUE_SIZE = 0x3022
    const val EGL_GREEN_SIZE = 0x3023
    const val EGL_RED_SIZE = 0x3024
    const val EGL_DEPTH_SIZE = 0x3025
    const val EGL_NONE = 0x3038
    const val EGL_RENDERABLE_TYPE = 0x3040
    const val EGL_VERSION = 0x3054
    const val EGL_EXTENSIONS = 0x3055
    const val EGL_CONTEXT_CLIENT_VERSION = 0x3098

    /**
     * Held as EGLenum rather than Int because eglGetPlatformDisplayEXT takes its platform as
     * EGLenum, while the plain Int constants go into attribute lists.
     */
    val EGL_PLATFORM_ANGLE_ANGLE: EGLenum = EGLenum(0x3202u)
    const val EGL_PLATFORM_ANGLE_TYPE_ANGLE = 0x3203
    const val EGL_PLATFORM_ANGLE_DEBUG_LAYERS_ENABLED_ANGLE = 0x3451
    const val EGL_PLATFORM_ANGLE_NATIVE_PLATFORM_TYPE_ANGLE = 0x348F

    const val EGL_PLATFORM_ANGLE_TYPE_DEFAULT_ANGLE = 0x3206
    const val EGL_PLATFORM_ANGLE_TYPE_D3D11_ANGLE = 0x3208
    const val EGL_PLATFORM_ANGLE_TYPE_OPENGL_ANGLE = 0x320D
    const val EGL_PLATFORM_ANGLE_TYPE_OPENGLES_ANGLE = 0x320E
    const val EGL_PLATFORM_ANGLE_TYPE_VULKAN_ANGLE = 0x3450
    const val EGL_PLATFORM_ANGLE_TYPE_METAL_ANGLE = 0x3489

    const val EGL_PLATFORM_ANGLE_DEVICE_TYPE_ANGLE = 0x3209
    const val EGL_PLATFORM_ANGLE_DEVICE_TYPE_SWIFTSHADER_ANGLE = 0x3487

    const val EGL_PLATFORM_X11_KHR = 0x31D5
    const val EGL_PLATFORM_WAYLAND_KHR = 0x31D8
    const val EGL_PLATFORM_SURFACELESS_MESA = 0x31DD

    /**
     * Symbol lookup and linking happen once, on first read of the property; later reads reuse the
     * cached handle. The returned char pointer is linked as ADDRESS, so it comes back as a
     * MemorySegment of unknown size.
     */
    val eglGetQueryStringHandle: MethodHandle by lazy {
        // const char *eglQueryString(EGLDisplay display, EGLint name);
        val fn = AngleLoader.eglLib.findOrThrow("eglQueryString")
        val fnDesc =
            FunctionDescriptor.of(
                AddressLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglGetErrorHandle: MethodHandle by lazy {
        // EGLint eglGetError(void);
        val fn = AngleLoader.eglLib.findOrThrow("eglGetError")
        val fnDesc =
            FunctionDescriptor.of(ValueLayout.JAVA_INT)
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglGetPlatformDisplayEXTHandle: MethodHandle by lazy {
        // EGLDisplay eglGetPlatformDisplayEXT(EGLenum platform, void *native_display, const EGLint *attrib_list);
        val fn = AngleLoader.eglLib.findOrThrow("eglGetPlatformDisplayEXT")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglGetDisplayHandle: MethodHandle by lazy {
        // EGLDisplay eglGetDisplay(EGLNativeDisplayType display_id);
        val fn = AngleLoader.eglLib.findOrThrow("eglGetDisplay")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglInitializeHandle: MethodHandle by lazy {
        // EGLBoolean eglInitialize(EGLDisplay display, EGLint *major, EGLint *minor);
        val fn = AngleLoader.eglLib.findOrThrow("eglInitialize")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglChooseConfigHandle: MethodHandle by lazy {
        // EGLBoolean eglChooseConfig(
        //   EGLDisplay display, const EGLint *attrib_list, EGLConfig *configs,
        //   EGLint config_size, EGLint *num_config
        // );
        val fn = AngleLoader.eglLib.findOrThrow("eglChooseConfig")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglCreateContextHandle: MethodHandle by lazy {
        // EGLContext eglCreateContext(
        //   EGLDisplay display, EGLConfig config, EGLContext share_context,
        //   const EGLint *attrib_list
        // );
        val fn = AngleLoader.eglLib.findOrThrow("eglCreateContext")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglMakeCurrentHandle: MethodHandle by lazy {
        // EGLBoolean eglMakeCurrent(
        //   EGLDisplay display, EGLSurface draw, EGLSurface read,
        //   EGLContext context
        // );
        val fn = AngleLoader.eglLib.findOrThrow("eglMakeCurrent")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglDestroyContextHandle: MethodHandle by lazy {
        // EGLBoolean eglDestroyContext(EGLDisplay display, EGLContext context);
        val fn = AngleLoader.eglLib.findOrThrow("eglDestroyContext")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    val eglTerminateHandle: MethodHandle by lazy {
        // EGLBoolean eglTerminate(EGLDisplay display);
        val fn = AngleLoader.eglLib.findOrThrow("eglTerminate")
        val fnDesc =
            FunctionDescriptor.of(
                ValueLayout.JAVA_INT,
                ValueLayout.ADDRESS,
            )
        AngleLoader.linker.downcallHandle(fn, fnDesc)
    }

    fun eglGetQueryString(eglDisplay: EGLDisplay, name: Int): String? {
        // The argument types must match the descriptor exactly: MemorySegment for ADDRESS and Int
        // for JAVA_INT, or invoke fails with a type mismatch.
        val address: MemorySegment = eglGetQueryStringHandle.invoke(
            eglDisplay.pointer,
            name
        ) as MemorySegment

        // The segment from the downcall has no usable size, so readCStringAscii widens it before
        // reading up to the NUL terminator; a null result gives null.
        return address.readCStringAscii()
    }

    fun eglGetError(): Int {
        // EGL keeps the last error per thread, so call this on the thread that made the failing
        // EGL call; it returns EGL_SUCCESS when nothing failed.
        return eglGetErrorHandle.invoke() as Int
    }

    fun eglGetPlatformDisplayEXT(
        platform: EGLenum,
        nativeDisplay: MemorySegment,
        attribList: IntArray
    ): EGLDisplay? {
        // Native copies live only until `use` closes the arena, which happens even on the early
        // return; the returned display pointer does not point into this memory.
        Arena.ofConfined().use { arena ->
            val attributes: MemorySegment = arena.allocate(ValueLayout.JAVA_INT, attribList.size.toLong())
            MemorySegment.copy(attribList, 0, attributes, ValueLayout.JAVA_INT, 0, attribList.size)

            val display: MemorySegment = eglGetPlatformDisplayEXTHandle.invoke(
                platform.value.toInt(),
                nativeDisplay,
                attributes
            ) as MemorySegment

            // A null pointer from EGL means no display could be obtained; it is reported as Kotlin
            // null rather than as EGL_NO_DISPLAY.
            if (display == MemorySegment.NULL) {
                return null
            }

            return EGLDisplay(display)
        }
    }

    fun eglGetDisplay(nativeDisplay: MemorySegment): EGLDisplay? {
        val display: MemorySegment = eglGetDisplayHandle.invoke(
            nativeDisplay
        ) as MemorySegment

        if (display == MemorySegment.NULL) {
            return null
        }

        return EGLDisplay(display)
    }

    /**
     * A null major or minor array is passed as a null pointer, so EGL skips that output. Otherwise
     * the array is copied to native memory, and index 0 is written back only on success. For
     * example, a display reporting version 1.5 leaves major[0] = 1 and minor[0] = 5.
     */
    fun eglInitialize(
        display: EGLDisplay,
        major: IntArray?,
        minor: IntArray?,
    ): Boolean {
        Arena.ofConfined().use { arena ->
            val majorOut = major?.let {
                val out = arena.allocate(ValueLayout.JAVA_INT, it.size.toLong())
                MemorySegment.copy(it, 0, out, ValueLayout.JAVA_INT, 0, it.size)
                out
            } ?: MemorySegment.NULL
            val minorOut = minor?.let {
                val out = arena.allocate(ValueLayout.JAVA_INT, it.size.toLong())
                MemorySegment.copy(it, 0, out, ValueLayout.JAVA_INT, 0, it.size)
                out
            } ?: MemorySegment.NULL

            val result = eglInitializeHandle.invoke(
                display.pointer,
                majorOut,
                minorOut
            ) as Int

            if (result > 0) {
                major?.set(0, majorOut.getAtIndex(ValueLayout.JAVA_INT, 0))
                minor?.set(0, minorOut.getAtIndex(ValueLayout.JAVA_INT, 0))
            }

            return result > 0
        }
    }

    /**
     * Only the first matching config is copied into `config`, a mutable holder, while numConfig[0]
     * receives the number of matches EGL reported. Both are left untouched when the call fails.
     */
    fun eglChooseConfig(
        display: EGLDisplay,
        attribList: IntArray,
        config: EGLConfig,
        configSize: Int,
        numConfig: IntArray
    ): Boolean {
        Arena.ofConfined().use { arena ->
            val configOut = arena.allocate(ValueLayout.ADDRESS, maxOf(configSize, 1).toLong())
            // A null attribList would become a null pointer here; a non-null list must end with
            // EGL_NONE.
            val attributes = arena.allocateFromIntArray(attribList)
            val numConfigsOut = arena.allocate(ValueLayout.JAVA_INT)
            val result = eglChooseConfigHandle.invoke(
                display.pointer,
                attributes,
                configOut,
                configSize,
                numConfigsOut
            ) as Int

            if (result > 0) {
                val atIndex = configOut.getAtIndex(ValueLayout.ADDRESS, 0)
                config.pointer = atIndex
                numConfig[0] = numConfigsOut.getAtIndex(ValueLayout.JAVA_INT, 0)
            }

            return result > 0
        }
    }

    fun eglCreateContext(
        display: EGLDisplay,
        config: EGLConfig,
        shareContext: EGLContext?,
        attribList: IntArray
    ): EGLContext? {
        Arena.ofConfined().use { arena ->
            val attributes = arena.allocateFromIntArray(attribList)
            // A null shareContext passes a null pointer, so the new context shares no objects with
            // another context.
            val shareContextPointer: MemorySegment = shareContext?.pointer ?: MemorySegment.NULL
            val contextPointer: MemorySegment = eglCreateContextHandle.invoke(
                display.pointer,
                config.pointer,
                shareContextPointer,
                attributes
            ) as MemorySegment

            if (contextPointer == MemorySegment.NULL) {
                return null
            }

            return EGLContext(contextPointer)
        }
    }

    /**
     * Returns false when EGL rejects the binding; the cause can then be read from eglGetError on
     * the same thread.
     */
    fun eglMakeCurrent(
        display: EGLDisplay,
        draw: EGLSurface,
        read: EGLSurface,
        context: EGLContext
    ): Boolean {
        val result: Int = eglMakeCurrentHandle.invoke(
            display.pointer,
            draw.pointer,
            read.pointer,
            context.pointer
        ) as Int

        return result > 0
    }

    fun eglDestroyContext(
        display: EGLDisplay,
        context: EGLContext,
    ): Boolean {
        // Returns true when EGL accepts the call; false means the display or context handle was
        // rejected.
        val result: Int = eglDestroyContextHandle.invoke(
            display.pointer,
            context.pointer
        ) as Int

        return result > 0
    }

    fun eglTerminate(
        display: EGLDisplay
    ): Boolean {
        // Only the display pointer is passed; the EGLDisplay object remains, and its pointer is
        // not cleared here.
        val result: Int = eglTerminateHandle.invoke(
            display.pointer
        ) as Int

        return result > 0
    }

}

/**
 * A pointer returned by a downcall has zero length, so reinterpret widens it to maxSize bytes
 * (1048576 by default) before getString scans for the terminating NUL. A string that is not
 * terminated within that range cannot be read. A null pointer yields null instead of a read.
 */
internal fun MemorySegment.readCStringAscii(offset: Long = 0L, maxSize: Long = 1048576): String? =
    if (this != MemorySegment.NULL)
        this.reinterpret(maxSize)
            .getString(offset, Charsets.US_ASCII)
    else null

/**
 * A null array becomes a null pointer, which EGL treats as an empty attribute list. Otherwise each
 * Int is copied in order into a new native int array owned by this arena.
 */
internal fun Arena.allocateFromIntArray(array: IntArray?): MemorySegment {
    return if (array != null) {
        val seg = this.allocate(ValueLayout.JAVA_INT, array.size.toLong())
        MemorySegment.copy(array, 0, seg, ValueLayout.JAVA_INT, 0, array.size)
        seg
    } else MemorySegment.NULL
}
