/*
 * Chooses between two signal sources, ECG or PPG.
 */
package vet.inpulse.app.acquisition.monitor.data

enum class HrvSource { ECG, PPG }
