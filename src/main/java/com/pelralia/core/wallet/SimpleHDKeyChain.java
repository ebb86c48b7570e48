/*
 * Derives and finds an account's external receive keys under the path root/0/i. Every lookup calls
 * maybeLookAhead first, so the derived list reaches LOOKAHEAD_SIZE keys past the issued count
 * before it is searched. markPubHashAsUsed raises that count, which widens the window. toEncrypted
 * and toDecrypted return a new chain with a converted root and the same issued count, leaving this
 * one unchanged.
 */
package com.pelralia.core.wallet;

import com.google.protobuf.ByteString;
import com.pelralia.core.protos.Protos;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.EncryptedData;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypter;
import org.spongycastle.crypto.params.KeyParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The keys of an account: the master key the account derives its paths from, kept as given
 * (plain or encrypted), and a look-ahead of external keys root/0/i.
 */
public class SimpleHDKeyChain {
    /**
     * How many keys beyond the last issued one are derived and searched.
     */
    private static final int LOOKAHEAD_SIZE = 20;

    private final DeterministicKey rootKey;
    private final KeyCrypter keyCrypter;
    private final List<DeterministicKey> externalKeys = new ArrayList<>();
    /**
     * Keys 0 up to this count minus one count as handed out; the look-ahead window starts here.
     */
    private int issuedExternalKeys;

    public SimpleHDKeyChain(DeterministicKey rootKey, KeyCrypter keyCrypter, KeyParameter aesKey) {
        this.rootKey = rootKey;
        this.keyCrypter = keyCrypter;
    }

    public DeterministicKey getRootKey() {
        return rootKey;
    }

    public boolean isEncrypted() {
        return rootKey.isEncrypted();
    }

    public KeyCrypter getKeyCrypter() {
        return keyCrypter;
    }

    /**
     * The new chain starts with no derived keys and derives them again on its first lookup.
     */
    public SimpleHDKeyChain toEncrypted(KeyCrypter keyCrypter, KeyParameter aesKey) {
        return withIssuedKeys(new SimpleHDKeyChain(rootKey.encrypt(keyCrypter, aesKey, null), keyCrypter, aesKey));
    }

    /** Fails with a KeyCrypterException when the AES key is wrong. */
    public SimpleHDKeyChain toDecrypted(KeyParameter aesKey) {
        return withIssuedKeys(new SimpleHDKeyChain(rootKey.decrypt(aesKey), null, null));
    }

    private SimpleHDKeyChain withIssuedKeys(SimpleHDKeyChain chain) {
        chain.issuedExternalKeys = issuedExternalKeys;
        return chain;
    }

    public DeterministicKey getWatchingKey() {
        return rootKey.getPubOnly();
    }

    /**
     * num() drops the hardened bit, so a root ending in 0' gives 0.
     */
    public int getAccountIndex() {
        return rootKey.getChildNumber().num();
    }

    public int getNumIssuedExternalKeys() {
        return issuedExternalKeys;
    }

    public void maybeLookAhead() {
        // Only the missing tail is derived, appended in index order, so list position i always
        // holds child i.
        if (externalKeys.size() >= issuedExternalKeys + LOOKAHEAD_SIZE) return;
        // The external branch root/0 is derived once per call, and each key i is then its child.
        DeterministicKey external = HDKeyDerivation.deriveChildKey(rootKey, ChildNumber.ZERO);
        while (externalKeys.size() < issuedExternalKeys + LOOKAHEAD_SIZE) {
            externalKeys.add(HDKeyDerivation.deriveChildKey(external, externalKeys.size()));
        }
    }

    /**
     * Returns -1 when no key inside the window matches.
     */
    private int indexOfPubHash(byte[] pubkeyHash) {
        maybeLookAhead();
        for (int i = 0; i < externalKeys.size(); i++) {
            if (Arrays.equals(externalKeys.get(i).getPubKeyHash(), pubkeyHash)) return i;
        }
        return -1;
    }

    public ECKey findKeyFromPubHash(byte[] pubkeyHash) {
        int i = indexOfPubHash(pubkeyHash);
        return i < 0 ? null : externalKeys.get(i);
    }

    public ECKey findKeyFromPubKey(byte[] pubkey) {
        maybeLookAhead();
        for (DeterministicKey key : externalKeys) {
            if (Arrays.equals(key.getPubKey(), pubkey)) return key;
        }
        return null;
    }

    public void markPubHashAsUsed(byte[] pubkeyHash) {
        int i = indexOfPubHash(pubkeyHash);
        // The count only rises: a match below it, or no match (-1), leaves it unchanged. With a
        // count of 0, a match at index 5 sets it to 6 and extends the keys to index 25.
        if (i >= issuedExternalKeys) {
            issuedExternalKeys = i + 1;
            maybeLookAhead();
        }
    }

    /** The root and each derived key, private parts plain or encrypted as held; keys derived from an encrypted root hold none. */
    public List<Protos.Key> toProtobuf() {
        // The root comes first, then the derived keys in index order; only keys derived so far are
        // written, because this does not call maybeLookAhead.
        List<DeterministicKey> all = new ArrayList<>();
        all.add(rootKey);
        all.addAll(externalKeys);
        List<Protos.Key> keys = new ArrayList<>();
        for (DeterministicKey key : all) {
            Protos.Key.Builder proto = Protos.Key.newBuilder()
                    .setPublicKey(ByteString.copyFrom(key.getPubKey()))
                    .setChainCode(ByteString.copyFrom(key.getChainCode()));
            // child.i() keeps the hardened bit, unlike num().
            for (ChildNumber child : key.getPath()) proto.addPath(child.i());
            EncryptedData data = key.getEncryptedPrivateKey();
            // An encrypted private key takes precedence; a key with no private part gets none
            // written.
            if (data != null) {
                proto.setEncryptedPrivateKey(ByteString.copyFrom(data.encryptedBytes))
                        .setInitialisationVector(ByteString.copyFrom(data.initialisationVector));
            } else if (key.hasPrivKey()) {
                proto.setSecretBytes(ByteString.copyFrom(key.getPrivKeyBytes()));
            }
            keys.add(proto.build());
        }
        return keys;
    }
}
