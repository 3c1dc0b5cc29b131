/*
 * Returns the shared Dispatchers.IO pool, which coroutines use for blocking I/O.
 */
package vet.inpulse.notifier.storage

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal fun defaultIoDispatcher(): CoroutineDispatcher = Dispatchers.IO
