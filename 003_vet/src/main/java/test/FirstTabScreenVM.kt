/*
 * Holds a counter in a state flow that the screen reads and increments, and logs its id at
 * creation and disposal.
 */
package test

import cafe.adriel.voyager.core.model.ScreenModel

import kotlinx.coroutines.flow.MutableStateFlow

import kotlin.uuid.Uuid

class FirstTabScreenVM(val id: Uuid): ScreenModel {
	init {
		println("FirstTabScreenVM created; id = $id")
	}
	override fun onDispose() {
		println("FirstTabScreenVM disposed; id = $id")
		super.onDispose()
	}

	val counter = MutableStateFlow(0)
}
