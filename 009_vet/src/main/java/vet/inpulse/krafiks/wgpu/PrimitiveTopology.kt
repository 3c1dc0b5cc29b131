/*
 * Enumerates five primitive topologies: lists of triangles, lines or points, and triangle or line
 * strips.
 */
package vet.inpulse.krafiks.wgpu

enum class PrimitiveTopology { TriangleList, TriangleStrip, LineList, LineStrip, PointList }
