/*
 * Payload-free singleton message tagged AskConfirm; every use shares this one instance.
 */
package vet.inpulse.miroza.core.protocol.message

data object AskConfirm : Message(MessageType.AskConfirm)
