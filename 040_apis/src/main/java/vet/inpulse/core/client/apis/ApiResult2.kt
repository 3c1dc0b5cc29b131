/*
 * ApiResult2 holds either a success value or an ApiError in two nullable fields. Its flags are
 * computed once at construction, and its callbacks return the same instance so that they can be
 * chained.
 */
package vet.inpulse.core.client.apis

data class ApiResult2<Success, Error>(
    val success: Success? = null,
    val error: ApiError<Error>? = null,
) {
    val isSuccess: Boolean = success != null
    val isError: Boolean = error != null
    /**
     * Non-null only when error is an EndpointError whose cause is not null; for Unauthorized,
     * NotFound and the other kinds it is null.
     */
    val endpointError: Error? = (error as? ApiError.EndpointError)?.cause

    fun getOrThrow(): Success {
        if (success == null) {
            throw IllegalStateException("Cannot get success value from an error result")
        } else {
            return success
        }
    }

    inline fun onSuccess(block: (Success) -> Unit): ApiResult2<Success, Error> {
        if (success != null) {
            block(success)
        }
        return this
    }

    inline fun onError(block: (ApiError<Error>) -> Unit): ApiResult2<Success, Error> {
        if (error != null) {
            block(error)
        }
        return this
    }

    /**
     * block runs only for an EndpointError with a non-null cause; the fixed status errors, network
     * errors and parse errors are skipped.
     */
    inline fun onEndpointError(block: (Error) -> Unit): ApiResult2<Success, Error> {
        val endpointError = error as? ApiError.EndpointError
        if (endpointError != null) {
            val cause = endpointError.cause
            if (cause != null) {
                block(cause)
            }
        }
        return this
    }
}
