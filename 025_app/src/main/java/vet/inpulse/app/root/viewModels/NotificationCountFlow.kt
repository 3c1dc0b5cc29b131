/*
 * Emits how many ids each upstream set holds, one count per emission.
 */
package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NotificationCountFlow(private val upstream: Flow<Set<UInt>>) : Flow<Int> by upstream.map({ ids ->
    ids.size
})
