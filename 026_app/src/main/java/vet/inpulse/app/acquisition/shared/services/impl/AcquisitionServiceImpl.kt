/*
 * Keeps a registry of running acquisitions keyed by record reference, each pairing a record
 * handler with a view model built for the record's type. startNewAcquisition creates both pieces,
 * stores them and announces the reference on newAcquisitions. finishAcquisition cancels the view
 * model's coroutine scope, finishes the record and drops the entry. currentAcquisitions exposes
 * only the key set, derived eagerly from the private map, and every lookup reads the map's current
 * snapshot.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineExceptionHandler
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

/**
 * The constructor scope only hosts the eager derivation of currentAcquisitions; view models get
 * their own scopes in createViewModel.
 */
class AcquisitionServiceImpl(
    scope: CoroutineScope = CoroutineScope(SupervisorJob()),
) : AcquisitionService {

    private val _currentAcquisitions =
        MutableStateFlow<Map<RecordRef, HandlerAndViewModel>>(emptyMap())

    override val currentAcquisitions: StateFlow<Set<RecordRef>> =
        _currentAcquisitions.map { it.keys }.stateIn(scope, SharingStarted.Eagerly, emptySet())

    /**
     * With replay = 1, a subscriber that arrives late still receives the most recently started
     * reference, until finishAcquisition clears the replay cache.
     */
    override val newAcquisitions: MutableSharedFlow<RecordRef> = MutableSharedFlow(replay = 1)

    private val logger = appAcquisitionLogModule.getLogger(
        "AcquisitionService",
    )

    /**
     * Installed in every view-model scope, so uncaught exceptions from its launched coroutines are
     * logged; under the SupervisorJob, sibling coroutines keep running.
     */
    private val viewModelExceptionHandler =
        object : CoroutineExceptionHandler, kotlin.coroutines.AbstractCoroutineContextElement(
            CoroutineExceptionHandler
        ) {
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                logger.e(exception) { "Uncaught exception in acquisition view-model scope: ${exception.message}" }
            }
        }

   override  fun startNewAcquisition(
        record: Record,
        species: KnownSpecies,
    ) {
        val ref = RecordRef(record.recordType(), record.id)
        // Starting the same reference twice does nothing: the existing handler and view model are
        // kept and nothing is emitted.
        if (_currentAcquisitions.value.containsKey(ref)) return
        val handler = RecordAcquisitionHandlerImpl(
            record = record,
            species = species,
        )
        val viewModel = createViewModel(ref, handler)

        // Each update replaces the map with a copy that has the new entry, so collectors of
        // currentAcquisitions receive a new key set.
        _currentAcquisitions.update {
            HandlerAndViewModel(
                acquisitionHandler = handler,
                viewModel = viewModel
            ).let { wrapper -> it + (ref to wrapper) }
        }
        newAcquisitions.tryEmit(ref)
    }

    override fun finishAcquisition(ref: RecordRef) {
        logger.d { "Finishing acquisition for record: ${ref.recordId} of type: ${ref.type}" }
        // The replay cache is cleared before the lookup, so even an unknown reference drops the
        // last announced acquisition.
        newAcquisitions.resetReplayCache()
        val (acquisitionHandler, viewModel) = _currentAcquisitions.value[ref] ?: return
        // The view model's coroutines are cancelled before the handler finishes the record, and
        // the entry is removed last.
        viewModel.scope.cancel()
        acquisitionHandler.finishRecord()
        _currentAcquisitions.update { it - ref }
    }



    override fun getAcquisitionHandler(ref: RecordRef): RecordAcquisitionHandler? {
        return _currentAcquisitions.value[ref]?.acquisitionHandler
    }

    /**
     * Unlike getAcquisitionHandler, this throws IllegalStateException when no entry exists instead
     * of returning null.
     */
    override fun getAcquisitionViewModel(ref: RecordRef): AcquisitionViewModel {
        return _currentAcquisitions.value[ref]?.viewModel
            ?: error("No acquisition ViewModel found for record: ${ref.recordId} of type: ${ref.type}")
    }

    /**
     * Matches on the device type of each handler's current controller; entries with no controller
     * or no device info never match. The result is the first match in map order, which is
     * insertion order, so the earliest started acquisition wins.
     */
    override fun getAcquisitionFromDeviceType(deviceType: DeviceType): RecordRef? {
        val results = _currentAcquisitions.value.filter { (_, wrapper) ->
            val handler = wrapper.acquisitionHandler
            val controller = handler.acquisitionController.value

            controller?.deviceInfo?.deviceType == deviceType
        }
        return results.keys.firstOrNull()
    }

    private fun createViewModel(
        ref: RecordRef,
        acquisitionManager: RecordAcquisitionHandler
    ): AcquisitionViewModel {
        // One scope per acquisition, shared by the base view model and any NIBP chart view model,
        // so cancelling it in finishAcquisition stops all of them.
        val scope =
            CoroutineScope(SupervisorJob() + AppDispatchers.computation + viewModelExceptionHandler)
        val acquisitionVM = DeviceAcquisitionViewModel(scope, acquisitionManager)

        // ECG gets an ECG wrapper, NIBP gets NIBP charts, and an anesthetic record gets a monitor
        // combining both over the same base view model.
        return when (ref.type) {
            RecordType.ECG_RECORD -> EcgAcquisitionDeviceViewModel(acquisitionVM)
            RecordType.NIBP_RECORD -> {
                val interval = 20.seconds
                // A standalone NIBP record keeps its full history, since the cache limit is
                // Int.MAX_VALUE.
                val vm = NibpAllChartsImpl(
                    scope = scope,
                    recordId = ref.recordId,
                    fullDataCache = InMemoryNibpHistoryCache(maxFullNibpDataSize = Int.MAX_VALUE)
                )
                NibpAcquisitionViewModelImpl(
                    acquisitionVM = acquisitionVM,
                    allChartsVM = vm,
                    durationShowingResultBeforeSwitchingToHistory = interval
                )
            }

            RecordType.ANESTHETIC_RECORD -> {
                val ecgVM = EcgAcquisitionDeviceViewModel(acquisitionVM)
                val interval = 20.seconds
                // Unlike a plain NIBP record, the monitor caps both the cache and the chart
                // history at 10 entries, and the history at one hour.
                val nbibCache = InMemoryNibpHistoryCache(10)

                val nibp = NibpAllChartsImpl(
                    scope = scope,
                    recordId = ref.recordId,
                    fullDataCache = nbibCache,
                    maxHistoryDuration = 1.hours,
                    maxHistorySize = 10
                )
                val nibpVM = NibpAcquisitionViewModelImpl(
                    acquisitionVM = acquisitionVM,
                    allChartsVM = nibp,
                    durationShowingResultBeforeSwitchingToHistory = interval
                )
                MonitorAcquisitionDeviceViewModel(
                    acquisitionVM = acquisitionVM,
                    ecgAcquisitionVM = ecgVM,
                    nibpAcquisitionVM = nibpVM
                )
            }

            // An unknown type throws here, so startNewAcquisition fails before any entry is stored
            // or emitted.
            RecordType.UNKNOWN -> error("Unknown record type: ${ref.type}")
        }
    }
}
