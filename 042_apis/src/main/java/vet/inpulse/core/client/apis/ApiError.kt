package vet.inpulse.core.client.apis

/**
 * Таксономия ошибок клиентов API.
 *
 * Эндпоинт-специфичные ошибки передаются от вызывающего через generic [E]. Типы без payload
 * ([Forbidden], [NotFound], [Unauthorized], …) параметрически полиморфны по [E].
 */
sealed interface ApiError<out E> {
    val message: String

    data class EndpointError<E>(val cause: E) : ApiError<E> {
        override val message: String = "Endpoint error: $cause"
    }

    /**
     * Typing as ApiError<Nothing> lets this value stand for any ApiError<E>, since E is covariant
     * (out) and Nothing is a subtype of every type.
     */
    data class NetworkError(val cause: Throwable? = null) : ApiError<Nothing> {
        /**
         * With no cause, or a cause without a message, this reads "Network error: null".
         */
        override val message: String = "Network error: ${cause?.message}"
    }

    data object Forbidden : ApiError<Nothing> {
        override val message: String = "Forbidden"
    }

    data object NotFound : ApiError<Nothing> {
        override val message: String = "Not Found"
    }

    data object Unauthorized : ApiError<Nothing> {
        override val message: String = "Unauthorized"
    }

    /**
     * Не удалось распарсить тело ответа. Диагностические поля ([status]/[url]/[body]/[cause])
     * включаются в [message].
     */
    data class ParseError(
        val status: Int? = null,
        val url: String? = null,
        val body: String? = null,
        val cause: Throwable? = null,
    ) : ApiError<Nothing> {
        /**
         * The message is fixed at construction and includes the whole body unshortened, so a large
         * response gives a large message.
         */
        override val message: String =
            "Parse error: url='$url' status=$status cause=${cause?.let { "${it::class.simpleName}:${it.message}" }} body=$body"
    }

    /**
     * Unlike EndpointError, this carries no typed payload, only the server's text.
     */
    data class OtherError(val serverMessage: String) : ApiError<Nothing> {
        override val message: String = "Other error: $serverMessage"
    }
}
