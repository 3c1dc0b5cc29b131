package vet.inpulse.app.ml

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.nio.FloatBuffer
import vet.inpulse.app.analysis.ecg.services.ml.CommonEcgSegmentationModel
import vet.inpulse.app.analysis.ecg.services.ml.EcgSegmentationModelData
import vet.inpulse.app.analysis.ecg.services.ml.SegmentationTrainedModelType

/**
 * Desktop segmentation through ONNX Runtime. Each trained model gets one session, opened on first
 * use. The padded complex goes in as a `[1, 1, n]` tensor and the model answers one row of `n`
 * scores per wave (`[1, waves, n]`).
 */
class EcgSegmentationModelDesktop(
    private val ortEnvironment: OrtEnvironment,
    private val models: Map<SegmentationTrainedModelType, EcgSegmentationModelData>,
) : CommonEcgSegmentationModel() {
    private val sessions = mutableMapOf<SegmentationTrainedModelType, OrtSession>()

    private fun sessionFor(modelType: SegmentationTrainedModelType): Pair<OrtSession, EcgSegmentationModelData> {
        val data = models[modelType] ?: error("No segmentation model for $modelType")
        val session = synchronized(sessions) {
            sessions.getOrPut(modelType) { ortEnvironment.createSession(data.onnxModel, OrtSession.SessionOptions()) }
        }
        return session to data
    }

    override fun segmentInternal(
        modelType: SegmentationTrainedModelType,
        complex: FloatArray,
    ): Array<FloatArray> {
        val (session, data) = sessionFor(modelType)
        val shape = longArrayOf(1, 1, complex.size.toLong())
        return OnnxTensor.createTensor(ortEnvironment, FloatBuffer.wrap(complex), shape).use { input ->
            session.run(mapOf(data.inputName to input)).use { result ->
                val output = result.get(data.outputName).orElseThrow {
                    IllegalStateException("Model output ${data.outputName} not found")
                }
                @Suppress("UNCHECKED_CAST")
                (output.value as Array<Array<FloatArray>>)[0]
            }
        }
    }
}
