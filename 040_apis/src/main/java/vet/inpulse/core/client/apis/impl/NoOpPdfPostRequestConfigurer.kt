package vet.inpulse.core.client.apis.impl

import io.ktor.client.request.HttpRequestBuilder

// Request configuration that leaves the builder unchanged.
object NoOpPdfPostRequestConfigurer : Function1<HttpRequestBuilder, Unit> {
    /**
     * A singleton object, so every caller shares one no-op instance.
     */
    override fun invoke(builder: HttpRequestBuilder) { }
}
