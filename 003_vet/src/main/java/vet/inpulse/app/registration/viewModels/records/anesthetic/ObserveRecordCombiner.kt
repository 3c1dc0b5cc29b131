/*
 * Supplies the step that merges observed record data, taking infusion, monitor event and NIBP
 * lists together with a record item and yielding a RecordItem.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

import vet.inpulse.core.models.model.DrugInfusionElement
import vet.inpulse.core.models.model.MonitorEventElement
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.model.RecordItem

/**
 * Возвращает [recordItem] без изменений; остальные списки в результат не входят.
 */
internal fun combineRecordItems(
    drugInfusions: List<DrugInfusionElement>,
    monitorEvents: List<MonitorEventElement>,
    nibpResults: List<NibpResultElement>,
    recordItem: RecordItem,
): RecordItem {
    return recordItem
}
