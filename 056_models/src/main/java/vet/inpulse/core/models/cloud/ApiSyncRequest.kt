package vet.inpulse.core.models.cloud

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sealed so kotlinx.serialization can encode the concrete subtype as a class discriminator; each
 * variant's SerialName becomes that tag in the payload.
 */
@Serializable
public sealed interface ApiSyncRequest<T> {
    /**
     * V1 type of the sync request
     *
     * @param T The type of the list in [clientList]
     */
    @Serializable
    @SerialName("V1")
    public data class V1<T>(
        val clientList: List<T>,
        val clientLastSyncTime: Long?,
        val clientIdsMatchingLastSyncTime: List<String>?,
        val maxEntities: Int,
        val idsToNotDownload: List<String>
    ) : ApiSyncRequest<T>

}
