package GarnoTec;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * MLLP receiver: listens on a port and gives each accepted socket an MllpConnection, which parses
 * the framing and raises the events delivered to the listener.
 */
public class MllpComponent {
    /**
     * Socket read timeout in milliseconds; the receive deadline is checked each time it passes.
     */
    private static final int POLL_MILLIS = 200;
    /**
     * Receive timeout in seconds; 0 means none.
     */
    private volatile int timeout = 0;
    /**
     * If true, each message is answered with an ACK or NAK block.
     */
    private volatile boolean version2 = false;
    /**
     * Receives the events.
     */
    private volatile MllpListener listener = new MllpListener() {
    };
    /**
     * The listening socket.
     */
    private ServerSocket serverSocket = null;
    /**
     * Open connections by connection id.
     */
    private final Map<String, MllpConnection> connections = new ConcurrentHashMap<>();

    /**
     * Starts listening on a port and accepting connections on a background thread.
     *
     * @param pPort Port to bind; 0 picks a free port (see getLocalPort).
     * @throws IOException If the port cannot be bound.
     */
    public void listen(int pPort) throws IOException {
        ServerSocket server = new ServerSocket(pPort);
        serverSocket = server;
        startThread("MllpComponent-accept", () -> acceptLoop(server));
    }

    /**
     * Returns the port the component listens on.
     *
     * @return Local port.
     */
    public int getLocalPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Stops listening and closes all connections.
     */
    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }

        for (String id : connections.keySet()) {
            MllpConnection conn = connections.remove(id);

            if (conn != null) {
                conn.close();
            }
        }
    }

    /**
     * Accepts sockets until the server socket is closed.
     */
    private void acceptLoop(ServerSocket pServer) {
        while (true) {
            Socket socket;

            try {
                socket = pServer.accept();
            } catch (IOException exc) {
                return;
            }

            MllpConnection conn = new MllpConnection(this, socket, null, String.valueOf(socket.getRemoteSocketAddress()));
            connections.put(conn.getConnectionId(), conn);
            startThread("MllpConnection-" + conn.getConnectionId(), () -> readLoop(conn, socket));
        }
    }

    /**
     * Feeds each chunk read from the socket to the connection, and checks the receive deadline
     * whenever a read times out.
     */
    private void readLoop(MllpConnection pConn, Socket pSocket) {
        byte[] buf = new byte[4096];
        int n;

        try {
            pSocket.setSoTimeout(POLL_MILLIS);
            InputStream in = pSocket.getInputStream();

            while (true) {
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException exc) {
                    checkDeadline(pConn);
                    continue;
                }

                if (n < 0) {
                    break;
                }

                pConn.receiveData(Arrays.copyOf(buf, n), false);
            }
        } catch (IOException exc) {
            // A connection that stop() already removed was closed on purpose.
            if (connections.containsKey(pConn.getConnectionId())) {
                pConn.onNetworkError(674, "Reading from the socket failed: " + exc.getMessage());
            }
        } finally {
            connections.remove(pConn.getConnectionId());
            pConn.close();
        }
    }

    /**
     * Reports a timeout and resets the connection if its deadline passed in the middle of a message.
     */
    private void checkDeadline(MllpConnection pConn) {
        synchronized (pConn.lock) {
            long deadline = pConn.getDeadline();

            if (deadline > 0 && System.currentTimeMillis() > deadline) {
                reportError(pConn.getConnectionId(), 673, "Timeout: the message was not completed within " + timeout + " seconds; it is discarded.");
                pConn.reset();
            }
        }
    }

    /**
     * Runs a task on a new daemon thread.
     */
    private static void startThread(String pName, Runnable pTask) {
        Thread thread = new Thread(pTask, pName);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns an open connection.
     *
     * @param pConnectionId Id passed to the events.
     * @return The connection, or null if it is not open.
     */
    public MllpConnection getConnection(String pConnectionId) {
        return connections.get(pConnectionId);
    }

    /**
     * Sets the listener that receives the events.
     *
     * @param pListener Listener; not null.
     */
    public void setListener(MllpListener pListener) {
        listener = pListener;
    }

    /**
     * Returns the receive timeout.
     *
     * @return Seconds a message may take to arrive; 0 means no timeout.
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * Sets the receive timeout.
     *
     * @param pSeconds Seconds a message may take to arrive; 0 means no timeout.
     */
    public void setTimeout(int pSeconds) {
        timeout = pSeconds;
    }

    /**
     * Returns whether MLLP version 2 (ACK or NAK per message) is in use.
     *
     * @return True for version 2.
     */
    public boolean isVersion2() {
        return version2;
    }

    /**
     * Sets whether MLLP version 2 (ACK or NAK per message) is in use.
     *
     * @param pVersion2 True for version 2.
     */
    public void setVersion2(boolean pVersion2) {
        version2 = pVersion2;
    }

    /**
     * Returns the start block character, 0x0B.
     */
    public byte getStartBlock() {
        return 0x0B;
    }

    /**
     * Returns the end block character, 0x1C.
     */
    public byte getEndBlock() {
        return 0x1C;
    }

    /**
     * Returns the EOL character expected after the end block, 0x0D.
     */
    public byte getEol() {
        return 0x0D;
    }

    /**
     * Returns the ACK character, 0x06.
     */
    public byte getAckByte() {
        return 0x06;
    }

    /**
     * Returns the NAK character, 0x15.
     */
    public byte getNakByte() {
        return 0x15;
    }

    /**
     * Passes the event to the listener's onAcknowledged.
     */
    void fireAcknowledged(String pConnectionId, boolean pOk) {
        listener.onAcknowledged(pConnectionId, pOk);
    }

    /**
     * Passes the event to the listener's onReceiveStart.
     */
    void fireReceiveStart(String pConnectionId) {
        listener.onReceiveStart(pConnectionId);
    }

    /**
     * Passes the event to the listener's onDataIn.
     */
    void fireDataIn(String pConnectionId, long pBytesReceived, byte[] pData) {
        listener.onDataIn(pConnectionId, pBytesReceived, pData);
    }

    /**
     * Passes the event to the listener's onReceiveEnd.
     */
    void fireReceiveEnd(String pConnectionId) {
        listener.onReceiveEnd(pConnectionId);
    }

    /**
     * Passes the event to the listener's onReceived.
     */
    void fireReceived(String pConnectionId, boolean[] pOk) {
        listener.onReceived(pConnectionId, pOk);
    }

    /**
     * Passes the event to the listener's onError.
     */
    void reportError(String pConnectionId, int pCode, String pText) {
        listener.onError(pConnectionId, pCode, pText);
    }

    /**
     * Passes a debug message to the listener's onLog.
     */
    void logDebug(String pConnectionId, String pMessage) {
        listener.onLog(pConnectionId, "debug", pMessage);
    }

    /**
     * Passes an info message to the listener's onLog.
     */
    void logInfo(String pConnectionId, String pMessage) {
        listener.onLog(pConnectionId, "info", pMessage);
    }
}
