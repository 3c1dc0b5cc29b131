package vet.inpulse.miroza.core.protocol.message

/**
 * Types of message recognized by the devices.
 */
enum class MessageType {

    /* Utility commands */
    Ack, Nack, Ping, Pong,

    /* Generic communication commands */
    Connect, ConnectUsb, ConnectBt, Connected, Disconnect,

    /* Device info commands */
    GetInfo, MyInfo, GetMac, MyMac, SetMac,

    /* User commands */
    AskConfirm, YesConfirm,

    /* Firmware commands */
    GetFirmwareVersion, FirmwareVersion,

    /* Module configuration commands */
    SetEcgGain, SetChannelsOn, EcgPadsControl, EcgGetPadsStatus, EcgPadsStatus, PrepareSendEcg, ReadySendEcg, StartEcgPpg, StartTemp,

    /* Acquisition commands */
    StartAcquisition, StopAcquisition, StopAll,

    /* Acquisition data stream */
    EcgData, PpgData, TempData, NibpData,

    /* NIBP commands */
    StartNibpProcedure, StopNibp, NibpEvent, StartNibpCalibration, NibpCalibrationParameters, GetNibpCalibrationParameters,
    /**
     * Kotlin numbers enum constants by declaration order, so inserting a constant here shifts the
     * ordinal of every constant after it.
     */
    SetNibpCalibrationParameters, SetNibpCalibrationPressure, NibpProcedureCanceledByDevice, NibpProcedureStartedByDevice,
    NibpProcedurePeakFound,

    /**
     * This is its own constant, separate from the EcgData and PpgData stream types.
     */
    EcgPpgData,

    PpgGetDiagnosis, PpgDiagnosis,
    PpgGetParameters, PpgSetParameters, PpgParameters,
    PpgStartCalibration,

    CapnoData,

    /**
     * Each request constant is declared just before its reply constant, as in GetBatteryInfo and
     * BatteryInfo.
     */
    GetBatteryInfo, BatteryInfo, GetRawBatteryInfo, RawBatteryInfo,

    GetSerialNumber, SetSerialNumber, SerialNumber,
    GetFriendlyName, SetFriendlyName, FriendlyName,

    /* Battery detailed info commands */
    GetBatteryCharge, BatteryCharge,
    GetBatteryDuration, BatteryDuration,
    GetBatteryTemperature, BatteryTemperature,

    /* Leads Off detection */
    GetLeadsOff, LeadsOff,
    /**
     * ButtonEvent sits in the leads-off group but is a separate constant.
     */
    ButtonEvent,

    /* OTA */
    OtaStart, OtaChunk, OtaAbort, OtaCommit, OtaAckChunk,

    /* Persistence */
    PersistenceGetKeys, PersistenceKeys,
    PersistenceGetValue, PersistenceSetValue, PersistenceValue,

    /* Bootloader */
    GoToBootloader,

    /* WiFi */
    WifiEvent, WifiConnect, WifiStartScan, WifiStopScan, WifiGetStatus, WifiStatus, WifiDisconnect, WifiGetConfiguration, WifiConfiguration,

    /* RGB */
    RgbLedExecuteCmd,

    /**
     * Unknown is the last constant; add new constants before it so its position stays last.
     */
    Unknown
}
