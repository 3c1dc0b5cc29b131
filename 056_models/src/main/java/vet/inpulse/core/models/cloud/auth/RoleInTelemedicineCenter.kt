/*
 * Telemedicine-center roles with stored names and privilege ranks; decode parses stored names, and
 * atLeast compares ranks.
 */
package vet.inpulse.core.models.cloud.auth

import kotlinx.serialization.Serializable

@Serializable
enum class RoleInTelemedicineCenter(val db: String, val privilege: Int) {
    OWNER("owner", 20),
    ADMIN("admin", 10),
    USER("user", 0),
    ;

    /**
     * Equal ranks pass: ADMIN.atLeast(ADMIN) is true because 10 >= 10, while USER.atLeast(ADMIN)
     * is false because 0 < 10.
     */
    fun atLeast(role: RoleInTelemedicineCenter): Boolean = privilege >= role.privilege

    companion object {
        fun decode(s: String): RoleInTelemedicineCenter {
            return when (s) {
                OWNER.db -> OWNER
                ADMIN.db -> ADMIN
                else -> USER
            }
        }
    }
}
