/*
 * Declares the package-wide logger, obtained from telemedicineLogModule under the list screen's
 * tag.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import vet.inpulse.app.telemedicineCenter.telemedicineLogModule
import vet.inpulse.shared.log.LoggerInterface

internal val logger: LoggerInterface =
    telemedicineLogModule.getLogger("TelemedicineFinishedRemoteReportsListScreen")
