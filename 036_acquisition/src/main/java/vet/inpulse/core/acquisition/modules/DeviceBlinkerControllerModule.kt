package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.miroza.core.util.RgbColor

interface DeviceBlinkerControllerModule : AcquisitionControllerModule {
    /** The color the device is blinking, or null while it is not blinking. */
    val blinkingColor: StateFlow<RgbColor?>
    val allowedColors: StateFlow<List<RgbColor>>

    fun randomizeColor(): RgbColor
    /**
     * The default color is drawn fresh on each call. The defaults blink for 25 periods of 200 ms,
     * about 5 seconds.
     */
    fun blinkDevice(
        color: RgbColor = randomizeColor(),
        effectPeriodMs: Int = 200,
        repeatTimes: Int = 25,
    )
}
