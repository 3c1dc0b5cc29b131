/*
 * Wraps an AppPreferences receiver as a one-argument function whose invoke forwards a Boolean to
 * setKeepAcquisitionBarsVisible.
 */
package vet.inpulse.app.settings.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.shared.preferences.AppPreferences

/**
 * The signature "(Z)V" is the JVM descriptor for one boolean parameter returning void.
 */
private class KeepAcquisitionBarsVisibleReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    AppPreferences::class.java,
    "setKeepAcquisitionBarsVisible",
    "setKeepAcquisitionBarsVisible(Z)V",
    0,
), Function1<Boolean, Unit> {
    /**
     * The receiver is typed Any, so a non-AppPreferences receiver fails only here, at the cast.
     */
    override fun invoke(p1: Boolean) {
        (this.receiver as AppPreferences).setKeepAcquisitionBarsVisible(p1)
    }
}
