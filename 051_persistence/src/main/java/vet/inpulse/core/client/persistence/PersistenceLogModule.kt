/*
 * Holds the package-wide LoggerModule returned by registering the name "persistence" with
 * InpulseLogger.
 */
package vet.inpulse.core.client.persistence

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val persistenceLogModule : LoggerModule = InpulseLogger.register("persistence")
