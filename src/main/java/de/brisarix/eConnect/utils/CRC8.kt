package de.brisarix.eConnect.utils

/**
 * Checks a registration code, typed in or scanned, before it is sent to the server.
 *
 * Form of a code: hexadecimal digits only (upper or lower case, no separators or spaces), an even
 * number of them and at least four. The last two digits are the check byte; the digits before it
 * are the data bytes, two digits each. The code is valid when the CRC-8 of the data bytes
 * (polynomial 0x07, initial value 0x00, not reflected, no final XOR) equals the check byte.
 * Example: data 0123456789ABCDEF has the CRC-8 0x1E, so 0123456789ABCDEF1E is valid.
 */
class CRC8 {

    companion object {
        private const val POLYNOMIAL = 0x07
        private val CODE_PATTERN = Regex("^([0-9A-Fa-f]{2}){2,}$")
    }

    fun isValidInput(code: String?): Boolean {
        if (code == null || !code.matches(CODE_PATTERN)) {
            return false
        }
        val bytes = ByteArray(code.length / 2) { i ->
            code.substring(2 * i, 2 * i + 2).toInt(16).toByte()
        }
        val data = bytes.copyOfRange(0, bytes.size - 1)
        return crc8(data) == (bytes.last().toInt() and 0xFF)
    }

    private fun crc8(data: ByteArray): Int {
        var crc = 0
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            repeat(8) {
                crc = if (crc and 0x80 != 0) {
                    ((crc shl 1) xor POLYNOMIAL) and 0xFF
                } else {
                    (crc shl 1) and 0xFF
                }
            }
        }
        return crc
    }
}
