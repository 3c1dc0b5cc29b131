/*
 * Screen model that lists one record's drug infusions, oldest first, and lets the user delete one
 * and undo the last deletion. Setting the record id feeds the adapter's data flow, which loads
 * that record's infusions from the database. Deletes and restores run on the IO dispatcher, send
 * their outcome as a notification through the delegate, and then reload the adapter. A drug list
 * loaded once at creation serves id lookups for display.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic.trans.drugInfusions

import cafe.adriel.voyager.core.model.screenModelScope
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.viewModels.BaseListViewModel
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.FilteredListAdapter
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.core.models.model.Drug
import vet.inpulse.core.models.model.DrugInfusionElement

class MonitorDrugInfusionsListViewModel : BaseListViewModel<Uuid, DrugInfusionElement, Unit, Unit, Unit>(),
    NotificationProducer<MonitorDrugInfusionsListNotification> {

    private val notificationDelegate = DefaultNotificationProducer<MonitorDrugInfusionsListNotification>()

    /**
     * While null, the adapter shows an empty list instead of querying the database.
     */
    private val recordId = MutableStateFlow<Uuid?>(null)
    private val drugsList = MutableStateFlow<List<Drug>>(emptyList())
    /**
     * Holds only the most recent deletion, so undo goes back just one step; a second delete
     * replaces it.
     */
    private val lastDeletedDrugInfusion = MutableStateFlow<DrugInfusionElement?>(null)

    /**
     * The filter accepts every element, and the sort orders infusions by ascending timestamp.
     */
    override val adapter: FilteredListAdapter<DrugInfusionElement, Unit, Unit, Unit> = FilteredListAdapter(
        screenModelScope,
        Unit,
        Unit,
        { _, _ ->
            // Reloads the infusions whenever the selected record changes
            recordId.map { id ->
                if (id == null) emptyList()
                else database.loadDrugInfusions(id).getOrDefault(emptyList())
            }
        },
        { _, _ -> true },
        { _, data ->
            data.sortedBy { it.timestamp }
        },
        AppDispatchers.io,
        AppDispatchers.computation,
    )

    init {
        // Until this finishes, getDrugFromId returns null for every id.
        screenModelScope.launch {
            // A failed drug load leaves drugsList
            // empty so getDrugFromId returns null for every id.
            drugsList.value = database.loadAllDrugs().getOrDefault(emptyList())
        }
    }

    fun setRecordId(recordId: Uuid) {
        this.recordId.value = recordId
    }

    fun deleteDrugInfusion(drugInfusion: DrugInfusionElement) {
        val id = drugInfusion.id
        // An infusion without an id is reported as a failed delete, and no database call is made.
        if (id == null) {
            emitNotification(MonitorDrugInfusionsListNotification.FailedToDeleteMonitorDrugInfusion)
            return
        }

        screenModelScope.launch(AppDispatchers.io) {
            database.deleteDrugInfusion(id).apply {
                onSuccess {
                    // Set only on success, so a failed delete keeps the earlier undo target.
                    lastDeletedDrugInfusion.value = drugInfusion
                    emitNotification(MonitorDrugInfusionsListNotification.MonitorDrugInfusionDeleted)
                    // An explicit reload is needed because recordId has not changed, so its flow
                    // would not emit again.
                    adapter.loadData()
                }
                onFailure {
                    emitNotification(MonitorDrugInfusionsListNotification.FailedToDeleteMonitorDrugInfusion)
                }
            }
        }
    }

    fun restoreDeletedDrugInfusion() {
        val deleted = lastDeletedDrugInfusion.value
        if (deleted == null) {
            emitNotification(MonitorDrugInfusionsListNotification.FailedToRestoreMonitorDrugInfusion)
            return
        }

        screenModelScope.launch(AppDispatchers.io) {
            // Requires setRecordId to have been called first; the infusion is saved under the
            // current record id.
            database.saveDrugInfusion(deleted, recordId.value!!).apply {
                onSuccess {
                    // Clearing this makes a second restore report failure instead of saving the
                    // same infusion again.
                    lastDeletedDrugInfusion.value = null
                    emitNotification(MonitorDrugInfusionsListNotification.MonitorDrugInfusionRestored)
                    adapter.loadData()
                }
                onFailure {
                    emitNotification(MonitorDrugInfusionsListNotification.FailedToRestoreMonitorDrugInfusion)
                }
            }
        }
    }

    fun getDrugFromId(drugId: Int?): Drug? {
        // Returns the first drug whose id equals drugId; a null drugId matches only a drug whose
        // id is also null.
        return drugsList.value.find { it.id == drugId }
    }

    override fun emitNotification(notification: MonitorDrugInfusionsListNotification) {
        notificationDelegate.emitNotification(notification)
    }

    override val notifications: Flow<MonitorDrugInfusionsListNotification>
        get() = notificationDelegate.notifications
}
