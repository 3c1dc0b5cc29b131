/*
 * Pops the navigator's current screen each time a value arrives, so a deletion event leaves the
 * screen.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import cafe.adriel.voyager.navigator.Navigator

import kotlinx.coroutines.flow.FlowCollector

class AnestheticRecordDeletedCollector(
	private val navigator: Navigator,
) : FlowCollector<Unit> {

	override suspend fun emit(value: Unit) {
		navigator.pop()
	}
}
