/*
 * Pairs a local and a server version number for one DbVersionType.
 */
package vet.inpulse.core.client.cloudSync.impl

import vet.inpulse.core.models.model.DbVersionType

data class StaticDataVersionComparator(val type: DbVersionType, val localVersion: Int, val serverVersion: Int)
