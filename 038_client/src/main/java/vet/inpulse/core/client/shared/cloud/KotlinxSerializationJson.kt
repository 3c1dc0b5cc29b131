package vet.inpulse.core.client.shared.cloud

import io.ktor.serialization.Configuration
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * Registers the JSON converter every API client uses: unknown keys are skipped, so newer servers
 * can add fields, and default values are always written. [configure] runs last and can change any
 * of these settings.
 */
fun Configuration.kotlinxSerializationJson(configure: JsonBuilder.() -> Unit = {}) {
    json(
        Json {
            // isLenient also accepts malformed JSON such as unquoted keys and strings, and
            // prettyPrint indents the bodies written.
            prettyPrint = true
            isLenient = true
            ignoreUnknownKeys = true
            encodeDefaults = true
            // Runs after the defaults, so any setting made here replaces them.
            configure()
        }
    )
}
