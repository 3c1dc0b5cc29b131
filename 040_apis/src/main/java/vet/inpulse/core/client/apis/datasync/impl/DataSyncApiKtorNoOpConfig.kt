/*
 * Request configurator that changes nothing, usable as getResponse's op when no extra setup is
 * needed.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.request.HttpRequestBuilder

internal object DataSyncApiKtorNoOpConfig : (HttpRequestBuilder) -> Unit {
  override fun invoke(builder: HttpRequestBuilder) {}
}
