package vet.inpulse.app.acquisition.ecg.viewModels

import vet.inpulse.app.shared.utils.cabreraOrder
import vet.inpulse.core.models.model.EcgLead

// Orders lead pairs by the Cabrera position of their lead
private class EcgAcquisitionViewModelSortedByCabrera<T>: Comparator<Pair<EcgLead, *>> {
    /**
     * Only the lead is compared, so pairs with the same lead rank equal whatever their second
     * value.
     */
    override fun compare(a: Pair<EcgLead, *>, b: Pair<EcgLead, *>): Int = compareValues(a.first.cabreraOrder, b.first.cabreraOrder)
}
