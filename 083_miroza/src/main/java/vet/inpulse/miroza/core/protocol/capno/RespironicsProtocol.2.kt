package vet.inpulse.miroza.core.protocol.capno

/**
 * Values outside 0..3 fall back to NotReady, so an unknown reply byte reads the same as a real
 * "not ready" status.
 */
private fun Byte.toZeroStatus(): ZeroStatus = when (this.toInt()) {
    0 -> ZeroStatus.ZeroStarted
    1 -> ZeroStatus.NotReady
    2 -> ZeroStatus.AlreadyStarted
    3 -> ZeroStatus.BreathsDetected
    else -> ZeroStatus.NotReady
}

/**
 * Unknown unit bytes decode as mmHg rather than failing, so a bad byte is indistinguishable from a
 * genuine mmHg setting.
 */
private fun Byte.toCo2Unit(): CO2Unit = when (this) {
    CO2Unit.mmHg.byte -> CO2Unit.mmHg
    CO2Unit.KPa.byte -> CO2Unit.KPa
    CO2Unit.percent.byte -> CO2Unit.percent
    else -> CO2Unit.mmHg
}

/**
 * Any unrecognised byte maps to Normal; decoding never throws on sleep mode.
 */
private fun Byte.toSleepMode(): SleepMode = when (this) {
    SleepMode.Normal.byte -> SleepMode.Normal
    SleepMode.MaintainHeaters.byte -> SleepMode.MaintainHeaters
    SleepMode.PowerSaving.byte -> SleepMode.PowerSaving
    else -> SleepMode.Normal
}

/**
 * Unknown bytes default to Ambient, which is also the value sent for 0x01.
 */
private fun Byte.toZeroGas(): ZeroGas = when (this) {
    ZeroGas.N2.byte -> ZeroGas.N2
    ZeroGas.Ambient.byte -> ZeroGas.Ambient
    else -> ZeroGas.Ambient
}

/**
 * Unrecognised balance gas bytes default to Ambient instead of being rejected.
 */
private fun Byte.toBalanceGas(): BalanceGas = when (this) {
    BalanceGas.Ambient.byte -> BalanceGas.Ambient
    BalanceGas.N2O.byte -> BalanceGas.N2O
    BalanceGas.Helium.byte -> BalanceGas.Helium
    else -> BalanceGas.Ambient
}

/**
 * Codes 6..10 and 0x14..0x18 both collapse to SystemFaulty, losing the exact code; anything else,
 * including unlisted values, reads as NoError.
 */
private fun Byte.toNackError(): RespironicsError = when (this.toInt()) {
    0x00 -> RespironicsError.Bootcode
    0x01 -> RespironicsError.InvalidCommand
    0x02 -> RespironicsError.Checksum
    0x03 -> RespironicsError.Timeout
    0x04 -> RespironicsError.InvalidByteCount
    0x05 -> RespironicsError.InvalidDataByte
    in (6..10) -> RespironicsError.SystemFaulty
    in (0x14..0x18) -> RespironicsError.SystemFaulty
    else -> RespironicsError.NoError
}

/**
 * Both unknown bytes and the Invalid byte itself decode to Invalid.
 */
private fun Byte.toRevisionFormat(): RevisionFormat = when (this) {
    RevisionFormat.FullSoftware.byte -> RevisionFormat.FullSoftware
    RevisionFormat.Bootcode.byte -> RevisionFormat.Bootcode
    else -> RevisionFormat.Invalid
}

/**
 * Unlike the other decoders this returns null for an unknown identifier, so callers must handle a
 * missing setting explicitly.
 */
private fun Byte.toSensorSettingIdentifier(): SensorSettingIdentifier? = when (this) {
    SensorSettingIdentifier.INVALID.byte -> SensorSettingIdentifier.INVALID
    SensorSettingIdentifier.BAROMETRIC_PRESSURE.byte -> SensorSettingIdentifier.BAROMETRIC_PRESSURE
    SensorSettingIdentifier.GAS_TEMPERATURE.byte -> SensorSettingIdentifier.GAS_TEMPERATURE
    SensorSettingIdentifier.CURRENT_ETCO2_TIME_PERIOD.byte -> SensorSettingIdentifier.CURRENT_ETCO2_TIME_PERIOD
    SensorSettingIdentifier.NO_BREATHS_DETECTED.byte -> SensorSettingIdentifier.NO_BREATHS_DETECTED
    SensorSettingIdentifier.CURRENT_CO2_UNITS.byte -> SensorSettingIdentifier.CURRENT_CO2_UNITS
    SensorSettingIdentifier.SLEEP_MODE.byte -> SensorSettingIdentifier.SLEEP_MODE
    SensorSettingIdentifier.ZERO_GAS_TYPE.byte -> SensorSettingIdentifier.ZERO_GAS_TYPE
    SensorSettingIdentifier.GAS_COMPENSATIONS.byte -> SensorSettingIdentifier.GAS_COMPENSATIONS
    SensorSettingIdentifier.SENSOR_PART_NUMBER.byte -> SensorSettingIdentifier.SENSOR_PART_NUMBER
    SensorSettingIdentifier.OEM_ID.byte -> SensorSettingIdentifier.OEM_ID
    SensorSettingIdentifier.SENSOR_SERIAL_NUMBER.byte -> SensorSettingIdentifier.SENSOR_SERIAL_NUMBER
    SensorSettingIdentifier.HARDWARE_REVISION.byte -> SensorSettingIdentifier.HARDWARE_REVISION
    SensorSettingIdentifier.TOTAL_USE_TIME.byte -> SensorSettingIdentifier.TOTAL_USE_TIME
    SensorSettingIdentifier.LAST_ZERO_TIME.byte -> SensorSettingIdentifier.LAST_ZERO_TIME
    SensorSettingIdentifier.TOTAL_PUMP_USE_TIME.byte -> SensorSettingIdentifier.TOTAL_PUMP_USE_TIME
    SensorSettingIdentifier.MAX_PUMP_USE_TIME.byte -> SensorSettingIdentifier.MAX_PUMP_USE_TIME
    SensorSettingIdentifier.DISABLE_SAMPLING_PUMP.byte -> SensorSettingIdentifier.DISABLE_SAMPLING_PUMP
    else -> null
}
