/*
 * Models sensor settings as a closed set of values. Each Get object carries no data and is paired
 * with a data class of the same name, minus the prefix, that holds the setting's value.
 */
package vet.inpulse.miroza.core.protocol.capno

/**
 * Because the class is sealed, an exhaustive when over it must name every subclass, so adding one
 * breaks such whens until they handle it.
 */
sealed class SensorSetting {
    data object GetBarometricPressure : SensorSetting()
    data class BarometricPressure(val pressureMmhg: Int) : SensorSetting()

    data object GetGasTemperature : SensorSetting()
    data class GasTemperature(val tempCelsius: Float) : SensorSetting()

    data object GetETCO2TimePeriod : SensorSetting()
    data class ETCO2TimePeriod(val periodSeconds: Int) : SensorSetting()

    data object GetNoBreathsDetectedTimeout : SensorSetting()
    data class NoBreathsDetectedTimeout(val timeoutSeconds: Int) : SensorSetting()

    data object GetCurrentCO2Units : SensorSetting()
    data class CurrentCO2Units(val unit: CO2Unit) : SensorSetting()

    data object GetSleepMode : SensorSetting()
    /**
     * The qualified type is needed because the bare name SleepMode here resolves to this nested
     * class, not the package-level type.
     */
    data class SleepMode(val mode: vet.inpulse.miroza.core.protocol.capno.SleepMode) : SensorSetting()

    data object GetZeroGasType : SensorSetting()
    data class ZeroGasType(val gas: ZeroGas) : SensorSetting()

    data object GetGasCompensations : SensorSetting()
    /**
     * o2 is a signed Byte, so it only holds -128 to 127.
     */
    data class GasCompensations(
        val o2: Byte,
        val balanceGas: BalanceGas,
        val anestheticAgent: Float,
    ) : SensorSetting()
    /**
     * Unlike the other value classes, this one has no Get counterpart.
     */
    data class DisableSamplingPump(val disabled: Boolean) : SensorSetting()

    data object GetSensorPartNumber : SensorSetting()
    data class SensorPartNumber(val partNumber: String) : SensorSetting()
    data object GetOemId : SensorSetting()
    data class OemId(val id: Byte) : SensorSetting()
    data object GetSerialNumber : SensorSetting()
    data class SerialNumber(val serial: Long) : SensorSetting()
    data object GetHardwareRevision : SensorSetting()
    data class HardwareRevision(val hwRevision: String) : SensorSetting()

    data object GetTotalUseTime : SensorSetting()
    data class TotalUseTime(
        val useTimeMinutes: Long,
    ) : SensorSetting()

    data object GetLastZeroTime : SensorSetting()
    data class LastZeroTime(
        val elapsedMinutesSinceZero: Long,
    ) : SensorSetting()

    data object GetPumpTotalUseTime : SensorSetting()
    data class PumpTotalUseTime(
        val useTimeMinutes: Long,
    ) : SensorSetting()

    data object GetPumpMaxUseTime : SensorSetting()
    data class PumpMaxUseTime(
        val maxUseTime: Long,
    ) : SensorSetting()

    /**
     * Carries no value and has no Get counterpart.
     */
    data object Invalid : SensorSetting()
}
