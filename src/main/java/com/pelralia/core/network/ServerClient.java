/*
 * Holds the history entry type that onTransactionHistory receives; the type declares no fields.
 */
package com.pelralia.core.network;

public interface ServerClient {
    class HistoryTx {
    }
}
