/*
 * Builds the raw block for a Nano send in two steps. createTransaction makes tx with the sender,
 * the destination and the amount text. buildTransaction then encodes the state block into
 * tx.rawTransaction, so it has to come second.
 */
package com.pelralia.core.wallet.families.nano;

import com.pelralia.core.coins.Value;
import com.pelralia.core.crypto.dict;
import com.pelralia.core.crypto.transaction;
import com.pelralia.core.wallet.NanoFamilyWallet;
import com.pelralia.core.wallet.SendRequest;
import com.rotilho.jnano.commons.NanoAccounts;
import com.rotilho.jnano.commons.NanoHelper;

import java.math.BigInteger;

/** A Nano send: a state block that lowers the balance, linked to the destination's public key. */
public class NanoSendRequest extends SendRequest<NanoTransaction> {
    private NanoAddress destination;
    /** Null when the wallet is emptied. */
    private Value amount;

    public static NanoSendRequest to(NanoFamilyWallet from, NanoAddress destination, Value amount) {
        NanoSendRequest request = new NanoSendRequest();
        request.destination = destination;
        request.amount = amount;
        return request;
    }

    public static NanoSendRequest emptyWallet(NanoFamilyWallet from, NanoAddress destination) {
        return to(from, destination, null);
    }

    public void createTransaction(String from) {
        // "all" marks an emptying send; the hash stays empty until it is known.
        tx = new NanoTransaction(destination.getType(), "", 0, 0, from, destination.getAddress(),
                amount == null ? "all" : String.valueOf(amount.value), 0, 0);
    }

    public void buildTransaction(String account, String frontier, BigInteger balance, String representative) {
        dict block = new dict();
        block.put("account", account);
        // A null frontier leaves previous unwritten, so the block encodes as an open block.
        block.put("previous", frontier);
        block.put("representative", representative);
        // Converts 10^-8 units to raw by multiplying by 10^22: 50_000_000 units subtract 5×10^29.
        // Emptying the wallet writes a balance of zero.
        block.put("balance", amount == null ? BigInteger.ZERO
                : balance.subtract(BigInteger.valueOf(amount.value).multiply(BigInteger.TEN.pow(22))));
        // The link is the destination's public key in hex.
        block.put("link", NanoHelper.toHex(NanoAccounts.toPublicKey(destination.getAddress())));
        block.put("work", new byte[8]);
        tx.rawTransaction = transaction.transaction_encode(block, "nano", false);
    }
}
