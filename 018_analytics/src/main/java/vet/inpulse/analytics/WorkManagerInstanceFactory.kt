package vet.inpulse.analytics

interface WorkManagerInstanceFactory {
  /**
   * Supplies the AnalyticsWorkManager; JVM builds get DefaultWorkManagerFactory.
   */
  val workManagerInstance: AnalyticsWorkManager
}
