/*
 * Orders items by ascending timestamp, reading each item as a MonitorEventElement whatever T is.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

import vet.inpulse.core.models.model.MonitorEventElement

class MonitorEventTimestampComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as MonitorEventElement).timestamp, (b as MonitorEventElement).timestamp)
}
