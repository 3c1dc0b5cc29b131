/*
 * Renders, as a composable invoked like a function, the tax-document and name text fields of a
 * billing form, with labels chosen by the given BillingEntityType. The caller supplies the current
 * text, error messages and change callbacks at construction, then calls the instance with a type.
 * Both branches read the same document and name values and report edits through the same
 * callbacks, so switching type keeps what was typed. The instance holds only immutable values, so
 * showing new text requires the caller to build it again with the updated strings.
 */
package vet.inpulse.app.root.views.createNewOrg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.legal_name_text
import zalnenex.app.generated.resources.name_text

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.shared.CustomTextField
import vet.inpulse.app.root.viewModels.ReadOnlyBillingFields
import vet.inpulse.app.shared.utils.ErrorMessage

// Document and name fields shown for the currently selected billing entity type.
internal class BillingFieldsContent(
    private val document: String,
    private val cpfCpnjErrorMessage: ErrorMessage,
    private val onDocumentChanged: (String) -> Unit,
    private val readOnlyFields: ReadOnlyBillingFields,
    private val name: String,
    private val nameErrorMessage: ErrorMessage,
    private val onNameChanged: (String) -> Unit
) {
    /**
     * The operator form lets a caller write content(scope, type) inside its own composable, so
     * this runs again on every recomposition of that caller.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, type: BillingEntityType) {
        // Fields are stacked with 12 dp between them.
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // For any type other than PHYSICAL or LEGAL the else branch leaves the Column empty.
            when (type) {
                BillingEntityType.PHYSICAL -> {
                    // The document field uses a number keyboard, and Next moves focus on to the
                    // name field; the text is shown exactly as held by the caller.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth(),
                        label = "CPF",
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        text = document,
                        errorMessage = cpfCpnjErrorMessage,
                        onTextChange = onDocumentChanged
                    )
                    // When readOnlyFields.name is true the name cannot be edited and shows its
                    // read-only trailing icon, since both flags come from that one value.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth(),
                        label = stringResource(Res.string.name_text),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next
                        ),
                        readonly = readOnlyFields.name,
                        readonlyTrailingIcon = readOnlyFields.name,
                        text = name,
                        errorMessage = nameErrorMessage,
                        onTextChange = onNameChanged
                    )
                }

                BillingEntityType.LEGAL -> {
                    // This matches the PHYSICAL branch except for the CNPJ label, and it shares
                    // the same error message for the document.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth(),
                        label = "CNPJ",
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Next
                        ),
                        text = document,
                        errorMessage = cpfCpnjErrorMessage,
                        onTextChange = onDocumentChanged
                    )
                    // The name field is labelled with the legal-name string resource instead of
                    // the plain name resource.
                    CustomTextField(
                        modifier = Modifier.fillMaxWidth(),
                        label = stringResource(Res.string.legal_name_text),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next
                        ),
                        readonly = readOnlyFields.name,
                        readonlyTrailingIcon = readOnlyFields.name,
                        text = name,
                        errorMessage = nameErrorMessage,
                        onTextChange = onNameChanged
                    )
                }

                else -> {}
            }
        }
    }
}
