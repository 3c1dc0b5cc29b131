/*
 * Coarse signal levels, each with an integer rank from 0 for unknown up to 5 for very strong.
 */
package vet.inpulse.core.acquisition.device

enum class WifiNetworkSignalLevel(val signalLevel: Int) {
    UNKNOWN(0),
    VERY_WEAK(1),
    WEAK(2),
    MEDIUM(3),
    STRONG(4),
    VERY_STRONG(5)
}
