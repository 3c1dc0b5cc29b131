/*
 * A shared function object that takes a Ktor request builder and leaves it unchanged.
 */
package vet.inpulse.core.client.apis.impl

import io.ktor.client.request.HttpRequestBuilder

object NoOpRequestConfigurer : (HttpRequestBuilder) -> Unit {
    override fun invoke(builder: HttpRequestBuilder) {
        // Leaves the request unchanged.
    }

}
