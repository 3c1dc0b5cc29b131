package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.email_text
import zalnenex.app.generated.resources.exams_text
import zalnenex.app.generated.resources.phone_text
import zalnenex.app.generated.resources.veterinarian_text
import org.jetbrains.compose.resources.stringResource

/**
 * VeterinarianTableHeaderContent is a class that defines the header content of a table for veterinarians.
 * It specifies the weights of each column. */
internal class VeterinarianTableHeaderContent(
    private val vetNameColumnWeight: Float,
    private val vetEmailColumnWeight: Float,
    private val vetPhoneColumnWeight: Float,
    private val examsCountColumnWeight: Float
) {
    /**
     * Declared as a ColumnScope extension so the caller places this header row inside its table
     * Column. The four weights are shared among the cells, so each cell gets weight divided by
     * their sum of the row width; weights 2, 3, 2, 1 give the name column a quarter of the width.
     * Each weight must be positive, because Compose rejects a zero or negative weight. The data
     * rows should use the same four values in the same order, or the header cells will not line up
     * with the columns below them.
     */
    @Composable
    fun ColumnScope.Content() {
        /* Table header */
        Row(
            modifier = Modifier.padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            /* Table header cell with vet name */
            TableHeaderCell(
                Modifier.weight(vetNameColumnWeight),
                stringResource(Res.string.veterinarian_text)
            )

            /* Table header cell with vet email */
            TableHeaderCell(
                Modifier.weight(vetEmailColumnWeight),
                stringResource(Res.string.email_text)
            )

            /* Table header cell with vet phone */
            TableHeaderCell(
                Modifier.weight(vetPhoneColumnWeight),
                stringResource(Res.string.phone_text)
            )

            /* Table header cell with vet exams count */
            TableHeaderCell(
                Modifier.weight(examsCountColumnWeight),
                stringResource(Res.string.exams_text)
            )
        }
    }
}
