/*
 * Copies bundled Typst template files from the classpath into a caller-supplied okio Sink. Each
 * public loader only picks a fixed path and hands it to loadTemplate, which writes the whole
 * resource and then closes the Sink, so a Sink can take only one template.
 */
package vet.inpulse.core.pdfBuilder.typst

import okio.Sink
import okio.buffer
import okio.source

class TypstTemplateLoader {

    fun loadCommonReportBase(output: Sink) {
        loadTemplate("common/ReportBase.typ", output)
    }

    fun loadEcgCoverPageTemplate(output: Sink) {
        loadTemplate("ecg/EcgCoverPage.typ", output)
    }

    fun loadEcgWaveformChartPageTemplate(output: Sink) {
        loadTemplate("ecg/EcgWaveformChartPage.typ", output)
    }

    fun loadEcgHrvPageTemplate(output: Sink) {
        loadTemplate("ecg/EcgHrvPage.typ", output)
    }

    fun loadNibpReportPageTemplate(output: Sink) {
        loadTemplate("nibp/NibpReportPage.typ", output)
    }

    fun loadAnestheticReportPageTemplate(output: Sink) {
        loadTemplate("anesthetic/AnestheticReportPage.typ", output)
    }

    fun loadAnestheticChartLegendTemplate(output: Sink) {
        loadTemplate("anesthetic/ChartLegend.typ", output)
    }

    fun loadAnestheticResumeChartTemplate(output: Sink) {
        loadTemplate("anesthetic/charts/ResumeChart.typ", output)
    }

    fun loadAnestheticDrugChartTemplate(output: Sink) {
        loadTemplate("anesthetic/charts/DrugChart.typ", output)
    }

    fun loadAnestheticExtraChartTemplate(output: Sink) {
        loadTemplate("anesthetic/charts/ExtraChart.typ", output)
    }

    private fun loadTemplate(templatePath: String, outputSink: Sink) {
        // The leading slash makes the lookup start at the classpath root, not this class's
        // package; "ecg/EcgHrvPage.typ" becomes "/templates/ecg/EcgHrvPage.typ".
        val resourcePath = "/templates/$templatePath"
        // A missing resource makes the non-null assertion throw NullPointerException before
        // anything is written; closing the buffered sink flushes it and also closes the caller's
        // Sink.
        javaClass.getResourceAsStream(resourcePath)!!.use { inputStream ->
            outputSink.buffer().use { bufferedSink ->
                bufferedSink.writeAll(inputStream.source().buffer())
            }
        }
    }
}
