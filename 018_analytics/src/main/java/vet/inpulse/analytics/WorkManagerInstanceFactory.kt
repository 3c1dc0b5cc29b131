/*
 * Defines one factory method that returns an AnalyticsWorkManager instance.
 */
package vet.inpulse.analytics

interface WorkManagerInstanceFactory {
  fun getWorkManagerInstance(): AnalyticsWorkManager
}
