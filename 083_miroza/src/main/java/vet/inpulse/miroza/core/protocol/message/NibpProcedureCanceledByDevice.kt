/*
 * Singleton message with no payload, sent as NibpProcedureCanceledByDevice type.
 */
package vet.inpulse.miroza.core.protocol.message

data object NibpProcedureCanceledByDevice :
    Message(type = MessageType.NibpProcedureCanceledByDevice)
