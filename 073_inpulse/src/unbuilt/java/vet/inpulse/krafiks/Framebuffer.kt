/*
 * Wraps an offscreen OpenGL framebuffer that has a color texture and a combined depth/stencil
 * renderbuffer. Both are multisampled when more than one sample is requested and
 * supportMultisampleFb allows it. Instances come only from create, which also checks that the
 * framebuffer is complete. resize rebuilds all three GL objects. resizeIfNeeded reallocates only
 * when a request exceeds the allocated storage; otherwise it just changes the usable size that
 * width, height, readData and blitTo work with. The companion helpers share one scratch array for
 * the ids GL generates.
 */
package vet.inpulse.krafiks

class Framebuffer private constructor(
    width: Int,
    height: Int,
    private var fb: Int = 0,
    private var texture: Int = 0,
    private var rbo: Int = 0,
    private var multisamples: Int = 1
) {

    /**
     * Storage is the size the attachments were allocated at. Usable is the region currently in
     * use, and resizeIfNeeded can make it smaller than storage.
     */
    private var storageWidth = width
    private var storageHeight = height
    private var usableWidth = width
    private var usableHeight = height

    val width: Int get() = usableWidth
    val height: Int get() = usableHeight

    val framebufferId : Int get() = fb

    fun bind() = glBindFramebuffer(GL_FRAMEBUFFER, fb)
    fun unbind() = glBindFramebuffer(GL_FRAMEBUFFER, 0)

    /**
     * Reads width*height RGBA bytes starting at the lower-left corner, so the buffer needs
     * width*height*4 bytes from offset. For 100x50 that is 20000 bytes. Afterwards the binding
     * returns to 0, not to whatever was bound before.
     */
    fun readData(buffer : ByteArray, offset: Int, length: Int) {
        glBindFramebuffer(GL_FRAMEBUFFER, fb)
        glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer, offset, length)
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }

    /**
     * Copies only color, from this framebuffer's usable region to the target's usable region, with
     * linear filtering when the sizes differ. Both read and draw bindings are reset to 0
     * afterwards.
     */
    fun blitTo(target: Framebuffer) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, fb)
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, target.fb)
        glBlitFramebuffer(
            0,
            0,
            width,
            height,
            0,
            0,
            target.width,
            target.height,
            GL_COLOR_BUFFER_BIT,
            GL_LINEAR
        )
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0)
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0)
    }

    /**
     * Same as the overload above, but the target is a raw framebuffer id with explicit size, such
     * as 0 for the default framebuffer.
     */
    fun blitTo(targetId: Int, targetWidth: Int, targetHeight: Int) {
        glBindFramebuffer(GL_READ_FRAMEBUFFER, fb)
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, targetId)
        glBlitFramebuffer(
            0,
            0,
            width,
            height,
            0,
            0,
            targetWidth,
            targetHeight,
            GL_COLOR_BUFFER_BIT,
            GL_LINEAR
        )
        glBindFramebuffer(GL_READ_FRAMEBUFFER, 0)
        glBindFramebuffer(GL_DRAW_FRAMEBUFFER, 0)
    }

    /**
     * Always deletes and recreates the objects, so the old contents are lost. Unlike create, it
     * does not check completeness, and it leaves this framebuffer bound to GL_FRAMEBUFFER.
     */
    fun resize(width: Int, height: Int) {
        destroy()
        fb = generateFramebuffer()
        texture = generateTexture(width, height, multisamples)
        rbo = generateRenderBuffer(width, height, multisamples)
        attachTextureAndRbo(fb, texture, rbo, multisamples)
        storageWidth = width
        storageHeight = height
        usableWidth = width
        usableHeight = height
    }

    fun resizeIfNeeded(width: Int, height: Int) {
        // Storage 800x600 with a request for 640x480 only shrinks the usable size. A request for
        // 1024x480 triggers a full resize, and storage becomes exactly 1024x480, so the height
        // drops below what it was.
        if (storageWidth < width || storageHeight < height) {
            resize(width, height)
        } else {
            usableWidth = width
            usableHeight = height
        }
    }

    /**
     * GL ignores deleting name 0, so calling destroy again after the ids are zeroed does nothing.
     */
    fun destroy() {
        glDeleteRenderbuffers(rbo)
        glDeleteTextures(texture)
        glDeleteFramebuffers(fb)
        rbo = 0
        texture = 0
        fb = 0
    }


    companion object {

        /**
         * Every gen helper writes into this array, so each one reads its id out before the next
         * gen call overwrites it.
         */
        private val tempArray = IntArray(1)

        private fun generateFramebuffer(): Int {
            glGenFramebuffers(tempArray)
            val fb = tempArray[0]
            // GL never returns 0 as a generated name, so 0 here means generation failed.
            if (fb == 0) {
                throw IllegalStateException("Could not generate FBO")
            }
            return fb
        }

        private fun generateTexture(width: Int, height: Int, multisamples: Int): Int {
            glGenTextures(tempArray)
            val texture = tempArray[0]
            if (texture == 0) {
                throw IllegalStateException("Could not generate texture")
            }
            // This same condition is checked again in generateRenderBuffer and
            // attachTextureAndRbo, so the texture, the renderbuffer and the attachment always
            // agree on multisampling.
            val target =
                if (multisamples > 1 && supportMultisampleFb()) GL_TEXTURE_2D_MULTISAMPLE else GL_TEXTURE_2D
            glBindTexture(target, texture)
            if (target == GL_TEXTURE_2D_MULTISAMPLE) {
                // The sample count is clamped to the device limit. A request for 8 with a maximum
                // of 4 uses 4.
                val textureSamples = maxSamples().coerceAtMost(multisamples)
                glTexImage2DMultisample(
                    target,
                    textureSamples,
                    GL_RGBA8,
                    width,
                    height,
                    true
                )
            } else {
                // The single-sample path uses an sRGB format while the multisample path uses
                // RGBA8. Passing null allocates storage without filling it.
                glTexImage2D(
                    target,
                    0,
                    GL_SRGB8_ALPHA8,
                    width,
                    height,
                    0,
                    GL_RGBA,
                    GL_UNSIGNED_BYTE,
                    null
                )
                glTexParameteri(target, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
                glTexParameteri(target, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
            }
            glBindTexture(target, 0)
            return texture
        }

        private fun generateRenderBuffer(width: Int, height: Int, multisamples: Int): Int {
            glGenRenderbuffers(tempArray)
            val rbo = tempArray[0]
            if (rbo == 0) {
                throw IllegalStateException("could not generate rbo")
            }
            val useMultisample = multisamples > 1 && supportMultisampleFb()
            glBindRenderbuffer(GL_RENDERBUFFER, rbo)
            glConsumeErrors { println("glBindRenderbuffer $it") }
            if (useMultisample) {
                val rboSamples = maxSamples().coerceAtMost(multisamples)
                glRenderbufferStorageMultisample(
                    GL_RENDERBUFFER,
                    rboSamples,
                    GL_DEPTH24_STENCIL8,
                    width,
                    height
                )
            } else {
                glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH24_STENCIL8, width, height)
            }
            glConsumeErrors { println("glRenderbufferStorage $it") }
            glBindRenderbuffer(GL_RENDERBUFFER, 0)
            glConsumeErrors { println("glBindRenderbuffer $it") }
            return rbo
        }

        private fun attachTextureAndRbo(fb: Int, texture: Int, rbo: Int, multisamples: Int) {
            glBindFramebuffer(GL_FRAMEBUFFER, fb)
            if (multisamples > 1 && supportMultisampleFb()) {
                glFramebufferTexture2D(
                    GL_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D_MULTISAMPLE,
                    texture,
                    0
                )
            } else {
                glFramebufferTexture2D(
                    GL_FRAMEBUFFER,
                    GL_COLOR_ATTACHMENT0,
                    GL_TEXTURE_2D,
                    texture,
                    0
                )
            }
            // A single renderbuffer supplies both depth and stencil through the combined
            // attachment point.
            glFramebufferRenderbuffer(
                GL_FRAMEBUFFER,
                GL_DEPTH_STENCIL_ATTACHMENT,
                GL_RENDERBUFFER,
                rbo
            )
        }

        @OptIn(ExperimentalStdlibApi::class)
        fun create(width: Int, height: Int, multisamples: Int = 1): Framebuffer {
            val fb = generateFramebuffer()
            glConsumeErrors { println("fb error $it") }
            val texture = generateTexture(width, height, multisamples)
            glConsumeErrors { println("texture error $it") }
            val rbo = generateRenderBuffer(width, height, multisamples)
            glConsumeErrors { println("rbo error $it") }
            attachTextureAndRbo(fb, texture, rbo, multisamples)
            glConsumeErrors { println("attach error $it") }
            // Checks the framebuffer that attachTextureAndRbo left bound. That binding is still
            // active when the new instance is returned.
            val status = glCheckFramebufferStatus(GL_FRAMEBUFFER)
            if (status != GL_FRAMEBUFFER_COMPLETE) {
                throw IllegalArgumentException("Framebuffer is not complete. status=${status.toHexString()}")
            }
            return Framebuffer(width, height, fb, texture, rbo, multisamples)
        }
    }
}
