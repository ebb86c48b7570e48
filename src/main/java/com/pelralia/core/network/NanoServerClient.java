/*
 * Connection for a Nano account that keeps the server URL it was given; Example passes the
 * serverurl system property.
 */
package com.pelralia.core.network;

import com.pelralia.core.network.interfaces.BlockchainConnection;
import com.pelralia.core.wallet.families.nano.NanoTransaction;

public class NanoServerClient implements BlockchainConnection<NanoTransaction> {
    private final String url;

    public NanoServerClient(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
