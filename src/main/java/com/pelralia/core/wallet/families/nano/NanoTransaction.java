package com.pelralia.core.wallet.families.nano;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.wallet.AbstractTransaction;

import org.bitcoinj.core.Sha256Hash;

/** A Nano block of the account's history, or a state block being built (rawTransaction). */
public class NanoTransaction extends AbstractTransaction {
    public byte[] rawTransaction;
    /** The block's hash once the node has taken it. */
    public String fullHash;
    private final String txid;

    public NanoTransaction(CoinType type, String txid, int height, int depth, String from, String to,
                           String amount, long fee, long time) {
        this.txid = txid;
        setDepthInBlocks(depth);
        setAppearedAtChainHeight(height);
    }

    @Override
    public Sha256Hash getHash() {
        // Lower-cased because bitcoinj decodes only lower-case hex; a txid that is not 64 hex
        // digits throws here, while getHashAsString returns it unchanged.
        return new Sha256Hash(txid.toLowerCase());
    }

    @Override
    public String getHashAsString() {
        return txid;
    }
}
