package vet.inpulse.core.models.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.core.models.utils.UtilityFrequency

/**
 * A pipeline of signal filters
 */
@Serializable
public sealed interface FilterPipeline {
	/** Initial version of the pipeline, containing a list of filter definitions. */
	@Serializable
	@SerialName("V1")
	public data class V1(val filters: List<FilterDefinition>) : FilterPipeline

	/**
	 * The four filters are listed in the order they appear in V1.filters; changing their order or
	 * count changes the default pipeline any caller receives.
	 */
	public companion object {
		/** Generates a default filter pipeline with predefined filters. */
		public fun default(utilityFrequency: UtilityFrequency = UtilityFrequency._60Hz): FilterPipeline = V1(
			buildList {
				// The high pass at 0.5 Hz removes slow baseline drift below that frequency.
				add(
					FilterDefinition.Butter(
						description = "High Pass Filter",
						responseType = FilterResponseType.HIGH_PASS,
						order = 2,
						cutoffFrequency = 0.5f,
					),
				)
				add(
					FilterDefinition.Butter(
						description = "Low Pass Filter 1",
						responseType = FilterResponseType.LOW_PASS,
						order = 2,
						cutoffFrequency = 50f,
					),
				)
				add(
					FilterDefinition.Butter(
						description = "Low Pass Filter 2",
						responseType = FilterResponseType.LOW_PASS,
						order = 2,
						cutoffFrequency = 55f,
					),
				)
				// The notch centre follows the utility frequency argument, so a 50 Hz region gets
				// a 50 Hz notch instead of the 60 Hz default; the width is 10 for either.
				add(
					FilterDefinition.Notch(
						description = "Notch Filter",
						notchFrequency = utilityFrequency.value.toFloat(),
						width = 10f,
					),
				)
			},
		)
	}
}
