package vet.inpulse.miroza.core.log

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

/**
 * Log module for the library as a whole; the lowest IO layer registers its own module so
 * byte-level traffic can be filtered separately.
 */
val mirozaLogModule: LoggerModule = InpulseLogger.register("miroza")

/**
 * Separated logger for lowest IO layer only. If one needs to check if the bytes are made it through
 * that is the specific logger to check since it will focus on this part of the library only.
 */
val mirozaIoLogModule: LoggerModule = InpulseLogger.register("miroza-IO")
