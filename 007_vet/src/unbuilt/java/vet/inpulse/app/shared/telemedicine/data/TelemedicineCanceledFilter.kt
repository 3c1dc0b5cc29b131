/*
 * Three filter choices over cancel status: canceled, open and all. Each holds the string resource
 * shown as its label.
 */
package vet.inpulse.app.shared.telemedicine.data

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.all
import zalnenex.app.generated.resources.canceled_text
import zalnenex.app.generated.resources.open_text
import org.jetbrains.compose.resources.StringResource

enum class TelemedicineCanceledFilter(val title: StringResource) {
	CANCELED(Res.string.canceled_text),
	OPEN(Res.string.open_text),
	ALL(Res.string.all),
}
