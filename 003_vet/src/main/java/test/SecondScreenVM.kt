/*
 * A Voyager screen model tagged with a Uuid that logs when it is created and disposed, so its
 * lifetime can be traced.
 */
package test

import cafe.adriel.voyager.core.model.ScreenModel
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.MutableStateFlow

class SecondScreenVM(val id: Uuid) : ScreenModel {
    /**
     * Holds the selected tab index, starting at 0.
     */
    val selectedTab = MutableStateFlow(0)

    init {
        println("SecondScreenVM created; id = $id")
    }

    override fun onDispose() {
        println("SecondScreenVM disposed; id = $id")
        super.onDispose()
    }
}
