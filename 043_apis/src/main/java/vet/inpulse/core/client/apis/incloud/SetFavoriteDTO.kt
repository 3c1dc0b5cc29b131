/*
 * Wraps one Boolean favorite flag as a kotlinx.serialization data class.
 */
package vet.inpulse.core.client.apis.incloud

import kotlinx.serialization.Serializable

@Serializable data class SetFavoriteDTO(val isFavorite: Boolean)
