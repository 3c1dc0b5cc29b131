/*
 * Shows one owner as a selectable card with two rows: the name beside the first phone number, put
 * through a mask, and below them the email or a placeholder text, with an error icon that animates
 * in while the owner has a sync error. Every text gets the same search keyword for highlighting,
 * and a null keyword becomes an empty one. The preview builds a sample owner and uses the default
 * arguments.
 */
package vet.inpulse.app.registration.views.owner

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.empty_email

import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview

import vet.inpulse.app.shared.views.HighlightedText
import vet.inpulse.app.shared.views.SelectableCardView
import vet.inpulse.core.models.model.Owner
import kotlin.uuid.Uuid

@Composable
fun OwnerItemView(
    modifier: Modifier = Modifier,
    owner: Owner,
    keyword: String? = "",
    isSelected: Boolean = false,
) {
    // Fills each '0' of the mask with the next digit of the number, stopping once the digits run out.
    fun formatPhoneNumber(phoneNumber: String?, mask: String = "(00) 00000-0000") : String {
        // A null or empty number gives an empty string, so an owner with no phone shows a blank
        // slot.
        if(phoneNumber?.isEmpty() == true || phoneNumber == null) return ""
        // Digits are taken from the input and anything else is dropped, so the preview's
        // "(00)90000-0000" becomes "00900000000" and comes out as "(00) 90000-0000".
        val digits = phoneNumber.filter { it.isDigit() }
        val result = StringBuilder()
        var digitIndex = 0
        // With "11987654321" the walk gives "(11) 98765-4321". A twelfth digit would be dropped
        // because the mask has only eleven '0' slots.
        for (i in mask.indices) {
            if (mask[i] == '0' && digitIndex < digits.length) {
                result.append(digits[digitIndex])
                digitIndex++
            }
            else if(digitIndex >= digits.length) break
            else result.append(mask[i])
        }

        return result.toString()
    }

    SelectableCardView(isSelected = isSelected) {
        Column(
            modifier = modifier
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weights 1 and 0.6 split the row so the name gets 1/1.6, about 62%, and the
                // phone about 38%. Each text is cut to one line with an ellipsis.
                HighlightedText(
                    text = owner.name,
                    keyword = keyword ?: "",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1F),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                HighlightedText(
                    text = formatPhoneNumber(owner.phoneNumbers.firstOrNull()),
                    keyword = keyword ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    textAlign = TextAlign.End,
                    modifier = Modifier.weight(0.6F),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )

            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                HighlightedText(
                    text = owner.email ?: stringResource(Res.string.empty_email),
                    keyword = keyword ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // The 8 dp spacer and the icon animate in and out together, driven only by whether
                // syncError is set.
                AnimatedVisibility(
                    visible = owner.syncError != null
                ) {
                    Row {
                        Spacer(modifier = Modifier.width(8.dp))
                        Icon(imageVector = Icons.Filled.ErrorOutline, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

@Preview
@Composable
fun OwnerItemViewPreview() {
    MaterialTheme {
        // The preview has syncError null, so the error icon stays hidden, and the card is drawn
        // unselected with an empty keyword.
        OwnerItemView(
            owner = Owner(
                name = "Ana Exemplo",
                gender = null,
                personalRegistration = null,
                phoneNumbers = listOf("(00)90000-0000"),
                email = "ana@mail.example",
                address = null,
                id = Uuid.random(),
                deleted = false,
                lastModified = 0L,
                serverSyncTime = 0L,
                syncError = null,
                extraData = null,
            ),
        )
    }
}
