/*
 * Declares an empty sealed type, so its implementations must stay in this module and package.
 */
package vet.inpulse.krafiks.wgpu

public sealed interface RenderCommand
