package vet.inpulse.miroza.core.device.data

/**
 * Only LED1OPEN, LED2OPEN, PDOC, PD_ALM and LED_ALM affect status; the short-circuit flags are
 * carried but never change the result.
 */
data class PpgDiagnosis(
    val PD_ALM: Boolean,    // Photo Diode 경고 신호
    val LED_ALM: Boolean,   // LED 경고 신호
    val LED1OPEN: Boolean,  // LED1 단선(open) 감지 여부
    val LED2OPEN: Boolean,  // LED2 단선(open) 감지 여부
    val LEDSC: Boolean,     // LED가 short되었는지 감지 여부
    val OUTPSHGND: Boolean, // OUTP가 GND와 short가 났는지 감지 여부
    val OUTNSHGND: Boolean, // OUTN이 GND와 short가 났는지 감지 여부
    val PDOC: Boolean,      // Photo Diode가 open되었는지 감지 여부
    val PDSC: Boolean,      // Photo Diode가 short되었는지 감지 여부
    val INNSCGND: Boolean,  // INN이 GND와 short가 났는지 감지 여부
    val INPSCGND: Boolean,  // INP가 GND와 short가 났는지 감지 여부
    val INNSCLED: Boolean,  // INN이 LED와 short가 났는지 감지 여부
    val INPSCLED: Boolean   // INP가 LED와 short가 났는지 감지 여부
) {
    // 진단 상태 계산
    val status: PpgDiagnosisStatus
        get() = when {
            // Checked first, so an open LED or photo diode reports CABLE_DISCONNECTED even when an
            // alarm flag is also set.
            LED1OPEN || LED2OPEN || PDOC -> PpgDiagnosisStatus.CABLE_DISCONNECTED   // 연결 해제(CABLE_DISCONNECTED)
            // Reached only when nothing is open; either alarm alone gives MALFUNCTION.
            PD_ALM || LED_ALM -> PpgDiagnosisStatus.MALFUNCTION                     // 기기 이상(MALFUNCTION)
            else -> PpgDiagnosisStatus.NORMAL                                       // 정상(NORMAL)
        }
}
