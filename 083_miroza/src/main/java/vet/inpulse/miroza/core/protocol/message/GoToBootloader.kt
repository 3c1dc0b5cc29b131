/*
 * A payload-free singleton message, identified solely by its GoToBootloader type tag.
 */
package vet.inpulse.miroza.core.protocol.message

internal data object GoToBootloader : Message(MessageType.GoToBootloader)
