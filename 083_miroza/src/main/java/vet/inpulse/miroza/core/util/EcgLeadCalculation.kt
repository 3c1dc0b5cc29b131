package vet.inpulse.miroza.core.util

/**
 * Calcula as saídas esperadas das múltiplas derivações a partir das leituras dos sensores do dispositivo de n canais.
 */
object EcgLeadCalculation {
    fun calculaBipolarD3(D1: Float, D2: Float): Float {
        return D2 - D1
    }

    fun calcula_aVR(D1: Float, D2: Float): Float {
        return -0.5f * (D1 + D2)
    }

    fun calcula_aVL(D1: Float, D2: Float): Float {
        return D1 - 0.5f * D2
    }

    fun calcula_aVF(D1: Float, D2: Float): Float {
        return D2 - 0.5f * D1
    }

    /* Notes on array indexes on dados: 4 or 8 leads
     0 - D1      // EL
     1 - D2      // HEAD
     2 - V1      // E4_1
     3 - V2      // E4_2
     4 - V3      // E4_3
     5 - V4      // E4_4
     6 - V5      // E4_5
     7 - V6      // E4_6
    */
    /**
     * Calcula as saídas esperadas das múltiplas derivações a partir das leituras dos sensores do dispositivo de n canais.
     *
     * @param dest 12 posições
     * @param dados 4 ou 8 (apenas derivações capturadas)
     */
    fun calculateAllOtherLeads(dest: FloatArray, dados: FloatArray) {
        require(dest.size >= 12) { "dest size < 12" }

        dest[0] = dados[0] // D1
        dest[1] = dados[1] // D2

        // Limb leads 2 to 5 are derived only from D1 and D2. For example, D1=1 and D2=2 give D3=1,
        // aVR=-1.5, aVL=0 and aVF=1.5.
        dest[2] = calculaBipolarD3(dados[0], dados[1])
        dest[3] = calcula_aVR(dados[0], dados[1])
        dest[4] = calcula_aVL(dados[0], dados[1])
        dest[5] = calcula_aVF(dados[0], dados[1])

        if (dados.size == 8) {
            dest[6] = dados[2] // leitura E4_1
            dest[7] = dados[3] // leitura E4_2
            dest[8] = dados[4] // leitura E4_3
            dest[9] = dados[5] // leitura E4_4
            dest[10] = dados[6] // leitura E4_5
            dest[11] = dados[7] // leitura E4_6
        } else {
            // In the short path, slots 6 to 10 are zero-filled and dados[2] is written to slot 11.
            // Any values past index 2 are not read.
            dest[6] = 0.0f
            dest[7] = 0.0f
            dest[8] = 0.0f
            dest[9] = 0.0f
            dest[10] = 0.0f
            dest[11] = dados[2]
        }
    }
}
