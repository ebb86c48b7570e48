package com.pelralia.core.wallet;

import com.pelralia.core.coins.CoinType;

/** An address of a coin; its toString() is the address text. */
public abstract class AbstractAddress {
    private final CoinType type;
    /**
     * The address text as given; its format is not checked here.
     */
    private final String address;

    protected AbstractAddress(CoinType type, String address) {
        this.type = type;
        this.address = address;
    }

    public CoinType getType() {
        return type;
    }

    @Override
    public String toString() {
        return address;
    }
}
