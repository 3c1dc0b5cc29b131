package vet.inpulse.sigproc

import kotlin.math.exp
import kotlin.math.sin
import kotlin.test.Test
import vet.inpulse.sigproc.detector.ComplexDetector
import vet.inpulse.sigproc.ecg.MarkerType
import vet.inpulse.sigproc.ecg.Species

class ScratchTest {
    fun ecg(fs: Int, seconds: Double, rr: Double, tSign: Float = 1f, rSign: Float = 1f, noise: Double = 0.0): Pair<FloatArray, List<Int>> {
        val rnd = java.util.Random(1)
        val n = (fs * seconds).toInt()
        val x = FloatArray(n)
        val rs = mutableListOf<Int>()
        var r = 0.3
        while (r < seconds - 0.3) { rs.add((r * fs).toInt()); r += rr }
        fun g(t: Double, c: Double, s: Double) = exp(-((t - c) * (t - c)) / (2 * s * s))
        for (i in 0 until n) {
            val t = i.toDouble() / fs
            var v = 0.05 * sin(2 * Math.PI * 0.3 * t) + noise * rnd.nextGaussian()
            for (ri in rs) {
                val c = ri.toDouble() / fs
                v += 0.15 * g(t, c - 0.2 * rr, 0.012)
                v += -0.1 * g(t, c - 0.018, 0.005)
                v += rSign * 1.5 * g(t, c, 0.006)
                v += -0.35 * g(t, c + 0.018, 0.006)
                v += tSign * 0.35 * g(t, c + 0.4 * rr, 0.03)
            }
            x[i] = v.toFloat()
        }
        return x to rs
    }

    @Test
    fun scratch() {
        for ((label, args) in listOf("dog120" to Triple(500, 0.5, 1f), "dog180" to Triple(500, 0.333, 1f), "invT" to Triple(500, 0.5, -1f), "fs250" to Triple(250, 0.5, 1f), "cat200" to Triple(500, 0.3, 1f))) {
            val (x, rs) = ecg(args.first, 10.0, args.second, args.third, noise = 0.01)
            val d = ComplexDetector(if (label.startsWith("cat")) Species.CAT else Species.DOG, args.first)
            d.calibrate(x)
            val cs = d.detect(x, MarkerType.entries.toSet(), 0)
            println("$label truth R=${rs.take(6)} n=${rs.size}")
            println("$label found n=${cs.size} R=${cs.map { it.getMarker(MarkerType.R)?.sampleIndex }.take(8)}")
            cs.take(4).forEach { c -> println("  " + c.markers.values.joinToString { "${it.type}=${it.sampleIndex}" }) }
        }
    }
}
