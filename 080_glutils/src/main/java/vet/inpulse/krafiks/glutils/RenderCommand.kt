package vet.inpulse.krafiks.glutils

/**
 * Sealed hierarchy of encoded GPU draw commands.
 *
 * Each subclass describes one batch of draw calls by its offsets and lengths in the
 * uniforms buffer and, where present, the data buffer.
 */
internal sealed interface RenderCommand
