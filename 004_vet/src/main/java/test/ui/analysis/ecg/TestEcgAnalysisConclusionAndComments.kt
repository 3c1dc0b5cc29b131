/*
 * Launches a desktop test app for the ECG comments phrase-bank editor. A Koin module supplies a
 * test authentication manager, and the init step creates a fake record and starts a dog analysis
 * on it. The composable content then opens the comments editor window for that analysis. The
 * record, the report and the window share the random ids made at the start of TestCompleteScreen.
 */
package test.ui.analysis.ecg

import ai.onnxruntime.OrtEnvironment
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import okio.FileSystem
import org.koin.dsl.module
import test.T
import test.ui.utils.AuthManagerForTest
import test.ui.utils.createFakeRecord
import test.ui.utils.testApplication
import vet.inpulse.app.analysis.ecg.screens.PhraseBankTextFieldScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.ortEnvironment
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.app.shared.window.LocalWindowManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.phraseBank.PhraseLabel
import vet.inpulse.test.defaultTestSettings
import kotlin.uuid.Uuid

/**
 * Main function for testing the EcgAnalysisConclusionAndComments functionality.
 * This function orchestrates the test environment setup and rendering of the test screen.
 */
fun main() {
    // The ONNX Runtime environment is asserted non-null and stored in the shared ortEnvironment
    // before the test app is built.
    val environment = OrtEnvironment.getEnvironment()!!
    ortEnvironment = environment

    TestCompleteScreen()
}

fun TestCompleteScreen() {
    // The ids are new on each run. ecgStudyId ties the fake record to the analysis, and analysisId
    // ties the analysis to the editor window.
    val ecgStudyId = Uuid.random()
    val analysisId = Uuid.random()
    val userId = Uuid.random()
    val fileSystem = FileSystem.Companion.SYSTEM
    val settings = defaultTestSettings(fileSystem)
    // Binds AuthenticationManager to a test manager built from userId, one organization from T and
    // an empty list.
    val module = module {
        single<AuthenticationManager> {
            AuthManagerForTest(
                CoroutineScope(SupervisorJob()),
                userId,
                listOf(T.organizationMetadata()),
                listOf()
            )
        }
    }

    testApplication(
        appSettings = settings,
        extraModule = module,
        extraInitOp = {
            createFakeRecord(ecgStudyId, settings)
            get<EcgAnalysisServiceManager>().startNewAnalysis(
                recordId = ecgStudyId,
                reportId = analysisId,
                species = KnownSpecies.DOG
            )
        }
    ) {
        val windowManager = LocalWindowManager.current
        // The key is a constant, so the window is launched once on first composition and not again
        // on recomposition.
        LaunchedEffect("launchWindow") {
            windowManager.launchWindow(
                PhraseBankTextFieldScreen(analysisId, analysisId, PhraseLabel.COMMENTS),
                initialSize = DpSize(500.dp, 200.dp),
            )
        }

        // An empty full-size surface serves as the main window's content.
        Surface(modifier = Modifier.fillMaxSize()) {
        }

    }
}

fun TestView() {
    testApplication {
    }
}
