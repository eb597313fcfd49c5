package com.quarimex.lpfr.card

import com.fentavel.sdk.DriverManager
import com.fentavel.sdk.card.CardSlotNoEnum
import com.fentavel.sdk.card.ICCard

/**
 * [CardChannel] backed by the ZCS SDK's `ICCard` API.
 *
 * The `icCard` member resolves lazily, on first card access.
 */
class ZcsCardChannel(
    private val slot: CardSlotNoEnum
) : CardChannel {

    /**
     * Lazy, so constructing a channel does not touch the SDK.
     */
    private val icCard: ICCard by lazy {
        DriverManager.getInstance().cardReadManager.icCard
    }

    /**
     * Cleared after a failed exchange or power-down, so the next transmit resets the card first.
     */
    private var powered = false

    fun reset(): ByteArray {
        val atr = ByteArray(64)
        val len = IntArray(1)
        // Typed as Throwable so linkage errors from the native SDK are intercepted too.
        val ret = try {
            icCard.icCardReset(slot, atr, len)
        } catch (t: Throwable) {
            throw CardException("Card reader in $slot unavailable: $t")
        }
        if (ret != 0) throw CardException("Card reset in $slot failed: $ret")
        powered = true
        // Only the length the SDK reports is meaningful in the 64-byte buffer.
        return atr.copyOf(len[0])
    }

    override fun transmit(command: ByteArray): ByteArray {
        if (!powered) reset()
        val rsp = ByteArray(RESPONSE_BUFFER)
        val len = IntArray(1)
        val ret = icCard.icExchangeAPDU(slot, command, rsp, len)
        if (ret != 0) {
            powered = false
            throw CardException("APDU exchange in $slot failed: $ret")
        }
        return rsp.copyOf(len[0])
    }

    fun powerDown() {
        icCard.icCardPowerDown(slot)
        powered = false
    }

    companion object {
        /**
         * Bring up the ZCS SDK: powers on the base device if its firmware version
         * cannot be read, sets the UART speed and initialises the SDK.
         */
        fun initSdk() {
            val sdmAndroid = DriverManager.getInstance().baseSysDevice
            // A non-zero result from reading the firmware version is taken to mean the base device
            // is off.
            if (sdmAndroid.getFirmwareVer(arrayOfNulls<String>(1)) != 0) {
                sdmAndroid.sysPowerOn()
                Thread.sleep(1000)
            }
            sdmAndroid.setUartSpeed(460800)
            sdmAndroid.sdkInit()
        }

        // Size of the APDU response buffer.
        private const val RESPONSE_BUFFER = 4096
    }
}
