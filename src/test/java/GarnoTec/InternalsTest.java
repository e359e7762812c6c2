/*
 * Unit tests for three internal pieces: encoding a HANDSHAKE_DONE frame, writing variable-length
 * integers to a FrameBuffer, and delivering messages from a CustomUrlConnection to its listener.
 */
package GarnoTec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class InternalsTest {

    @Test
    void encodesTheHandshakeDoneFrame() {
        FrameBuffer buffer = new FrameBuffer();
        HandshakeDoneFrame frame = new HandshakeDoneFrame();
        frame.encode(buffer);
        // The frame encodes as the single byte 0x1e, and its text form is the name followed by ":
        // " with nothing after it.
        assertArrayEquals(new byte[] {0x1e}, buffer.toByteArray());
        assertEquals("HANDSHAKE_DONE: ", frame.toString());
    }

    @Test
    void writesVariableLengthIntegers() {
        FrameBuffer buffer = new FrameBuffer();
        buffer.writeVarInt(37);
        buffer.writeVarInt(15293);
        buffer.writeVarInt(494878333);
        buffer.writeVarInt(151288809941952652L);
        // The top two bits of each value's first byte give its width. 0x25 (00) is 37 in one byte;
        // 0x7b (01) starts two bytes, where 0x3bbd is 15293; 0x9d (10) starts four bytes; 0xc2
        // (11) starts eight.
        assertArrayEquals(new byte[] {0x25, 0x7b, (byte) 0xbd, (byte) 0x9d, 0x7f, 0x3e, 0x7d,
            (byte) 0xc2, 0x19, 0x7c, 0x5e, (byte) 0xff, 0x14, (byte) 0xe8, (byte) 0x8c}, buffer.toByteArray());
    }

    @Test
    void handsMessagesToTheListener() throws Exception {
        List<String> received = new ArrayList<String>();
        CustomUrlConnection connection = new CustomUrlConnection("CUSTOM", "CUSTOM://Vendor", new Vector(),
            (id, message) -> received.add(id + ":" + message));
        connection.start();
        connection.receiveMessage(1, "first", false);
        connection.receiveMessage(2, "second", true);
        connection.stop();
        // Both messages reach the listener in the order received, whether the third argument is
        // false or true.
        assertEquals(List.of("1:first", "2:second"), received);

        CustomUrlConnection silent = new CustomUrlConnection("CUSTOM", "CUSTOM://", new Vector(), null);
        silent.start();
        // With a null listener the message is dropped without an exception. The constructor throws
        // for "CUSTOM:", which has nothing after the colon.
        silent.receiveMessage(1, "dropped", true);
        assertThrows(StringIndexOutOfBoundsException.class, () -> new CustomUrlConnection("CUSTOM", "CUSTOM:", new Vector(), null));
    }
}
