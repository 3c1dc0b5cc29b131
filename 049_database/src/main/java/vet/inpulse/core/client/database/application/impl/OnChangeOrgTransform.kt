package vet.inpulse.core.client.database.application.impl

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlin.uuid.Uuid

// Forwards every value of the flow built for the given organization.
internal suspend fun <T> FlowCollector<Any?>.onChangeOrgTransform(orgId: Uuid, op: (Uuid) -> Flow<T>) {
    // Suspends until the organization's flow completes.
    op(orgId).collect(OnChangeOrgCollector(this))
}
