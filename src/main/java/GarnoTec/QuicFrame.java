package GarnoTec;

/**
 * Base of the QUIC frames. Each frame writes its type and fields into a FrameBuffer.
 */
abstract class QuicFrame {
  /**
   * The frame type, as written on the wire.
   */
  protected int type;

  /**
   * Writes this frame into the buffer.
   */
  public abstract void encode(FrameBuffer output);
}
