/*
 * Kinds of application error, usable as keys for InternationalizedEnums text lookup.
 */
package vet.inpulse.core.models.repository.internationalization

enum class ApplicationErrorType {
    FILESYSTEM,
    DATABASE,
    NETWORK,
    SERVER_HAS_NO_DATA
}
