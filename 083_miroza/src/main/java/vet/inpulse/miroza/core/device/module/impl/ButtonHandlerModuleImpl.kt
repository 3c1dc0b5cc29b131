/*
 * Relays device button presses into a flow that consumers read through buttonEvents. Call
 * initialize first: it starts a coroutine in the given scope that reads the engine's incoming
 * messages until the stop signal. It keeps only ButtonPressMessage items from the captured epoch
 * onward, logs each one and re-emits its press.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import vet.inpulse.miroza.core.device.data.ButtonPress
import vet.inpulse.miroza.core.device.module.ButtonHandlerModule
import vet.inpulse.miroza.core.io.engine.whileStopNotSignaled
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.miroza.core.protocol.message.ButtonPressMessage
import vet.inpulse.shared.log.LoggerInterface

internal class ButtonHandlerModuleImpl(
    private val interactor: Interactor
) : ButtonHandlerModule {

    val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    /**
     * With no replay or buffer, emit waits for active collectors, and presses arriving while
     * nobody collects are dropped.
     */
    val _buttonPresses = MutableSharedFlow<ButtonPress>()


    @OptIn(ExperimentalStdlibApi::class)
    override suspend fun initialize(scope: CoroutineScope) {
        scope.launch {

            // This is read when the coroutine starts, so messages tagged with an earlier epoch are
            // skipped.
            val currentEpoch = interactor.engine.currentEpoch

            // Only button presses received in the current epoch or later are forwarded
            interactor.engine.incomingMessageStream.whileStopNotSignaled(interactor.engine.onStopSignal)
                .filter { it.epoch >= currentEpoch && it.message is ButtonPressMessage }
                .map {
                    it.message as ButtonPressMessage
                }
                .collect{
                    logger.v {
                        "ButtonPressed: $it"
                    }
                    _buttonPresses.emit( it.buttonPress )
                }
        }
    }

    override fun buttonEvents(): Flow<ButtonPress> {
        // This yields nothing until initialize runs.
        return _buttonPresses
    }

}
