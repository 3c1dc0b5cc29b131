/*
 * Lists the three operating phases a capnography box state can report.
 */
package vet.inpulse.app.acquisition.monitor.data

enum class CapnoBoxStatus {
    NORMAL,
    WARMING_UP,
    CALIBRATING_ZERO
}
