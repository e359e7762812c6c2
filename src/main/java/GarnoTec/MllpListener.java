package GarnoTec;

/**
 * Receives the events of an MllpComponent. Every method does nothing unless overridden. Events
 * are called on the thread that reads the connection's socket.
 */
public interface MllpListener {
    /**
     * The peer sent a commit acknowledgement block.
     *
     * @param pConnectionId Id of the connection.
     * @param pOk           True for ACK, false for NAK.
     */
    default void onAcknowledged(String pConnectionId, boolean pOk) {
    }

    /**
     * A message begins. The handler may set the connection's output file or stream here.
     *
     * @param pConnectionId Id of the connection.
     */
    default void onReceiveStart(String pConnectionId) {
    }

    /**
     * Part of a message arrived.
     *
     * @param pConnectionId  Id of the connection.
     * @param pBytesReceived Bytes of the message received so far, including pData.
     * @param pData          The part received.
     */
    default void onDataIn(String pConnectionId, long pBytesReceived, byte[] pData) {
    }

    /**
     * The end of a message was reached.
     *
     * @param pConnectionId Id of the connection.
     */
    default void onReceiveEnd(String pConnectionId) {
    }

    /**
     * A message was received (version 2 only). The reply is ACK if pOk[0] is true after the
     * call, NAK otherwise.
     *
     * @param pConnectionId Id of the connection.
     * @param pOk           One element: whether the message was received correctly.
     */
    default void onReceived(String pConnectionId, boolean[] pOk) {
    }

    /**
     * An error occurred. Codes: 671 framing, 672 file closed by a network interruption,
     * 673 receive timeout, 674 read failure, 675 error while handling received data.
     *
     * @param pConnectionId Id of the connection.
     * @param pCode         Error code.
     * @param pText         Error description.
     */
    default void onError(String pConnectionId, int pCode, String pText) {
    }

    /**
     * A log message.
     *
     * @param pConnectionId Id of the connection.
     * @param pLevel        "info" or "debug".
     * @param pMessage      The message.
     */
    default void onLog(String pConnectionId, String pLevel, String pMessage) {
    }
}
