package GarnoTec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Base of a connection over an accepted socket: its id, sending, and error reporting through the
 * owning component.
 */
abstract class SocketConnection {
    /**
     * Default delimiter of the connection, CR LF.
     */
    static byte[] defaultDelimiter = {0x0D, 0x0A};
    /**
     * Source of connection ids.
     */
    private static final AtomicLong nextId = new AtomicLong();
    /**
     * Guards the connection's receive state; subclasses and the owner synchronize on it.
     */
    protected final Object lock = new Object();
    /**
     * The component that owns this connection.
     */
    private final MllpComponent owner;
    /**
     * The accepted socket.
     */
    private final Socket socket;
    /**
     * Unique id of this connection.
     */
    private final String connectionId;

    /**
     * Constructor.
     *
     * @param pOwner   Component that owns this connection.
     * @param pSocket  Accepted socket.
     * @param pHandler Handler object; not used by this base.
     * @param pLabel   Label of the connection; not used by this base.
     */
    SocketConnection(MllpComponent pOwner, Socket pSocket, Object pHandler, String pLabel) {
        owner = pOwner;
        socket = pSocket;
        connectionId = String.valueOf(nextId.incrementAndGet());
    }

    /**
     * Returns the id of this connection, unique within the process.
     *
     * @return Connection id.
     */
    public String getConnectionId() {
        return connectionId;
    }

    /**
     * Called with each chunk of data read from the socket. The base does nothing.
     *
     * @param pData     Bytes read.
     * @param pComplete True if the data is known to be complete.
     */
    public void receiveData(byte[] pData, boolean pComplete) {
    }

    /**
     * Reports an exception raised while handling received data, with error code 675, and logs it.
     *
     * @param pExc The exception.
     */
    public void handleError(Exception pExc) {
        owner.reportError(getConnectionId(), 675, "Error handling received data: " + pExc);
        owner.logInfo(getConnectionId(), "Error handling received data: " + pExc);
    }

    /**
     * Reports a network error through the owner.
     *
     * @param pLocalError Local error code.
     * @param pDesc       Local error description.
     */
    public void onNetworkError(int pLocalError, String pDesc) {
        owner.reportError(getConnectionId(), pLocalError, pDesc);
    }

    /**
     * Writes bytes to the socket and flushes them.
     *
     * @param pData Bytes to send.
     * @throws IOException If the write fails.
     */
    public void send(byte[] pData) throws IOException {
        OutputStream out = socket.getOutputStream();
        out.write(pData);
        out.flush();
    }

    /**
     * Closes the socket. Errors on close are ignored.
     */
    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
