/*
 * Maps numeric Wi‑Fi disconnect reason codes to named values. Each entry stores its code as an
 * Int. fromByte turns one received byte into an entry by testing each code in turn. Any byte it
 * does not list falls back to Unspecified.
 */
package vet.inpulse.miroza.core.device.data

/**
 * byte holds the code as an Int between 0x01 and 0xCD, so toByte() loses nothing. 0x0C is not
 * assigned to any entry, so a received 0x0C decodes as Unspecified.
 */
enum class WifiDisconnectReason(val byte: Int) {
    /**
     * Unspecified is also the fallback. fromByte has no branch of its own for 0x01, so a byte of
     * 0x01 reaches this entry through the else branch.
     */
    Unspecified(0x01),
    AuthExpire(0x02),
    AuthLeave(0x03),
    AssocExpire(0x04),
    AssocTooMany(0x05),
    NotAuthed(0x06),
    NotAssoced(0x07),
    AssocLeave(0x08),
    AssocNotAuthed(0x09),
    DisassocPwrCapBad(0x0A),
    DisassocSupChainBad(0x0B),
    IeInvalid(0x0D),
    MicFailure(0x0E),
    FourWayHandshakeTimeout(0x0F),
    GroupKeyUpdateTimeout(0x10),
    IeInHandshakeDiffers(0x11),
    GroupCipherInvalid(0x12),
    PairwiseCipherInvalid(0x13),
    AmkpInvalid(0x14),
    UnsuppRsnIeVersion(0x15),
    InvalidRsnIeCap(0x16),
    Failed_802_1X_Auth(0x17),
    CipherSuiteRejected(0x18),
    /**
     * Codes from 0xC8 up lie beyond the signed Byte range. For example, BeaconTimeout's 200
     * becomes -56 after toByte(), which is the value a received 0xC8 byte holds.
     */
    BeaconTimeout(0xC8),
    NoApFound(0xC9),
    AuthFail(0xCA),
    AssocFail(0xCB),
    HandshakeTimeout(0xCC),
    ConnectionFail(0xCD);

    companion object {
        // Codes are compared as raw bytes so that values above 0x7F (signed on the wire) still match.
        fun fromByte(b: Byte): WifiDisconnectReason {
            // The first matching branch wins, and the codes are distinct, so branch order does not
            // change the result. An entry added to the enum without a branch here decodes as
            // Unspecified. Unlisted bytes such as 0x00 also give Unspecified rather than throwing.
            return when {
                b == AuthExpire.byte.toByte() -> AuthExpire
                b == AuthLeave.byte.toByte() -> AuthLeave
                b == AssocExpire.byte.toByte() -> AssocExpire
                b == AssocTooMany.byte.toByte() -> AssocTooMany
                b == NotAuthed.byte.toByte() -> NotAuthed
                b == NotAssoced.byte.toByte() -> NotAssoced
                b == AssocLeave.byte.toByte() -> AssocLeave
                b == AssocNotAuthed.byte.toByte() -> AssocNotAuthed
                b == DisassocPwrCapBad.byte.toByte() -> DisassocPwrCapBad
                b == DisassocSupChainBad.byte.toByte() -> DisassocSupChainBad
                b == IeInvalid.byte.toByte() -> IeInvalid
                b == MicFailure.byte.toByte() -> MicFailure
                b == FourWayHandshakeTimeout.byte.toByte() -> FourWayHandshakeTimeout
                b == GroupKeyUpdateTimeout.byte.toByte() -> GroupKeyUpdateTimeout
                b == IeInHandshakeDiffers.byte.toByte() -> IeInHandshakeDiffers
                b == GroupCipherInvalid.byte.toByte() -> GroupCipherInvalid
                b == PairwiseCipherInvalid.byte.toByte() -> PairwiseCipherInvalid
                b == AmkpInvalid.byte.toByte() -> AmkpInvalid
                b == UnsuppRsnIeVersion.byte.toByte() -> UnsuppRsnIeVersion
                b == InvalidRsnIeCap.byte.toByte() -> InvalidRsnIeCap
                b == Failed_802_1X_Auth.byte.toByte() -> Failed_802_1X_Auth
                b == CipherSuiteRejected.byte.toByte() -> CipherSuiteRejected
                b == BeaconTimeout.byte.toByte() -> BeaconTimeout
                b == NoApFound.byte.toByte() -> NoApFound
                b == AuthFail.byte.toByte() -> AuthFail
                b == AssocFail.byte.toByte() -> AssocFail
                b == HandshakeTimeout.byte.toByte() -> HandshakeTimeout
                b == ConnectionFail.byte.toByte() -> ConnectionFail
                else -> Unspecified
            }
        }
    }
}
