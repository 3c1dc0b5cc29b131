/*
 * Schedules analytics uploads on the given scope: an optional realtime collector and a periodic
 * loop, both calling Analytics.instance().uploadTracks.
 */
package vet.inpulse.analytics.work

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.debounce

import vet.inpulse.analytics.Analytics
import vet.inpulse.analytics.AnalyticsWorkManager

class CoroutinesAnalyticsWorkManager(
    private val scope: CoroutineScope,
    private val period: Duration,
    private val realtime: Boolean
) : AnalyticsWorkManager {
    override fun install() {
        if (realtime) {
            // Because of the debounce, an upload runs only after the event stream has been quiet
            // for 15 seconds, so a burst of events leads to one call.
            scope.launch {
                Analytics.instance().eventStream
                    .debounce(15.seconds)
                    .collect {
                        Analytics.instance().uploadTracks(10)
                    }
            }
        }

        scope.launch {
            // The first periodic upload waits one full period after install, and the loop ends
            // once the scope is cancelled.
            delay(period)
            while (isActive) {
                try {
                    Analytics.instance().uploadTracks()
                    delay(period)
                } catch (t: Throwable) {
                    // Failures are ignored and the loop continues
                }
            }
        }
    }
}
