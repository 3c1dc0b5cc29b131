/*
 * Maps a stream of beats to their plain BPM integers, passing each emission through
 * FromControllersMapCollector.
 */
package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FromControllersMapFlow(
    private val source: Flow<BeatsPerMinute>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) = source.collect(FromControllersMapCollector(collector))
}
