package com.pelralia.core.wallet.families.ethereum;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.Value;
import com.pelralia.core.wallet.AbstractTransaction;

import org.bitcoinj.core.Sha256Hash;
import org.web3j.crypto.RawTransaction;
import org.web3j.utils.Numeric;

/** An Ethereum-family transaction: one of the history, or one being sent (hash set once broadcast). */
public class EthTransaction extends AbstractTransaction {
    public RawTransaction rawTransaction;
    public byte[] signedMessage;
    public String fullHash;
    public String from;
    public String to;
    /** Wei or token base units in the history; units of 10^-8 coin in a send. */
    public String amount;
    private final CoinType type;
    private final long fee;

    public EthTransaction(CoinType type, String hash, int blockNumber, int confirmations, String from, String to,
                          String value, long fee, long timestamp) {
        this.type = type;
        this.fullHash = hash;
        this.from = from;
        this.to = to;
        this.amount = value;
        this.fee = fee;
        // Confirmations become the depth, the block number the height; a new send starts at 0 for
        // both.
        setDepthInBlocks(confirmations);
        setAppearedAtChainHeight(blockNumber);
    }

    @Override
    public Sha256Hash getHash() {
        // Needs fullHash set to 32 bytes of hex, with or without 0x.
        return new Sha256Hash(Numeric.hexStringToByteArray(fullHash));
    }

    @Override
    public String getHashAsString() {
        return fullHash;
    }

    public Value getFee() {
        // The fee as given to the constructor, in this transaction's coin.
        return type.value(fee);
    }
}
