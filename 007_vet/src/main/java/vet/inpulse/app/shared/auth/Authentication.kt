package vet.inpulse.app.shared.auth

import androidx.datastore.core.DataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okio.FileSystem
import okio.Path
import vet.inpulse.app.shared.preferences.subTypes.UserSelectedAccessFromPreferences
import vet.inpulse.app.shared.utils.kotlinxSerializationDataStore
import vet.inpulse.core.models.cloud.auth.Authentication
import vet.inpulse.core.models.cloud.auth.OrganizationMetadata
import vet.inpulse.core.models.cloud.auth.TelemedicineCenterMetadata

/**
 * Create `Authentication` DataStore instance to read and write the authentication.
 *
 * @param json used to serialize and deserialize entities
 * @param scope coroutine scope of the DataStore. The default implementation uses SupervisorJob.
 * @param producePath produces the path of the backing file
 * @return `DataStore<Authentication>` DataStore, defaulting to anonymous
 */
fun authenticationDataStore(
    json: Json = Json,
    scope: CoroutineScope = CoroutineScope(SupervisorJob()),
    fileSystem: FileSystem,
    producePath: () -> Path
): DataStore<Authentication> {
    // A missing or unreadable file starts the user as anonymous rather than signed in.
    val defaultValue = Authentication.Anonymous

    return kotlinxSerializationDataStore(
        defaultValue = defaultValue,
        json = json,
        scope = scope,
        fileSystem = fileSystem,
        producePath = producePath
    )
}

fun OrganizationMetadata.toAccessOption(): AccessOption {
    return AccessOption.Organization(id, name)
}

/**
 * Every telemedicine center maps to the single TelemedicineCenter option, so its metadata is not
 * carried over.
 */
fun TelemedicineCenterMetadata.toAccessOption(): AccessOption {
    return AccessOption.TelemedicineCenter
}

/**
 * Only the organization id is kept for preferences; the name must be looked up again on restore.
 */
fun AccessOption.toUserSelectedAccessFromPreferences(): UserSelectedAccessFromPreferences? {
    return when (this) {
        is AccessOption.Organization -> {
            UserSelectedAccessFromPreferences.Organization(organizationId = this.id)
        }

        AccessOption.TelemedicineCenter -> {
            UserSelectedAccessFromPreferences.TelemedicineCenter
        }
    }

}
