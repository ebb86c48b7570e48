/*
 * Callbacks an account takes from its coin's connection: new and updated blocks, connecting and
 * disconnecting, an address's status and history, and each transaction's updates and broadcast
 * outcome. Example calls onConnection itself on every account before reading anything.
 */
package com.pelralia.core.network.interfaces;

import com.pelralia.core.network.AddressStatus;
import com.pelralia.core.network.BlockHeader;
import com.pelralia.core.network.ServerClient;

import java.util.List;

public interface TransactionEventListener<T> {
    void onNewBlock(BlockHeader blockHeader);

    void onBlockUpdate(BlockHeader blockHeader);

    void onConnection(BlockchainConnection blockchainConnection);

    void onDisconnect();

    void onAddressStatusUpdate(AddressStatus addressStatus);

    void onTransactionHistory(AddressStatus addressStatus, List<ServerClient.HistoryTx> txs);

    void onTransactionUpdate(T tx);

    void onTransactionBroadcast(T tx);

    void onTransactionBroadcastError(T tx);
}
