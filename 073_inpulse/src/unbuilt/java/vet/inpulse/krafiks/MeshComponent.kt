/*
 * Wraps one Mesh as a Component, and equality follows the Mesh's identity.
 */
package vet.inpulse.krafiks

@ExperimentalUnsignedTypes
@ExperimentalStdlibApi
data class MeshComponent(val mesh: Mesh) : Component
