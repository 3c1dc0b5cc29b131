package vet.inpulse.miroza.core.device.data

import kotlinx.serialization.Serializable

@Serializable
enum class PpgSampleStatus(val byte: Byte) {
    NONE(0x00),                     // 값 없음
    NORMAL(0x01),                   // 정상 데이터
    CALIBRATING(0x02),              // 캘리브레이션 중
    ADJUSTING_CALIBRATION(0x03),    // 캘리브레이션 보정 중
    LEAD_OFF(0x04);                 // 착용되지 않음(lead-off)

    companion object {
        fun fromByte(byte: Byte): PpgSampleStatus {
            // Any byte outside 0x00..0x04 falls back to NONE instead of throwing, so unknown
            // device codes read as no value.
            return entries.firstOrNull { it.byte == byte } ?: NONE
        }
    }
}
