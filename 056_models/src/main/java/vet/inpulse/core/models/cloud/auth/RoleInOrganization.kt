/*
 * Organization roles pair a stored string with a privilege rank, so permission checks compare
 * ranks rather than names.
 */
package vet.inpulse.core.models.cloud.auth

import kotlinx.serialization.Serializable

@Serializable
enum class RoleInOrganization(val db: String, val privilege: Int) {
    OWNER("owner", 20),
    ADMIN("admin", 10),
    USER("user", 0),
    ;

    fun atLeast(role: RoleInOrganization): Boolean = privilege >= role.privilege

    companion object {
        /**
         * Any string other than "owner" or "admin" decodes to USER, the lowest rank.
         */
        fun decode(s: String): RoleInOrganization {
            return when (s) {
                OWNER.db -> OWNER
                ADMIN.db -> ADMIN
                else -> USER
            }
        }
    }
}
