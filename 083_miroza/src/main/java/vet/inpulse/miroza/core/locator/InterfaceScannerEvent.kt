/*
 * Adapter conditions a scanner reports, each tagged with the transport interface concerned.
 */
package vet.inpulse.miroza.core.locator

import vet.inpulse.miroza.core.io.IOOperator

sealed class InterfaceScannerEvent {

    abstract val scanner: IOOperator.Interface

    data class AdapterTurnedOff(override val scanner: IOOperator.Interface) : InterfaceScannerEvent()

    data class AdapterNotFound(override val scanner: IOOperator.Interface) : InterfaceScannerEvent()

    data class NotAvailableForThisOS(override val scanner: IOOperator.Interface) : InterfaceScannerEvent()

    /**
     * Wraps this event in NegativeEvent, for example AdapterTurnedOff(x).not() still reports
     * scanner x.
     */
    fun not() = NegativeEvent(this)

    /**
     * Not a data class, so two negations of equal events compare unequal.
     */
    class NegativeEvent(val negatedEvent: InterfaceScannerEvent) : InterfaceScannerEvent() {
        override val scanner = negatedEvent.scanner
    }
}
