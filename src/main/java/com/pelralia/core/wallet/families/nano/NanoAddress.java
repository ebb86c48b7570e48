/*
 * Nano address text kept as given; NanoSendRequest reads it for the destination and for the public
 * key it puts in the link.
 */
package com.pelralia.core.wallet.families.nano;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.wallet.AbstractAddress;

public class NanoAddress extends AbstractAddress {
    public NanoAddress(CoinType type, String address) {
        super(type, address);
    }

    public String getAddress() {
        return toString();
    }
}
