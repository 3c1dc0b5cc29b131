/*
 * Sends one blink command to a device's RGB LED and publishes the blinking colour as a state flow.
 * blinkDevice cancels any earlier blink job and sends the command on an IO coroutine. It sets
 * blinkingColor only for as long as the blink is expected to last.
 */
package vet.inpulse.core.acquisition.modules.implementations

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import vet.inpulse.core.acquisition.modules.DeviceBlinkerControllerModule
import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.util.RgbColor
import vet.inpulse.miroza.core.util.RgbEffect
import vet.inpulse.miroza.core.util.RgbLedCmd
import vet.inpulse.miroza.core.util.RgbTransition
import vet.inpulse.shared.utils.isSuccessAndTrue

class DeviceBlinkerControllerModuleImpl(
    private val scope: CoroutineScope,
    private val device: RgbLedModule
) : DeviceBlinkerControllerModule {
    /**
     * Null when nothing is blinking.
     */
    override val blinkingColor: MutableStateFlow<RgbColor?> = MutableStateFlow(null)
    private var blinkingJob: Job? = null

    override val allowedColors: MutableStateFlow<List<RgbColor>> = MutableStateFlow(
        listOf(
            RgbColor.GREEN,
            RgbColor.BLUE,
            RgbColor.BLUE,
            RgbColor.YELLOW,
            RgbColor.CYAN,
            RgbColor.MAGENTA,
        )
    )

    override fun blinkDevice(color: RgbColor, effectPeriodMs: Int, repeatTimes: Int) {
        val cmd = listOf(
            RgbLedCmd(
                color = color,
                transition = RgbTransition.NONE,
                transitionTimeMs = 0,
                effect = RgbEffect.BLINK,
                effectPeriodMs = effectPeriodMs,
                repeat = true,
                repeatTimes = repeatTimes,
            )
        )

        // Cancelling the previous job also resets blinkingColor through that job's finally block.
        blinkingJob?.cancel()
        blinkingJob = scope.launch(Dispatchers.IO) {
            val o = device.rgbLedExecuteCommands(cmd)

            // If the command fails or returns false, blinkingColor is left unchanged.
            if (!o.isSuccessAndTrue()) {
                return@launch
            }

            try {
                blinkingColor.update { color }
                // The expected duration is the period times the repeat count: 500 ms × 6 gives
                // 3000 ms. toLong keeps the product from overflowing Int.
                delay(effectPeriodMs.toLong() * repeatTimes)
            }
            finally {
                blinkingColor.update { null }
            }
        }
    }

    /**
     * Picks uniformly from allowedColors, and BLUE appears twice in the default list, so it is
     * twice as likely.
     */
    override fun randomizeColor(): RgbColor = allowedColors.value.random()
}
