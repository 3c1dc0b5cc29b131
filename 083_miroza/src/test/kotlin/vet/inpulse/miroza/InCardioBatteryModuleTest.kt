/*
 * A VirtualEngine whose message processors answer in place of a device drives battery requests
 * through an Interactor. The first test checks that InCardioBatteryModuleImpl combines the
 * separate charge, duration and temperature replies into one BatteryInfo.Normal. The second checks
 * that sendAndWaitForResponseOf sends a request again when the first gets no reply, and returns
 * the answer to that resend.
 */
package vet.inpulse.miroza

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import vet.inpulse.miroza.core.device.data.BatteryInfo
import vet.inpulse.miroza.core.device.module.impl.InCardioBatteryModuleImpl
import vet.inpulse.miroza.core.device.virtual.VirtualEngine
import vet.inpulse.miroza.core.device.virtual.processors.MessageProcessor
import vet.inpulse.miroza.core.io.interactor.Interactor
import vet.inpulse.miroza.core.protocol.message.BatteryCharge
import vet.inpulse.miroza.core.protocol.message.BatteryDuration
import vet.inpulse.miroza.core.protocol.message.BatteryTemperature
import vet.inpulse.miroza.core.protocol.message.GetBatteryCharge
import vet.inpulse.miroza.core.protocol.message.GetBatteryDuration
import vet.inpulse.miroza.core.protocol.message.GetBatteryTemperature
import vet.inpulse.miroza.core.protocol.message.Message

class InCardioBatteryModuleTest {

    // Answers the three InCardio battery requests; replay keeps replies sent before the engine subscribes.
    private class BatteryAnswers : MessageProcessor {
        override val output = MutableSharedFlow<Message>(replay = 3)

        override fun processMessage(message: Message, scope: CoroutineScope) {
            when (message) {
                // Each reply is emitted only in answer to its own request, so the module must send
                // all three requests to build the expected BatteryInfo.
                GetBatteryCharge -> output.tryEmit(BatteryCharge(80))
                GetBatteryDuration -> output.tryEmit(BatteryDuration(-1))
                GetBatteryTemperature -> output.tryEmit(BatteryTemperature(2981))
                else -> {}
            }
        }
    }

    @Test
    fun batteryInfoComesFromTheThreeRequests() = runBlocking {
        val engine = VirtualEngine(listOf(BatteryAnswers()))
        engine.start(this)
        // getOrThrow fails the test with the stored exception if the module returns a failed
        // Result.
        val info = InCardioBatteryModuleImpl(Interactor(engine)).getBatteryInfo().getOrThrow()
        // A negative duration means the battery is charging.
        assertEquals(BatteryInfo.Normal(-1, 80, 2981, true), info)
    }

    @Test
    fun aRequestRetriedOnceGetsTheAnswerToItsResend() = runBlocking {
        // Answers only the second charge request, as a device that missed the first one.
        val secondOnly = object : MessageProcessor {
            var requests = 0
            override val output = MutableSharedFlow<Message>(replay = 3)

            override fun processMessage(message: Message, scope: CoroutineScope) {
                // The count covers only GetBatteryCharge messages, so the first charge request
                // goes unanswered, the second is answered, and any later ones are ignored.
                if (message == GetBatteryCharge && ++requests == 2) output.tryEmit(BatteryCharge(80))
            }
        }
        val engine = VirtualEngine(listOf(secondOnly))
        engine.start(this)
        // With retries = 2 and a 300 ms timeout, the first send gets no reply and the resend
        // returns BatteryCharge(80).
        val charge = Interactor(engine)
            .sendAndWaitForResponseOf<BatteryCharge>(GetBatteryCharge, retries = 2, timeoutMillis = 300)
        assertEquals(BatteryCharge(80), charge.getOrThrow())
        // Exactly two requests show that sending stopped once the second was answered.
        assertEquals(2, secondOnly.requests)
    }
}
