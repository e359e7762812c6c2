package GarnoTec;

import java.util.Arrays;

/**
 * Static helpers for byte arrays.
 */
final class ByteUtil {
    /**
     * Hex digits used by toHex.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ByteUtil() {
    }

    /**
     * Returns a copy of part of an array.
     *
     * @param pData   Source array.
     * @param pOffset Index of the first byte to copy.
     * @param pLength Number of bytes to copy.
     * @return New array of pLength bytes.
     */
    static byte[] subArray(byte[] pData, int pOffset, int pLength) {
        return Arrays.copyOfRange(pData, pOffset, pOffset + pLength);
    }

    /**
     * Encodes bytes as upper-case hexadecimal, two digits per byte.
     *
     * @param pData Bytes to encode.
     * @return Hex string, for example "0B1C" for {0x0B, 0x1C}.
     */
    static String toHex(byte[] pData) {
        StringBuilder sb = new StringBuilder(pData.length * 2);

        for (byte b : pData) {
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }

        return sb.toString();
    }

    /**
     * Compares two arrays for equal length and content.
     *
     * @param pA First array.
     * @param pB Second array.
     * @return True if both hold the same bytes.
     */
    static boolean arrayEquals(byte[] pA, byte[] pB) {
        return Arrays.equals(pA, pB);
    }
}
