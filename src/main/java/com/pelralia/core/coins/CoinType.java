/*
 * Names a coin by id, display name and symbol, and makes Value amounts of it; EthFamily adds a
 * contract address.
 */
package com.pelralia.core.coins;

/** A coin an account holds. Amounts count in units of 10^-8 coin. */
public class CoinType {
    private final String id;
    private final String name;
    private final String symbol;

    public CoinType(String id, String name, String symbol) {
        this.id = id;
        this.name = name;
        this.symbol = symbol;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSymbol() {
        return symbol;
    }

    /**
     * Keeps the units as given; value(50_000_000) prints as "0.50000000" followed by the symbol.
     */
    public Value value(long units) {
        return new Value(this, units);
    }
}
