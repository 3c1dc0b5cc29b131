/*
 * A Voyager screen model tagged with a Uuid that holds a counter starting at 0 and logs its
 * creation and disposal.
 */
package test

import cafe.adriel.voyager.core.model.ScreenModel
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow

class SecondTabScreenVM(val id: Uuid) : ScreenModel {
    val counter = MutableStateFlow(0)

    init {
        println("SecondTabScreenVM created; id = $id")
    }

    override fun onDispose() {
        println("SecondTabScreenVM disposed; id = $id")
        super.onDispose()
    }
}
