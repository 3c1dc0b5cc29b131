package vet.inpulse.app.shared.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import okio.ByteString.Companion.encodeUtf8

/**
 * Hash of a serializable model's JSON form: equal models give equal hashes, so it can key a cache
 * of things built from the model.
 */
inline fun <reified T> generateHashForModel(model: T): String =
    Json.encodeToString(serializer<T>(), model).encodeUtf8().sha256().hex()
