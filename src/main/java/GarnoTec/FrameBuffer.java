package GarnoTec;

import java.io.ByteArrayOutputStream;

/**
 * Collects the bytes of encoded QUIC frames.
 */
class FrameBuffer {
  private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

  /**
   * Writes a QUIC variable-length integer (RFC 9000, section 16): the two high bits of the first
   * byte give the length, 1, 2, 4 or 8 bytes, and the rest holds the value in network byte order.
   */
  public void writeVarInt(long value) {
    int length;
    int prefix;
    if (value < 0x40L) {
      length = 1;
      prefix = 0x00;
    } else if (value < 0x4000L) {
      length = 2;
      prefix = 0x40;
    } else if (value < 0x40000000L) {
      length = 4;
      prefix = 0x80;
    } else if (value < 0x4000000000000000L) {
      length = 8;
      prefix = 0xc0;
    } else {
      throw new IllegalArgumentException("Value too large for a variable-length integer: " + value);
    }

    for (int i = length - 1; i >= 0; i--) {
      int b = (int) (value >>> (8 * i)) & 0xff;
      bytes.write(i == length - 1 ? b | prefix : b);
    }
  }

  /**
   * Returns the bytes written so far.
   */
  public byte[] toByteArray() {
    return bytes.toByteArray();
  }
}
