/*
 * Shows patients in a lazy column and highlights the one whose id matches selectedPatientId. A
 * click on a row passes that patient to onClick. The index of the selected patient is worked out
 * here, and the row content is built as a remembered lambda. Both go to
 * LazyColumnAnimatedSelected.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlin.uuid.Uuid
import org.jetbrains.compose.ui.tooling.preview.Preview
import test.T
import vet.inpulse.app.registration.views.shared.LazyColumnAnimatedSelected
import vet.inpulse.app.shared.utils.indexOfFirstOrNull
import vet.inpulse.core.models.model.PatientItem

@Composable
fun PatientListView(
    modifier: Modifier = Modifier,
    patients: List<PatientItem>,
    selectedPatientId: Uuid?,
    keyword: String? = "",
    onClick: (PatientItem) -> Unit,
) {
    // The predicate is remembered per selectedPatientId, so a new one is built only when the
    // selection changes.
    val selectionCheck = remember(selectedPatientId) { { it: PatientItem -> it.id == selectedPatientId } }
    val selectedIndex = patients.indexOfFirstOrNull(selectionCheck)

    // The keys list every value the lambda captures. Leaving one out would let rows keep showing
    // stale data or call an old onClick.
    val content: LazyListScope.() -> Unit = remember(patients, onClick, keyword, selectedPatientId) {
        {
            // Rows are keyed by patient id so animateItem can follow a row when the list changes.
            // Compose rejects duplicate keys, so ids must be unique.
            items(patients.size, { patients[it].id }) { index ->
                val patient = patients[index]

                // The clip comes before the clickable that is added below, which keeps the ripple
                // inside the rounded shape.
                val itemModifier = Modifier
                    .animateItem()
                    .fillParentMaxWidth()
                    .clip(MaterialTheme.shapes.medium)
                // Remembering the click lambda per onClick and patient gives the row the same
                // lambda across recompositions.
                val itemOnClick = remember(onClick, patient) { { onClick(patient) } }

                PatientItemView(
                    modifier = itemModifier
                        .clickable(onClick = itemOnClick)
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    patient = patient,
                    keyword = keyword,
                    isSelected = patient.id == selectedPatientId,
                    isEditable = true
                )
            }
        }
    }

    LazyColumnAnimatedSelected(
        selectedIndex = selectedIndex,
        modifier = modifier,
        content = content
    )
}

@Preview
@Composable
fun PatientListViewPreview() {
    // The preview uses five generated patients, no selection and the default keyword.
    val patients = List(5) { T.patientItem() }

    MaterialTheme {
        PatientListView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            patients = patients,
            selectedPatientId = null,
            onClick = { }
        )
    }
}
