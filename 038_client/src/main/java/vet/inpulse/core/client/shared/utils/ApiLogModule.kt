package vet.inpulse.core.client.shared.utils

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

/**
 * Registered once, when the file is first loaded; every API client logs under this "api" module.
 */
val apiLogModule: LoggerModule = InpulseLogger.register("api")
