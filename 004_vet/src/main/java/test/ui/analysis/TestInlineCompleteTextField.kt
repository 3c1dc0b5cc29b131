/*
 * Opens a desktop window that hosts a phrase-bank autocomplete text field over a fixed list of
 * sample phrases, so the field can be tried by hand. main starts testApplication, which passes its
 * application scope to createTestWindow. That function builds the phrase list, keeps the chosen
 * phrase in remembered state, and wraps the field in a provider of the window's size class. The
 * field reads the current phrase from that state and reports edits through its last callback,
 * which writes back into the state and so drives the next recomposition.
 */
package test.ui.analysis

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import kotlin.uuid.Uuid
import test.ui.utils.testApplication
import vet.inpulse.app.analysis.ecg.views.utils.PhraseBankInlineAutoCompleteTextField
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.utils.nowUtc
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * Takes the application scope so that closing this window ends the whole application, not only the
 * window.
 */
@Composable
fun createTestWindow(
    app: ApplicationScope,
    title: String,
) {
    // The list is not wrapped in remember, so each recomposition of this function builds new items
    // with new random ids and fresh timestamps.
    val phraseBankList =
        listOf(
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Ritmo sinusal normal, sem evidência de arritmias.",
                tag = ":rsn",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Ritmo sinusal com leve variação respiratória (arrítmico fisiológico).",
                tag = ":rsclv",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Marcapasso em ritmo intermitente com ativação subótima.",
                tag = ":meri",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Marcapasso em ritmo de captura com FC adequada ao repouso.",
                tag = ":mec",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Episódios de perda de captura observados durante o monitoramento.",
                tag = ":mepc",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Monitoramento mostra controle satisfatório da arritmia sob a terapia atual.",
                tag = ":mep",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Necessária reavaliação terapêutica devido à carga significativa de arritmias ventriculares.",
                tag = ":nrt",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Ritmo sinusal ou bradicardia sinusal com pausas respiratórias fisiológicas.",
                tag = ":rsnpr",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
            PhraseBankItem.V1(
                id = Uuid.random(),
                phrase = "Frequência cardíaca dentro do esperado para gatos em ambiente domiciliar.",
                tag = ":fcg",
                dateCreated = nowUtc(),
                dateModified = nowUtc(),
            ),
        )

    // Starts as null, meaning no phrase has been chosen yet; remember keeps the value across the
    // recompositions that its own updates trigger.
    var selectedPhrase by remember { mutableStateOf<String?>(null) }

    Window(
        onCloseRequest = { app.exitApplication() },
        title = title,
    ) {
        // This is computed inside the window content so it reflects this window's size and updates
        // as the window is resized.
        val windowSizeClass = calculateWindowSizeClass()

        // Anything inside that reads LocalWindowSizeClass gets this window's class rather than a
        // default.
        CompositionLocalProvider(value = LocalWindowSizeClass provides windowSizeClass) {
            // The arguments are positional, so their order must match the field's parameter list;
            // passing selectedPhrase in and writing it back in the callback keeps the field
            // controlled by that state.
            PhraseBankInlineAutoCompleteTextField(
                Modifier,
                selectedPhrase,
                phraseBankList,
                "Conclusion",
                false,
                5,
                false,
                OutlinedTextFieldDefaults.colors(),
                { Text("Conclusion") },
                { newValue ->
                    selectedPhrase = newValue
                },
            )
        }
    }
}

/**
 * The false is forwarded to testApplication unchanged; the lambda receives the application scope
 * as it.
 */
fun main() =
    testApplication(false) {
        createTestWindow(
            app = it,
            title = "PhraseBankInlineAutoCompleteTextField Test",
        )
    }
