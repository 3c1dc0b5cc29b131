/*
 * Holds ONNX model bytes plus the names of its input and output.
 */
package vet.inpulse.app.analysis.ecg.services.ml

data class EcgSegmentationModelData(
    val onnxModel: ByteArray,
    val inputName: String,
    val outputName: String
)
