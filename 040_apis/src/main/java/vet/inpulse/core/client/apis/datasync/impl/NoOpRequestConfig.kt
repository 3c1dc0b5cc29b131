/*
 * Supplies a request configuration lambda that leaves the HttpRequestBuilder unchanged.
 */
package vet.inpulse.core.client.apis.datasync.impl

import io.ktor.client.request.HttpRequestBuilder

val noOpRequestConfig = fun HttpRequestBuilder.() {}
