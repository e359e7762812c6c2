package GarnoTec;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One MLLP connection: parses the start block, data and end block framing
 * of the bytes received on the socket.
 */
public class MllpConnection extends SocketConnection {
    /**
     * Contains the name of the file to write received data to.
     */
    private String outputFileName = "";
    /**
     * Output stream for received data, if set.
     */
    private OutputStream outputStream = null;
    /**
     * Buffer for received data when neither an output stream nor an output file is used.
     */
    private ByteBuilder dataBuffer = new ByteBuilder();
    /**
     * The component that owns this connection.
     */
    private MllpComponent component = null;
    /**
     * Output stream of the output file.
     */
    private OutputStream fileStream = null;
    /**
     * Deadline in milliseconds, set via setTimeoutSeconds.
     * -1 implies no timeout.
     */
    private long deadline = -1;
    /**
     * Number of bytes received for the current message.
     */
    private long bytesReceived = -1;
    /**
     * Contains the current read state.
     */
    private int state = 0;
    private String label = "";
    private InputStream inputStream = null;
    /**
     * Currently selected delimiter.
     */
    private byte[] delimiter = defaultDelimiter;
    /**
     * Set when a positive commit acknowledgement was received.
     */
    private boolean committed = false;
    /**
     * If true, the remote side has rejected the outbound message.
     */
    private boolean rejected = false;
    /**
     * Holds received bytes until a full acknowledgement can be compared.
     */
    private ByteBuilder pendingBuffer = new ByteBuilder();


    /**
     * Constructor. Should only be called by MllpComponent.
     *
     * @param m Instance of MllpComponent that created this MllpConnection.
     * @param s Instance of Socket representing the MLLP connection.
     * @param h Handler object passed to the base connection.
     * @param l Label of the connection.
     */
    MllpConnection(MllpComponent m, Socket s, Object h, String l) {
        super(m, s, h, l);
        component = m;
    }


    /**
     * Parses inbound MLLP blocks from the data received from the network stack.
     * Errors are passed to the base connection's error handling.
     *
     * @param pData Binary data received from the network stack.
     */
    @Override
    public void receiveData(byte[] pData, boolean complete) {
        // The lock keeps state, the pending bytes and the file stream consistent when chunks
        // arrive from different calls.
        synchronized (lock) {
            super.receiveData(pData, complete);

            try {
                // Each chunk pushes the deadline forward. It is cleared only once parsing ends
                // between messages.
                if (component.getTimeout() > 0) {
                    setTimeoutSeconds(component.getTimeout());
                }

                parseBlocks(pData);
            } catch (Exception exc) {
                handleError(exc);
            }
        }
    }

    /**
     * This is a state machine: 0 finds the start block, 1 tests for a four-byte ACK or NAK, 2
     * copies data up to the end block, and 3 expects the EOL and replies. The state persists, so a
     * message may span any number of chunks.
     */
    private void parseBlocks(byte[] pData) throws Exception {
        byte[] buf;
        int eStxIndex;
        int eEotIndex;
        byte[] ack;
        boolean[] ok;
        int i = 0;

        component.logDebug(getConnectionId(), "Receiving " + pData.length + " bytes of data.");

        while (i < pData.length) {
            switch (state) {
                // Find the start block character.
                case 0:
                    eStxIndex = indexOfByte(pData, component.getStartBlock(), i);

                    // Is there data before the start block?
                    if (eStxIndex != i) {
                        // With no start block at all, the rest of the chunk is reported and dropped.
                        if (eStxIndex < 0) {
                            buf = ByteUtil.subArray(pData, i, pData.length - i);
                        } else {
                            buf = ByteUtil.subArray(pData, i, eStxIndex - i);
                        }

                        component.reportError(getConnectionId(), 671, "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtil.toHex(buf) +
                                ").");
                        component.logInfo(getConnectionId(), "Data received prior to receiving a start block character; ignoring... (HexEncoded Data: " + ByteUtil.toHex(buf) +
                                ").");

                        if (eStxIndex < 0) {
                            return;
                        }
                    }

                    component.logDebug(getConnectionId(), "Received a start block character.");
                    bytesReceived = 0;
                    dataBuffer.clear();
                    // The index stays on the start block, because case 1 compares four bytes
                    // beginning there.
                    i = eStxIndex;
                    state = 1;
                    break;
                // The four bytes starting at the start block character may be a commit acknowledgement.
                case 1:
                    // If fewer than four bytes are available (for example, the start block plus
                    // two bytes), they are held in pendingBuffer until the next chunk.
                    if ((pendingBuffer.length() + pData.length - i) < 4) {
                        pendingBuffer.append(ByteUtil.subArray(pData, i, pData.length - i));
                        i = pData.length;
                        break;
                    }

                    if (pendingBuffer.length() > 0) {
                        pendingBuffer.append(ByteUtil.subArray(pData, i, pData.length - i));
                        // Parsing continues on the pending bytes joined with the rest of this
                        // chunk, from index 0.
                        pData = pendingBuffer.toArray();
                        pendingBuffer.clear();
                        i = 0;
                    }

                    ack = ByteUtil.subArray(pData, i, 4);

                    if (ByteUtil.arrayEquals(ack, getAckBytes())) {
                        // we've seen a commit acknowledgement!
                        committed = true;
                        state = 0;
                        component.fireAcknowledged(getConnectionId(), true);
                        i += 4;
                    } else if (ByteUtil.arrayEquals(ack, getNakBytes())) {
                        // we've seen a rejection!
                        rejected = true;
                        state = 0;
                        component.fireAcknowledged(getConnectionId(), false);
                        i += 4;
                    } else {
                        // the start of this receive operation.
                        component.fireReceiveStart(getConnectionId());
                        // A new output file is opened for each message.
                        if (getOutputFileName().length() > 0) {
                            // User specified an output file.
                            fileStream = new FileOutputStream(getOutputFileName());
                        }

                        // This skips the start block, so the data begins at the next byte.
                        i++;
                        state = 2;
                        break;
                    }
                    break;
                // Search for the end block character
                case 2:
                    eEotIndex = indexOfByte(pData, component.getEndBlock(), i);
                    if (eEotIndex < 0) {
                        buf = ByteUtil.subArray(pData, i, pData.length - i);
                    } else {
                        buf = ByteUtil.subArray(pData, i, eEotIndex - i);
                    }

                    bytesReceived += buf.length;

                    component.logDebug(getConnectionId(), "Received " + buf.length + " bytes of data.");
                    component.fireDataIn(getConnectionId(), bytesReceived, buf);
                    writeData(buf, eEotIndex >= 0);

                    if (eEotIndex >= 0) {
                        // Then we've just seen the end block character.
                        component.logDebug(getConnectionId(), "Received an end block character.");
                        state = 3;
                    }

                    // Example: in a 10-byte chunk with i=1 and the end block at 7, bytes 1 to 6
                    // are written and i becomes 8. If the end block is the last byte, the EOL
                    // check waits for the next chunk.
                    i = eEotIndex < 0 ? pData.length : eEotIndex + 1;
                    break;
                case 3:
                    // Await the EOL character following the end block character.
                    ok = new boolean[]{true};

                    // A wrong byte is not consumed. It is reported, and case 0 scans it again.
                    if (pData[i] != component.getEol()) {
                        component.reportError(getConnectionId(), 671, "An EOL character was not received immediately after the end block character.");
                        component.logInfo(getConnectionId(), "An EOL character was not received immediately after the end block character.");
                        ok = new boolean[]{false};
                    } else {
                        component.logDebug(getConnectionId(), "Received an EOL character.");
                        i++;
                    }

                    component.fireReceiveEnd(getConnectionId());
                    // ACK or NAK is sent only in version 2. ok[0] is read after fireReceived, so
                    // whatever the handler leaves there decides the reply.
                    if (component.isVersion2()) {
                        component.fireReceived(getConnectionId(), ok);

                        if (ok[0]) {
                            component.logInfo(getConnectionId(), "MLLP version 2 protocol in use; sending positive commit acknowledgement (ACK).");
                            send(getAckBytes());
                        } else {
                            component.logInfo(getConnectionId(), "MLLP version 2 protocol in use; sending negative commit acknowledgement (NAK).");
                            send(getNakBytes());
                        }
                    }

                    component.logInfo(getConnectionId(),"Received data successfully.");
                    state = 0;
                    break;
                default:
                    break;
            }
        }

        if (state == 0) {
            this.deadline = -1;
        }
    }

    /**
     * Writes pData to the appropriate output object.
     *
     * @param pData  Binary data received from the remote host.
     * @param esLast If true, closes the output file stream if possible.
     */
    private void writeData(byte[] pData, boolean esLast) throws Exception {
        // Data goes to the output stream first, then the output file, and otherwise to dataBuffer.
        if (getOutputStream() != null) {
            component.logInfo(getConnectionId(), "Writing received data to the output stream.");
            getOutputStream().write(pData);
        } else if (fileStream != null) {
            try {
                try {
                    component.logInfo(getConnectionId(), "Writing received data to the output file \"" + getOutputFileName() + "\").");
                    fileStream.write(pData);
                } catch (Exception exc) {
                    // After a failed write the file stream is dropped, so the rest of the message
                    // goes to dataBuffer.
                    try {
                        fileStream.close();
                    } catch (Exception ignored) {
                    } finally {
                        fileStream = null;
                    }
                    throw exc;
                }
            } finally {
                // The file is closed on the chunk that contains the end block.
                if (esLast && fileStream != null) {
                    try {
                        fileStream.close();
                    } catch (Exception ignored) {
                    } finally {
                        fileStream = null;
                    }
                }
            }
        } else {
            component.logInfo(getConnectionId(), "Writing received data to OutputData.");
            dataBuffer.append(pData);
        }
    }

    /**
     * Resets the connection in preparation for the next message.
     */
    public void reset() {
        // Only the deadline, the byte count and the state are cleared. The buffers and any open
        // file stream stay as they are.
        deadline = -1;
        bytesReceived = -1;
        state = 0;
    }

    /**
     * Closes the output file when the connection is interrupted in the middle of a message.
     *
     * @param pLocalError Local error code.
     * @param pDesc       Local error description.
     */
    @Override
    public void onNetworkError(int pLocalError, String pDesc) {
        super.onNetworkError(pLocalError, pDesc);

        // The file is closed only if the error interrupts a message. The reference is cleared even
        // when close fails.
        if (state != 0) {
            if (fileStream != null) {
                component.reportError(getConnectionId(), 672, "A network interruption forced the closure of the file stream.");

                try {
                    fileStream.close();
                } catch (Exception exc) {
                    return;
                } finally {
                    fileStream = null;
                }
            }
        }
    }

    /**
     * Returns the name of the file that receives data.
     * @return File name
     */
    public String getOutputFileName() {
        return outputFileName;
    }

    /**
     * Returns the output stream that receives data.
     *
     * @return Output stream
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Sets the name of the file that receives data. A new file is opened for each message.
     *
     * @param pOutputFileName File name; empty for none.
     */
    public void setOutputFileName(String pOutputFileName) {
        outputFileName = pOutputFileName;
    }

    /**
     * Sets the output stream that receives data. It takes precedence over the output file.
     *
     * @param pOutputStream Output stream; null for none.
     */
    public void setOutputStream(OutputStream pOutputStream) {
        outputStream = pOutputStream;
    }

    /**
     * Returns the data received for the current message when neither an output stream nor an
     * output file is used.
     *
     * @return Copy of the received bytes.
     */
    public byte[] getOutputData() {
        return dataBuffer.toArray();
    }

    /**
     * Contains the deadline in milliseconds set via setTimeoutSeconds.
     * -1 implies no timeout.
     */
    public long getDeadline() {
        return deadline;
    }


    /**
     * Sets the deadline to the current time plus an offset in seconds.
     *
     * @param pNewTimeoutSeconds Seconds remaining.
     */
    public void setTimeoutSeconds(long pNewTimeoutSeconds) {
        // For example, 30 seconds gives the current time plus 30000 ms.
        deadline = System.currentTimeMillis() + pNewTimeoutSeconds * 1000;
    }

    /**
     * Returns the first index of pSearch within pHaystack, beginning at index i.
     *
     * @param pHaystack Data to search.
     * @param pSearch   Delimiter or other separator for which to search.
     * @param i         Starting position within pData for the search.
     * @return Zero-based index of the first instance of pSearch within pHaystack.
     * -1 if the requested delimiter is not found.
     */
    private int indexOfByte(byte[] pHaystack, byte pSearch, int i) {
        int eLength;

        // Null or empty data, or a start index past the end, returns -1.
        if (pHaystack == null || pHaystack.length == 0) {
            return -1;
        } else if (i >= pHaystack.length) {
            return -1;
        }

        eLength = pHaystack.length;

        for (int e = i; e < eLength; e++) {
            if (pHaystack[e] == pSearch) {
                return e;
            }
        }

        return -1;
    }

    /**
     * Returns the positive commit acknowledgement block, which includes an EOL character.
     * @return Byte array containing the bytes required for an acknowledgment.
     */
    private byte[] getAckBytes() {
        // The block is rebuilt from the component's current settings on every call.
        return new byte[]{component.getStartBlock(), component.getAckByte(), component.getEndBlock(), component.getEol()};
    }

    /**
     * Returns the negative commit acknowledgement block, which includes an EOL character.
     * @return Byte array containing the bytes required for an acknowledgement rejection.
     */
    private byte[] getNakBytes() {
        return new byte[]{component.getStartBlock(), component.getNakByte(), component.getEndBlock(), component.getEol()};
    }
}
