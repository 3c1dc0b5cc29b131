/*
 * Message carrying a list of RgbLedCmd entries, rejected at construction if longer than eight.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.util.RgbLedCmd

internal data class RgbLedExecuteCmd(val commands: List<RgbLedCmd>) : Message(MessageType.RgbLedExecuteCmd) {

    init {
        // Nine or more commands throw IllegalArgumentException; an empty list passes.
        require(commands.size <= MAX_RGB_LED_CMDS) {
            "Maximum number of led commands is $MAX_RGB_LED_CMDS, was ${commands.size}"
        }
    }

    companion object {
        const val MAX_RGB_LED_CMDS = 8
    }
}
