/*
 * Wraps an AppPreferences receiver as a one-argument function that forwards a PdfGenerationEngine
 * to setPdfGenerationEngine.
 */
package vet.inpulse.app.settings.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine

/**
 * The arity 1 matches invoke's single parameter, and the descriptor spells the parameter type as
 * its full slash-separated class path between L and a semicolon, returning V for void.
 */
private class PdfGenerationEngineReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    AppPreferences::class.java,
    "setPdfGenerationEngine",
    "setPdfGenerationEngine(Lvet/inpulse/app/shared/preferences/subTypes/PdfGenerationEngine;)V",
    0,
), Function1<PdfGenerationEngine, Unit> {
    /**
     * The cast runs on every call, so a receiver of another type fails here rather than at
     * construction.
     */
    override fun invoke(p1: PdfGenerationEngine) {
        (this.receiver as AppPreferences).setPdfGenerationEngine(p1)
    }
}
