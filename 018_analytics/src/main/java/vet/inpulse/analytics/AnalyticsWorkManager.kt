/*
 * Declares the interface that analytics work managers implement through install().
 */
package vet.inpulse.analytics

interface AnalyticsWorkManager {

  fun install()
}
