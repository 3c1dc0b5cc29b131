/*
 * Keeps one handler and view model per record, stored in a state-flow map keyed by RecordRef.
 * startNewAcquisition builds the handler and a view model picked by record type, stores the pair
 * and emits the ref on newAcquisitions. finishAcquisition cancels the view model's scope, finishes
 * the record and drops the entry. Other callers look up the handler or view model by ref, or find
 * the ref whose controller reports a given device type.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import androidx.compose.runtime.internal.StabilityInferred

import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.acquisition.appAcquisitionLogModule
import vet.inpulse.app.acquisition.ecg.viewModels.device.EcgAcquisitionDeviceViewModel
import vet.inpulse.app.acquisition.monitor.viewModels.device.MonitorAcquisitionDeviceViewModel
import vet.inpulse.app.acquisition.nibp.viewModels.impl.NibpAcquisitionViewModelImpl
import vet.inpulse.app.acquisition.shared.viewModels.device.DeviceAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.app.shared.nibp.viewModels.InMemoryNibpHistoryCache
import vet.inpulse.app.shared.nibp.viewModels.NibpAllChartsImpl
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.shared.log.LoggerInterface

/**
 * Service responsible for managing acquisitions.
 * It creates and remembers the acquisition manager for each record.
 */
internal class AcquisitionServiceImpl(scope: CoroutineScope = CoroutineScope(SupervisorJob())) :
    AcquisitionService {
    /**
     * Each change replaces the whole map through update, so a read of value sees one complete
     * snapshot of the entries.
     */
    private val _currentAcquisitions: MutableStateFlow<Map<RecordRef, HandlerAndViewModel>> =
        MutableStateFlow(mapOf())
    /**
     * Started eagerly in the constructor's scope, so the key set is tracked with no collectors and
     * starts empty. It is filled by that scope's collector, so it can briefly lag the backing map.
     */
    override val currentAcquisitions: StateFlow<Set<RecordRef>> =
        _currentAcquisitions
            .map { it.keys }
            .stateIn(scope, SharingStarted.Eagerly, setOf())
    /**
     * With replay of 1, a subscriber that arrives after a start still gets the latest ref;
     * finishAcquisition clears this cache.
     */
    override val newAcquisitions = MutableSharedFlow<RecordRef>(replay = 1)
    private val logger: LoggerInterface = appAcquisitionLogModule.getLogger("AcquisitionService")

    override fun startNewAcquisition(record: Record, species: KnownSpecies) {
        val recordRef = RecordRef(type = record.recordType(), recordId = record.id)
        // A second start with the same type and id keeps the existing handler and view model and
        // emits nothing.
        if (_currentAcquisitions.value.containsKey(recordRef)) {
            // If an acquisition for this record already exists, do nothing
            return
        }
        val acquisitionHandler = RecordAcquisitionHandlerImpl(
            record, species,
        )
        val viewModel = createViewModel(recordRef, acquisitionHandler)
        _currentAcquisitions.update { it + (recordRef to HandlerAndViewModel(acquisitionHandler, viewModel)) }
        // Notify that a new acquisition has been created
        newAcquisitions.tryEmit(recordRef)
    }

    override fun finishAcquisition(ref: RecordRef) {
        logger.d { "Finishing acquisition for record: ${ref.recordId} of type: ${ref.type}" }
        // This runs even when the ref has no entry, so a late subscriber never replays an
        // acquisition that has been finished.
        newAcquisitions.resetReplayCache()
        // Look up the acquisition for the given record
        val (acquisitionHandler, acqVM) = _currentAcquisitions.value[ref] ?: return
        // Cancel the ViewModel scope
        acqVM.scope.cancel()
        // Finish acquisition record
        acquisitionHandler.finishRecord()
        // The entry is removed only after the scope is cancelled and the record is finished, so
        // lookups made during that work still find it.
        _currentAcquisitions.update { it - ref }
    }

    override fun getAcquisitionHandler(ref: RecordRef): RecordAcquisitionHandler? {
        // An unknown ref returns null here, while getAcquisitionViewModel throws for it.
        val (acquisitionManager, _) = _currentAcquisitions.value[ref] ?: return null
        return acquisitionManager
    }

    /**
     * Throws IllegalStateException for a ref that is not active, so callers must start the
     * acquisition first.
     */
    override fun getAcquisitionViewModel(ref: RecordRef): AcquisitionViewModel {
        val (acquisitionManager, viewModel) = _currentAcquisitions.value[ref] ?: throw IllegalStateException(
            "No acquisition ViewModel found for record: ${ref.recordId} of type: ${ref.type}"
        )
        return viewModel
    }

    /**
     * Entries whose controller or device info is null never match. When several match, the map's
     * insertion order returns the earliest one started.
     */
    fun getAcquisitionFromDeviceType(deviceType: DeviceType): RecordRef? {
        return _currentAcquisitions.value.filter { (ref, model) ->
            model.acquisitionHandler.acquisitionController.value?.deviceInfo?.deviceType == deviceType
        }.keys.firstOrNull()
    }

    private fun createViewModel(
        ref: RecordRef,
        acquisitionManager: RecordAcquisitionHandler,
    ): AcquisitionViewModel {
        // Each acquisition gets its own SupervisorJob scope on the computation dispatcher, and the
        // NIBP charts reuse it. Cancelling it in finishAcquisition stops them all together.
        val scope = CoroutineScope(SupervisorJob() + AppDispatchers.computation)
        val acquisitionVM = DeviceAcquisitionViewModel(scope, acquisitionManager)

        return when (ref.type) {
            RecordType.ECG_RECORD ->
                EcgAcquisitionDeviceViewModel(acquisitionVM)

            // A standalone NIBP record keeps an unbounded history (cache capacity Int.MAX_VALUE)
            // with a 20-second NIBP timeout.
            RecordType.NIBP_RECORD ->
                NibpAcquisitionViewModelImpl(
                    acquisitionVM,
                    NibpAllChartsImpl(
                        recordId = ref.recordId,
                        nibpHistoryCache = InMemoryNibpHistoryCache(Int.MAX_VALUE),
                        scope = scope
                    ),
                    nibpTimeout = 20.seconds
                )

            // The anesthetic monitor builds both child view models on the same device view model
            // and scope. ECG is marked non-standalone, and the NIBP history is capped at 10
            // entries within a 1-hour window.
            RecordType.ANESTHETIC_RECORD ->
                MonitorAcquisitionDeviceViewModel(
                    acquisitionDeviceViewModel = acquisitionVM,
                    ecgViewModel = EcgAcquisitionDeviceViewModel(
                        acquisitionVM,
                        isStandalone = false
                    ),
                    nibpViewModel = NibpAcquisitionViewModelImpl(
                        acquisitionVM,
                        NibpAllChartsImpl(
                            recordId = ref.recordId,
                            nibpHistoryCache = InMemoryNibpHistoryCache(
                                10
                            ),
                            scope = scope,
                            timeWindow = 1.hours,
                            maxHistorySize = 10
                        ),
                        nibpTimeout = 20.seconds
                    ))

            // Throwing here happens before the map is updated, so startNewAcquisition leaves no
            // entry and emits no ref.
            RecordType.UNKNOWN -> throw IllegalStateException("Unknown record type: ${ref.type}")
        }
    }

}
