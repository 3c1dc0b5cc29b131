/*
 * Wraps an AppPreferences receiver as a one-argument function that forwards a TemperatureUnit to
 * setSelectedTemperatureUnit.
 */
package vet.inpulse.app.settings.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit

/**
 * The name and descriptor given here must match the real setter, with TemperatureUnit written as
 * its full slash-separated class path and V for the void return.
 */
private class SelectedTemperatureUnitReference(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    AppPreferences::class.java,
    "setSelectedTemperatureUnit",
    "setSelectedTemperatureUnit(Lvet/inpulse/core/models/report/anesthetic_record/TemperatureUnit;)V",
    0,
), Function1<TemperatureUnit, Unit> {
    /**
     * Each call casts the Any receiver back to AppPreferences, so any other receiver type throws
     * ClassCastException here.
     */
    override fun invoke(p1: TemperatureUnit) {
        (this.receiver as AppPreferences).setSelectedTemperatureUnit(p1)
    }
}
