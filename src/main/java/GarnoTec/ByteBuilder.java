package GarnoTec;

import java.util.Arrays;

/**
 * Growable byte buffer.
 */
class ByteBuilder {
    /**
     * Storage; only the first count bytes are in use.
     */
    private byte[] buffer = new byte[256];
    /**
     * Number of bytes in use.
     */
    private int count = 0;

    /**
     * Appends bytes to the end of the buffer, growing it as needed.
     *
     * @param pData Bytes to append.
     */
    public void append(byte[] pData) {
        if (count + pData.length > buffer.length) {
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, count + pData.length));
        }

        System.arraycopy(pData, 0, buffer, count, pData.length);
        count += pData.length;
    }

    /**
     * Empties the buffer.
     */
    public void clear() {
        count = 0;
    }

    /**
     * Returns the number of bytes in the buffer.
     *
     * @return Number of bytes.
     */
    public int length() {
        return count;
    }

    /**
     * Returns a copy of the bytes in the buffer.
     *
     * @return New array of length() bytes.
     */
    public byte[] toArray() {
        return Arrays.copyOf(buffer, count);
    }
}
