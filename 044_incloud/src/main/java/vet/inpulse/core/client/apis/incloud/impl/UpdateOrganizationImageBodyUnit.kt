/*
 * Reads the organization image update's response body as Unit, returning no value.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

private suspend fun HttpResponse.updateOrganizationImageBodyUnit(): Unit = call.body()
