/*
 * Message tagged BatteryTemperature carrying temperature in tenths of kelvin.
 */
package vet.inpulse.miroza.core.protocol.message

data class BatteryTemperature(
    val tempKelvinTimes10: Int
) : Message(MessageType.BatteryTemperature) {
    /**
     * Float division keeps the tenths, e.g. 3081 gives 308.1 - 273 = 35.1.
     */
    val temperatureCelsius: Float
        get() = (tempKelvinTimes10 / 10.0f - 273)
}
