/*
 * Supplies the default work manager, which uploads every minute and also uploads on events, run on
 * GlobalScope with the IO dispatcher.
 */
package vet.inpulse.analytics.work

import kotlin.time.Duration.Companion.minutes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.plus

import vet.inpulse.analytics.AnalyticsWorkManager
import vet.inpulse.analytics.WorkManagerInstanceFactory

object DefaultWorkManagerFactory: WorkManagerInstanceFactory {
    override fun getWorkManagerInstance(): AnalyticsWorkManager {
        // Each call builds a new instance, and nothing is launched until install is called on it.
        return CoroutinesAnalyticsWorkManager(
            GlobalScope + Dispatchers.IO,
            1.minutes,
            true
        )
    }
}
