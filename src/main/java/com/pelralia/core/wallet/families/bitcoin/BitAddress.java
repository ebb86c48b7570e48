package com.pelralia.core.wallet.families.bitcoin;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.wallet.AbstractAddress;

import org.bitcoinj.core.Utils;

/** The address of a key by its hash160, shown in hex. */
public class BitAddress extends AbstractAddress {
    private final byte[] hash160;

    public BitAddress(CoinType type, byte[] hash160) {
        // The address text is the hex of hash160.
        super(type, Utils.HEX.encode(hash160));
        this.hash160 = hash160;
    }

    public byte[] getHash160() {
        return hash160;
    }
}
