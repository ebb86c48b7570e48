/*
 * Shared state of accounts: the coin, an id and a ReentrantLock that subclasses can take; the
 * WalletAccount methods are left to the subclasses.
 */
package com.pelralia.core.wallet;

import com.pelralia.core.coins.CoinType;

import java.util.concurrent.locks.ReentrantLock;

public abstract class AbstractWallet<T extends AbstractTransaction, A extends AbstractAddress> implements WalletAccount<T, A> {
    protected final CoinType type;
    protected final String id;
    protected final ReentrantLock lock = new ReentrantLock();

    public AbstractWallet(CoinType type, String id) {
        this.type = type;
        this.id = id;
    }

    public CoinType getCoinType() {
        return type;
    }
}
