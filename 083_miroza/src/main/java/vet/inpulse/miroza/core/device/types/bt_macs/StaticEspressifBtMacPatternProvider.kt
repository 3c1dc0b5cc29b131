/*
 * Supplies the default pattern list as a flow whose update call does nothing, so it keeps the
 * defaults unless set directly.
 */
package vet.inpulse.miroza.core.device.types.bt_macs

import kotlinx.coroutines.flow.MutableStateFlow

object StaticEspressifBtMacPatternProvider : EspressifBtMacPatternProvider {

    override val espressifBtMacPatterns: MutableStateFlow<List<String>> =
        MutableStateFlow(EspressifBtMacPatternProvider.defaultEspressifBtMACs)

    override suspend fun updateEspressifBtMacPatterns(retries: Int) {

    }
}
