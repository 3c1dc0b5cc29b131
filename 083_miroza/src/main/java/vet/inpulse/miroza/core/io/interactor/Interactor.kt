package vet.inpulse.miroza.core.io.interactor

import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

/**
 * A logger shared by this file and tagged "Interactor".
 */
private val logger: LoggerInterface = mirozaLogModule.getLogger("Interactor")
