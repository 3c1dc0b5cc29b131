/*
 * Lists the date-range choices. Each option carries its display title as a string resource, and
 * the four fixed look-back spans come before CUSTOM.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.custom
import zalnenex.app.generated.resources.last_ninety_days
import zalnenex.app.generated.resources.last_sixty_days
import zalnenex.app.generated.resources.last_thirty_days
import zalnenex.app.generated.resources.last_two_weeks
import org.jetbrains.compose.resources.StringResource

/** Datumsbereichs-Wahl: feste Zeiträume + CUSTOM. */
enum class PeriodOption(val title: StringResource) {
	LAST_TWO_WEEKS(Res.string.last_two_weeks),
	LAST_THIRTY_DAYS(Res.string.last_thirty_days),
	LAST_SIXTY_DAYS(Res.string.last_sixty_days),
	LAST_NINETY_DAYS(Res.string.last_ninety_days),
	/**
	 * CUSTOM carries only a title; nothing in this enum defines its dates.
	 */
	CUSTOM(Res.string.custom),
}
