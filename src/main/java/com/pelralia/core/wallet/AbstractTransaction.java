/*
 * Base of the transaction types: each subtype supplies its own hash, while this class keeps the
 * confirmation depth and the height of first appearance. Both stay zero until set; EthTransaction
 * sets them in its constructor.
 */
package com.pelralia.core.wallet;

import org.bitcoinj.core.Sha256Hash;

public abstract class AbstractTransaction {
    private int depthInBlocks;
    private int appearedAtChainHeight;

    public abstract Sha256Hash getHash();

    public abstract String getHashAsString();

    public int getDepthInBlocks() {
        return depthInBlocks;
    }

    public void setDepthInBlocks(int depthInBlocks) {
        this.depthInBlocks = depthInBlocks;
    }

    public int getAppearedAtChainHeight() {
        return appearedAtChainHeight;
    }

    public void setAppearedAtChainHeight(int appearedAtChainHeight) {
        this.appearedAtChainHeight = appearedAtChainHeight;
    }
}
