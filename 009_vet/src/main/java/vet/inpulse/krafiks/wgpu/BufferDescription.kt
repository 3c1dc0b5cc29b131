/*
 * Layout of one vertex buffer: step mode, bytes per element and its attributes.
 */
package vet.inpulse.krafiks.wgpu

data class BufferDescription(
  val stepMode: VertexStepMode,
  val stride: Int,
  val attributes: List<Attribute>
)
