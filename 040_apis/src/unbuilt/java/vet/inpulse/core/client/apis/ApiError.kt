/*
 * Models every failure an API call can report as a closed set of cases, each with a readable
 * message. Only EndpointError carries the endpoint-specific type E. The other cases use Nothing,
 * so through the covariant `out E` each fits any ApiError<E>.
 */
package vet.inpulse.core.client.apis

sealed interface ApiError<out E> {

    val message: String

    data class EndpointError<out E>(val cause: E) : ApiError<E> {
        override val message = "Endpoint error: $cause"
    }

    data class NetworkError(val cause: Throwable? = null) : ApiError<Nothing> {
        /**
         * With a null cause, or a cause without a message, the safe call yields null and the text
         * reads "Network error: null".
         */
        override val message = "Network error: ${cause?.message}"
    }

    data object NotFound : ApiError<Nothing> {
        override val message = "Not Found"
    }

    data object Forbidden : ApiError<Nothing> {
        override val message = "Forbidden"
    }

    data object Unauthorized : ApiError<Nothing> {
        override val message = "Unauthorized"
    }

    data object ParseError : ApiError<Nothing> {
        override val message = "Parse error"
    }

    data class OtherError(val serverMessage: String) : ApiError<Nothing> {
        override val message = "Other error: $serverMessage"
    }
}
