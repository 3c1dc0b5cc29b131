/*
 * Reads the whole framebuffer as RGBA bytes into the caller's buffer, then binds framebuffer 0.
 * The buffer needs width*height*4 bytes, so a 10x10 framebuffer needs 400.
 */
package vet.inpulse.krafiks

import java.nio.ByteBuffer

actual fun Framebuffer.readData(pixels: ByteBuffer) {
    glBindFramebuffer(GL_FRAMEBUFFER, framebufferId)
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, pixels)
    glBindFramebuffer(GL_FRAMEBUFFER, 0)

}
