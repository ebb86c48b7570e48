/*
 * Listener type that addEventListener accepts; it declares no callbacks.
 */
package com.pelralia.core.wallet;

public interface WalletAccountEventListener {
}
