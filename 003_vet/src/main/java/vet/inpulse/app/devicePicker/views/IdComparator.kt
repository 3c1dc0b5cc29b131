/*
 * Orders IOOperator.Interface values by their id, using the id's own compareTo ordering.
 */
package vet.inpulse.app.devicePicker.views

import java.util.Comparator

import vet.inpulse.miroza.core.io.IOOperator

class IdComparator<T> : Comparator<IOOperator.Interface> {
    override fun compare(
        a: IOOperator.Interface,
        b: IOOperator.Interface
    ) = a.id.compareTo(b.id)
}
