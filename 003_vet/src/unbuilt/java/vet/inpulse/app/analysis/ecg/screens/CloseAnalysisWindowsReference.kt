/*
 * Packages a window manager and a window controller as a no-argument callable that runs
 * EcgAnalysisScreen's Content$closeAnalysisWindows with both of them. No receiver is passed to
 * FunctionReferenceImpl; the two captured values live in private fields instead.
 */
package vet.inpulse.app.analysis.ecg.screens

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.app.shared.window.WindowManager

// Reference to the local closeAnalysisWindows function of Content, capturing its arguments
internal class CloseAnalysisWindowsReference(
    private val windowManager: WindowManager,
    private val windowController: WindowController
) : FunctionReferenceImpl(
    0,
    Intrinsics.Kotlin::class.java, "closeAnalysisWindows",
    "Content\$closeAnalysisWindows(Lvet/inpulse/app/shared/window/WindowManager;Lvet/inpulse/app/shared/window/WindowController;)V",
    0
), Function0<Unit> {
    override fun invoke() {
        // Each call reuses the same manager and controller pair captured at construction, passed
        // in constructor order.
        EcgAnalysisScreen.`Content$closeAnalysisWindows`(windowManager, windowController)
    }
}
