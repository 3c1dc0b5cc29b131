package vet.inpulse.app.settings.viewModels

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.beeper.BeeperEngine
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.settings.data.AudioSettingsData
import vet.inpulse.app.shared.settings.data.BeepFrequency
import vet.inpulse.app.shared.settings.data.MonitoringAudioSettings
import vet.inpulse.app.shared.settings.data.Volume

/**
 * Reads the audio settings from `AppPreferences.audioConfig` and exposes them
 * as individual typed StateFlows.
 *
 * Autosaves: each setter merges its change into the current config and writes
 * through `preferences.setAudioConfiguration`.
 *
 * Audio test playback is transient UI state, not a setting: it lives here as
 * plain state (`playingSection`).
 */
class AudioSettingsViewModel : KoinComponent {

    private val preferences by inject<AppPreferences>()
    private val beeperEngine by inject<BeeperEngine>()
    /**
     * SupervisorJob keeps one failed test job from cancelling the settings flows that share this
     * scope. Nothing shown here cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob())

    // ── StateFlows exposed to the screen ─────────────────────────────────────────────────────

    val ecgFrequency: StateFlow<BeepFrequency> =
        preferences.audioConfig.map { it.ecg.frequency }
            .stateIn(scope, SharingStarted.Lazily, BeepFrequency())

    /**
     * Lazily starts collecting on first subscriber and keeps the default until preferences emit.
     */
    val ecgVolume: StateFlow<Volume> =
        preferences.audioConfig.map { it.ecg.volume }
            .stateIn(scope, SharingStarted.Lazily, Volume())

    val monitoring: StateFlow<MonitoringAudioSettings> =
        preferences.audioConfig.map { it.monitoring }
            .stateIn(scope, SharingStarted.Lazily, MonitoringAudioSettings())

    val monitoringVolume: StateFlow<Volume> =
        preferences.audioConfig.map { it.monitoring.volume }
            .stateIn(scope, SharingStarted.Lazily, Volume())

    val alertsVolume: StateFlow<Volume> =
        preferences.audioConfig.map { it.alerts.volume }
            .stateIn(scope, SharingStarted.Lazily, Volume())

    // ── Audio test playback state ────────────────────────────────────────────────────────────

    private val _playingSection = MutableStateFlow<AudioTestSection?>(null)
    val playingSection: StateFlow<AudioTestSection?> = _playingSection.asStateFlow()

    private var loopJob: Job? = null

    // ── Setters (autosave) ───────────────────────────────────────────────────────────────────

    fun setEcgFrequency(frequency: BeepFrequency) =
        update { it.copy(ecg = it.ecg.copy(frequency = frequency)) }

    fun setEcgVolume(volume: Volume) =
        update { it.copy(ecg = it.ecg.copy(volume = volume)) }

    fun setMonitoringBand(minHz: Float, maxHz: Float) =
        update { it.copy(monitoring = it.monitoring.copy(bandMinHz = minHz, bandMaxHz = maxHz)) }

    fun setMonitoringVolume(volume: Volume) =
        update { it.copy(monitoring = it.monitoring.copy(volume = volume)) }

    fun setAlertsVolume(volume: Volume) =
        update { it.copy(alerts = it.alerts.copy(volume = volume)) }

    // ── Test playback controls ───────────────────────────────────────────────────────────────

    fun toggleTest(section: AudioTestSection) {
        // Tapping the section already playing stops it; any other section replaces the current
        // test.
        if (_playingSection.value == section) stopTest() else startTest(section)
    }

    fun stopTest() {
        loopJob?.cancel()
        // Cleared so a later start does not cancel a finished job; cancel returns without waiting
        // for the loop's finally to run.
        loopJob = null
        _playingSection.value = null
    }

    private fun startTest(section: AudioTestSection) {
        // Cancels any running test first so only one beeper loop plays; the old job's finally
        // releases its beeper and leaves the new section's state alone.
        loopJob?.cancel()
        _playingSection.value = section
        loopJob = scope.launch {
            // Allocated inside the coroutine so the finally below always releases it, whether the
            // loop ends by cancellation or by an exception.
            val beeper = beeperEngine.allocateBeeper()
            try {
                // Give the audio engine a moment to start before producing the first event
                delay(ENGINE_WARMUP_MS)
                while (isActive && beeper != null) {
                    // Live read each tick so slider changes apply on the next beep.
                    val cfg = preferences.audioConfig.value
                    when (section) {
                        AudioTestSection.ECG -> beeper.beep(cfg.ecg.frequency.value.toDouble(), BEEP_DURATION)
                        AudioTestSection.MONITORING ->
                            beeper.beep((cfg.monitoring.bandMinHz + cfg.monitoring.bandMaxHz) / 2.0, BEEP_DURATION)
                        // The alert test plays a two-tone pattern at the top of the monitoring band.
                        AudioTestSection.ALERTS -> {
                            beeper.beep(cfg.monitoring.bandMaxHz.toDouble(), BEEP_DURATION)
                            delay(BEEP_DURATION * 2)
                            beeper.beep(cfg.monitoring.bandMinHz.toDouble(), BEEP_DURATION)
                        }
                    }
                    // One event per 800 ms; cancellation lands here, so a stop takes effect
                    // within one interval.
                    delay(LOOP_INTERVAL_MS)
                }
            } finally {
                beeper?.release()
                // Clears the state only if it still names this section: a restart on another
                // section sets the new section before this cancelled job's finally runs, and must
                // not be wiped.
                if (_playingSection.value == section) _playingSection.value = null
            }
        }
    }

    private fun update(transform: (AudioSettingsData) -> AudioSettingsData) {
        // Read-modify-write on the current snapshot: two setters running at once can both read the
        // same value, and the later write drops the earlier change.
        preferences.setAudioConfiguration(transform(preferences.audioConfig.value))
    }

    private companion object {
        const val ENGINE_WARMUP_MS = 200L
        const val LOOP_INTERVAL_MS = 800L
        val BEEP_DURATION = 100.milliseconds
    }
}
