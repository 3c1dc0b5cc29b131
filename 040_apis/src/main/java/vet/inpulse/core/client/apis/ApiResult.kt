package vet.inpulse.core.client.apis

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import vet.inpulse.shared.utils.InpulseExperimental
import vet.inpulse.shared.utils.isCausedByNetworkError

@InpulseExperimental
sealed interface ApiResult<T> {
    data class Success<T>(val value: T) : ApiResult<T>
    data class Failed<T>(val response: HttpResponse?, val error: Throwable? = null) : ApiResult<T> {
        fun isUnauthorized(): Boolean = response?.status == HttpStatusCode.Unauthorized

        /**
         * True whenever a response arrived, even a successful status, so only a null response
         * counts as non-API.
         */
        fun isApiError(): Boolean = response != null

        /**
         * A null error yields false rather than null.
         */
        fun isCausedByNetworkError(): Boolean = error?.isCausedByNetworkError() ?: false
    }
}
