package com.pelralia.core.wallet;

import org.spongycastle.crypto.params.KeyParameter;

/** A transaction to be completed, signed and broadcast by an account. */
public class SendRequest<T extends AbstractTransaction> {
    public T tx;
    /**
     * Null for plain keys; must be set before signing when the keys are encrypted.
     */
    public KeyParameter aesKey;
}
