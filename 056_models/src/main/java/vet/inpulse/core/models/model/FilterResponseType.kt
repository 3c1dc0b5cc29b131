package vet.inpulse.core.models.model

/**
 * Types of filter responses.
 *
 * @param LOW_PASS Allows signals below a cutoff frequency.
 * @param HIGH_PASS Allows signals above a cutoff frequency.
 * @param BAND_PASS Allows signals within a specific frequency band.
 * @param BAND_STOP Blocks signals within a certain frequency range.
 */
public enum class FilterResponseType {
	/**
	 * Only LOW_PASS and HIGH_PASS are used by the default pipeline; the other two have no shown
	 * user.
	 */
	LOW_PASS,
	HIGH_PASS,
	BAND_PASS,
	BAND_STOP,
}
