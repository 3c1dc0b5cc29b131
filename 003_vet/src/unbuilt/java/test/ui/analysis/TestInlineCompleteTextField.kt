/*
 * Opens a desktop window for trying out InlineAutoCompleteTextField by hand. main passes control
 * to testApplication, and its block calls createTestWindow. That function builds a fixed list of
 * nine phrase-bank entries and keeps the field's text in one Compose state. It then shows the
 * field in a window, with a window size class supplied through a composition local.
 */
package test.ui.analysis

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import kotlin.uuid.Uuid
import test.ui.utils.testApplication
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.analysis.ecg.views.utils.InlineAutoCompleteTextField
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.phraseBank.PhraseBankItem

fun main() {
    testApplication(false) {
        createTestWindow(this, "Test Inline Autocomplete Text Field")
    }
}

/**
 * This is a composable, so it must be called from inside a composition, as the testApplication
 * block does.
 */
@Composable
fun createTestWindow(app: ApplicationScope, title: String) {
    // Each entry pairs a phrase with a shortCut that starts with a colon. Each call gives it a new
    // random id and the current time as createdAt. The list is not wrapped in remember, so it is
    // rebuilt on every recomposition of this function.
    val phraseBank = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Ritmo sinusal normal, sem evidência de arritmias.",
        shortCut = ":rsn",
        createdAt = nowUtc(),
    )
    val phraseBank1 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Ritmo sinusal com leve variação respiratória (arrítmico fisiológico).",
        shortCut = ":rsclv",
        createdAt = nowUtc(),
    )
    val phraseBank2 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Marcapasso em ritmo intermitente com ativação subótima.",
        shortCut = ":meri",
        createdAt = nowUtc(),
    )
    val phraseBank3 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Marcapasso em ritmo de captura com FC adequada ao repouso.",
        shortCut = ":mec",
        createdAt = nowUtc(),
    )
    val phraseBank4 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Episódios de perda de captura observados durante o monitoramento.",
        shortCut = ":mepc",
        createdAt = nowUtc(),
    )
    val phraseBank5 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Monitoramento mostra controle satisfatório da arritmia sob a terapia atual.",
        shortCut = ":mep",
        createdAt = nowUtc(),
    )
    val phraseBank6 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Necessária reavaliação terapêutica devido à carga significativa de arritmias ventriculares.",
        shortCut = ":nrt",
        createdAt = nowUtc(),
    )
    val phraseBank7 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Ritmo sinusal ou bradicardia sinusal com pausas respiratórias fisiológicas.",
        shortCut = ":rsnpr",
        createdAt = nowUtc(),
    )
    val phraseBank8 = PhraseBankItem.V1(
        id = Uuid.random(),
        phrase = "Frequência cardíaca dentro do esperado para gatos em ambiente domiciliar.",
        shortCut = ":fcg",
        createdAt = nowUtc(),
    )
    val phraseBankList = listOf(phraseBank, phraseBank1, phraseBank2, phraseBank3, phraseBank4, phraseBank5, phraseBank6, phraseBank7, phraseBank8)

    // The state starts as null, so the field first renders with no value. It changes only through
    // the onValueChange lambda passed below.
    var selectedPhrase by remember { mutableStateOf<String?>(null) }

    Window(
        onCloseRequest = remember(app) { { app.exitApplication() } },
        title = title,
    ) {
        // The size class is computed inside the Window content, so it belongs to this window.
        val windowSizeClass = calculateWindowSizeClass()
        // Any descendant that reads LocalWindowSizeClass receives this value.
        CompositionLocalProvider(LocalWindowSizeClass provides windowSizeClass) {
            // The field is controlled: each edit goes through onValueChange into selectedPhrase,
            // and the next recomposition passes it back as value. Wrapping the lambda in remember
            // keeps the same instance across recompositions.
            InlineAutoCompleteTextField(
                value = selectedPhrase,
                phraseBankList = phraseBankList,
                label = "Conclusion",
                singleLine = false,
                maxLines = 5,
                enabled = false,
                colors = OutlinedTextFieldDefaults.colors(),
                trailingIcon = {
                },
                onValueChange = remember { { newValue: String -> selectedPhrase = newValue } },
            )
        }
    }
}
