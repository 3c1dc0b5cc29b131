/*
 * Registers a logging module named "chat" once, as a top-level value.
 */
package vet.inpulse.chat.api

import vet.inpulse.shared.log.InpulseLogger

val chatLogModule = InpulseLogger.register("chat")
