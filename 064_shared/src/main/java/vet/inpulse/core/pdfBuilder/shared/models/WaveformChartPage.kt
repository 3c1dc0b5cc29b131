/*
 * Models waveform chart pages as serializable data for PDF building. Every page shares a title, a
 * footnote, an orientation, speed, gain and sampling frequency values, separator indexes and four
 * colors. The two variants add lead names and sample data. Each concrete class is a versioned data
 * class, and its @SerialName becomes the type tag when a page is encoded polymorphically through
 * the sealed interface. These tags must stay unchanged for already encoded pages to decode.
 */
package vet.inpulse.core.pdfBuilder.shared.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import vet.inpulse.shared.models.PageOrientation
import vet.inpulse.shared.utils.Base64RawListFloatSerializer
import vet.inpulse.shared.utils.ColorArgb
import vet.inpulse.shared.utils.ColorArgbAsHexStringSerializer

@Serializable
sealed interface WaveformChartPage {
  val title: String
  val footnote: String
  val pageOrientation: PageOrientation
  val speed: Float
  val gain: Float
  val samplingFrequency: Float
  val waveformSeparatorIndexes: List<Int>
  val majorGridColor: ColorArgb
  val minorGridColor: ColorArgb
  val signalColor: ColorArgb
  val waveformSeparatorColor: ColorArgb

  /**
   * Miniholter pages hold one lead name with a list of sample lanes, whereas Parallel pages hold a
   * list of lead names and a list of lead data.
   */
  sealed interface Miniholter : WaveformChartPage {
    val leadName: String
    val leadLaneData: List<LeadData>

    /**
     * Adding a field without a default value to this class makes kotlinx.serialization fail on
     * existing "Miniholter.V1" data, because that data lacks the field.
     */
    @Serializable
    @SerialName("Miniholter.V1")
    data class V1(
      override val title: String,
      override val footnote: String,
      override val pageOrientation: PageOrientation,
      override val speed: Float,
      override val gain: Float,
      override val samplingFrequency: Float,
      override val waveformSeparatorIndexes: List<Int>,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val majorGridColor: ColorArgb,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val minorGridColor: ColorArgb,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val signalColor: ColorArgb,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val waveformSeparatorColor: ColorArgb,
      override val leadName: String,
      override val leadLaneData: List<LeadData>,
    ) : Miniholter
  }

  sealed interface Parallel : WaveformChartPage {
    val leadNames: List<String>
    val leadsData: List<LeadData>

    /**
     * The same decoding rule applies to "Parallel.V1". The two lists here are separate fields, so
     * nothing in this class ties their sizes together.
     */
    @Serializable
    @SerialName("Parallel.V1")
    data class V1(
      override val title: String,
      override val footnote: String,
      override val pageOrientation: PageOrientation,
      override val speed: Float,
      override val gain: Float,
      override val samplingFrequency: Float,
      override val waveformSeparatorIndexes: List<Int>,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val majorGridColor: ColorArgb,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val minorGridColor: ColorArgb,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val signalColor: ColorArgb,
      @Serializable(ColorArgbAsHexStringSerializer::class)
      override val waveformSeparatorColor: ColorArgb,
      override val leadNames: List<String>,
      override val leadsData: List<LeadData>,
    ) : Parallel
  }

  /**
   * Samples are wrapped so that Base64RawListFloatSerializer replaces the default list encoding
   * for the whole float list.
   */
  @Serializable
  data class LeadData(
    @Serializable(Base64RawListFloatSerializer::class)
    val data: List<Float>,
  )
}
