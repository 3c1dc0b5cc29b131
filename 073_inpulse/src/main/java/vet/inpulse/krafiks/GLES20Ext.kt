/*
 * Holds named GL enum values as compile-time integer constants, written as raw hex literals, so
 * they can be passed straight to GL calls.
 */
package vet.inpulse.krafiks

internal object GLES20Ext {
    const val GL_DEPTH24_STENCIL8_OES = 0x88F0
    const val GL_DEPTH_STENCIL_ATTACHMENT = 0x821A
    const val GL_COPY_READ_BUFFER = 0x8F36
    const val GL_COPY_WRITE_BUFFER = 0x8F37
    const val GL_PROGRAM_POINT_SIZE = 0x8642
    const val GL_POINT_SPRITE = 0x8861
}
