/*
 * Launches the ECG analysis screen as a standalone desktop run, using fresh random ids and default
 * test settings. Init swaps in a test authentication manager, raises three log modules to verbose,
 * creates a record, starts a dog analysis on it and then shows that analysis.
 */
package test.ui.analysis.ecg

import kotlin.uuid.Uuid

import okio.FileSystem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

import org.koin.dsl.module

import test.T
import test.ui.utils.AuthManagerForTest
import test.ui.utils.createFakeRecord
import test.ui.utils.testApplication

import vet.inpulse.app.analysisLogModule
import vet.inpulse.app.appLogModule
import vet.inpulse.app.analysis.ecg.screens.EcgAnalysisScreen
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisServiceManager
import vet.inpulse.app.shared.auth.AuthenticationManager
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.shared.log.coreLogModule
import vet.inpulse.shared.log.LogLevel
import vet.inpulse.test.defaultTestSettings

/**
 * Simple scaffold used to test the EcgAnalysis UI on a desktop run target
 */
fun main() {
  // The same analysisId goes to startNewAnalysis and to the screen, so the screen opens the
  // analysis started during init.
  val analysisId = Uuid.random()
  val recordId = Uuid.random()
  val userId = Uuid.random()
  val settings = defaultTestSettings(FileSystem.SYSTEM)
  testApplication(
    appSettings = settings,
    extraModule = module {
      // Binds a test manager for userId with one organization and no roles; the SupervisorJob
      // keeps one failing child from cancelling its scope.
      single<AuthenticationManager> {
        AuthManagerForTest(
          coroutineScope = CoroutineScope(SupervisorJob()),
          userId = userId,
          organizations = listOf(T.organizationMetadata()),
          roles = emptyList()
        )
      }
    },
    extraInitOp = {
      analysisLogModule.level = LogLevel.VERBOSE
      appLogModule.level = LogLevel.VERBOSE
      coreLogModule.level = LogLevel.VERBOSE
      createFakeRecord(recordId, settings)
      val service = get<EcgAnalysisServiceManager>()
      service.startNewAnalysis(recordId, analysisId, KnownSpecies.DOG)
    },
    content = {
      EcgAnalysisScreen(analysisId).Content()
    }
  )
}
