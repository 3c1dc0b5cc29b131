/*
 * Turns a stream of authentication states into a stream of telemedicine center lists. Each
 * upstream value goes to a TelemedicineCentersCollector, which maps it and emits the list to this
 * flow's collector.
 */
package vet.inpulse.app.telemedicineCenter.service.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.core.models.cloud.auth.Authentication

internal class TelemedicineCentersFlow(
    private val upstream: Flow<Authentication?>,
    private val service: IncloudTelemedicineService
): Flow<List<IncloudTelemedicineCenterDTO>> {
    /**
     * This is a cold flow: nothing runs until collect is called, and each call starts a fresh
     * collection of upstream.
     */
    override suspend fun collect(collector: FlowCollector<List<IncloudTelemedicineCenterDTO>>) {
        upstream.collect(TelemedicineCentersCollector(collector, service))
    }
}
