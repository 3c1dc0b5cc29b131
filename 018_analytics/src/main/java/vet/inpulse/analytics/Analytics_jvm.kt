/*
 * Exposes DefaultWorkManagerFactory as the default WorkManagerInstanceFactory through a read-only
 * getter.
 */
package vet.inpulse.analytics

import vet.inpulse.analytics.work.DefaultWorkManagerFactory

val defaultWorkManagerFactory: WorkManagerInstanceFactory get() = DefaultWorkManagerFactory
