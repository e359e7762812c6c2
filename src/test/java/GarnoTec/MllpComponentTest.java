package GarnoTec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MllpComponentTest {
    static final String SB = "\u000b", EB = "\u001c", MSG = "MSH|^~\\&|A|B|C|D|20240101||ADT^A01|7|P|2.5\rPID|1||42\r";
    static final byte[] ACK = {0x0B, 0x06, 0x1C, 0x0D}, NAK = {0x0B, 0x15, 0x1C, 0x0D};

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    final MllpComponent comp = new MllpComponent();
    MllpConnection conn;
    Socket client;
    Path outFile;

    @BeforeEach
    void setUp() {
        comp.setVersion2(true);
        comp.setListener(new MllpListener() {
            public void onAcknowledged(String id, boolean ok) {
                events.add("ack " + ok);
            }

            public void onReceiveStart(String id) {
                if (outFile != null) {
                    comp.getConnection(id).setOutputFileName(outFile.toString());
                }
            }

            public void onReceived(String id, boolean[] ok) {
                MllpConnection c = conn != null ? conn : comp.getConnection(id);
                events.add("msg " + ok[0] + " " + new String(c.getOutputData(), ISO_8859_1));
            }

            public void onError(String id, int code, String text) {
                events.add("error " + code + " " + text);
            }
        });
    }

    @AfterEach
    void tearDown() throws IOException {
        client.close();
        if (conn != null) {
            conn.close();
        } else {
            comp.stop();
        }
    }

    static String frame(String s) {
        return SB + s + EB + "\r";
    }

    /** Listens with the component and connects a client to it. */
    void connect() throws IOException {
        comp.listen(0);
        client = new Socket(InetAddress.getLoopbackAddress(), comp.getLocalPort());
        client.setSoTimeout(5000);
    }

    void send(String s) throws IOException {
        client.getOutputStream().write(s.getBytes(ISO_8859_1));
    }

    String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    byte[] reply(int n) throws IOException {
        return client.getInputStream().readNBytes(n);
    }

    @Test
    void receivesMessageOverSocketAndAcknowledges() throws Exception {
        connect();
        send(frame(MSG));
        assertEquals("msg true " + MSG, next());
        assertArrayEquals(ACK, reply(4));
        assertNull(events.poll(250, TimeUnit.MILLISECONDS));
    }

    /** Rules driven chunk by chunk into a connection over a loopback socket pair. */
    @Nested
    class Chunks {
        @BeforeEach
        void pair() throws IOException {
            try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                ss.setSoTimeout(5000);
                client = new Socket(ss.getInetAddress(), ss.getLocalPort());
                client.setSoTimeout(5000);
                conn = new MllpConnection(comp, ss.accept(), null, "t");
            }
        }

        void feed(String... chunks) {
            for (String c : chunks) {
                conn.receiveData(c.getBytes(ISO_8859_1), false);
            }
        }

        @Test
        void framingAcrossChunkBoundaries() throws IOException {
            String f = frame(MSG);
            int n = f.length();
            feed(f.substring(0, 1), f.substring(1, 3), f.substring(3, n - 1), f.substring(n - 1));
            assertEquals(List.of("msg true " + MSG), List.copyOf(events));
            assertArrayEquals(ACK, reply(4));
        }

        @Test
        void twoMessagesInOneChunkGiveNoError() {
            feed(frame("MSH|1") + frame("MSH|2"));
            assertEquals(List.of("msg true MSH|1", "msg true MSH|2"), List.copyOf(events));
        }

        @Test
        void bytesOutsideAFrameGive671WithOnlyThoseBytes() {
            feed("xy" + frame("MSH|1") + "zz");
            List<String> ev = List.copyOf(events);
            assertEquals(3, ev.size(), ev::toString);
            assertTrue(ev.get(0).startsWith("error 671 ") && ev.get(0).contains("Data: 7879)"), ev.get(0));
            assertEquals("msg true MSH|1", ev.get(1));
            assertTrue(ev.get(2).startsWith("error 671 ") && ev.get(2).contains("Data: 7A7A)"), ev.get(2));
        }

        @Test
        void ackBlockSplitOverChunks() {
            feed(SB + "\u0006", EB + "\r");
            assertEquals(List.of("ack true"), List.copyOf(events));
        }

        @Test
        void nakBlock() {
            feed(SB + "\u0015" + EB + "\r");
            assertEquals(List.of("ack false"), List.copyOf(events));
        }

        @Test
        void missingEolGivesNakAndError() throws IOException {
            feed(SB + "MSH|1" + EB + frame("MSH|2"));
            List<String> ev = List.copyOf(events);
            assertEquals(3, ev.size(), ev::toString);
            assertTrue(ev.get(0).startsWith("error 671 An EOL"), ev.get(0));
            assertEquals(List.of("msg false MSH|1", "msg true MSH|2"), ev.subList(1, 3));
            assertArrayEquals(NAK, reply(4));
            assertArrayEquals(ACK, reply(4));
        }
    }

    @Test
    void outputFileSetInReceiveStartHoldsMessage(@TempDir Path dir) throws Exception {
        outFile = dir.resolve("in.hl7");
        connect();
        send(frame(MSG));
        assertEquals("msg true ", next());
        assertEquals(MSG, Files.readString(outFile, ISO_8859_1));
    }

    @Test
    void unfinishedMessagePastTimeoutGivesErrorAndNextIsWhole() throws Exception {
        comp.setTimeout(1);
        connect();
        send(SB + "MSH|cut off");
        String e = next();
        assertTrue(e != null && e.startsWith("error 673 ") && e.contains("Timeout"), e);
        send(frame(MSG));
        assertEquals("msg true " + MSG, next());
    }
}
