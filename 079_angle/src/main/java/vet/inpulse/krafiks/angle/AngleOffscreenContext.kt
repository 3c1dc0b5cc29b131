package vet.inpulse.krafiks.angle

import java.lang.foreign.MemorySegment

/**
 * Owns the EGL display + GLES3 context that drives offscreen rendering through ANGLE.
 *
 * ### Rendering path
 *
 * Everything is rendered to an MSAA renderbuffer ([msaaFramebuffer]), then blit-resolved into a
 * single-sample renderbuffer ([resolveFramebuffer]) from which [readPixels] reads the pixels back
 * via `glReadPixels`.
 *
 * ### Threading
 *
 * All methods must be called from the thread on which [create] was invoked. EGL's "current context
 * per thread" applies.
 */
internal class AngleOffscreenContext(
    /**
     * Backend to request from ANGLE. Falls back to [AngleBackendType.Automatic] when the
     * backend's client extension is not advertised.
     */
    private val backend: AngleBackendType = AngleBackendType.Automatic,
    private val requestedSamples: Int = 4,
) {
    /** EGLDisplay; [EGL.EGL_NO_DISPLAY] when not initialised. */
    private var display: EGLDisplay = EGL.EGL_NO_DISPLAY

    /** EGLContext; [EGL.EGL_NO_CONTEXT] when not initialised. */
    private var context: EGLContext = EGL.EGL_NO_CONTEXT

    /**
     * GL object names live in one-element arrays because the gen/delete calls fill and read them
     * in place. A value of 0 means "none", which releaseTargets relies on.
     */
    private val msaaFramebuffer = UIntArray(1)
    private val msaaRenderbuffer = UIntArray(1)
    private val resolveFramebuffer = UIntArray(1)
    private val resolveRenderbuffer = UIntArray(1)

    /** Effective MSAA sample count (clamped against GL_MAX_SAMPLES after context creation). */
    private var samples: Int = requestedSamples

    /** True once [resize] has allocated the framebuffer pair. */
    private var allocated = false

    var width: Int = 0
        private set

    var height: Int = 0
        private set

    /** Vendor string returned by GLES3, populated after [create]. */
    var vendor: String? = null
        private set

    /** Renderer string returned by GLES3, populated after [create]. */
    var renderer: String? = null
        private set

    /** GLES version string. */
    var version: String? = null
        private set

    fun create() {
        // Filter the requested backend by which client-extensions ANGLE actually advertised;
        // fall back to Automatic rather than throwing.
        val advertisedExtensions = AngleLoader.advertisedClientExtensions()
        // If the requested backend's extension is missing, this logs to stderr and keeps going
        // with Automatic instead of failing.
        val effectiveBackend =
            backend.takeIf { it.isAvailable(advertisedExtensions) }
                ?: AngleBackendType.Automatic.also {
                    System.err.println(
                        "krafiks/angle: requested backend $backend is unavailable " +
                            "(${backend.requiredClientExtension} not advertised); letting ANGLE " +
                            "choose. Available: ${AngleBackendType.availableFor(advertisedExtensions)}",
                    )
                }

        val surfacelessSupported =
            "EGL_MESA_platform_surfaceless" in advertisedExtensions

        // The attribute list is flat key/value pairs ending in EGL_NONE. The device type pair is
        // added only when the backend defines one.
        val displayAttribs = buildList {
            add(EGL.EGL_PLATFORM_ANGLE_TYPE_ANGLE)
            add(effectiveBackend.eglPlatformType)
            effectiveBackend.eglDeviceType?.let {
                add(EGL.EGL_PLATFORM_ANGLE_DEVICE_TYPE_ANGLE)
                add(it)
            }
            // The native-platform pair is added only when the surfaceless extension is advertised.
            // Otherwise ANGLE picks its default native platform.
            if (surfacelessSupported) {
                // Run ANGLE on Mesa's surfaceless native platform.
                add(0x348F) // EGL_PLATFORM_ANGLE_NATIVE_PLATFORM_TYPE_ANGLE
                add(0x31DD) // EGL_PLATFORM_SURFACELESS_MESA
            }
            add(EGL.EGL_NONE)
        }

        display = EGL.eglGetPlatformDisplayEXT(
            EGL.EGL_PLATFORM_ANGLE_ANGLE,
            EGL.EGL_DEFAULT_DISPLAY,
            displayAttribs.toIntArray(),
        ) ?: error("eglGetPlatformDisplayEXT failed: 0x${EGL.eglGetError().toHexString()}")

        val major = IntArray(1)
        val minor = IntArray(1)
        check(
            EGL.eglInitialize(display, major, minor),
        ) { "eglInitialize failed: 0x${EGL.eglGetError().toHexString()}" }

        val configAttribs = intArrayOf(
            0x3040 /* EGL_RENDERABLE_TYPE */, 0x40 /* EGL_OPENGL_ES3_BIT */,
            EGL.EGL_RED_SIZE, 8,
            EGL.EGL_GREEN_SIZE, 8,
            EGL.EGL_BLUE_SIZE, 8,
            EGL.EGL_DEPTH_SIZE, 24,
            EGL.EGL_NONE,
        )
        // Only the first matching config is requested (count 1). The context below is created from
        // whichever config fills this.
        val config = EGLConfig(MemorySegment.NULL)
        val numConfigs = IntArray(1)
        check(
            EGL.eglChooseConfig(display, configAttribs, config, 1, numConfigs),
        ) { "eglChooseConfig failed: 0x${EGL.eglGetError().toHexString()}" }

        val contextAttribs = intArrayOf(
            EGL.EGL_CONTEXT_CLIENT_VERSION, 3,
            EGL.EGL_NONE,
        )
        // A null share context means this context shares no GL objects with any other.
        context = EGL.eglCreateContext(display, config, null, contextAttribs)
            ?: error("eglCreateContext failed: 0x${EGL.eglGetError().toHexString()}")

        // The context is made current with no surfaces, so all drawing must go through the FBOs
        // created in resize. The default framebuffer is never used.
        check(
            EGL.eglMakeCurrent(display, EGL.EGL_NO_SURFACE, EGL.EGL_NO_SURFACE, context),
        ) { "eglMakeCurrent failed: 0x${EGL.eglGetError().toHexString()}" }

        // These queries need a current context, so they must stay after eglMakeCurrent.
        vendor = GLES30.glGetString(GLES30.GL_VENDOR)
        renderer = GLES30.glGetString(GLES30.GL_RENDERER)
        version = GLES30.glGetString(GLES30.GL_VERSION)

        val maxSamplesArr = IntArray(1)
        GLES30.glGetIntegerv(0x8D57u /* GL_MAX_SAMPLES */, maxSamplesArr)
        // coerceAtLeast(1) keeps the range valid if the query reports 0. Without it, coerceIn
        // would get an upper bound below 1 and throw.
        samples = requestedSamples.coerceIn(1, maxSamplesArr[0].coerceAtLeast(1))
    }

    /**
     * Allocates / reallocates the MSAA + resolve framebuffer pair for the requested dimensions.
     * Idempotent when called with the same [width]/[height].
     */
    fun resize(width: Int, height: Int) {
        // Only a change of size, or the first call, rebuilds the targets. Any other call leaves
        // the existing GL objects in place.
        if (allocated && width == this.width && height == this.height) return
        // Old objects are deleted before new ones are generated, so their names do not leak on
        // reallocation.
        releaseTargets()

        this.width = width
        this.height = height

        // MSAA color renderbuffer + FBO.
        GLES30.glGenRenderbuffers(1, msaaRenderbuffer)
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, msaaRenderbuffer[0])
        // With a single sample, plain storage is used. The blit in readPixels then acts as a
        // straight copy.
        if (samples > 1) {
            GLES30.glRenderbufferStorageMultisample(
                GLES30.GL_RENDERBUFFER,
                samples,
                GLES30.GL_RGBA8,
                width,
                height,
            )
        } else {
            GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_RGBA8, width, height)
        }
        GLES30.glGenFramebuffers(1, msaaFramebuffer)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, msaaFramebuffer[0])
        GLES30.glFramebufferRenderbuffer(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_RENDERBUFFER,
            msaaRenderbuffer[0],
        )
        // Each FBO is checked while it is still bound to GL_FRAMEBUFFER, because the status query
        // applies to the current binding.
        check(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            "MSAA framebuffer incomplete"
        }

        // Single-sample resolve target.
        GLES30.glGenRenderbuffers(1, resolveRenderbuffer)
        GLES30.glBindRenderbuffer(GLES30.GL_RENDERBUFFER, resolveRenderbuffer[0])
        GLES30.glRenderbufferStorage(GLES30.GL_RENDERBUFFER, GLES30.GL_RGBA8, width, height)
        GLES30.glGenFramebuffers(1, resolveFramebuffer)
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, resolveFramebuffer[0])
        GLES30.glFramebufferRenderbuffer(
            GLES30.GL_FRAMEBUFFER,
            GLES30.GL_COLOR_ATTACHMENT0,
            GLES30.GL_RENDERBUFFER,
            resolveRenderbuffer[0],
        )
        check(GLES30.glCheckFramebufferStatus(GLES30.GL_FRAMEBUFFER) == GLES30.GL_FRAMEBUFFER_COMPLETE) {
            "resolve framebuffer incomplete"
        }

        // This is set only after both completeness checks pass. If a check throws, allocated keeps
        // its previous value.
        allocated = true
    }

    /**
     * Binds the MSAA FBO as the current render target.
     */
    fun bindForRendering() {
        GLES30.glBindFramebuffer(GLES30.GL_FRAMEBUFFER, msaaFramebuffer[0])
        // The viewport is reset on every bind so that it follows the current size after a resize.
        GLES30.glViewport(0, 0, width, height)
    }

    /**
     * Resolves the MSAA attachment into the single-sample resolve framebuffer (via
     * `glBlitFramebuffer`) and reads the pixels back into [dst] as RGBA8.
     *
     * @param dst Destination buffer of at least `width * height * 4` bytes.
     */
    fun readPixels(dst: MemorySegment) {
        // A multisampled buffer cannot be read directly. It must first be blitted into the
        // single-sample target, so this order is required.
        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, msaaFramebuffer[0])
        GLES30.glBindFramebuffer(GLES30.GL_DRAW_FRAMEBUFFER, resolveFramebuffer[0])
        // The source and destination rectangles are the same size, so NEAREST does no scaling; it
        // only resolves the samples.
        GLES30.glBlitFramebuffer(
            0, 0, width, height,
            0, 0, width, height,
            GLES30.GL_COLOR_BUFFER_BIT,
            GLES30.GL_NEAREST,
        )

        GLES30.glBindFramebuffer(GLES30.GL_READ_FRAMEBUFFER, resolveFramebuffer[0])
        GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0)
        // Pack alignment 4 keeps RGBA8 rows tightly packed in the destination buffer.
        GLES30.glPixelStorei(0x0D05u /* GL_PACK_ALIGNMENT */, 4)
        // This writes width*height*4 bytes, e.g. 640x480 gives 1,228,800 bytes. Rows run
        // bottom-up, as is usual for GL.
        GLES30.glReadPixels(
            0,
            0,
            width,
            height,
            GLES30.GL_RGBA,
            GLES30.GL_UNSIGNED_BYTE,
            dst,
        )
    }

    private fun releaseTargets() {
        if (msaaFramebuffer[0] != 0u) GLES30.glDeleteFramebuffers(1, msaaFramebuffer)
        if (resolveFramebuffer[0] != 0u) GLES30.glDeleteFramebuffers(1, resolveFramebuffer)
        if (msaaRenderbuffer[0] != 0u) GLES30.glDeleteRenderbuffers(1, msaaRenderbuffer)
        if (resolveRenderbuffer[0] != 0u) GLES30.glDeleteRenderbuffers(1, resolveRenderbuffer)
        msaaFramebuffer[0] = 0u
        resolveFramebuffer[0] = 0u
        msaaRenderbuffer[0] = 0u
        resolveRenderbuffer[0] = 0u
    }

    /**
     * Tears down the EGL display and context. Idempotent.
     */
    fun close() {
        // GL objects are deleted before the context is released, while they can still be reached.
        releaseTargets()
        allocated = false
        if (display != EGL.EGL_NO_DISPLAY) {
            // The context is unbound before it is destroyed, so destruction takes effect now
            // rather than being deferred.
            EGL.eglMakeCurrent(display, EGL.EGL_NO_SURFACE, EGL.EGL_NO_SURFACE, EGL.EGL_NO_CONTEXT)
            if (context != EGL.EGL_NO_CONTEXT) {
                EGL.eglDestroyContext(display, context)
                context = EGL.EGL_NO_CONTEXT
            }
            EGL.eglTerminate(display)
            display = EGL.EGL_NO_DISPLAY
        }
    }
}
