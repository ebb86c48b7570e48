/*
 * Connection type for Ethereum-family accounts; it holds no settings.
 */
package com.pelralia.core.network;

import com.pelralia.core.network.interfaces.BlockchainConnection;
import com.pelralia.core.wallet.families.ethereum.EthTransaction;

public class EthServerClient implements BlockchainConnection<EthTransaction> {
}
