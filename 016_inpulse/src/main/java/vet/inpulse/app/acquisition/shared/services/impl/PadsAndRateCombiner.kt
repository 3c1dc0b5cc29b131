/*
 * Packs the pads flag and the sampling rate into one pair for combine.
 */
package vet.inpulse.app.acquisition.shared.services.impl

internal fun PadsAndRateCombiner(padsActive: Boolean, samplingRate: Float) = padsActive to samplingRate
