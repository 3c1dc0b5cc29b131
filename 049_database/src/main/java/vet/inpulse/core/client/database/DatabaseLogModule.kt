/*
 * Registers the "database" logger module when this top-level value is first initialized.
 */
package vet.inpulse.core.client.database

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val databaseLogModule: LoggerModule = InpulseLogger.register("database")
