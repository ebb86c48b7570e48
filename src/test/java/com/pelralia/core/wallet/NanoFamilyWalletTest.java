package com.pelralia.core.wallet;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.families.EthFamily;
import com.pelralia.core.crypto.dict;
import com.pelralia.core.crypto.transaction;
import com.pelralia.core.exceptions.TransactionBroadcastException;
import com.pelralia.core.wallet.families.ethereum.EthAddress;
import com.pelralia.core.wallet.families.ethereum.EthTransaction;
import com.rotilho.jnano.commons.NanoAccounts;
import com.rotilho.jnano.commons.NanoBlocks;
import com.rotilho.jnano.commons.NanoHelper;
import com.rotilho.jnano.commons.NanoKeys;
import com.rotilho.jnano.commons.NanoSignatures;

import org.bitcoinj.crypto.HDKeyDerivation;
import org.junit.Test;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.utils.Numeric;

import java.math.BigInteger;

import static org.junit.Assert.*;

public class NanoFamilyWalletTest {
    static final CoinType NANO = new CoinType("nano.main", "Nano", "NANO");

    @Test
    public void opensAccountAndSignsStateBlocks() {
        // m/44'/165'/0'/0' derived by web3j, keys and address by jnano
        Bip32ECKeyPair key = Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(EthWalletPocketHDTest.SEED),
                new int[]{44 | Bip32ECKeyPair.HARDENED_BIT, 165 | Bip32ECKeyPair.HARDENED_BIT, Bip32ECKeyPair.HARDENED_BIT, Bip32ECKeyPair.HARDENED_BIT});
        byte[] publicKey = NanoKeys.createPublicKey(Numeric.toBytesPadded(key.getPrivateKey(), 32));
        String expected = NanoAccounts.createAccount(publicKey);

        NanoFamilyWallet account = new NanoFamilyWallet(EthWalletPocketHDTest.master(), NANO, null, null);
        assertEquals(expected, account.getReceiveAddress().getAddress());
        assertTrue(expected.startsWith("nano_"));

        String link = "0A".repeat(32);
        dict block = new dict();
        block.put("account", expected);
        block.put("previous", "1F".repeat(32));
        block.put("representative", expected);
        block.put("balance", new BigInteger("1000000000000000000000000000000"));
        block.put("link", link);
        block.put("work", new byte[8]);
        byte[] raw = transaction.transaction_sign(transaction.transaction_encode(block, "nano", false),
                account.getLastBlockSeenHash(), "nano", false);
        dict decoded = transaction.transaction_decode(raw, "nano", false);
        for (String field : new String[]{"account", "previous", "representative", "balance", "link"}) {
            assertEquals(block.get(field), decoded.get(field));
        }
        byte[] hash = NanoBlocks.hashStateBlock(publicKey, NanoHelper.toByteArray("1F".repeat(32)), publicKey,
                NanoHelper.toByteArray(String.format("%032X", block.get("balance"))), NanoHelper.toByteArray(link));
        assertTrue(NanoSignatures.isValid(publicKey, hash, (byte[]) decoded.get("signature")));

        block.remove("previous");
        assertEquals("0".repeat(64), transaction.transaction_decode(transaction.transaction_encode(block, "nano", false), "nano", false).get("previous"));
    }

    @Test
    public void refusesOtherFamilies() throws Exception {
        NanoFamilyWallet account = new NanoFamilyWallet(EthWalletPocketHDTest.master(), NANO, null, null);
        EthFamily eth = EthWalletPocketHDTest.ETH;
        try {
            account.getEmptyWalletRequest(new EthAddress(eth, "0x1"));
            fail();
        } catch (WalletAccount.WalletAccountException expected) {
        }
        try {
            account.signTransaction(new SendRequest<>());
            fail();
        } catch (WalletAccount.WalletAccountException expected) {
        }
        try {
            account.broadcastTxSync(new EthTransaction(eth, null, 0, 0, "", "", "", 0, 0));
            fail();
        } catch (TransactionBroadcastException expected) {
        }
    }
}
