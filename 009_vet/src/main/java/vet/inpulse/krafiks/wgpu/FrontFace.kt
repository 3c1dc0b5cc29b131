/*
 * Defines a two-value choice between clockwise and counterclockwise winding.
 */
package vet.inpulse.krafiks.wgpu

/**
 * Declaration order fixes the ordinals, so Clockwise is 0 and CounterClockwise is 1.
 */
enum class FrontFace { Clockwise, CounterClockwise }
