package com.pelralia.core.coins;

import java.math.BigDecimal;

/** An amount of a coin, in units of 10^-8 coin. */
public class Value {
    public final CoinType type;
    public final long value;

    public Value(CoinType type, long value) {
        this.type = type;
        this.value = value;
    }

    @Override
    public String toString() {
        // Scale 8 puts the point eight digits in: 150000000 prints as 1.50000000.
        return BigDecimal.valueOf(value, 8).toPlainString() + " " + type.getSymbol();
    }
}
