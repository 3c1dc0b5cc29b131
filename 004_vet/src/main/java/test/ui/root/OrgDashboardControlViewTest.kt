/*
 * Starts a test application pointed at a staging server, binds IncloudApi to a mock, raises API
 * logging to trace, and renders a dashboard panel with that mock.
 */
package test.ui.root

import androidx.compose.runtime.Composable
import okio.FileSystem
import org.koin.dsl.module
import test.ui.utils.testApplication
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.shared.utils.apiLogModule
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.shared.utils.toUuid
import vet.inpulse.test.defaultTestSettings
import vet.inpulse.test.mock.MockIncloudApi

fun main() {
    val sysId = "86324f51-3e5a-48da-b66e-eaebaa3ad2fb".toUuid()
    val api = createMockApi()

    testApplication(
        appSettings = defaultTestSettings(
            FileSystem.SYSTEM,
            "staging.server.example"
        ),
        extraModule = module {
            // As a Koin single, every IncloudApi lookup yields the same mock object passed to the
            // panel.
            single<IncloudApi> { api }
        },
        extraInitOp = {
            apiLogModule.level = LogLevel.TRACE
        }
    ) { _ ->
        TestOrgDashboardPanel(api)
    }
}

@Composable
fun TestOrgDashboardPanel(api: MockIncloudApi) {

}
