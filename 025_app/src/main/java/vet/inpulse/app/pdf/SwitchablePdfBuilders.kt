/*
 * Returns local only when the current engine value is LOCALLY, otherwise server.
 */
package vet.inpulse.app.pdf

import kotlinx.coroutines.flow.StateFlow

import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine

public fun <T> StateFlow<PdfGenerationEngine>.pick(local: T, server: T): T =
    if (value == PdfGenerationEngine.LOCALLY) local else server
