/*
 * Pairs each permission constant with an identical uppercase string, held in value.
 */
package vet.inpulse.core.client.apis.incloud

/**
* Values: ADMIN,USER
*/
enum class TelemedicineCenterUserPermissionType(val value: kotlin.String) {

    ADMIN("ADMIN"),

    USER("USER");
}
