/*
 * Reads a response body as Unit, so any error payload yields no value.
 */
package vet.inpulse.core.client.apis.incloud.impl

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse

private suspend fun HttpResponse.updateOrganizationImageErrorBodyUnit(): Unit = call.body()
