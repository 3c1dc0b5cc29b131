/*
 * Recording phases a handler reports: idle, recording forward or backward.
 */
package vet.inpulse.core.client.acquisition.persistence

enum class RecordingState {
    IDLE, RECORDING_FORWARD, RECORDING_BACKWARD
}
