/*
 * The screen class keeps a private companion of one-line accessors over Compose state holders.
 * Each getter returns the current value of the holder passed in, and each setter writes its
 * argument into the MutableState it receives. The companion keeps no state of its own: callers own
 * the holders and pass them on every call, so a read made during composition is tracked by
 * Compose, and a write makes readers of that holder recompose. isDarkMode builds on the theme-mode
 * getter and maps the ThemeMode cases to a Boolean.
 */
package vet.inpulse.app.acquisition.monitor.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import cafe.adriel.voyager.core.screen.Screen
import vet.inpulse.app.acquisition.monitor.data.HrvSource
import vet.inpulse.app.acquisition.monitor.viewModels.MonitorPatientInfoState
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.acquisition.modules.implementations.alerts.AcquisitionAlertState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.miroza.core.device.data.EcgLeadOff

class MonitorAcquisitionScreen : Screen {

    // Small helpers that read and write the Compose state values used by the screen's content.
    private companion object {

        /**
         * Read-only accessors like this take a State rather than a MutableState, so nothing can
         * write through them.
         */
        fun isCapnoVisible(isCapnoVisibleDelegate: State<Boolean>): Boolean =
            isCapnoVisibleDelegate.value

        fun ecgLeadOff(ecgLeadOffDelegate: State<EcgLeadOff>): EcgLeadOff =
            ecgLeadOffDelegate.value

        fun connectionState(connectionStateDelegate: State<DeviceConnectionState>): DeviceConnectionState =
            connectionStateDelegate.value

        fun battery(batteryDelegate: State<BatteryInfoModel>): BatteryInfoModel =
            batteryDelegate.value

        fun isPlaying(isPlayingDelegate: State<Boolean>): Boolean =
            isPlayingDelegate.value

        fun isSoundOn(isSoundOnDelegate: State<Boolean>): Boolean =
            isSoundOnDelegate.value

        fun alertState(alertStateDelegate: State<AcquisitionAlertState>): AcquisitionAlertState =
            alertStateDelegate.value

        fun hrvSource(hrvSourceDelegate: State<HrvSource>): HrvSource =
            hrvSourceDelegate.value

        fun deviceBlinkColor(deviceBlinkColorDelegate: State<Color>): Color =
            deviceBlinkColorDelegate.value

        fun chartConfig(chartConfigDelegate: State<ChartSettingsData>): ChartSettingsData =
            chartConfigDelegate.value

        fun species(speciesDelegate: State<KnownSpecies>): KnownSpecies =
            speciesDelegate.value

        fun breed(breedDelegate: State<PatientBreed>): PatientBreed =
            breedDelegate.value

        fun debugData(debugDataDelegate: State<AcquisitionDebugData>): AcquisitionDebugData =
            debugDataDelegate.value

        /**
         * Returns the size and density held for the krafiks waveform view, read fresh on each
         * call.
         */
        fun krafiksWaveformViewInfo(krafiksWaveformViewInfoDelegate: State<SizeAndDensity>): SizeAndDensity =
            krafiksWaveformViewInfoDelegate.value

        fun anestheticThemeMode(anestheticThemeModeDelegate: State<ThemeMode>): ThemeMode =
            anestheticThemeModeDelegate.value

        fun patientInfoState(patientInfoStateDelegate: State<MonitorPatientInfoState>): MonitorPatientInfoState =
            patientInfoStateDelegate.value

        fun showFps(showFpsDelegate: State<Boolean>): Boolean =
            showFpsDelegate.value

        /**
         * This getter and setNibpViewInfo take the same MutableState, so the next read returns
         * whatever SizeAndDensity was last set.
         */
        fun nibpViewInfo(nibpViewInfoDelegate: MutableState<SizeAndDensity>): SizeAndDensity =
            nibpViewInfoDelegate.value

        /**
         * The whole SizeAndDensity object replaces the previous value; no fields are merged.
         */
        fun setNibpViewInfo(nibpViewInfoDelegate: MutableState<SizeAndDensity>, density: SizeAndDensity) {
            nibpViewInfoDelegate.value = density
        }

        fun showCloseConfirmation(showCloseConfirmationDelegate: MutableState<Boolean>): Boolean =
            showCloseConfirmationDelegate.value

        /**
         * Writing true or false goes straight to the holder, and showCloseConfirmation reads it
         * back from there.
         */
        fun setShowCloseConfirmation(showCloseConfirmationDelegate: MutableState<Boolean>, value: Boolean) {
            showCloseConfirmationDelegate.value = value
        }

        fun openPatientInfoDialog(openPatientInfoDialogDelegate: MutableState<Boolean>): Boolean =
            openPatientInfoDialogDelegate.value

        /**
         * This setter pairs with openPatientInfoDialog in the same way, sharing one MutableState.
         */
        fun setOpenPatientInfoDialog(openPatientInfoDialogDelegate: MutableState<Boolean>, value: Boolean) {
            openPatientInfoDialogDelegate.value = value
        }

        // Resolves the anesthetic theme mode to dark or light, following the system setting for SYSTEM.
        fun isDarkMode(systemIsDarkTheme: Boolean, anestheticThemeModeDelegate: State<ThemeMode>): Boolean =
            when (anestheticThemeMode(anestheticThemeModeDelegate)) {
                // The when has no else branch, so adding a ThemeMode case stops this from
                // compiling until the case is mapped. LIGHT always gives false, whatever the
                // system flag says.
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
                // For example, SYSTEM with systemIsDarkTheme true returns true, and with false
                // returns false.
                ThemeMode.SYSTEM -> systemIsDarkTheme
            }

        /**
         * This reads a Boolean already stored in a holder. isDarkMode instead works the value out
         * from the theme mode and the system flag.
         */
        fun darkMode(darkModeDelegate: State<Boolean>): Boolean =
            darkModeDelegate.value
    }
}
