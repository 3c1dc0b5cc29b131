/*
 * Provides a module-internal logger from the acquisition log module, tagged
 * RecordAcquisitionScreen.
 */
package vet.inpulse.app.acquisition.shared.screens

import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.shared.log.LoggerInterface

internal val logger: LoggerInterface = appAcquisitionLogModule.getLogger("RecordAcquisitionScreen")
