/*
 * Groups the colour, transition, effect and repeat settings of one RGB LED command.
 */
package vet.inpulse.miroza.core.util

data class RgbLedCmd(
    val color: RgbColor,
    val transition: RgbTransition,
    val transitionTimeMs: Int,
    val effect: RgbEffect,
    val effectPeriodMs: Int,
    val repeat: Boolean,
    val repeatTimes: Int,
)
