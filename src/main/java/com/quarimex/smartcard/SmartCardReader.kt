/*
 * Talks to a USB CCID smart card reader to read a certificate file and to produce signatures with
 * the card's key. Each public operation opens a connection, selects the application by AID, runs
 * its command and closes the connection in a finally block, so no USB handle is kept between
 * calls. Commands are ISO 7816-4 APDUs that buildCcidXfrBlock wraps into CCID XfrBlock frames and
 * that exchangeApdu sends over the interface's bulk endpoints. The connection and endpoint fields
 * are shared state: openConnection sets them, closeConnection clears them, and exchangeApdu
 * requires them to be set.
 */
package com.quarimex.smartcard

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager

class SmartCardReader(
    private val usbManager: UsbManager,
    private val context: Context
) {
    /**
     * USB interface class code for smart card readers; findCcidDevice and openConnection both
     * match interfaces against it.
     */
    private val CCID_CLASS = 0x0B
    /**
     * CCID message type of every outgoing command frame, and below it the type that each reply
     * header must carry.
     */
    private val PC_TO_RDR_XFRBLOCK: Byte = 0x6F
    private val RDR_TO_PC_DATABLOCK: Byte = 0x80.toByte()

    // AID of the fiscal application on the card
    private val FISCAL_AID = byteArrayOf(
        0xA0.toByte(), 0x00, 0x00, 0x00, 0x03, 0x01, 0x00
    )

    // APDU instruction bytes — ISO 7816-4
    private val INS_SELECT: Byte = 0xA4.toByte()
    private val INS_READ_BINARY: Byte = 0xB0.toByte()
    private val INS_SIGN: Byte = 0x2A.toByte()
    private val CLA_ISO: Byte = 0x00

    /**
     * Written into byte 6 of each outgoing frame and incremented after every successful exchange;
     * as a Byte it wraps from 127 to -128, and closeConnection does not reset it.
     */
    private var sequenceNumber: Byte = 0
    /**
     * These three are non-null only between openConnection and closeConnection; exchangeApdu
     * throws if any of them is null.
     */
    private var connection: UsbDeviceConnection? = null
    private var bulkOut: UsbEndpoint? = null
    private var bulkIn: UsbEndpoint? = null

    /**
     * Returns true when a CCID-class device is attached and permission has been granted; no
     * command is sent, so the card itself is never queried.
     */
    fun isCardPresent(): Boolean {
        val device = findCcidDevice() ?: return false
        return usbManager.hasPermission(device)
    }

    fun readCertificate(): ByteArray {
        openConnection()
        try {
            selectApplication()
            return readBinaryFull()
        } finally {
            closeConnection()
        }
    }

    /**
     * Signs the SHA-256 hash using the smart card private key via PKCS#1 v1.5.
     * The hash must already be SHA-256. This method wraps it in a DigestInfo structure
     * before sending to the card, following the standard PKCS#1 v1.5 signature scheme.
     */
    fun sign(sha256Hash: ByteArray): ByteArray {
        openConnection()
        try {
            selectApplication()
            return computeDigitalSignature(sha256Hash)
        } finally {
            closeConnection()
        }
    }

    private fun findCcidDevice(): UsbDevice? {
        return usbManager.deviceList.values.firstOrNull { device ->
            (0 until device.interfaceCount).any { i ->
                device.getInterface(i).interfaceClass == CCID_CLASS
            }
        }
    }

    private fun openConnection() {
        val device = findCcidDevice()
            ?: throw Exception("No USB smart card reader found. Connect reader via OTG adapter.")
        if (!usbManager.hasPermission(device)) {
            throw Exception("USB permission not granted. Allow access when prompted.")
        }

        // first cannot fail here because findCcidDevice matched on the same condition; if several
        // interfaces qualify, the first one is used.
        val ccidInterface = (0 until device.interfaceCount)
            .map { device.getInterface(it) }
            .first { it.interfaceClass == CCID_CLASS }

        val conn = usbManager.openDevice(device)
            ?: throw Exception("Failed to open USB connection to smart card reader.")
        connection = conn
        // force=true detaches any kernel driver that is bound to the interface before claiming it.
        conn.claimInterface(ccidInterface, true)

        // Locate bulk endpoints on the CCID interface
        for (i in 0 until ccidInterface.endpointCount) {
            val ep = ccidInterface.getEndpoint(i)
            // If several bulk endpoints share a direction, the last one found wins.
            if (ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.direction == UsbConstants.USB_DIR_OUT) bulkOut = ep
                else bulkIn = ep
            }
        }

        if (bulkOut == null || bulkIn == null) {
            throw Exception("CCID bulk endpoints not found on USB interface.")
        }
    }

    private fun closeConnection() {
        connection?.close()
        connection = null
        bulkOut = null
        bulkIn = null
    }

    private fun selectApplication() {
        // SELECT by name (P1=0x04, P2=0x00): Lc is the AID length, 7, followed by the AID bytes,
        // and no Le is sent.
        val apdu = byteArrayOf(CLA_ISO, INS_SELECT, 0x04, 0x00, FISCAL_AID.size.toByte()) +
            FISCAL_AID
        val response = exchangeApdu(apdu)
        if (!isSw9000(response)) {
            throw Exception("SELECT AID failed: SW=${response.takeLast(2).joinToString("") { "%02X".format(it) }}")
        }
    }

    private fun readBinaryFull(): ByteArray {
        val result = mutableListOf<Byte>()
        var offset = 0
        val chunkSize = 0xF0 // 240 bytes per READ BINARY
        while (true) {
            // Offset is split big-endian into P1 and P2, e.g. 240 gives P1=0x00, P2=0xF0, and 480
            // gives P1=0x01, P2=0xE0.
            val p1 = (offset shr 8) and 0xFF
            val p2 = offset and 0xFF
            val apdu = byteArrayOf(CLA_ISO, INS_READ_BINARY, p1.toByte(), p2.toByte(), chunkSize.toByte())
            val response = exchangeApdu(apdu)
            val sw1 = response[response.size - 2].toInt() and 0xFF
            val sw2 = response[response.size - 1].toInt() and 0xFF

            // 9000 keeps the chunk and asks for the next offset; 62xx and 63xx keep the returned
            // bytes and stop; 6Bxx stops without adding anything; any other status throws, and the
            // bytes read so far are discarded.
            when {
                sw1 == 0x90 && sw2 == 0x00 -> { // more data
                    response.dropLast(2).forEach { result.add(it) }
                    offset += chunkSize
                }
                sw1 == 0x63 || sw1 == 0x62 -> { // end of data reached
                    response.dropLast(2).forEach { result.add(it) }
                    break
                }
                sw1 == 0x6B -> break                               // wrong P1-P2 (past end)
                else -> throw Exception("READ BINARY failed at offset $offset: SW=${"%02X%02X".format(sw1, sw2)}")
            }
        }
        return result.toByteArray()
    }

    private fun computeDigitalSignature(sha256Hash: ByteArray): ByteArray {
        // PKCS#1 v1.5: prepend DigestInfo header for SHA-256
        // DigestInfo ::= SEQUENCE { AlgorithmIdentifier, OCTET STRING }
        val digestInfo = buildSha256DigestInfo(sha256Hash)

        // PERFORM SECURITY OPERATION: COMPUTE DIGITAL SIGNATURE (P1=0x9E, P2=0x9A)
        val apdu = byteArrayOf(CLA_ISO, INS_SIGN, 0x9E.toByte(), 0x9A.toByte(), digestInfo.size.toByte()) +
            digestInfo + byteArrayOf(0x00) // Le=0

        val response = exchangeApdu(apdu)
        if (!isSw9000(response)) {
            throw Exception("SIGN failed: SW=${response.takeLast(2).joinToString("") { "%02X".format(it) }}")
        }
        // The signature is the response data with SW1 and SW2 removed.
        return response.dropLast(2).toByteArray()
    }

    /**
     * Builds the DER-encoded DigestInfo for SHA-256:
     * SEQUENCE {
     *   SEQUENCE { OID 2.16.840.1.101.3.4.2.1, NULL }
     *   OCTET STRING { <32-byte hash> }
     * }
     */
    private fun buildSha256DigestInfo(hash: ByteArray): ByteArray {
        val oid = byteArrayOf(
            0x30, 0x0D, // SEQUENCE (13 bytes)
            0x06, 0x09, // OID (9 bytes)
            // 2.16.840.1.101.3.4.2.1 (SHA-256 OID)
            0x60, 0x86.toByte(), 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01,
            0x05, 0x00  // NULL parameter
        )
        // Uses short-form DER lengths, which hold only while the hash is under 128 bytes; for 32
        // bytes the prefix is 04 20.
        val digestOctet = byteArrayOf(0x04, hash.size.toByte()) + hash
        val inner = oid + digestOctet
        // inner is 15 + 34 = 49 bytes, so the result is 30 31 followed by those 49 bytes, 51 bytes
        // in total.
        return byteArrayOf(0x30, inner.size.toByte()) + inner
    }

    // ---- Low-level CCID transport ----

    private fun exchangeApdu(apdu: ByteArray): ByteArray {
        val ccidFrame = buildCcidXfrBlock(apdu)
        val transfer = bulkOut ?: throw Exception("Bulk OUT endpoint not available")
        val rsp = bulkIn ?: throw Exception("Bulk IN endpoint not available")
        val conn = connection ?: throw Exception("USB connection not open")

        // Timeouts are in milliseconds; bulkTransfer returns the byte count, or a negative value
        // on failure.
        val sent = conn.bulkTransfer(transfer, ccidFrame, ccidFrame.size, 5000)
        if (sent < 0) throw Exception("USB bulk transfer OUT failed")

        // One 512-byte read must hold the 10-byte header together with the whole APDU response.
        val responseBuffer = ByteArray(512)
        var received = conn.bulkTransfer(rsp, responseBuffer, responseBuffer.size, 5000)
        // bStatus (header byte 7) bits 7-6 = 10: the reader asks for more time and sends the
        // answer in a later block.
        while (received >= 10 && (responseBuffer[7].toInt() and 0xC0) == 0x80) {
            // Each time-extension reply is overwritten by the next read, so the loop ends only
            // when a final reply arrives or a read returns fewer than 10 bytes.
            received = conn.bulkTransfer(rsp, responseBuffer, responseBuffer.size, 5000)
        }
        if (received < 10) throw Exception("USB bulk transfer IN failed or too short")

        // Parse CCID response header (10 bytes) then APDU response
        if (responseBuffer[0] != RDR_TO_PC_DATABLOCK) {
            throw Exception("Unexpected CCID response type: 0x${"%02X".format(responseBuffer[0])}")
        }
        // bStatus bits 7-6 = 01: the command failed (e.g. the card was removed); bError says why.
        if ((responseBuffer[7].toInt() and 0xC0) == 0x40) {
            throw Exception("CCID command failed: bError=0x${"%02X".format(responseBuffer[8])}")
        }
        // dwLength is little-endian, e.g. bytes 02 00 00 00 give 2, so only the status word is
        // returned.
        val dataLen =
            (responseBuffer[1].toInt() and 0xFF) or
            ((responseBuffer[2].toInt() and 0xFF) shl 8) or
            ((responseBuffer[3].toInt() and 0xFF) shl 16) or
            ((responseBuffer[4].toInt() and 0xFF) shl 24)
        // Incremented only after a reply passes every check, so an exception leaves the number
        // unchanged for the next frame.
        sequenceNumber++
        return responseBuffer.sliceArray(10 until 10 + dataLen)
    }

    private fun buildCcidXfrBlock(apdu: ByteArray): ByteArray {
        // Frame layout: the 10-byte header (type, 4-byte little-endian length, slot, sequence,
        // three zero bytes) followed by the APDU.
        val frame = ByteArray(10 + apdu.size)
        frame[0] = PC_TO_RDR_XFRBLOCK
        frame[1] = (apdu.size and 0xFF).toByte()
        frame[2] = ((apdu.size shr 8) and 0xFF).toByte()
        frame[3] = ((apdu.size shr 16) and 0xFF).toByte()
        frame[4] = ((apdu.size shr 24) and 0xFF).toByte()
        frame[5] = 0x00       // slot number
        frame[6] = sequenceNumber
        frame[7] = 0x00       // block waiting time integer
        frame[8] = 0x00       // level parameter
        frame[9] = 0x00       // level parameter
        apdu.copyInto(frame, 10)
        return frame
    }

    private fun isSw9000(response: ByteArray): Boolean {
        // Responses shorter than a status word count as failure instead of raising an index error.
        if (response.size < 2) return false
        val sw1 = response[response.size - 2].toInt() and 0xFF
        val sw2 = response[response.size - 1].toInt() and 0xFF
        return sw1 == 0x90 && sw2 == 0x00
    }
}
