package vet.inpulse.miroza.core.device.data

/**
 * The order of checks in PpgDiagnosis.status decides which value wins when several flags are set.
 */
enum class PpgDiagnosisStatus {
    NORMAL,                 // 정상(NORMAL)
    CABLE_DISCONNECTED,     // 연결 해제(CABLE_DISCONNECTED)
    MALFUNCTION             // 기기 이상(MALFUNCTION)
}
