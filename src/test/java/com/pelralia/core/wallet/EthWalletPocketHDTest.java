package com.pelralia.core.wallet;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.families.EthFamily;
import com.pelralia.core.exceptions.TransactionBroadcastException;
import com.pelralia.core.wallet.families.bitcoin.BitAddress;
import com.pelralia.core.wallet.families.ethereum.EthTransaction;
import com.pelralia.core.wallet.families.nano.NanoAddress;
import com.pelralia.core.wallet.families.nano.NanoTransaction;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.junit.Test;
import org.spongycastle.crypto.params.KeyParameter;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.Keys;

import static org.junit.Assert.*;

public class EthWalletPocketHDTest {
    static final byte[] SEED = Utils.HEX.decode("000102030405060708090a0b0c0d0e0f");
    static final EthFamily ETH = new EthFamily("eth.main", "Ethereum", "ETH", null);

    static DeterministicKey master() {
        return HDKeyDerivation.createMasterPrivateKey(SEED);
    }

    @Test
    public void opensAccountAtBip44PathPlainOrEncrypted() {
        // m/44'/60'/0'/0 derived by web3j, not by the code under test
        Bip32ECKeyPair key = Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(SEED),
                new int[]{44 | Bip32ECKeyPair.HARDENED_BIT, 60 | Bip32ECKeyPair.HARDENED_BIT, Bip32ECKeyPair.HARDENED_BIT, 0});
        String expected = Keys.toChecksumAddress(Keys.getAddress(key));

        EthWalletPocketHD plain = new EthWalletPocketHD(master(), ETH, null, null);
        assertEquals(expected, plain.getReceiveAddress().getAddress());

        KeyCrypterScrypt crypter = new KeyCrypterScrypt();
        KeyParameter aesKey = crypter.deriveKey("secret");
        EthWalletPocketHD encrypted = new EthWalletPocketHD(master().encrypt(crypter, aesKey, null), ETH, crypter, aesKey);
        assertEquals(expected, encrypted.getAddress().getAddress());
        assertTrue(encrypted.isAddressMine(plain.getChangeAddress()));
    }

    @Test
    public void checksumsAddressesAsEip55() {
        for (String address : new String[]{"0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed",
                "0xfB6916095ca1df60bB79Ce92cE3Ea74c37c5d359", "0xD1220A0cf47c7B9Be7A2E6BA89F429762e7b9aDb"}) {
            assertEquals(address, EthWalletPocketHD.toChecksumAddress(address.toLowerCase()));
        }
    }

    @Test
    public void encryptedKeysNeedTheRightAesKey() {
        EthWalletPocketHD account = new EthWalletPocketHD(master(), ETH, null, null);
        assertFalse(account.isEncrypted());
        KeyCrypterScrypt crypter = new KeyCrypterScrypt();
        account.encrypt(crypter, crypter.deriveKey("secret"));
        assertTrue(account.isEncrypted());
        assertSame(crypter, account.getKeyCrypter());
        try {
            account.keys.toDecrypted(crypter.deriveKey("wrong"));
            fail("decrypted with a wrong key");
        } catch (KeyCrypterException expected) {
        }
        assertEquals(master().getPrivKey(), account.keys.toDecrypted(crypter.deriveKey("secret")).getRootKey().getPrivKey());
    }

    @Test
    public void keepsTransactionsAndUsedAddresses() {
        EthWalletPocketHD account = new EthWalletPocketHD(master(), ETH, null, null);
        String hash = "0x" + "ab".repeat(32);
        account.onTransactionUpdate(new EthTransaction(ETH, hash, 5, 1, "0x1", "0x2", "10", 0, 0));
        account.onTransactionUpdate(new EthTransaction(ETH, hash, 5, 3, "0x1", "0x2", "10", 0, 0));
        assertEquals(1, account.getTransactions().size());
        assertEquals(3, account.getTransaction(hash).getDepthInBlocks());
        account.refresh();
        assertTrue(account.getTransactions().isEmpty());

        assertFalse(account.hasUsedAddresses());
        ECKey lookAhead = HDKeyDerivation.deriveChildKey(HDKeyDerivation.deriveChildKey(master(), 0), 3);
        assertNotNull(account.findKeyFromPubKey(lookAhead.getPubKey()));
        account.markAddressAsUsed(new BitAddress(ETH, lookAhead.getPubKeyHash()));
        assertTrue(account.hasUsedAddresses());
        assertEquals(4, account.getNumberIssuedReceiveAddresses());
    }

    @Test
    public void refusesOtherFamilies() throws Exception {
        EthWalletPocketHD account = new EthWalletPocketHD(master(), ETH, null, null);
        CoinType nano = new CoinType("nano.main", "Nano", "NANO");
        NanoAddress other = new NanoAddress(nano, "nano_1");
        try {
            account.getSendToRequest(other, nano.value(1));
            fail();
        } catch (WalletAccount.WalletAccountException expected) {
        }
        try {
            account.completeTransaction(new SendRequest<>());
            fail();
        } catch (WalletAccount.WalletAccountException expected) {
        }
        try {
            account.broadcastTxSync(new NanoTransaction(nano, "", 0, 0, "", "", "", 0, 0));
            fail();
        } catch (TransactionBroadcastException expected) {
        }
    }
}
