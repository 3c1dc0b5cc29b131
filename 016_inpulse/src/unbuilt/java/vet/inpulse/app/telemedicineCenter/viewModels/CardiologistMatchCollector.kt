/*
 * Turns each incoming report request into a Boolean telling whether its assigned cardiologist is
 * the signed-in user, and emits that flag downstream.
 */
package vet.inpulse.app.telemedicineCenter.viewModels

import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineReportRequestDTO
import vet.inpulse.shared.utils.toUuid

private class CardiologistMatchCollector<T>(
	private val collector: FlowCollector<Boolean>,
	private val viewModel: BaseTelemedicineRemoteReportViewModel
) : FlowCollector<IncloudTelemedicineReportRequestDTO?> {
	override suspend fun emit(value: IncloudTelemedicineReportRequestDTO?) {
		val currentUserId = viewModel.authManager.currentUserId.value as String?
		val match = when {
			// With no signed-in user the result is false, whatever the request holds.
			currentUserId == null -> false
			else -> value?.cardiologistId == currentUserId.toUuid()
		}
		collector.emit(match)
	}
}
