/*
 * Checked exception that broadcastTxSync declares when a broadcast fails.
 */
package com.pelralia.core.exceptions;

public class TransactionBroadcastException extends Exception {
    public TransactionBroadcastException(String message) {
        super(message);
    }
}
