/*
 * Returns true when capnography data contains a GetSensorSettings entry whose settings are an
 * instance of expectedClassResponse, and false otherwise.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlin.reflect.KClass
import vet.inpulse.miroza.core.protocol.capno.GetSensorSettings
import vet.inpulse.miroza.core.protocol.capno.SensorSetting
import vet.inpulse.miroza.core.protocol.message.CapnoData
import vet.inpulse.miroza.core.protocol.message.Message

/**
 * Both conditions must hold for the same entry, because the smart cast from the is-check is what
 * lets the code read it.settings.
 */
internal fun isSensorSettingForSet(
    message: Message,
    expectedClassResponse: KClass<out SensorSetting>,
): Boolean = (message as? CapnoData)?.data?.any { it is GetSensorSettings && expectedClassResponse.isInstance(it.settings) }
    ?: false
