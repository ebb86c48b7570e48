package com.pelralia.core.crypto;

import com.rotilho.jnano.commons.NanoAccounts;
import com.rotilho.jnano.commons.NanoBaseAccountType;
import com.rotilho.jnano.commons.NanoHelper;
import com.rotilho.jnano.commons.NanoKeys;

import java.math.BigInteger;

/** Nano keys and addresses (ed25519-blake2b, by jnano-commons). Only coin "nano" on its main net is served. */
public class wallet {
    /** The 32-byte private key as 64 hex digits. */
    public static String privatekey_encode(BigInteger privateKey, boolean compressed, String coin, boolean testnet) {
        // Zero-padded to 64 hex digits: 255 gives 62 zeros, then ff.
        return String.format("%064x", privateKey);
    }

    public static String publickey_from_privatekey(String privateKey, String coin, boolean testnet) {
        return NanoHelper.toHex(NanoKeys.createPublicKey(NanoHelper.toByteArray(privateKey)));
    }

    public static String address_from_publickey(String publicKey, String coin, boolean testnet) {
        // Always an account with the nano_ prefix, whatever coin is passed.
        return NanoAccounts.createAccount(NanoBaseAccountType.NANO, NanoHelper.toByteArray(publicKey));
    }
}
