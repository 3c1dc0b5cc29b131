/*
 * Encodes and decodes the framed serial messages of a capnography sensor. Each frame is a command
 * byte with bit 7 set, an nbf byte counting the payload plus the checksum, the payload, and a
 * 7-bit checksum that brings the sum of all frame bytes to a multiple of 128. The okio
 * BufferedSource and byte-array decoders adapt their input into three lambdas (next byte, read
 * string, availability check) and hand them to one core decoder, so every packet layout is parsed
 * in one place. serializePacket works the other way: it writes a command into a caller's array
 * through a shared IntRef cursor, fills in nbf once the payload length is known, and appends the
 * checksum last. Numbers use 7 bits per byte, while status bitfields use 8.
 */
package vet.inpulse.miroza.core.protocol.capno

import kotlin.experimental.and
import kotlin.math.roundToInt
import okio.BufferedSource

/**
 * Holds no instance state; every codec function lives in the companion object and works only on
 * its arguments.
 */
class RespironicsProtocol {
    /**
     * Mutable cursor shared by writeCommand, write and write2ByteInt, so each helper advances the
     * same absolute index into dest during one serializePacket call.
     */
    private class IntRef {
        var element: Int = 0
    }

    companion object {
        // command bytes
        const val CO2_O2_WAVEFORM_MODE : Byte = 0x90.toByte()
        const val CO2_WAVEFORM_DATA_MODE : Byte = 0x80.toByte()
        const val STOP_CONTINUOUS_MODE : Byte = 0xC9.toByte()
        const val CAPNOSTAT_ZERO : Byte = 0x82.toByte()
        const val RESET_CAPNOSTAT : Byte = 0xF8.toByte()
        const val SENSOR_CAPABILITIES : Byte = 0xCB.toByte()
        const val GET_SOFTWARE_REVISION : Byte = 0xCA.toByte()
        const val GET_SET_SENSOR_SETTINGS : Byte = 0x84.toByte()
        const val RESET_NO_BREATHS_DETECTED : Byte = 0xCC.toByte()
        const val NACK_ERROR : Byte = 0xc8.toByte()

        /**
         * High-bit mask that separates command bytes from data bytes.
         */
        private val STOP_MASK = 0x80.toByte()

        /**
         * Scan the data packet for the first command byte.
         * @return -1 if no command was found - otherwise the index
         */
        fun findCommand(data: ByteArray, offset : Int = 0, length: Int = data.size): Int {
            // The returned index is absolute within data, not relative to offset; for data [0x05,
            // 0x7F, 0xC9] it returns 2, the first byte with bit 7 set.
            for (i in offset until offset + length) {
                val test = (data[i] and STOP_MASK)
                if (test != 0.toByte()) {
                    return i
                }
            }
            return -1
        }

        /**
         * Scans the data packet for the first command byte and verifies if
         * the command, length, payload and cksum are coherent and present.
         *
         * If the packet runs over [offset] + [length], it is considered invalid.
         *
         * @return true if the packet is a valid packet as far as structure and checksum is concerned.
         */
        fun isValidPacket(data: ByteArray, offset: Int = 0, length: Int = data.size): Boolean {
            // Validation starts at the first command byte, so any leading data bytes are ignored
            // rather than rejected.
            val cmdOffset = findCommand(data, offset, length)
            if (cmdOffset < 0) return false
            // there must be at least a cmd byte an a nbf byte
            if (cmdOffset + 1 >= offset + length) return false
            // the packet must have at least as many as indicated in nbf
            val packetLength = data[cmdOffset + 1]
            // The checksum byte sits at cmd + nbf + 1, so this requires it to fall inside the
            // window; for C9 01 36 at offset 0 with length 3, 0 + 1 + 1 = 2 is below 3 and the
            // frame passes.
            if (cmdOffset + 1 + packetLength >= offset + length) return false
            // calc checksum
            val expectedChecksum = data[cmdOffset + packetLength + 1]
            var checksum = 0.toByte()
            // Sums the command, the nbf byte and the nbf - 1 payload bytes, wrapping in a Byte;
            // the checksum byte itself is excluded.
            for (i in cmdOffset until cmdOffset + packetLength + 1) {
                checksum = (checksum + data[i]).toByte()
            }
            //calculate MSB7bits
            val calc = (checksum.and(0x7f.toByte()) + expectedChecksum).toByte()
            return calc.and(0x7f.toByte()) == 0.toByte()
        }

        /**
         * Produces the checksum that isValidPacket accepts by negating the wrapped sum and keeping
         * 7 bits; for C9 01 the sum 0xCA negates to 0x36.
         */
        fun calculateChecksum(data: ByteArray, offset: Int = 0, length: Int = data.size): Byte {
            var checksum = 0.toByte()
            for (i in offset until offset + length) {
                checksum = (checksum + data[i]).toByte()
            }
            checksum = (-checksum).toByte()
            return checksum.and(0x7f.toByte())
        }


        /**
         * Joins five 7-bit groups with the first byte most significant; the bytes 0, 0, 0, 1, 2
         * give 1 * 128 + 2 = 130.
         */
        private fun get5ByteInt(db1: Byte, db2: Byte, db3: Byte, db4: Byte, db5: Byte): Long {
            return ((db1.toInt() and 0xff).toLong() shl 28) +
                    ((db2.toInt() and 0xff).toLong() shl 21) +
                    ((db3.toInt() and 0xff).toLong() shl 14) +
                    ((db4.toInt() and 0xff).toLong() shl 7) +
                    (db5.toInt() and 0xff).toLong()
        }

        /**
         * A value setting and its Get query map to the same identifier byte, so get and set
         * requests share one id; Invalid yields null, which makes serializePacket return 0.
         */
        private fun getSettingIsb(settings: SensorSetting): Byte? = when (settings) {
                                            is SensorSetting.BarometricPressure,
                                            SensorSetting.GetBarometricPressure -> SensorSettingIdentifier.BAROMETRIC_PRESSURE.byte
                                            is SensorSetting.GasTemperature,
                                            SensorSetting.GetGasTemperature -> SensorSettingIdentifier.GAS_TEMPERATURE.byte
                                            is SensorSetting.ETCO2TimePeriod,
                                            SensorSetting.GetETCO2TimePeriod -> SensorSettingIdentifier.CURRENT_ETCO2_TIME_PERIOD.byte
                                            is SensorSetting.NoBreathsDetectedTimeout,
                                            SensorSetting.GetNoBreathsDetectedTimeout -> SensorSettingIdentifier.NO_BREATHS_DETECTED.byte
                                            is SensorSetting.CurrentCO2Units,
                                            SensorSetting.GetCurrentCO2Units -> SensorSettingIdentifier.CURRENT_CO2_UNITS.byte
                                            is SensorSetting.SleepMode,
                                            SensorSetting.GetSleepMode -> SensorSettingIdentifier.SLEEP_MODE.byte
                                            is SensorSetting.ZeroGasType,
                                            SensorSetting.GetZeroGasType -> SensorSettingIdentifier.ZERO_GAS_TYPE.byte
                                            is SensorSetting.GasCompensations,
                                            SensorSetting.GetGasCompensations -> SensorSettingIdentifier.GAS_COMPENSATIONS.byte
                                            is SensorSetting.SensorPartNumber,
                                            SensorSetting.GetSensorPartNumber -> SensorSettingIdentifier.SENSOR_PART_NUMBER.byte
                                            is SensorSetting.OemId,
                                            SensorSetting.GetOemId -> SensorSettingIdentifier.OEM_ID.byte
                                            is SensorSetting.SerialNumber,
                                            SensorSetting.GetSerialNumber -> SensorSettingIdentifier.SENSOR_SERIAL_NUMBER.byte
                                            is SensorSetting.HardwareRevision,
                                            SensorSetting.GetHardwareRevision -> SensorSettingIdentifier.HARDWARE_REVISION.byte
                                            is SensorSetting.TotalUseTime,
                                            SensorSetting.GetTotalUseTime -> SensorSettingIdentifier.TOTAL_USE_TIME.byte
                                            is SensorSetting.LastZeroTime,
                                            SensorSetting.GetLastZeroTime -> SensorSettingIdentifier.LAST_ZERO_TIME.byte
                                            is SensorSetting.PumpTotalUseTime,
                                            SensorSetting.GetPumpTotalUseTime -> SensorSettingIdentifier.TOTAL_PUMP_USE_TIME.byte
                                            is SensorSetting.PumpMaxUseTime,
                                            SensorSetting.GetPumpMaxUseTime -> SensorSettingIdentifier.MAX_PUMP_USE_TIME.byte
                                            is SensorSetting.DisableSamplingPump -> SensorSettingIdentifier.DISABLE_SAMPLING_PUMP.byte
                                            SensorSetting.Invalid -> null
                                        }


        /**
         * Parse a [RespironicsPacket] from a buffered source.
         *
         * Return the packet that was received or null, if fewer than two bytes are available
         * or no packet was parsed.
         */
        fun deserializeMessage(source: BufferedSource) : RespironicsPacket? {
            // request(2) reports whether two bytes (command and nbf) can be read; when it returns
            // false, null is returned before any byte is consumed.
            if (!source.request(2)) return null
            // okio's require throws EOFException when fewer than nbf bytes can be read, which
            // stops the parse before the payload is touched.
            return deserializeMessage({ source.readByte() }, { length -> source.readUtf8(length.toLong()) }, { source.require(it.toLong()) })
        }

        fun deserializeMessage(data: ByteArray, offset: Int = 0, length: Int = data.size) : RespironicsPacket? {
            // Rejecting a frame whose structure or checksum is wrong means the lambdas below only
            // ever read within a frame that has already been checked.
            if (!isValidPacket(data, offset, length)) return null

            // absolute read position in data, starting at the command byte that validation found
            var current = findCommand(data, offset, length)
            // All three lambdas capture and advance the same current index, so string reads and
            // byte reads stay in step.
            return deserializeMessage({
                // Bounds are measured from offset, so reads may not pass offset + length even
                // though current is an absolute index.
                if (current - offset >= length) throw IllegalStateException("trying to read out of bounds")
                data[current++]
            }, {
                // Decodes the given number of bytes as UTF-8 starting at current, then moves
                // current past them.
                if (it < 0 || it > length - (current - offset)) throw IllegalStateException("trying to read out of bounds")
                val s = data.decodeToString(current, current + it)
                current += it
                s
            }, {
                // Only checks that the bytes are there; unlike the source version it reads
                // nothing.
                if (it < 0 || it > length - (current - offset)) throw IllegalStateException("not enough bytes to read")
            })
        }

        /**
         * Joins two 7-bit groups, high byte first; 0x0B, 0x68 give 11 * 128 + 104 = 1512.
         */
        private fun read2ByteInt(next: () -> Byte) : Int {
            val db1 = next()
            val db2 = next()
            return ((db1.toInt() and 0xff) shl 7) + (db2.toInt() and 0xff)
        }

        /**
         * Unlike read2ByteInt this shifts by 8, treating both bytes as one 16-bit bitfield; 0x01,
         * 0x02 give 258.
         */
        private fun read2ByteBitfield(next: () -> Byte) : Int {
            val db1 = next()
            val db2 = next()
            return ((db1.toInt() and 0xff) shl 8) + (db2.toInt() and 0xff)
        }

        /**
         * Reads five bytes in order and joins them as 7-bit groups through get5ByteInt.
         */
        private fun read5ByteLong(next: () -> Byte) : Long {
            val db1 = next()
            val db2 = next()
            val db3 = next()
            val db4 = next()
            val db5 = next()
            return get5ByteInt(db1, db2, db3, db4, db5)
        }

        /**
         * Reads five bytes high first as a 40-bit field with 8-bit shifts; Kotlin evaluates the
         * next() calls left to right, so the first byte received becomes bits 32 to 39.
         */
        private fun read5ByteBitField(next: () -> Byte): Long = (
                ((next().toInt() and 0xff).toLong() shl 32) +
                ((next().toInt() and 0xff).toLong() shl 24) +
                ((next().toInt() and 0xff).toLong() shl 16) +
                ((next().toInt() and 0xff).toLong() shl 8) + (next().toInt() and 0xff).toLong())

        /**
         * Parse a [RespironicsPacket] from a byte-generator.
         *
         * If the [next] byte generator is backed by an array, the implementation must range check.
         * If the [throwIfNotAvailable] method does not throw, it must limit out-of-bounds reads at
         * the end of the packet for the [next]-Byte generator.
         *
         * @return the packet that was received or null, if no packet was read or the read failed.
         */
        fun deserializeMessage(
            next: () -> Byte,
            readString: (length: Int) -> String,
            throwIfNotAvailable: (length: Int) -> Unit) : RespironicsPacket? {

            // The first byte is taken as the command as it is; no search for a high-bit byte
            // happens on this path.
            val cmd = next()
            // nbf counts the payload bytes plus the checksum byte that follow it.
            val rules = next()

            // ensure enough bytes
            throwIfNotAvailable(rules.toInt())

            // A branch that meets unknown content skips bytes by nbf, so the final next() lands on
            // the checksum byte and a stream reader stays aligned on the next frame.
            val result: RespironicsPacket? = when (cmd) {
                // The fixed payload is sync (1) + CO2 (2), so together with the checksum nbf is 4
                // when no data parameter is attached.
                CO2_WAVEFORM_DATA_MODE -> {
                    val sync = next()
                    val co2ValueRaw = read2ByteInt(next)
                    // The raw value carries an offset of 1000 in hundredths; raw 1512 gives (1512
                    // - 1000) / 100 = 5.12, and raw 1000 gives 0.
                    val co2Value = (co2ValueRaw - 1000) / 100f
                    val dataParameter = deserializeDataParameter(next, rules, 4)
                    CO2Waveform(sync, co2Value, dataParameter)
                }
                // A one-byte status payload; an unknown code becomes NotReady through
                // toZeroStatus.
                CAPNOSTAT_ZERO -> CapnostatZero(next().toZeroStatus())
                CO2_O2_WAVEFORM_MODE -> {
                    val sync = next()
                    val co2ValueRaw = read2ByteInt(next)
                    val co2Value = (co2ValueRaw - 1000) / 100f
                    val o2ValueRaw = read2ByteInt(next)
                    val o2Value = (o2ValueRaw - 1000) / 100f
                    // Sync, CO2 and O2 take 5 bytes, plus the checksum, which gives the limit of
                    // 6.
                    val dataParameter = deserializeDataParameter(next, rules, 6)
                    CO2O2Waveform(sync, co2Value, o2Value, dataParameter)
                }
                // These commands carry no payload, so only the checksum byte is left to consume.
                STOP_CONTINUOUS_MODE -> StopContinuousMode
                RESET_CAPNOSTAT -> ResetCapnostat
                RESET_NO_BREATHS_DETECTED -> ResetNoBreathsDetected
                GET_SOFTWARE_REVISION -> {
                    val revFormat = next()
                    // The string length is nbf minus the format byte and the checksum; nbf 7
                    // yields a 5-character revision.
                    val revision = readString(rules - 2)
                    SoftwareRevision(revFormat.toRevisionFormat(), revision)
                }
                SENSOR_CAPABILITIES -> {
                    // The first payload byte selects which capability set this is; its meaning is
                    // decided by the when below.
                    var sci = next().toInt().and(0xff)
                    val cpb = next()
                    val capabilities = mutableListOf<SensorCapabilityFlags>()
                    // Bits 0 to 2 of the capability byte each add one flag; 0x05 yields
                    // CO2Mainstream and O2Mainstream.
                    if (cpb.and(1) > 0) capabilities.add(SensorCapabilityFlags.CO2Mainstream)
                    if (cpb.and(2) > 0) capabilities.add(SensorCapabilityFlags.CO2Sidestream)
                    if (cpb.and(4) > 0) capabilities.add(SensorCapabilityFlags.O2Mainstream)
                    // sci 0 answers the available-capabilities query and 1 or 2 the current one;
                    // any other value yields null, though both bytes were already consumed.
                    when (sci) {
                        0 -> AvailableCapabilities(capabilities)
                        1, 2 -> CurrentCapabilities(capabilities)
                        else -> null
                    }
                }
                GET_SET_SENSOR_SETTINGS -> {
                    // The identifier byte decides the size and meaning of the setting value that
                    // follows.
                    val isb = next()
                    GetSensorSettings(when(isb.toSensorSettingIdentifier()) {
                        SensorSettingIdentifier.BAROMETRIC_PRESSURE -> {
                            val pressureMmhg = read2ByteInt(next)
                            SensorSetting.BarometricPressure(pressureMmhg)
                        }
                        SensorSettingIdentifier.GAS_TEMPERATURE -> {
                            val temp = read2ByteInt(next)
                            // The value comes in tenths of a degree; raw 350 gives 35.0.
                            val tempCelsius = temp / 10f
                            SensorSetting.GasTemperature(tempCelsius)
                        }
                        // Masking with 0xff keeps the single byte unsigned, so 0x7F gives 127
                        // instead of a negative number.
                        SensorSettingIdentifier.CURRENT_ETCO2_TIME_PERIOD -> SensorSetting.ETCO2TimePeriod(next().toInt().and(0xff))
                        SensorSettingIdentifier.NO_BREATHS_DETECTED -> SensorSetting.NoBreathsDetectedTimeout(next().toInt().and(0xff))
                        SensorSettingIdentifier.CURRENT_CO2_UNITS -> SensorSetting.CurrentCO2Units(next().toCo2Unit())
                        SensorSettingIdentifier.SLEEP_MODE -> SensorSetting.SleepMode(next().toSleepMode())
                        SensorSettingIdentifier.ZERO_GAS_TYPE -> SensorSetting.ZeroGasType(next().toZeroGas())
                        SensorSettingIdentifier.GAS_COMPENSATIONS -> {
                            val o2 = next()
                            val balanceGas = next().toBalanceGas()
                            val anestheticAgentX10 = read2ByteInt(next)
                            // The agent value comes in tenths; raw 25 gives 2.5.
                            val agent = anestheticAgentX10 / 10f
                            SensorSetting.GasCompensations(o2, balanceGas, agent)
                        }
                        // The part number is read as a fixed 10-byte string whatever nbf says.
                        SensorSettingIdentifier.SENSOR_PART_NUMBER -> SensorSetting.SensorPartNumber(readString(10))
                        SensorSettingIdentifier.OEM_ID -> SensorSetting.OemId(next())
                        // Serial number and the use-time settings are 5-byte 7-bit numbers joined
                        // by read5ByteLong.
                        SensorSettingIdentifier.SENSOR_SERIAL_NUMBER -> SensorSetting.SerialNumber(read5ByteLong(next))
                        SensorSettingIdentifier.HARDWARE_REVISION -> SensorSetting.HardwareRevision(readString(3))

                        SensorSettingIdentifier.TOTAL_USE_TIME -> SensorSetting.TotalUseTime(read5ByteLong(next))
                        SensorSettingIdentifier.LAST_ZERO_TIME -> SensorSetting.LastZeroTime(read5ByteLong(next))
                        SensorSettingIdentifier.TOTAL_PUMP_USE_TIME -> SensorSetting.PumpTotalUseTime(read5ByteLong(next))
                        SensorSettingIdentifier.MAX_PUMP_USE_TIME -> SensorSetting.PumpMaxUseTime(read5ByteLong(next))

                        // Only a value byte of exactly 1 means disabled; any other value reads as
                        // enabled.
                        SensorSettingIdentifier.DISABLE_SAMPLING_PUMP -> SensorSetting.DisableSamplingPump(next().toInt() == 1)
                        // The unknown setting's value bytes are skipped, so the next packet is read
                        // from its command byte.
                        SensorSettingIdentifier.INVALID,
                        null -> SensorSetting.Invalid.also { repeat(rules - 2) { next() } }
                    })
                }
                // The error code is mapped by toNackError; unlisted codes become NoError.
                NACK_ERROR -> NackError(next().toNackError())
                // An unknown command's payload is skipped, so the next packet is read from its
                // command byte.
                else -> null.also { repeat(rules - 1) { next() } }
            }
            // consume the checksum byte
            next()
            // The checksum byte was consumed just above without being compared; the array overload
            // checked it beforehand in isValidPacket.
            return result
        }

        // a data parameter follows only if nbf exceeds the fixed payload size
        private fun deserializeDataParameter(next: () -> Byte, rules: Byte, nbfLimit: Int) : DataParameter? {
            // A data parameter is present only when nbf exceeds the fixed size; for a CO2 waveform
            // nbf 4 gives none, and nbf 7 gives an index byte plus two value bytes.
            return if (rules > nbfLimit) {
                val dpi = next()
                when (DataParameterIndex.fromByteOrNull(dpi)) {
                    DataParameterIndex.BREATH_DETECTED -> BreathDetected
                    // ETCO2 receives the raw value as read, without dividing by 10.
                    DataParameterIndex.ETCO2_X10 -> ETCO2(read2ByteInt(next))
                    DataParameterIndex.RESPIRATION_RATE -> {
                        RespirationRate(read2ByteInt(next).toFloat())
                    }
                    DataParameterIndex.INSPIRED_CO2_X10 -> {
                        InspiredCO2(read2ByteInt(next).toFloat())
                    }
                    DataParameterIndex.CO2_STATUS -> {
                        // The CO2 status uses an 8-bit-per-byte field five bytes wide, not the
                        // 7-bit number encoding.
                        CO2Status.fromStatusBitfield(CO2StatusError(read5ByteBitField(next)))
                    }
                    DataParameterIndex.HARDWARE_STATUS -> {
                        HardwareStatus(HardwareStatusFlags(read2ByteBitfield(next)))
                    }
                    DataParameterIndex.O2_STATUS -> {
                        O2Status(O2StatusError(read2ByteBitfield(next)))
                    }
                    DataParameterIndex.FiO2 -> {
                        FiO2(read2ByteInt(next).toFloat())
                    }
                    DataParameterIndex.FeO2 -> {
                        FeO2(read2ByteInt(next).toFloat())
                    }
                    // An unknown index yields no data parameter; its value bytes are skipped.
                    null -> null.also { repeat(rules - nbfLimit - 1) { next() } }
                }
            } else {
                null
            }
        }

        /**
         * The command always goes to dest[offset], whatever current holds, and the cursor jumps to
         * offset + 2, leaving offset + 1 free for nbf, which serializePacket fills in later.
         */
        private fun writeCommand(current: IntRef, offset: Int, limit: Int, dest: ByteArray, byte: Byte) {
            if (current.element > offset + limit) {
                throw IllegalStateException("writing would go beyond limit")
            }
            // set nbf and cksum later
            dest[offset] = byte
            current.element = offset + 2
        }

        /**
         * Guards against the offset + limit bound, then stores at the cursor and advances it by
         * one.
         */
        private fun write(current: IntRef, offset: Int, limit: Int, dest: ByteArray, byte: Byte) {
            if (current.element > offset + limit) {
                throw IllegalStateException("writing would go beyond limit")
            }
            // current.element is an absolute index into dest
            dest[current.element++] = byte
        }

        private fun skip(current: IntRef, offset: Int, limit: Int, skip: Int) {
            if (current.element + skip > offset + limit) {
                throw IllegalStateException("writing would go beyond limit")
            }
            current.element++
        }

        /**
         * Splits the value into two 7-bit groups so neither byte has bit 7 set; 350 becomes 2 and
         * 94, and only the low 14 bits are kept.
         */
        private fun write2ByteInt(current: IntRef, offset: Int, limit: Int, dest: ByteArray, value: Int) {
            val db1 = ((value shr 7) and 0x7F).toByte()
            val db2 = (value    and 0x7F).toByte()
            write(current, offset, limit, dest, db1)
            write(current, offset, limit, dest, db2)
        }

        /**
         * Serialize a [RespironicsPacket] into a destination byte array.
         *
         * The [offset] and [limit] parameters will limit the max writes into the [dest] array.
         * If the serialized size would exceed the limit, an [IllegalStateException] is thrown.
         * Packets that cannot be serialized yield zero.
         *
         * @return the number of bytes written
         */
        fun serializePacket(
            packet: RespironicsPacket,
            dest: ByteArray,
            offset: Int = 0,
            limit: Int = dest.size,
            ): Int {
            // The cursor starts at 0, and each branch first calls writeCommand, which places it at
            // offset + 2.
            val index = IntRef()
            when (packet) {
                // The extra zero byte after the command is the only payload for this start
                // request.
                StartCO2DataMode -> {
                    writeCommand(index, offset, limit, dest, CO2_WAVEFORM_DATA_MODE)
                    write(index, offset, limit, dest, 0) // no DP except ETCO2
                }
                StartCO2O2DataMode -> {
                    writeCommand(index, offset, limit, dest, CO2_O2_WAVEFORM_MODE)
                    write(index, offset, limit, dest, 0) // no DP except ETCO2...
                }
                StartCapnostatZero -> {
                    writeCommand(index, offset, limit, dest, CAPNOSTAT_ZERO)
                }
                StopContinuousMode -> {
                    writeCommand(index, offset, limit, dest, STOP_CONTINUOUS_MODE)
                }
                ResetCapnostat -> {
                    writeCommand(index, offset, limit, dest, RESET_CAPNOSTAT)
                }
                ResetNoBreathsDetected -> {
                    writeCommand(index, offset, limit, dest, RESET_NO_BREATHS_DETECTED)
                }
                // sci 0 asks for the available capabilities and sci 1 for the current ones,
                // matching the values the decoder maps to AvailableCapabilities and
                // CurrentCapabilities.
                GetAvailableCapabilities -> {
                    writeCommand(index, offset, limit, dest, SENSOR_CAPABILITIES)
                    write(index, offset, limit, dest, 0)
                }
                GetCurrentCapabilities -> {
                    writeCommand(index, offset, limit, dest, SENSOR_CAPABILITIES)
                    write(index, offset, limit, dest, 1)
                }
                is CurrentCapabilities -> {
                    // sci 2 sends a capability set; each flag sets the bit given by its bit field,
                    // so flags with bits 0 and 2 give 0x05.
                    writeCommand(index, offset, limit, dest, SENSOR_CAPABILITIES)
                    write(index, offset, limit, dest, 2)
                    var capabilities = 0
                    for (cpf in packet.capabilities) {
                        capabilities = capabilities or (1 shl cpf.bit)
                    }
                    write(index, offset, limit, dest, capabilities.toByte())
                }
                is GetSoftwareRevision -> {
                    writeCommand(index, offset, limit, dest, GET_SOFTWARE_REVISION)
                    write(index, offset, limit, dest, packet.revisionFormat.byte)
                }
                is GetSensorSettings -> {
                    writeCommand(index, offset, limit, dest, GET_SET_SENSOR_SETTINGS)
                    // A setting without an identifier ends serialization with 0 written bytes.
                    val isb = getSettingIsb(packet.settings) ?: return 0
                    write(index, offset, limit, dest, isb)
                }
                is SetSensorSettings -> {
                    writeCommand(index, offset, limit, dest, GET_SET_SENSOR_SETTINGS)
                    val isb = getSettingIsb(packet.settings) ?: return 0
                    write(index, offset, limit, dest, isb)
                    // Only settings with a case below are written as values; any other setting
                    // returns 0.
                    when (val settings = packet.settings) {
                        is SensorSetting.BarometricPressure -> {
                            write2ByteInt(index, offset, limit, dest, settings.pressureMmhg)
                        }
                        is SensorSetting.GasTemperature -> {
                            // Sent in tenths of a degree; 35.04 becomes 350.4, rounds to 350 and
                            // is written as 2, 94.
                            val tempCelsius = (settings.tempCelsius * 10).roundToInt()
                            write2ByteInt(index, offset, limit, dest, tempCelsius)
                        }
                        is SensorSetting.NoBreathsDetectedTimeout -> {
                            // Only the low 7 bits are sent, so a timeout of 200 is written as 72.
                            val db = settings.timeoutSeconds.and(0x7F).toByte()
                            write(index, offset, limit, dest, db)
                        }
                        is SensorSetting.ETCO2TimePeriod -> {
                            val db = settings.periodSeconds.and(0x7F).toByte()
                            write(index, offset, limit, dest, db)
                        }
                        is SensorSetting.CurrentCO2Units -> {
                            write(index, offset, limit, dest, settings.unit.byte)
                        }
                        is SensorSetting.SleepMode -> {
                            write(index, offset, limit, dest, settings.mode.byte)
                        }
                        is SensorSetting.ZeroGasType -> {
                            write(index, offset, limit, dest, settings.gas.byte)
                        }
                        is SensorSetting.GasCompensations -> {
                            write(index, offset, limit, dest, settings.o2)
                            write(index, offset, limit, dest, settings.balanceGas.byte)
                            // Sent in tenths; 2.5 becomes 25.
                            val anestheticAgent = (settings.anestheticAgent * 10).roundToInt()
                            write2ByteInt(index, offset, limit, dest, anestheticAgent)
                        }
                        is SensorSetting.DisableSamplingPump -> {
                            if (settings.disabled) {
                                write(index, offset, limit, dest, 0x01.toByte())
                            } else {
                                write(index, offset, limit, dest, 0)
                            }
                        }
                        else -> return 0
                    }
                }
                else -> return 0
            }

            // nbf counts the payload plus the checksum still to be written: for StartCO2DataMode
            // the cursor stands at offset + 3, so nbf = 2.
            val nbf = index.element - offset - 1
            // 1 Byte at least for nbf
            if (nbf < 1) return 0
            dest[offset + 1] = nbf.toByte()
            // The checksum covers the command, nbf and payload, nbf + 1 bytes in all; for
            // StopContinuousMode that is C9 01, giving 0x36.
            val cksum = calculateChecksum(dest, offset, nbf+1)
            write(index, offset, limit, dest, cksum)
            // The return value is the full frame length, nbf + 2; StopContinuousMode gives 3 and
            // StartCO2DataMode gives 4.
            return index.element - offset
        }
    }
}

/**
 * Maps the zero-command status code; any code outside 0 to 3 falls back to NotReady.
 */
private fun Byte.toZeroStatus(): ZeroStatus = when (this.toInt()) {
    0 -> ZeroStatus.ZeroStarted
    1 -> ZeroStatus.NotReady
    2 -> ZeroStatus.AlreadyStarted
    3 -> ZeroStatus.BreathsDetected
    else -> ZeroStatus.NotReady
}

/**
 * Unknown unit bytes fall back to mmHg.
 */
private fun Byte.toCo2Unit(): CO2Unit = when (this) {
    CO2Unit.mmHg.byte -> CO2Unit.mmHg
    CO2Unit.KPa.byte -> CO2Unit.KPa
    CO2Unit.percent.byte -> CO2Unit.percent
    else -> CO2Unit.mmHg
}

/**
 * Unknown sleep mode bytes fall back to Normal.
 */
private fun Byte.toSleepMode(): SleepMode = when (this) {
    SleepMode.Normal.byte -> SleepMode.Normal
    SleepMode.MaintainHeaters.byte -> SleepMode.MaintainHeaters
    SleepMode.PowerSaving.byte -> SleepMode.PowerSaving
    else -> SleepMode.Normal
}

/**
 * Unknown zero gas bytes fall back to Ambient.
 */
private fun Byte.toZeroGas(): ZeroGas = when (this) {
    ZeroGas.N2.byte -> ZeroGas.N2
    ZeroGas.Ambient.byte -> ZeroGas.Ambient
    else -> ZeroGas.Ambient
}

/**
 * Unknown balance gas bytes fall back to Ambient.
 */
private fun Byte.toBalanceGas(): BalanceGas = when (this) {
    BalanceGas.Ambient.byte -> BalanceGas.Ambient
    BalanceGas.N2O.byte -> BalanceGas.N2O
    BalanceGas.Helium.byte -> BalanceGas.Helium
    else -> BalanceGas.Ambient
}

/**
 * Codes 6 to 10 and 0x14 to 0x18 both map to SystemFaulty, and any code not listed maps to
 * NoError.
 */
private fun Byte.toNackError(): RespironicsError = when (this.toInt()) {
    0x00 -> RespironicsError.Bootcode
    0x01 -> RespironicsError.InvalidCommand
    0x02 -> RespironicsError.Checksum
    0x03 -> RespironicsError.Timeout
    0x04 -> RespironicsError.InvalidByteCount
    0x05 -> RespironicsError.InvalidDataByte
    in (6..10) -> RespironicsError.SystemFaulty
    in (0x14..0x18) -> RespironicsError.SystemFaulty
    else -> RespironicsError.NoError
}

/**
 * Any byte other than the two known formats maps to Invalid.
 */
private fun Byte.toRevisionFormat(): RevisionFormat = when (this) {
    RevisionFormat.FullSoftware.byte -> RevisionFormat.FullSoftware
    RevisionFormat.Bootcode.byte -> RevisionFormat.Bootcode
    else -> RevisionFormat.Invalid
}

/**
 * Returns null for an unlisted byte, which the settings decoder treats like INVALID by skipping
 * the value bytes.
 */
private fun Byte.toSensorSettingIdentifier(): SensorSettingIdentifier? = when (this) {
    SensorSettingIdentifier.INVALID.byte -> SensorSettingIdentifier.INVALID
    SensorSettingIdentifier.BAROMETRIC_PRESSURE.byte -> SensorSettingIdentifier.BAROMETRIC_PRESSURE
    SensorSettingIdentifier.GAS_TEMPERATURE.byte -> SensorSettingIdentifier.GAS_TEMPERATURE
    SensorSettingIdentifier.CURRENT_ETCO2_TIME_PERIOD.byte -> SensorSettingIdentifier.CURRENT_ETCO2_TIME_PERIOD
    SensorSettingIdentifier.NO_BREATHS_DETECTED.byte -> SensorSettingIdentifier.NO_BREATHS_DETECTED
    SensorSettingIdentifier.CURRENT_CO2_UNITS.byte -> SensorSettingIdentifier.CURRENT_CO2_UNITS
    SensorSettingIdentifier.SLEEP_MODE.byte -> SensorSettingIdentifier.SLEEP_MODE
    SensorSettingIdentifier.ZERO_GAS_TYPE.byte -> SensorSettingIdentifier.ZERO_GAS_TYPE
    SensorSettingIdentifier.GAS_COMPENSATIONS.byte -> SensorSettingIdentifier.GAS_COMPENSATIONS
    SensorSettingIdentifier.SENSOR_PART_NUMBER.byte -> SensorSettingIdentifier.SENSOR_PART_NUMBER
    SensorSettingIdentifier.OEM_ID.byte -> SensorSettingIdentifier.OEM_ID
    SensorSettingIdentifier.SENSOR_SERIAL_NUMBER.byte -> SensorSettingIdentifier.SENSOR_SERIAL_NUMBER
    SensorSettingIdentifier.HARDWARE_REVISION.byte -> SensorSettingIdentifier.HARDWARE_REVISION
    SensorSettingIdentifier.TOTAL_USE_TIME.byte -> SensorSettingIdentifier.TOTAL_USE_TIME
    SensorSettingIdentifier.LAST_ZERO_TIME.byte -> SensorSettingIdentifier.LAST_ZERO_TIME
    SensorSettingIdentifier.TOTAL_PUMP_USE_TIME.byte -> SensorSettingIdentifier.TOTAL_PUMP_USE_TIME
    SensorSettingIdentifier.MAX_PUMP_USE_TIME.byte -> SensorSettingIdentifier.MAX_PUMP_USE_TIME
    SensorSettingIdentifier.DISABLE_SAMPLING_PUMP.byte -> SensorSettingIdentifier.DISABLE_SAMPLING_PUMP
    else -> null
}
