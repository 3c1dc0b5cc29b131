/*
 * Holds the logger module obtained by registering the name "DeviceConfig" with InpulseLogger.
 */
package vet.inpulse.app.deviceConfig

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val deviceConfigLogModule: LoggerModule = InpulseLogger.register("DeviceConfig")
