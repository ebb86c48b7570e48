package com.pelralia.core.coins.families;

import com.pelralia.core.coins.CoinType;

/** Ether ("eth.main"), the Rowan token ("rowan.main") or an ERC-20 token, with its contract. */
public class EthFamily extends CoinType {
    /**
     * Null for ether itself, which has no contract.
     */
    public String contract_address;

    public EthFamily(String id, String name, String symbol, String contract_address) {
        super(id, name, symbol);
        this.contract_address = contract_address;
    }
}
