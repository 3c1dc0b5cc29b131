/*
 * Lifecycle states that GLESApp sets: create gives CREATED, resize gives RUNNING, destroy gives
 * NONE.
 */
package vet.inpulse.krafiks

enum class GLESAppState {
    NONE,
    CREATED,
    RUNNING,
}
