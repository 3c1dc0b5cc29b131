@file:JvmName("SignalStoreKt")

package vet.inpulse.signalstore

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

/**
 * Logger module for the log output of the `SignalStore` module.
 *
 * This logger is used to log events and messages related to the signal storage operations.
 */
val signalStoreLogModule: LoggerModule = InpulseLogger.register("SignalStore")
