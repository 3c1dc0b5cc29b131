package vet.inpulse.sigproc.detector.internal

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

// ─── Detección de ondas ──────────────────────────────────────────────────────
// The convolved arrays hold the wavelet transform of the signal, which behaves like the slope of
// the smoothed signal: a wave's peak sits at a zero crossing between its rising and falling
// slope extrema, and its onset and end are where the slope around it fades out.

/**
 * Share of a wave's steepest slope under which the wave is taken as begun or ended.
 */
private const val WAVE_LIMIT_RATIO = 0.15f

/**
 * Share of the steepest QRS slope above which a slope still belongs to the QRS.
 */
private const val QRS_SLOPE_RATIO = 0.1f

/**
 * Slope extrema around an R candidate; inverted when the dominant QRS wave points down.
 */
internal class RWaveSlopes(val inverted: Boolean, val maxT: Int, val minT: Int)

/**
 * Slope extrema of the T search window; invertedT when the falling slope comes first.
 */
internal class TWaveSlopes(val invertedT: Boolean, val minT: Int, val maxT: Int)

/**
 * Slope extrema of the P search window; invertedP when the falling slope comes first.
 */
internal class PWaveSlopes(val invertedP: Boolean, val minP: Int, val maxP: Int)

/**
 * Both ends inclusive; ties keep the earliest index; when to < from the first index is returned.
 */
private fun argMax(a: FloatArray, from: Int, to: Int): Int {
    var id = from
    for (k in from..to) if (a[k] > a[id]) id = k
    return id
}

private fun argMin(a: FloatArray, from: Int, to: Int): Int {
    var id = from
    for (k in from..to) if (a[k] < a[id]) id = k
    return id
}

/**
 * Peak of the wave whose slopes are at a and b. Summing the slope from a rebuilds the smoothed
 * wave, so of the zero crossings between a and b (falling ones for an upright wave, rising ones
 * for an inverted wave) the one where that sum is most extreme is taken; when there is none, the
 * extreme input sample between a and b.
 */
private fun _waveCrest(inverted: Boolean, a: Int, b: Int, convolved: FloatArray, input: FloatArray): Int {
    // a and b may come in either order.
    val lo = min(a, b)
    val hi = max(a, b)
    val sign = if (inverted) -1f else 1f
    var level = 0f
    var best = -1
    var bestLevel = 0f
    for (k in lo until hi) {
        level += sign * convolved[k]
        // Reads convolved[k + 1], so hi must be a valid index; a sample of exactly zero counts as
        // a crossing.
        if (sign * convolved[k] >= 0f && sign * convolved[k + 1] <= 0f && (best < 0 || level > bestLevel)) {
            // Of the two samples around the crossing, the one nearer zero is taken.
            best = if (abs(convolved[k + 1]) < abs(convolved[k])) k + 1 else k
            bestLevel = level
        }
    }
    // With a == b the loop never runs and the fallback returns that very index.
    if (best >= 0) return best
    return if (inverted) argMin(input, lo, hi) else argMax(input, lo, hi)
}

/**
 * Finds the envelope maximum in the window that starts where the threshold was crossed, and
 * feeds it to the threshold: the oldest of the kept peaks is dropped and the threshold becomes
 * the mean of the kept peaks.
 */
internal fun _limiarDetectorUpdate(
    begin: Int,
    len: Int,
    envelope: FloatArray,
    threshold: ThresholdState,
    windowLen: Int,
): Int {
    // At least one sample is scanned, clipped to len; begin must be below len.
    val end = min(begin + max(windowLen, 1), len)
    var id = begin
    for (k in begin until end) if (envelope[k] > envelope[id]) id = k
    val v = threshold.limiarVector
    // Shift left and append: [a, b, c] becomes [b, c, peak], and maxQrs becomes (b + c + peak) /
    // 3. limiarVector must not be empty.
    for (k in 0 until v.size - 1) v[k] = v[k + 1]
    v[v.size - 1] = envelope[id]
    threshold.maxQrs = v.average().toFloat()
    return id
}

/**
 * Slopes of the dominant wave between from and to. Summing the slope rebuilds the smoothed signal
 * there, so the wave that reaches furthest from its mean level is the dominant one; it is inverted
 * when it reaches further below than above. Its rising and falling slopes are the steepest ones on
 * each side of its extreme, falling first when it is inverted.
 */
private fun _dominantWave(convolved: FloatArray, from: Int, to: Int): Triple<Boolean, Int, Int> {
    // levels is the running sum of the slope, the smoothed signal up to an offset.
    val levels = FloatArray(to - from + 1)
    var level = 0f
    var sum = 0f
    for (k in from..to) {
        level += convolved[k]
        levels[k - from] = level
        sum += level
    }
    // Measuring against the mean keeps that offset from favouring one side.
    val mean = sum / levels.size
    var high = 0f
    var low = 0f
    var highId = from
    var lowId = from
    for (k in levels.indices) {
        // Strict comparisons: when no level departs from the mean both ids stay at from.
        if (levels[k] - mean > high) { high = levels[k] - mean; highId = from + k }
        if (mean - levels[k] > low) { low = mean - levels[k]; lowId = from + k }
    }
    // A tie counts as upright.
    return if (low > high) {
        // Inverted: the rising slope is after the low point and the falling one before it; the
        // Triple is always (inverted, rising, falling).
        Triple(true, argMax(convolved, lowId, to), argMin(convolved, from, lowId))
    } else {
        Triple(false, argMax(convolved, from, highId), argMin(convolved, highId, to))
    }
}

/**
 * Locates the slopes of the dominant QRS wave within windowLen samples around the envelope peak.
 */
internal fun _defRInv(rId: Int, convolvedQrs: FloatArray, windowLen: Int, len: Int): RWaveSlopes {
    // The window is clipped to the signal.
    val (inverted, rising, falling) = _dominantWave(convolvedQrs, max(0, rId - windowLen), min(len - 1, rId + windowLen))
    return RWaveSlopes(inverted, rising, falling)
}

/**
 * R is the extreme input sample between the rising and the falling slope of the dominant wave:
 * the highest one, or the lowest one when the wave is inverted.
 */
internal fun _detR(
    convolvedQrs: FloatArray,
    input: FloatArray,
    inverted: Boolean,
    maxT: Int,
    minT: Int,
    len: Int,
): Int {
    val lo = max(0, min(maxT, minT))
    val hi = min(len - 1, max(maxT, minT))
    // A window of one sample gives lo itself.
    if (hi <= lo) return _waveCrest(inverted, lo, lo, convolvedQrs, input)
    return if (inverted) argMin(input, lo, hi) else argMax(input, lo, hi)
}

/**
 * Steepest slope of the given sign (1 rising, -1 falling) met walking from k by step, up to limit.
 * The walk stops early at a slope of the other sign at least half as steep, which belongs to the
 * neighbouring wave.
 */
private fun _slopePeak(convolved: FloatArray, k: Int, step: Int, sign: Float, limit: Int): Int {
    // limit must be reached by stepping from k, or the walk runs past it.
    var best = k
    var id = k
    while (true) {
        val v = sign * convolved[id]
        val b = sign * convolved[best]
        if (v > b) best = id
        else if (b > 0f && v < -0.5f * b) break
        if (id == limit) break
        id += step
    }
    return best
}

/**
 * Walks by step from the steepest slope of a wave until the slope fades to WAVE_LIMIT_RATIO of
 * it or changes sign, or, once under half of it, starts to grow again towards another wave.
 * der is the first difference of convolved when the caller has it (der[k] = convolved[k + 1] -
 * convolved[k]); otherwise neighbouring samples are compared.
 */
private fun _fadeOut(convolved: FloatArray, from: Int, step: Int, limit: Int, der: FloatArray? = null): Int {
    val peak = abs(convolved[from])
    val positive = convolved[from] > 0f
    var k = from
    // As in _slopePeak, limit must be reachable by step from `from`; reaching it returns limit.
    while (k != limit) {
        val next = convolved[k + step]
        // Returns the first sample past the fade, not the last one inside the wave.
        if ((next > 0f) != positive || abs(next) <= WAVE_LIMIT_RATIO * peak) return k + step
        val grows = if (der != null) {
            // Backwards, der[k - 1] = convolved[k] - convolved[k - 1]; its sign opposite to
            // convolved[k] means the slope is steeper at k - 1.
            if (step > 0) convolved[k] * der[k] > 0f else convolved[k] * der[k - 1] < 0f
        } else abs(next) > abs(convolved[k])
        // Returns the trough itself, where the slope starts to grow again.
        if (grows && abs(convolved[k]) < 0.5f * peak) return k
        k += step
    }
    return k
}

/**
 * Skips the fading slope of a neighbouring wave at the edge k of a search window: walks by step
 * while the slope keeps its sign, stays under its value at k and has not yet faded to
 * WAVE_LIMIT_RATIO of it. A slope that grows from the edge belongs to a wave inside the window and
 * is kept.
 */
private fun _skipFading(convolved: FloatArray, k: Int, step: Int, limit: Int): Int {
    val edge = abs(convolved[k])
    val positive = convolved[k] > 0f
    var id = k
    while (id != limit) {
        val next = convolved[id + step]
        // Stops on a sign change, a steeper sample or a sample already faded.
        if ((next > 0f) != positive || abs(next) > edge || abs(next) <= WAVE_LIMIT_RATIO * edge) break
        id += step
    }
    return id
}

/**
 * QRS end: the last slope after R that is still steep enough to belong to the QRS is followed
 * until it fades out against its own steepness. The search spans twice the running R to QRS end
 * distance.
 */
internal fun _detFQRS(
    rt: Int,
    convolvedQrs: FloatArray,
    inverted: Boolean,
    derConvolvedQrs: FloatArray,
    wrFqrs: Int,
    len: Int,
): Int {
    // The window spans at least 2 samples, even while the running distance is still 0.
    val limit = min(len - 1, rt + max(2 * wrFqrs, 2))
    if (limit <= rt) return min(rt + 1, len - 1)
    // The slope leaving R falls after an upright R and rises after an inverted one.
    val leaving = if (inverted) argMax(convolvedQrs, rt + 1, limit) else argMin(convolvedQrs, rt + 1, limit)
    val m = abs(convolvedQrs[leaving])
    var last = leaving
    // Stops before limit because convolvedQrs[k + 1] is read; the last qualifying local maximum
    // wins.
    for (k in leaving + 1 until limit) {
        val a = abs(convolvedQrs[k])
        if (a >= QRS_SLOPE_RATIO * m && a >= abs(convolvedQrs[k - 1]) && a >= abs(convolvedQrs[k + 1])) last = k
    }
    return _fadeOut(convolvedQrs, last, 1, limit, derConvolvedQrs)
}

/**
 * QRS onset: the first slope before R that is still steep enough to belong to the QRS is
 * followed back until it fades out against its own steepness. The search spans twice the running
 * QRS onset to R distance.
 */
internal fun _detIQRS(inverted: Boolean, rt: Int, convolvedQrs: FloatArray, wrIqrs: Int): Int {
    val limit = max(0, rt - max(2 * wrIqrs, 2))
    if (rt - 1 <= limit) return max(rt - 1, 0)
    // The slope reaching R rises before an upright R and falls before an inverted one.
    val reaching = if (inverted) argMin(convolvedQrs, limit, rt - 1) else argMax(convolvedQrs, limit, rt - 1)
    val m = abs(convolvedQrs[reaching])
    var first = reaching
    // Stops at limit + 1 because convolvedQrs[k - 1] is read; the earliest qualifying local
    // maximum wins.
    for (k in reaching - 1 downTo limit + 1) {
        val a = abs(convolvedQrs[k])
        if (a >= QRS_SLOPE_RATIO * m && a >= abs(convolvedQrs[k - 1]) && a >= abs(convolvedQrs[k + 1])) first = k
    }
    return _fadeOut(convolvedQrs, first, -1, limit)
}

/**
 * S is the extreme input sample opposite to R between R and the QRS end.
 */
internal fun _detS(rt: Int, input: FloatArray, inverted: Boolean, len: Int, fqrs: Int): Int {
    // S is searched strictly before the QRS end.
    val hi = min(len - 1, fqrs - 1)
    if (hi <= rt) return min(rt + 1, len - 1)
    return if (inverted) argMax(input, rt + 1, hi) else argMin(input, rt + 1, hi)
}

/**
 * Slopes of the T wave within window samples after the QRS end. The fading tail of the QRS at the
 * start of the window is skipped first, so it is not taken for a T slope.
 */
internal fun _defInvT(fqrs: Int, convolvedPt: FloatArray, window: Int, len: Int): TWaveSlopes {
    val from = min(fqrs + 1, len - 1)
    val to = min(len - 1, fqrs + max(window, 2))
    val start = _fadeOut(convolvedPt, from, 1, to)
    val (invertedT, rising, falling) = _dominantWave(convolvedPt, start, to)
    // minT takes the falling slope and maxT the rising one, so the order swaps here.
    return TWaveSlopes(invertedT, falling, rising)
}

/**
 * T peak between its slopes; when the window gave no slopes, the running QRS end to T distance
 * places it, within the window.
 */
internal fun _detT(
    invertedT: Boolean,
    minT: Int,
    maxT: Int,
    convolvedPt: FloatArray,
    input: FloatArray,
    window: Int,
    fqrs: Int,
    len: Int,
    wFqrsT: Int,
): Int {
    if (minT != maxT) return _waveCrest(invertedT, minT, maxT, convolvedPt, input)
    // Example: fqrs 300, wFqrsT 80, window 60 give 360; the offset is at least 1 and never exceeds
    // the window.
    return min(len - 1, fqrs + max(1, min(wFqrsT, window)))
}

/**
 * T onset: from T back to the steepest slope that reaches it, then on until that slope fades out,
 * never at or before the QRS end. The walk spans twice the running T onset to T distance.
 */
internal fun _detTI(t: Int, invertedT: Boolean, wtTi: Int, convolvedPt: FloatArray, fqrs: Int): Int {
    // T onset stays after the QRS end even when the running distance reaches further back.
    val limit = max(fqrs + 1, t - max(2 * wtTi, 2))
    if (t - 1 <= limit) return limit
    val reaching = _slopePeak(convolvedPt, t - 1, -1, if (invertedT) -1f else 1f, limit)
    return _fadeOut(convolvedPt, reaching, -1, limit)
}

/**
 * T end: from T forward to the steepest slope that leaves it, then on until that slope fades out.
 * The walk spans twice the running T to T end distance.
 */
internal fun _detTF(
    invertedT: Boolean,
    wtTf: Int,
    t: Int,
    convolvedPt: FloatArray,
    derConvolvedPt: FloatArray,
    len: Int,
): Int {
    val limit = min(len - 1, t + max(2 * wtTf, 2))
    if (limit <= t) return min(t + 1, len - 1)
    val leaving = _slopePeak(convolvedPt, t + 1, 1, if (invertedT) 1f else -1f, limit)
    return _fadeOut(convolvedPt, leaving, 1, limit, derConvolvedPt)
}

/**
 * Slopes of the P wave within windowLen samples before start. The fading head of the QRS at the
 * end of the window and the fading tail of the previous wave at its start are skipped first, so
 * they are not taken for P slopes.
 */
internal fun _defInvP(start: Int, windowLen: Int, convolvedPt: FloatArray): PWaveSlopes {
    // start is clipped into the array.
    val to = min(max(start, 0), convolvedPt.size - 1)
    val from = max(0, to - windowLen)
    // Walks back from the window end; the result is never before from, so the next walk can reach
    // it.
    val end = _skipFading(convolvedPt, to, -1, from)
    val begin = _fadeOut(convolvedPt, from, 1, end)
    val (invertedP, rising, falling) = _dominantWave(convolvedPt, begin, end)
    // Same swap as for T: minP is the falling slope and maxP the rising one.
    return PWaveSlopes(invertedP, falling, rising)
}

/**
 * P peak between its slopes; when the window gave no slopes, the running P to QRS onset distance
 * places it.
 */
internal fun _detP(
    invertedP: Boolean,
    minP: Int,
    maxP: Int,
    convolvedPt: FloatArray,
    input: FloatArray,
    iqrs: Int,
    wIqrsP: Int,
): Int {
    if (minP != maxP) return _waveCrest(invertedP, minP, maxP, convolvedPt, input)
    // Clamped at 0 for beats near the start of the signal.
    return max(0, iqrs - max(1, wIqrsP))
}

/**
 * P end: from the slope that leaves P (for an upright P the falling one found with the window,
 * when it lies after P) until that slope fades out, always before the QRS onset. The walk spans
 * twice the running P to P end distance.
 */
internal fun _detPF(minP: Int, invertedP: Boolean, convolvedPt: FloatArray, iqrs: Int, p: Int, wpFp: Int): Int {
    // The walk stays strictly before the QRS onset.
    val limit = min(iqrs - 1, p + max(2 * wpFp, 2))
    if (limit <= p) return p + 1
    // The window's falling slope is reused only for an upright P and only when it lies inside the
    // walk.
    val leaving = if (!invertedP && minP in (p + 1)..limit) minP
    else _slopePeak(convolvedPt, p + 1, 1, if (invertedP) 1f else -1f, limit)
    return _fadeOut(convolvedPt, leaving, 1, limit)
}

/**
 * P onset: from P back to the steepest slope that reaches it, then on until that slope fades out.
 * The walk spans twice the running P onset to P distance.
 */
internal fun _detPI(invertedP: Boolean, p: Int, convolvedPt: FloatArray, wpIp: Int, derConvolvedPt: FloatArray): Int {
    val limit = max(0, p - max(2 * wpIp, 2))
    if (p - 1 <= limit) return max(p - 1, 0)
    val reaching = _slopePeak(convolvedPt, p - 1, -1, if (invertedP) -1f else 1f, limit)
    return _fadeOut(convolvedPt, reaching, -1, limit, derConvolvedPt)
}
