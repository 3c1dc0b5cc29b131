package vet.inpulse.core.signalprocessing.nibp.internal

/**
 * Crest factor score, 0 for low crest factor (raw signal) and 1 for high crest factor (filtered signal)
 */
@JvmInline
value class CrestFactorScore(val score: Double)
