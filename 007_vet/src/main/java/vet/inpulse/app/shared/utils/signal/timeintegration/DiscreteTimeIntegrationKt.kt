@file:JvmName("DiscreteTimeIntegrationKt")

package vet.inpulse.app.shared.utils.signal.timeintegration

/**
 * Calcula a integral de um sinal discreto em um intervalo tₒ até t₁ interpretando o sinal como sendo discreto
 * dado por amostras igualmente espaçadas.
 *
 * @receiver O sinal discreto a ser integrado.
 * @param reference O valor de referência para a integração, padrão é 0.0. Note que se referência é diferente de 0.0,
 * é calculado Σ[signal - reference] e não Σ[signal].
 */
fun FloatArray.calculateDiscreteTimeIntegration(
    offset: Int,
    length: Int,
    reference: Float = 0.0f
): Double {
    return DiscreteTimeIntegration.calculate(this, offset, length, reference)
}

/**
 * Strided access, e.g. index 2, offset 1, stride 3 reads element 7. Being an extension with extra
 * parameters, it never replaces the single-argument indexing operator.
 */
fun FloatArray.get(
    index: Int,
    offset: Int,
    stride: Int = 1
): Float {
    return this[index * stride + offset]
}

fun DoubleArray.get(
    index: Int,
    offset: Int,
    stride: Int = 1
): Double {
    return this[index * stride + offset]
}
