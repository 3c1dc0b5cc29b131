/*
 * Marks a node's place in a sequence: first, in between, or last.
 */
package vet.inpulse.app.registration.views.records.anesthetic.trans.events

enum class TimelineNodePosition {
    FIRST, MIDDLE, LAST
}
