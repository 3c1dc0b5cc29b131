/*
 * Defines two ways to model the result of an HTTP call: the experimental sealed ApiResult with its
 * combinators, and extension functions over ApiResult2. callApiParseResponse runs a ktor request
 * and sorts the outcome into an ApiResult2 holding either a parsed success or an ApiError. The
 * ApiError can be a network error, one of three fixed status errors, a parsed endpoint error or a
 * parse error. callApiParseBody is the reified shortcut that decodes both success and error bodies
 * with ktor's body().
 */
package vet.inpulse.core.client.apis

import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpStatusCode
import vet.inpulse.shared.utils.InpulseExperimental
import vet.inpulse.shared.utils.isCausedByNetworkError
import io.ktor.client.call.body
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.request
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import vet.inpulse.core.client.shared.utils.apiLogModule

@InpulseExperimental
sealed interface ApiResult<T> {
    data class Success<T>(val value: T) : ApiResult<T>
    /**
     * response is null when the failure did not come from an HTTP reply, for example when map's
     * transform throws, so isApiError then reports false.
     */
    data class Failed<T>(val response: HttpResponse?, val error: Throwable? = null) : ApiResult<T> {
        fun isUnauthorized(): Boolean = response?.status == HttpStatusCode.Unauthorized

        fun isApiError(): Boolean = response != null

        fun isCausedByNetworkError(): Boolean = error?.isCausedByNetworkError() ?: false
    }
}

private val logger = apiLogModule.getLogger("ApiResult")

/**
 * Chains a step that itself returns an ApiResult; a failure is rebuilt with the new type parameter
 * but keeps the same response and error.
 */
inline fun <T, R> ApiResult<T>.mapApiCall(transform: (T) -> ApiResult<R>): ApiResult<R> {
  return when (this) {
    is ApiResult.Success -> transform(value)
    is ApiResult.Failed -> ApiResult.Failed(response, error)
  }
}
/**
 * Any exception thrown by transform becomes Failed(null, ex), with no response attached.
 */
inline fun <T, R> ApiResult<T>.map(transform: (T) -> R): ApiResult<R> {
  return when (this) {
    is ApiResult.Success ->
      try {
        ApiResult.Success(transform(value))
      } catch (ex: Exception) {
        ApiResult.Failed(null, ex)
      }
    is ApiResult.Failed -> ApiResult.Failed(response, error)
  }
}

inline fun <T> ApiResult<T>.onSuccess(action: (T) -> Unit): ApiResult<T> {
    if (this is ApiResult.Success) action(value)
    return this
}

inline fun <T> ApiResult<T>.onFailure(action: (ApiResult.Failed<T>) -> Unit): ApiResult<T> {
    if (this is ApiResult.Failed) action(this)
    return this
}

/**
 * Rethrows the stored error, or throws IllegalStateException when a Failed carries no error.
 */
fun <T> ApiResult<T>.getOrThrow(): T {
    return when (this) {
        is ApiResult.Success -> value
        is ApiResult.Failed -> throw error ?: IllegalStateException("Unknown error")
    }
}

suspend fun <Success, Error, NewSuccess> ApiResult2<Success, Error>.mapSuspend(
  transform: suspend (Success) -> NewSuccess,
): ApiResult2<NewSuccess, Error> {
  // A null success is read as failure, and the existing error is copied unchanged into the result
  // with the new success type.
  return if (success != null) {
    ApiResult2(success = transform(success))
  } else {
    ApiResult2(error = error)
  }
}

fun <Success, Error, NewSuccess> ApiResult2<Success, Error>.map(
  transform: (Success) -> NewSuccess,
): ApiResult2<NewSuccess, Error> {
  return if (success != null) {
    ApiResult2(success = transform(success))
  } else {
    ApiResult2(error = error)
  }
}

inline fun <Success, Error, T> ApiResult2<Success, Error>.fold(
  onSuccess: (Success) -> T,
  onError: (ApiError<Error>) -> T,
): T {
  return if (success != null) {
    onSuccess(success)
  } else {
    onError(error as ApiError<Error>)
  }
}

// Network failures, generic HTTP errors and parse failures are mapped to ApiError values.
suspend fun <Success, EndpointError> callApiParseResponse(
  call: suspend () -> HttpResponse,
  parseSuccess: suspend (HttpResponse) -> Success,
  parseError: suspend (HttpResponse) -> EndpointError,
): ApiResult2<Success, EndpointError> {
  // CancellationException is rethrown so coroutine cancellation still propagates; any other
  // exception from call, such as a connection failure, becomes NetworkError.
  val response =
    try {
      call()
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      return ApiResult2(error = ApiError.NetworkError(e))
    }

  return try {
    if (response.status.isSuccess()) {
      ApiResult2(success = parseSuccess(response))
    } else {
      // 401, 404 and 403 map to fixed ApiError values without reading the body; any other non-2xx
      // status, e.g. 500, falls through to parseError and ends up as EndpointError.
      when (response.status) {
        HttpStatusCode.Unauthorized -> ApiError.Unauthorized
        HttpStatusCode.NotFound -> ApiError.NotFound
        HttpStatusCode.Forbidden -> ApiError.Forbidden
        else -> null
      }
        ?.let { return ApiResult2(error = it) }

      val endpointError = parseError(response)
      ApiResult2(error = ApiError.EndpointError(endpointError))
    }
  } catch (ex: Exception) {
    val body = response.bodyAsText()
    logger.e(  ex) {
      """
                Failed to parse API response body.
                Request URL: ${response.request.url}
                Status: ${response.status}
                Response: $body}
                Error Message: ${ex.message} 
            """.trimIndent()
    }
    ApiResult2(error = ApiError.ParseError(response.status.value, response.request.url.toString(), body, ex))
  }
}

/**
 * The reified S and E let ktor's body() decode the success and error types, and call is
 * crossinline because it runs inside another lambda.
 */
suspend inline fun <reified S : Any, reified E : Any> callApiParseBody(
  crossinline call: suspend () -> HttpResponse,
): ApiResult2<S, E> {
  return callApiParseResponse(
    call = { call() },
    parseSuccess = { it.body<S>() },
    parseError = { it.body<E>() },
  )
}
