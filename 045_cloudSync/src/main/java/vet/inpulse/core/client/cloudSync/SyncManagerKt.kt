/*
 * Registers the "sync" logger module that sync code logs under.
 */
@file:JvmName("SyncManagerKt")

package vet.inpulse.core.client.cloudSync

import vet.inpulse.shared.log.InpulseLogger
import vet.inpulse.shared.log.LoggerModule

val syncLogModule: LoggerModule = InpulseLogger.register("sync")
