/*
 * Opens a test application window showing TelemedicineReportUi built from ReportPatient and
 * ReportAttendances.
 */
package test.ui.telemedicineCenter.dashboard

import test.ui.utils.testApplication

fun main() =
    testApplication {
        TelemedicineReportUi(ReportPatient, ReportAttendances)
    }
