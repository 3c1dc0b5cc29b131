/*
 * Exposes the ObserveMaxLastModified constructor as a function value taking a nullable Long.
 */
package vet.inpulse.core.client.database

internal val ObserveMaxLastModifiedConstructor: (Long?) -> ObserveMaxLastModified =
    ::ObserveMaxLastModified
