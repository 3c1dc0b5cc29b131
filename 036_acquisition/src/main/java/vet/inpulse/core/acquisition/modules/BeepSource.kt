/*
 * Names the signals a beep can follow: ECG, PPG, or AUTO.
 */
package vet.inpulse.core.acquisition.modules

enum class BeepSource {
    ECG,
    PPG,
    AUTO
}
