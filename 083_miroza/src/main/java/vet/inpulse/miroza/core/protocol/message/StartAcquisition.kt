/*
 * Carries a list of ModuleConfig entries in a StartAcquisition protocol message.
 */
package vet.inpulse.miroza.core.protocol.message

public data class StartAcquisition(
    val moduleConfigs: List<ModuleConfig>,
) : Message(MessageType.StartAcquisition)
