package vet.inpulse.krafiks.angle

import kotlinx.coroutines.CompletableDeferred
import vet.inpulse.krafiks.KrafiksApp

/**
 * A slot asked for through [AngleRenderThread2.allocateSlot]; the render thread creates it on its
 * own thread and completes [deferred] with it.
 */
class PendingSlot<T>(
    val app: KrafiksApp<T>,
    val deferred: CompletableDeferred<RenderingSlot<*>>,
)
