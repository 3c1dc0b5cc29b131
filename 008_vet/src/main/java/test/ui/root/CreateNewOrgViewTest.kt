/*
 * Runs a desktop test harness that shows app screens against an in-memory MockIncloudApi and lets
 * the tester choose which API error the mock is set to produce. main builds one mock, registers it
 * in Koin as the IncloudApi, seeds one telemedicine center during init, and shows
 * TestControlPanel. The panel holds the same mock instance, so each button that replaces
 * errorProvider changes the error source of the object that screens injecting IncloudApi receive.
 * The scenario label on the panel is local Compose state, set alongside each swap and never read
 * back from the mock.
 */
package test.ui.root

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlin.uuid.Uuid
import org.koin.dsl.module
import test.ui.utils.testApplication
import vet.inpulse.app.root.screens.DeviceSerialNumberScreen
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.core.client.apis.ApiError
import vet.inpulse.core.client.apis.incloud.CreateOrganizationResponse
import vet.inpulse.core.client.apis.incloud.IncloudApi
import vet.inpulse.core.client.apis.incloud.IncloudTelemedicineCenterDTO
import vet.inpulse.test.mock.MockIncloudApi

/**
 * The mock is created before testApplication so the Koin module, the init step and the panel all
 * refer to one instance.
 */
fun main() {
    val mockApi = createMockApi()

    // extraInitOp seeds one premium center with a fresh random id on each run, so the center list
    // starts with one entry instead of being empty.
    testApplication(
        extraModule = module {
            // single hands out this prebuilt object on every lookup, which is what lets
            // errorProvider changes made in the panel reach code that injects IncloudApi.
            single<IncloudApi> { mockApi }
        },
        extraInitOp = {
            mockApi.telemedicineCenters.add(
                IncloudTelemedicineCenterDTO(
                    id = Uuid.random(),
                    name = "Mock Telemedicine Center",
                    imageUrl = null,
                    hasPremiumPrivileges = true
                )
            )
        },
        content = {
            TestControlPanel(mockApi)
        }
    )
}

/**
 * Each button pairs an errorProvider assignment with a label update, and the last button clicked
 * decides both.
 */
@Composable
fun TestControlPanel(api: MockIncloudApi) {
    val windowManager = LocalWindowManager.current
    val scrollState = rememberScrollState()
    // The initial label assumes the mock starts with a provider that returns null, as
    // createMockApi sets it. If the panel leaves composition, remember resets the label while the
    // mock keeps its last provider, so the two can disagree.
    var currentScenarioDescription by remember { mutableStateOf("Padrão (Sucesso)") }

    // verticalScroll comes before padding, so the padding scrolls with the content and the lower
    // buttons stay reachable in a short window.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scrollState)
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Painel de Controle de Testes",
            fontWeight = FontWeight.Bold
        )

        // The screen opens in its own 1024 by 768 window, so the panel stays visible and scenarios
        // can be switched while that screen is in use.
        TextButton(
            onClick = {
                windowManager.launchWindow(
                    DeviceSerialNumberScreen(),
                    initialSize = DpSize(1024.dp, 768.dp)
                )
            },
            modifier = Modifier.fillMaxWidth().height(56.dp)
        ) {
            Text("Abrir Tela de Número de Série")
        }

        // Exibe o cenário selecionado no momento
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("Cenário Atual Configurado:", style = MaterialTheme.typography.labelLarge)
                Text(
                    currentScenarioDescription,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }

        HorizontalDivider()

        // Categoria: Success & API Endpoint Errors
        Text(
            "1. Sucesso e Validação",
            style = MaterialTheme.typography.titleMedium
        )
        
        // FlowRow wraps buttons onto a new line when the width runs out, instead of clipping them.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A provider that returns null is the success scenario, the same state the mock starts
            // in.
            Button(
                onClick = {
                    api.errorProvider = { null }
                    currentScenarioDescription = "Sucesso"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Green)
            ) {}
            
            // This is an endpoint-specific error. It carries
            // CreateOrganizationResponse.Error.DeviceNotValid rather than a generic HTTP status.
            Button(
                onClick = {
                    api.errorProvider = {
                        ApiError.EndpointError(CreateOrganizationResponse.Error.DeviceNotValid)
                    }
                    currentScenarioDescription = "Endpoint: Serial Inválido"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE91E63))
            ) {}
        }

        HorizontalDivider()

        // Categoria: Auth Errors
        Text(
            "2. Autenticação e Permissão",
            style = MaterialTheme.typography.titleMedium
        )
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Button(
                onClick = {
                    api.errorProvider = {
                        ApiError.Unauthorized
                    }
                    currentScenarioDescription = "Auth: 401 Unauthorized"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.LightGray)
            ) {}

            Button(
                onClick = {
                    api.errorProvider = {
                        ApiError.Forbidden
                    }
                    currentScenarioDescription = "Auth: 403 Forbidden"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.DarkGray)
            ) {}
        }

        HorizontalDivider()

        // Categoria: Network & System Errors
        Text(
            "3. Rede e Sistema",
            style = MaterialTheme.typography.titleMedium
        )
        
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Because errorProvider holds a lambda, each call to it builds a new Exception rather
            // than reusing one instance.
            Button(
                onClick = {
                    api.errorProvider = {
                        ApiError.NetworkError(Exception("Sem conexão com a internet"))
                    }
                    currentScenarioDescription = "Rede: Network Error"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Blue.copy(0.8f))
            ) {}

            Button(
                onClick = {
                    api.errorProvider = {
                        ApiError.NotFound
                    }
                    currentScenarioDescription = "Sistema: 404 Not Found"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800))
            ) {}

            Button(
                onClick = {
                    api.errorProvider = {
                        ApiError.ParseError()
                    }
                    currentScenarioDescription = "Sistema: Parse Error (JSON malformado)"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Magenta.copy(0.8f))
            ) {}

            // OtherError carries only a message, so the 500 exists only as text and not as a
            // status code.
            Button(
                onClick = {
                    api.errorProvider = {
                        ApiError.OtherError("Erro interno do servidor (500)")
                    }
                    currentScenarioDescription = "Sistema: Other Error"
                },
                colors = ButtonDefaults.buttonColors(containerColor = Color.Red.copy(0.8f))
            ) {}
        }
    }
}

/**
 * The map and lists start empty and the error provider returns null, so the only data present is
 * what the test block adds. Clock.System gives real wall-clock time to anything the
 * mock timestamps.
 */
fun createMockApi(): MockIncloudApi {
    // The collections are mutable because main appends a telemedicine center to this list after
    // construction.
    return MockIncloudApi(
        errorProvider = { null },
        telemedicineCenters = mutableListOf(),
        cardiologists = mutableMapOf(),
        reportRequests = mutableListOf(),
        clock = Clock.System
    )
}
