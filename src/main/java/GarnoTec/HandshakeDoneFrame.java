/*
 * Builds a frame of type 30 whose encoding is only its type as a varint.
 */
package GarnoTec;

class HandshakeDoneFrame extends QuicFrame {
  public HandshakeDoneFrame() {
    super();
    type = 30;
  }

  @Override
  public void encode(FrameBuffer output) {
    output.writeVarInt(type);
  }

  @Override
  public String toString() {
    return "HANDSHAKE_DONE: ";
  }
}
