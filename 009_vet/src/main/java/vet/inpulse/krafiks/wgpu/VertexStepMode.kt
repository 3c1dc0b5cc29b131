/*
 * Declares whether vertex data advances per vertex or per instance.
 */
package vet.inpulse.krafiks.wgpu

enum class VertexStepMode { VERTEX, INSTANCE }
