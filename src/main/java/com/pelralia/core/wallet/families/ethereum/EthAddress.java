/*
 * Ethereum address text kept as given; getAddress returns it, and EthSendRequest puts it into from
 * and to.
 */
package com.pelralia.core.wallet.families.ethereum;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.wallet.AbstractAddress;

public class EthAddress extends AbstractAddress {
    public EthAddress(CoinType type, String address) {
        super(type, address);
    }

    public String getAddress() {
        return toString();
    }
}
