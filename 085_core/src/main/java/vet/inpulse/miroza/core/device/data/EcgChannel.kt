package vet.inpulse.miroza.core.device.data

/**
 * Represents an ECG reading channel.
 */
enum class EcgChannel(val leadOffBitMask: Int) {
    /**
     * Right arm.
     */
    RA(1),

    /**
     * Left arm.
     */
    LA(2),

    /**
     * Left leg.
     */
    LL(4),

    /**
     * Chest Precordial.
     */
    V1(8),

    /**
     * Chest Precordial.
     */
    V2(16),

    /**
     * Chest Precordial.
     */
    V3(32),

    /**
     * Chest Precordial.
     */
    V4(64),

    /**
     * Chest Precordial.
     */
    V5(128),

    /**
     * Chest Precordial.
     */
    V6(256),

    /**
     * Channel X.
     */
    X(512),

    /**
     * Channel Y.
     */
    Y(1024),

    /**
     * Channel Z.
     */
    Z(2048)
}
