/*
 * Declares what an account of any coin offers: balance, addresses, history, key encryption,
 * listeners, connection state and sending. As a KeyBag, it is also asked for keys by public key or
 * hash. Example sends by calling getSendToRequest, completeTransaction, then setting aesKey on the
 * request, signTransaction and broadcastTxSync, in that order.
 */
package com.pelralia.core.wallet;

import com.pelralia.core.coins.Value;
import com.pelralia.core.exceptions.TransactionBroadcastException;

import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.wallet.KeyBag;
import org.spongycastle.crypto.params.KeyParameter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/** An account of one coin in the wallet. */
public interface WalletAccount<T extends AbstractTransaction, A extends AbstractAddress> extends KeyBag {
    /**
     * Thrown by the steps that build, complete or sign a request.
     */
    class WalletAccountException extends Exception {
        public WalletAccountException(String message) {
            super(message);
        }
    }

    Value getBalance();

    SendRequest getSendToRequest(AbstractAddress destination, Value amount) throws WalletAccountException;

    /**
     * Asks for a request that sends the whole balance rather than a chosen amount.
     */
    SendRequest getEmptyWalletRequest(AbstractAddress destination) throws WalletAccountException;

    void completeTransaction(SendRequest request) throws WalletAccountException;

    void signTransaction(SendRequest request) throws WalletAccountException;

    /**
     * Example treats false as a refusal and stops.
     */
    boolean broadcastTxSync(AbstractTransaction tx) throws TransactionBroadcastException;

    void signMessage(SignedMessage unsignedMessage, KeyParameter aesKey);

    void verifyMessage(SignedMessage signedMessage);

    /**
     * Keyed by transaction hash.
     */
    Map<Sha256Hash, T> getTransactions();

    /**
     * Example looks a send up here by the hex hash string it got after broadcast.
     */
    T getTransaction(String txId);

    A getChangeAddress();

    A getReceiveAddress();

    A getReceiveAddress(boolean addOnEmpty);

    A getRefundAddress(boolean addOnEmpty);

    List<AbstractAddress> getActiveAddresses();

    boolean isAddressMine(AbstractAddress address);

    void markAddressAsUsed(AbstractAddress address);

    boolean hasUsedAddresses();

    boolean canCreateNewAddresses();

    void maybeInitializeAllKeys();

    String getPublicKeySerialized();

    boolean isEncryptable();

    boolean isEncrypted();

    KeyCrypter getKeyCrypter();

    void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey);

    void addEventListener(WalletAccountEventListener listener);

    void addEventListener(WalletAccountEventListener listener, Executor executor);

    boolean removeEventListener(WalletAccountEventListener listener);

    void refresh();

    boolean isNew();

    boolean isLoading();

    boolean isConnected();

    void disconnect();

    void walletSaveNow();
}
