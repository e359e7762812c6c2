/*
 * Starts an MLLP receiver with version 2 on, so each message gets an ACK or NAK reply, on the port
 * given as the first argument, and prints every listener event as one line tagged with its
 * connection id. The listener is set before listen(), so it is in place before any connection can
 * raise events. The accept and read threads are daemons, so the main thread keeps the program
 * alive by joining itself, which never returns.
 */
import GarnoTec.MllpComponent;
import GarnoTec.MllpListener;

import java.nio.charset.StandardCharsets;

/**
 * Listens for MLLP messages with version 2 on, printing each event on one line and each received
 * message. Usage: java -cp target/onedrive-jdbc.jar example/MllpReceive.java <port>
 */
public class MllpReceive {
    public static void main(String[] args) throws Exception {
        MllpComponent mllp = new MllpComponent();
        mllp.setVersion2(true);
        mllp.setListener(new MllpListener() {
            @Override
            public void onAcknowledged(String pConnectionId, boolean pOk) {
                System.out.println("[" + pConnectionId + "] Acknowledged: " + (pOk ? "ACK" : "NAK"));
            }

            @Override
            public void onReceiveStart(String pConnectionId) {
                System.out.println("[" + pConnectionId + "] ReceiveStart");
            }

            @Override
            public void onDataIn(String pConnectionId, long pBytesReceived, byte[] pData) {
                System.out.println("[" + pConnectionId + "] DataIn: " + pData.length + " bytes, " + pBytesReceived + " so far");
            }

            @Override
            public void onReceiveEnd(String pConnectionId) {
                System.out.println("[" + pConnectionId + "] ReceiveEnd");
            }

            @Override
            public void onReceived(String pConnectionId, boolean[] pOk) {
                // The handler leaves pOk[0] as the component passed it, so the ACK or NAK reply
                // follows the component's own verdict.
                System.out.println("[" + pConnectionId + "] Received: " + (pOk[0] ? "ok" : "not ok"));
                byte[] data = mllp.getConnection(pConnectionId).getOutputData();
                // HL7 segments end with CR; print them one per line.
                System.out.println(new String(data, StandardCharsets.UTF_8).replace('\r', '\n'));
            }

            @Override
            public void onError(String pConnectionId, int pCode, String pText) {
                System.out.println("[" + pConnectionId + "] Error " + pCode + ": " + pText);
            }

            @Override
            public void onLog(String pConnectionId, String pLevel, String pMessage) {
                System.out.println("[" + pConnectionId + "] Log " + pLevel + ": " + pMessage);
            }
        });
        // A missing argument throws ArrayIndexOutOfBoundsException and a non-numeric one
        // NumberFormatException; port 0 lets the system pick a free port, which the next line
        // reports through getLocalPort().
        mllp.listen(Integer.parseInt(args[0]));
        System.out.println("Listening on port " + mllp.getLocalPort() + " (MLLP version 2). Press Ctrl+C to stop.");
        Thread.currentThread().join();
    }
}
