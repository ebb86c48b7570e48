/*
 * Carries one block's chain height to the block listeners.
 */
package com.pelralia.core.network;

public class BlockHeader {
    private final int blockHeight;

    public BlockHeader(int blockHeight) {
        this.blockHeight = blockHeight;
    }

    public int getBlockHeight() {
        return blockHeight;
    }
}
