package com.pelralia.core.util;

import com.pelralia.core.coins.CoinType;

import org.bitcoinj.core.Sha256Hash;

import java.nio.charset.StandardCharsets;

public class KeyUtils {
    /** An id for an account: hex SHA-256 of the coin id and the public key. */
    public static String getPublicKeyId(CoinType type, byte[] pubKey) {
        // The coin id comes first, so the same key gives a different id for each coin.
        byte[] id = type.getId().getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[id.length + pubKey.length];
        System.arraycopy(id, 0, data, 0, id.length);
        System.arraycopy(pubKey, 0, data, id.length, pubKey.length);
        return Sha256Hash.create(data).toString();
    }
}
