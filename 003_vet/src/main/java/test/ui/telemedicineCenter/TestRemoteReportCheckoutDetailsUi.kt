/*
 * Builds a ReportDetailsInfo by hand and shows it in EcgReportCheckoutView, inside testApplication
 * and AppTheme, so the checkout view can be looked at without real records. Two of the text
 * arguments are long repeated strings, which show how the view handles text far longer than usual.
 * main is the only entry point, and the view's callback does nothing.
 */
package test.ui.telemedicineCenter

import test.ui.utils.testApplication
import vet.inpulse.app.registration.viewModels.records.ecg.ReportDetailsInfo
import vet.inpulse.app.registration.views.records.ecg.EcgReportCheckoutView
import vet.inpulse.app.theme.AppTheme
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.core.models.model.PatientSpecies

public fun main() {
    // testApplication hosts the composable content given in this block.
    testApplication {
        // AppTheme wraps the view so it draws with the app's theme instead of plain defaults.
        AppTheme {
            // The arguments are positional, so their order must match the ReportDetailsInfo
            // constructor; swapping two String slots still compiles but puts text in the wrong
            // place. Species and breed are built with FromDb and id 1, and four slots are passed
            // null, so the view is shown with those values absent.
            val reportDetailsInfos = ReportDetailsInfo("Test Telemedicine", "2023-10-01", "Test Patient", "Test Owner", PatientSpecies.FromDb(1, "Dog"), PatientBreed.FromDb(1, "Labrador"), "Test Establishment", null, null, "comentaios aquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaiosaquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aquicomentaios aqui", "todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis todas droas possiveis", null, null)
            // The trailing lambda is the view's callback; it is empty here, so triggering it has
            // no effect.
            EcgReportCheckoutView(info = reportDetailsInfos) {}
        }
    }
}
