/*
 * Bundles Short, Byte and Float settings into one message, with three Float control terms.
 */
package vet.inpulse.miroza.core.protocol.message

/**
 * The type passed to Message is StartNibpProcedure, not a StartNibp entry.
 */
public data class StartNibp(
    val maxPressure: Short,
    val slope: Short,
    val finalCuffPressure: Byte,
    val minimumCurrent: Byte,
    val noCuffTime: Byte,
    val controlP: Float,
    val controlI: Float,
    val controlD: Float,
) : Message(MessageType.StartNibpProcedure)
