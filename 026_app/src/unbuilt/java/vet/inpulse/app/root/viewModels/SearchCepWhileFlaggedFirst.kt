package vet.inpulse.app.root.viewModels

import kotlinx.coroutines.flow.update

// Keeps the CEP search flag raised for the whole lookup, even if it fails.
private suspend fun OrgBillingInfosViewModel.searchCepWhileFlaggedFirst(postalCode: String) {
    // Raised before the lookup starts so the UI shows progress immediately.
    _isSearchingCep.update { true }
    try {
        searchAddressByZipCode(
            postalCode,
            true,
        )
    } finally {
        // Runs on failure or cancellation too, so the flag never stays stuck.
        _isSearchingCep.update { false }
    }
}
