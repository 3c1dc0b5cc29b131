/*
 * Pairs a record UUID with a report UUID, so test launchers can open one fixed stored ECG
 * analysis.
 */
package test.ui.analysis.ecg

import kotlin.uuid.Uuid
import vet.inpulse.shared.utils.toUuid

data class TestEcgAnalysisId(val recordId: Uuid, val reportId: Uuid) {
    companion object {
        val fred233208LuisFelipe = TestEcgAnalysisId(
            recordId = "3b594272-fb77-450a-86a9-e5d87b629457".toUuid(),
            reportId = "023ecaa8-eb90-44a5-8d10-9a98d64c5743".toUuid()
        )
    }
}
