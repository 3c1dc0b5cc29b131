/*
 * Holds replaceable coroutine dispatchers for main, IO and computation work, defaulting to the
 * standard Dispatchers.
 */
package vet.inpulse.app

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object AppDispatchers {
   var main: CoroutineDispatcher = Dispatchers.Main
   var io: CoroutineDispatcher = Dispatchers.IO
   var computation: CoroutineDispatcher = Dispatchers.Default
}
