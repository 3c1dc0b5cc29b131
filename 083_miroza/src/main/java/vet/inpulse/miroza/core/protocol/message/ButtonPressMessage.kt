/*
 * Wraps a ButtonPress value in a message tagged ButtonEvent.
 */
package vet.inpulse.miroza.core.protocol.message

import vet.inpulse.miroza.core.device.data.ButtonPress

data class ButtonPressMessage(
    val buttonPress: ButtonPress
) : Message(MessageType.ButtonEvent)
