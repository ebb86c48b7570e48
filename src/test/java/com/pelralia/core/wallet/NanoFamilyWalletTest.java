/*
 * Tests NanoFamilyWallet against the in-memory Nano ledger of the same Stubs object that
 * EthWalletPocketHDTest starts, reusing its seed, key helpers and polling. One test checks key
 * derivation and state-block encoding, decoding and signing against jnano. The others fund
 * accounts from the ledger, wait for the wallet to receive the funds, then send, empty the wallet,
 * or see a broadcast refused. Each test uses its own master(n) with n from 11 to 16, so no two
 * tests share an account. All sends go to the one DESTINATION account, so amounts there are
 * checked as differences from the value read before sending.
 */
package com.pelralia.core.wallet;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.families.EthFamily;
import com.pelralia.core.crypto.dict;
import com.pelralia.core.crypto.transaction;
import com.pelralia.core.exceptions.TransactionBroadcastException;
import com.pelralia.core.wallet.families.ethereum.EthAddress;
import com.pelralia.core.wallet.families.ethereum.EthTransaction;
import com.pelralia.core.wallet.families.nano.NanoAddress;
import com.pelralia.core.wallet.families.nano.NanoTransaction;
import com.rotilho.jnano.commons.NanoAccounts;
import com.rotilho.jnano.commons.NanoBlocks;
import com.rotilho.jnano.commons.NanoHelper;
import com.rotilho.jnano.commons.NanoKeys;
import com.rotilho.jnano.commons.NanoSignatures;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.crypto.params.KeyParameter;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.utils.Numeric;

import java.math.BigInteger;

import static com.pelralia.core.wallet.EthWalletPocketHDTest.await;
import static com.pelralia.core.wallet.EthWalletPocketHDTest.master;
import static com.pelralia.core.wallet.EthWalletPocketHDTest.send;
import static com.pelralia.core.wallet.EthWalletPocketHDTest.stubs;
import static org.junit.Assert.*;

public class NanoFamilyWalletTest {
    static final CoinType NANO = new CoinType("nano.main", "Nano", "NANO");
    /**
     * One Nano in raw. The tests show an account reporting it as 100_000_000 units, so one unit is
     * 10^22 raw.
     */
    static final BigInteger ONE_NANO = BigInteger.TEN.pow(30);
    static final NanoAddress DESTINATION = new NanoAddress(NANO, NanoAccounts.createAccount(new byte[32]));

    @BeforeClass
    public static void startStubs() throws Exception {
        EthWalletPocketHDTest.startStubs();
    }

    @AfterClass
    public static void stopStubs() {
        EthWalletPocketHDTest.stopStubs();
    }

    /** Funds the account from the stand-in's genesis and waits until the account has received it and sees no pending funds. */
    static void receive(NanoFamilyWallet account, BigInteger raw) throws InterruptedException {
        String address = account.getAddress().getAddress();
        BigInteger expected = stubs.nano.balance(address).add(raw);
        stubs.nano.fund(address, raw);
        await(() -> account.getBalance() != null && expected.equals(account.balanceS) && account.balancepending.signum() == 0);
    }

    @Test
    public void opensAccountAndSignsStateBlocks() {
        // m/44'/165'/0'/0' derived by web3j, keys and address by jnano
        Bip32ECKeyPair key = Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(EthWalletPocketHDTest.SEED),
                new int[]{44 | Bip32ECKeyPair.HARDENED_BIT, 165 | Bip32ECKeyPair.HARDENED_BIT, Bip32ECKeyPair.HARDENED_BIT, Bip32ECKeyPair.HARDENED_BIT});
        // web3j gives the private key as a BigInteger. It is padded to 32 bytes before jnano
        // derives the public key from it.
        byte[] publicKey = NanoKeys.createPublicKey(Numeric.toBytesPadded(key.getPrivateKey(), 32));
        String expected = NanoAccounts.createAccount(publicKey);

        NanoFamilyWallet account = new NanoFamilyWallet(master(), NANO, null, null);
        assertEquals(expected, account.getReceiveAddress().getAddress());
        assertTrue(expected.startsWith("nano_"));

        // A state block built by hand. Its balance of 10^30 raw is one Nano, and its work is 8
        // zero bytes.
        String link = "0A".repeat(32);
        dict block = new dict();
        block.put("account", expected);
        block.put("previous", "1F".repeat(32));
        block.put("representative", expected);
        block.put("balance", new BigInteger("1000000000000000000000000000000"));
        block.put("link", link);
        block.put("work", new byte[8]);
        // The private key is passed as 64 hex digits. %064x keeps the leading zeros a short
        // BigInteger would lose.
        byte[] raw = transaction.transaction_sign(transaction.transaction_encode(block, "nano", false),
                String.format("%064x", key.getPrivateKey()), "nano", false);
        dict decoded = transaction.transaction_decode(raw, "nano", false);
        for (String field : new String[]{"account", "previous", "representative", "balance", "link"}) {
            assertEquals(block.get(field), decoded.get(field));
        }
        // The hash is computed by jnano, not by the code under test. The account and the
        // representative are both this public key, and the balance is written as 32 hex digits,
        // which is 16 bytes. The decoded signature must verify against this hash.
        byte[] hash = NanoBlocks.hashStateBlock(publicKey, NanoHelper.toByteArray("1F".repeat(32)), publicKey,
                NanoHelper.toByteArray(String.format("%032X", block.get("balance"))), NanoHelper.toByteArray(link));
        assertTrue(NanoSignatures.isValid(publicKey, hash, (byte[]) decoded.get("signature")));

        block.remove("previous");
        // A block with no previous is encoded with 64 zero digits in that field.
        assertEquals("0".repeat(64), transaction.transaction_decode(transaction.transaction_encode(block, "nano", false), "nano", false).get("previous"));
    }

    @Test
    public void refusesOtherFamilies() throws Exception {
        NanoFamilyWallet account = new NanoFamilyWallet(master(), NANO, null, null);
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

    @Test
    public void receivesWithOpenThenReceiveBlocks() throws Exception {
        NanoFamilyWallet account = new NanoFamilyWallet(master(11), NANO, null, null);
        // neither another account nor the caller's last seen block changes the key it signs with
        new NanoFamilyWallet(master(15), NANO, null, null);
        // Two Nano arrive at an account the ledger does not yet know.
        receive(account, ONE_NANO.multiply(BigInteger.TWO));
        // The caller's last seen block is set to a hash the ledger never produced. The next
        // receive must still succeed.
        account.setLastBlockSeenHash("1F".repeat(32));
        receive(account, ONE_NANO);
        // Two Nano plus one Nano is 3 × 100_000_000 units.
        await(() -> account.getBalance().value == 300_000_000L);
    }

    @Test
    public void historyShowsReceivesAndSends() throws Exception {
        NanoFamilyWallet account = new NanoFamilyWallet(master(12), NANO, null, null);
        receive(account, ONE_NANO);
        // 10_000_000 units is 0.1 Nano.
        send(account, account.getSendToRequest(DESTINATION, NANO.value(10_000_000)));
        // The history is expected to hold exactly the receive and the send.
        await(() -> account.getBalance() != null && account.getTransactions().size() == 2);
        for (NanoTransaction tx : account.getTransactions().values()) {
            // The history map's values must be the same objects that a lookup by their hash string
            // returns.
            assertSame(tx, account.getTransaction(tx.getHashAsString()));
        }
    }

    @Test
    public void sendsAndEmptiesTheWalletButNotWhileFundsArePending() throws Exception {
        NanoFamilyWallet account = new NanoFamilyWallet(master(13), NANO, null, null);
        String address = account.getAddress().getAddress();
        String destination = DESTINATION.getAddress();
        receive(account, ONE_NANO.multiply(BigInteger.valueOf(3)));
        // DESTINATION is shared by every test, so its pending total is read first and checked as a
        // difference.
        BigInteger pending = stubs.nano.pending(destination);

        // 100_000_000 units is one Nano, which leaves two of the three.
        send(account, account.getSendToRequest(DESTINATION, NANO.value(100_000_000)));
        await(() -> stubs.nano.balance(address).equals(ONE_NANO.multiply(BigInteger.TWO)));
        assertEquals(pending.add(ONE_NANO), stubs.nano.pending(destination));

        // Sends the remaining two Nano, so the destination's pending total has grown by three in
        // all.
        send(account, account.getEmptyWalletRequest(DESTINATION));
        await(() -> stubs.nano.balance(address).signum() == 0);
        assertEquals(pending.add(ONE_NANO.multiply(BigInteger.valueOf(3))), stubs.nano.pending(destination));

        // This request is built and signed while the balance is zero, and only then do new funds
        // arrive as pending.
        SendRequest request = account.getEmptyWalletRequest(DESTINATION);
        account.completeTransaction(request);
        account.signTransaction(request);
        stubs.nano.fund(address, ONE_NANO);
        account.getBalance();
        await(() -> account.balancepending.signum() > 0);
        // Once the wallet sees pending funds, broadcasting the empty-wallet block gives false.
        assertFalse(account.broadcastTxSync(request.tx));
    }

    /**
     * Waits on the ledger can take up to 30 s each, so a 60 s cap bounds the whole test.
     */
    @Test(timeout = 60_000)
    public void failsSendsNotBuiltOrRefusedByTheNode() throws Exception {
        NanoFamilyWallet account = new NanoFamilyWallet(master(16), NANO, null, null);
        SendRequest unknown = account.getSendToRequest(DESTINATION, NANO.value(10_000_000));
        // completeTransaction succeeds for an account the ledger has never seen. Only signing
        // fails.
        account.completeTransaction(unknown);
        try {
            account.signTransaction(unknown);
            fail("signed a block never built: the node doesn't know the account");
        } catch (WalletAccount.WalletAccountException expected) {
        }

        receive(account, ONE_NANO);
        SendRequest first = account.getSendToRequest(DESTINATION, NANO.value(10_000_000));
        SendRequest second = account.getSendToRequest(DESTINATION, NANO.value(10_000_000));
        // Both blocks are built and signed from the same frontier before either is broadcast.
        for (SendRequest request : new SendRequest[]{first, second}) {
            account.completeTransaction(request);
            account.signTransaction(request);
        }
        assertTrue(account.broadcastTxSync(first.tx));
        assertFalse("the second block's previous is no longer the frontier", account.broadcastTxSync(second.tx));
    }

    @Test
    public void encryptedAccountSignsWithTheRequestsAesKey() throws Exception {
        KeyCrypterScrypt crypter = new KeyCrypterScrypt();
        KeyParameter aesKey = crypter.deriveKey("secret");
        DeterministicKey encrypted = master(14).encrypt(crypter, aesKey, null);
        NanoFamilyWallet account = new NanoFamilyWallet(encrypted, NANO, crypter, aesKey);
        receive(account, ONE_NANO);

        SendRequest request = account.getEmptyWalletRequest(DESTINATION);
        // The wallet was opened with the same key, but signing reads it from the request.
        request.aesKey = aesKey;
        send(account, request);
        await(() -> stubs.nano.balance(account.getAddress().getAddress()).signum() == 0);
    }
}
