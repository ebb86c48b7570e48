/*
 * Moves a Nano state block between a dict keyed by field name and its fixed 216-byte raw form, and
 * signs that raw form. transaction_encode writes each field at its offset and leaves the signature
 * zero. transaction_sign hashes the first five fields and writes the signature into a copy, and
 * transaction_decode reads every field back into a dict.
 */
package com.pelralia.core.crypto;

import com.rotilho.jnano.commons.NanoAccounts;
import com.rotilho.jnano.commons.NanoBlocks;
import com.rotilho.jnano.commons.NanoHelper;
import com.rotilho.jnano.commons.NanoSignatures;

import org.bitcoinj.core.Utils;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Nano state blocks, raw in their wire order: account, previous, representative, balance, link,
 * signature, work. Only coin "nano" on its main net is served.
 */
public class transaction {
    /**
     * Field widths are 32, 32, 32, 16, 32, 64 and 8 bytes, which sum to SIZE.
     */
    private static final int ACCOUNT = 0, PREVIOUS = 32, REPRESENTATIVE = 64, BALANCE = 96, LINK = 112,
            SIGNATURE = 144, WORK = 208, SIZE = 216;

    /** A block without "previous" is an open block: previous stays zero. */
    public static byte[] transaction_encode(dict block, String coin, boolean testnet) {
        // The buffer starts zero-filled, so an omitted previous and the unsigned signature both
        // read as zeros.
        byte[] raw = new byte[SIZE];
        put(raw, ACCOUNT, NanoAccounts.toPublicKey((String) block.get("account")));
        if (block.get("previous") != null) put(raw, PREVIOUS, NanoHelper.toByteArray((String) block.get("previous")));
        put(raw, REPRESENTATIVE, NanoAccounts.toPublicKey((String) block.get("representative")));
        // The balance is written as 16 big-endian bytes.
        put(raw, BALANCE, Utils.bigIntegerToBytes((BigInteger) block.get("balance"), 16));
        put(raw, LINK, NanoHelper.toByteArray((String) block.get("link")));
        // work must be at most 8 bytes long, or the copy runs past the buffer.
        put(raw, WORK, (byte[]) block.get("work"));
        return raw;
    }

    /** The block with its signature over the state-block hash. */
    public static byte[] transaction_sign(byte[] raw, String privateKey, String coin, boolean testnet) {
        // The hash covers account through link; signature and work lie outside it.
        byte[] hash = NanoBlocks.hashStateBlock(part(raw, ACCOUNT, PREVIOUS), part(raw, PREVIOUS, REPRESENTATIVE),
                part(raw, REPRESENTATIVE, BALANCE), part(raw, BALANCE, LINK), part(raw, LINK, SIGNATURE));
        // The input is copied, so the caller's unsigned block stays as it was.
        byte[] signed = raw.clone();
        put(signed, SIGNATURE, NanoSignatures.sign(NanoHelper.toByteArray(privateKey), hash));
        return signed;
    }

    public static dict transaction_decode(byte[] raw, String coin, boolean testnet) {
        dict block = new dict();
        block.put("account", NanoAccounts.createAccount(part(raw, ACCOUNT, PREVIOUS)));
        // An open block's previous comes back as 64 zero hex digits, not absent.
        block.put("previous", NanoHelper.toHex(part(raw, PREVIOUS, REPRESENTATIVE)));
        block.put("representative", NanoAccounts.createAccount(part(raw, REPRESENTATIVE, BALANCE)));
        // Signum 1 reads the 16 bytes as an unsigned balance.
        block.put("balance", new BigInteger(1, part(raw, BALANCE, LINK)));
        block.put("link", NanoHelper.toHex(part(raw, LINK, SIGNATURE)));
        block.put("signature", part(raw, SIGNATURE, WORK));
        block.put("work", part(raw, WORK, SIZE));
        return block;
    }

    private static void put(byte[] raw, int offset, byte[] field) {
        // System.arraycopy throws IndexOutOfBoundsException when the field does not fit after the
        // offset.
        System.arraycopy(field, 0, raw, offset, field.length);
    }

    private static byte[] part(byte[] raw, int from, int to) {
        return Arrays.copyOfRange(raw, from, to);
    }
}
