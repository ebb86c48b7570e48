/*
 * Tests EthWalletPocketHD accounts against an in-memory Ethereum chain that the Stubs object
 * serves over HTTP. startStubs copies the stubs' endpoint properties into the system properties
 * before any account is opened. Accounts learn their balance, nonce and gas price from those
 * endpoints in the background, so tests fund an address on the chain and then poll with await.
 * Each test opens its accounts from a different master key, so balances and nonces on the shared
 * chain never mix between tests. The stubs object is static and NanoFamilyWalletTest reuses it and
 * these helpers.
 */
package com.pelralia.core.wallet;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.families.EthFamily;
import com.pelralia.core.exceptions.TransactionBroadcastException;
import com.pelralia.core.protos.Protos;
import com.pelralia.core.wallet.families.bitcoin.BitAddress;
import com.pelralia.core.wallet.families.ethereum.EthAddress;
import com.pelralia.core.wallet.families.ethereum.EthTransaction;
import com.pelralia.core.wallet.families.nano.NanoAddress;
import com.pelralia.core.wallet.families.nano.NanoTransaction;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypterException;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.spongycastle.crypto.params.KeyParameter;
import org.web3j.crypto.Bip32ECKeyPair;
import org.web3j.crypto.Keys;
import stubs.Stubs;

import java.math.BigInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;

public class EthWalletPocketHDTest {
    /**
     * Fixed 16-byte seed. master(n) overwrites only its first byte, so every n gives its own key
     * tree and its own addresses on the chain.
     */
    static final byte[] SEED = Utils.HEX.decode("000102030405060708090a0b0c0d0e0f");
    /**
     * ETH has no contract address, while TOKEN and ROWAN each carry one of 40 hex digits (20
     * repeated bytes), which the chain uses as the key for their token balances.
     */
    static final EthFamily ETH = new EthFamily("eth.main", "Ethereum", "ETH", null);
    static final EthFamily TOKEN = new EthFamily("tok.main", "Token", "TOK", "0x" + "ee".repeat(20));
    static final EthFamily ROWAN = new EthFamily("rowan.main", "Rowan", "RWN", "0x" + "77".repeat(20));
    /**
     * One ether in wei. The tests show an account reporting 10^18 wei as 100_000_000 units, so one
     * unit is 10^10 wei.
     */
    static final BigInteger ETHER = BigInteger.TEN.pow(18);
    /**
     * Shared by every test here and by NanoFamilyWalletTest. It is started once per test class and
     * stopped after the class's last test.
     */
    static Stubs stubs;

    @BeforeClass
    public static void startStubs() throws Exception {
        stubs = new Stubs(0);
        // Must run before any account is opened, because the account reads its endpoints from
        // these properties.
        System.getProperties().putAll(stubs.properties());
    }

    @AfterClass
    public static void stopStubs() {
        stubs.stop();
    }

    static DeterministicKey master() {
        return HDKeyDerivation.createMasterPrivateKey(SEED);
    }

    /**
     * Replaces the first seed byte with n. The cast wraps values above 255, so n and n + 256 would
     * give the same key. master() and master(0) give the same key because SEED already starts with
     * 0.
     */
    static DeterministicKey master(int n) {
        byte[] seed = SEED.clone();
        seed[0] = (byte) n;
        return HDKeyDerivation.createMasterPrivateKey(seed);
    }

    /**
     * The null crypter and AES key open an unencrypted account.
     */
    static EthWalletPocketHD open(EthFamily coin, int n) {
        return new EthWalletPocketHD(master(n), coin, null, null);
    }

    /**
     * Polls every 200 ms for up to 30 s. A stalled condition fails the test with "timed out"
     * instead of hanging it.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(200);
        }
    }

    /**
     * Runs the three steps in the order the account needs them: build the transaction, sign it,
     * then broadcast it. The node must accept it, because broadcastTxSync returns false on a
     * refusal.
     */
    static void send(WalletAccount account, SendRequest request) throws Exception {
        account.completeTransaction(request);
        account.signTransaction(request);
        assertTrue(account.broadcastTxSync(request.tx));
    }

    /** Funds the account with ether and waits until it knows its balance, nonce and gas price. */
    static void fundAndWait(EthWalletPocketHD account, BigInteger wei, long units) throws InterruptedException {
        stubs.ethereum.fund(account.getAddress().getAddress(), wei);
        await(() -> account.getBalance().value == units && account.ethnonce != null && account.gasPrice != null);
    }

    /**
     * The expected address comes from web3j on the path m/44'/60'/0'/0. HARDENED_BIT alone stands
     * for index 0'. This checks the account's own derivation against it.
     */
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
        // The master key is encrypted with the same crypter and AES key that are passed in, and
        // the account must still derive the same address.
        EthWalletPocketHD encrypted = new EthWalletPocketHD(master().encrypt(crypter, aesKey, null), ETH, crypter, aesKey);
        assertEquals(expected, encrypted.getAddress().getAddress());
        assertTrue(encrypted.isAddressMine(plain.getChangeAddress()));
    }

    @Test
    public void checksumsAddressesAsEip55() {
        // Mixed-case EIP-55 vectors. Each one is lowercased and must come back with its exact
        // capitalisation.
        for (String address : new String[]{"0x5aAeb6053F3E94C9b9A09f33669435E7Ef1BeAed",
                "0xfB6916095ca1df60bB79Ce92cE3Ea74c37c5d359", "0xD1220A0cf47c7B9Be7A2E6BA89F429762e7b9aDb"}) {
            assertEquals(address, EthWalletPocketHD.toChecksumAddress(address.toLowerCase()));
        }
    }

    @Test
    public void encryptedKeysNeedTheRightAesKey() {
        EthWalletPocketHD account = new EthWalletPocketHD(master(), ETH, null, null);
        assertFalse(account.isEncrypted());
        // Before encryption, the first serialized key is the root and holds its plain secret
        // bytes.
        assertTrue(account.serializeKeychainToProtobuf().get(0).hasSecretBytes());
        KeyCrypterScrypt crypter = new KeyCrypterScrypt();
        account.encrypt(crypter, crypter.deriveKey("secret"));
        assertTrue(account.isEncrypted());
        account.maybeInitializeAllKeys();
        Protos.Key root = account.serializeKeychainToProtobuf().get(0);
        // After encryption the root keeps only its encrypted private key, so no plain secret is
        // written out.
        assertTrue(root.hasEncryptedPrivateKey() && !root.hasSecretBytes());
        assertSame(crypter, account.getKeyCrypter());
        try {
            // A key derived from the wrong password must throw KeyCrypterException, not give back
            // a different key.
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
        // The same hash arrives twice with depth 1 and then depth 3. The account keeps a single
        // entry and takes the later depth.
        account.onTransactionUpdate(new EthTransaction(ETH, hash, 5, 1, "0x1", "0x2", "10", 0, 0));
        account.onTransactionUpdate(new EthTransaction(ETH, hash, 5, 3, "0x1", "0x2", "10", 0, 0));
        assertEquals(1, account.getTransactions().size());
        assertEquals(3, account.getTransaction(hash).getDepthInBlocks());
        account.refresh();
        // refresh drops all known transactions.
        assertTrue(account.getTransactions().isEmpty());

        assertFalse(account.hasUsedAddresses());
        // The key at child 3 of child 0 of the master must already be known through look-ahead.
        // Marking it used is expected to count receive indexes 0 to 3 as issued, which gives 4.
        ECKey lookAhead = HDKeyDerivation.deriveChildKey(HDKeyDerivation.deriveChildKey(master(), 0), 3);
        assertNotNull(account.findKeyFromPubKey(lookAhead.getPubKey()));
        account.markAddressAsUsed(new BitAddress(ETH, lookAhead.getPubKeyHash()));
        assertTrue(account.hasUsedAddresses());
        assertEquals(4, account.getNumberIssuedReceiveAddresses());
    }

    @Test
    public void refusesOtherFamilies() throws Exception {
        EthWalletPocketHD account = new EthWalletPocketHD(master(), ETH, null, null);
        // A coin of another family. The request, an empty SendRequest and a Nano transaction must
        // each be refused.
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

    @Test
    public void sendsEtherThenEmptiesTheWallet() throws Exception {
        EthWalletPocketHD account = open(ETH, 1);
        String from = account.getAddress().getAddress();
        EthAddress to = new EthAddress(ETH, "0x" + "12".repeat(20));
        // One ether, shown as 100_000_000 units.
        fundAndWait(account, ETHER, 100_000_000L);

        // 10_000_000 units is 10^17 wei, which is why the recipient ends with ETHER / 10.
        SendRequest request = account.getSendToRequest(to, ETH.value(10_000_000));
        send(account, request);
        EthTransaction sent = (EthTransaction) request.tx;
        // fullHash is set only once the node has taken the transaction, and the account must then
        // find it in its own history.
        await(() -> sent.fullHash != null && account.getTransaction(sent.fullHash) != null);
        assertEquals(ETHER.divide(BigInteger.TEN), stubs.ethereum.balance(to.getAddress()));
        // The chain counts one applied transaction for the sender, and the account's copy of the
        // nonce has moved to match.
        assertEquals(BigInteger.ONE, stubs.ethereum.nonce(from));
        assertEquals(BigInteger.ONE, account.ethnonce);

        // 1 ETH less 0.1 ETH less 48000 gas at 1 gwei; asking for more sends all of it less the fee
        await(() -> account.getBalance().value == 89_995_200L);
        send(account, account.getSendToRequest(to, ETH.value(100_000_000)));
        await(() -> stubs.ethereum.nonce(from).intValue() == 2);
        // A sender balance of exactly zero shows that the fee the account held back equals what
        // the chain charged, which is gas limit times gas price.
        assertEquals(BigInteger.ZERO, stubs.ethereum.balance(from));
    }

    @Test
    public void countsEachSendOnceAndReportsWhatTheNodesRefuse() throws Exception {
        EthAddress to = new EthAddress(ETH, "0x" + "56".repeat(20));
        // setProperty returns the old URL, which is put back after the second account is opened.
        // Port 1 on localhost is expected to refuse connections.
        String url = System.setProperty("etherscanurl", "http://127.0.0.1:1/api");
        EthWalletPocketHD unconnected = open(ETH, 9);
        // etherscan as a second node, which takes each transaction as the JSON-RPC node does
        Stubs other = new Stubs(0);
        System.setProperty("etherscanurl", other.properties().get("etherscanurl"));
        EthWalletPocketHD account = open(ETH, 10);
        System.setProperty("etherscanurl", url);
        try {
            try {
                // Called straight after opening, before any nonce or gas price has come in, so
                // building must fail.
                unconnected.completeTransaction(unconnected.getSendToRequest(to, ETH.value(1_000_000)));
                fail("built without a gas price or nonce");
            } catch (WalletAccount.WalletAccountException expected) {
            }

            String from = account.getAddress().getAddress();
            other.ethereum.fund(from, ETHER);
            fundAndWait(account, ETHER, 100_000_000L);
            send(account, account.getSendToRequest(to, ETH.value(1_000_000)));
            // Both chains reach nonce 1, so the single send went once to each node and was not
            // repeated.
            await(() -> other.ethereum.nonce(from).intValue() == 1 && stubs.ethereum.nonce(from).intValue() == 1);
            Thread.sleep(500);
            // Both requests are built and signed before either is broadcast, so both take the same
            // nonce.
            SendRequest second = account.getSendToRequest(to, ETH.value(1_000_000));
            SendRequest third = account.getSendToRequest(to, ETH.value(1_000_000));
            for (SendRequest request : new SendRequest[]{second, third}) {
                account.completeTransaction(request);
                account.signTransaction(request);
            }
            assertTrue(account.broadcastTxSync(second.tx));
            // The chain refuses the third transaction, and broadcastTxSync reports this as false
            // rather than throwing.
            assertFalse("the third has the second's nonce", account.broadcastTxSync(third.tx));
        } finally {
            // Stopped in finally so a failing assertion does not leave the second server running.
            other.stop();
        }
    }

    @Test
    public void historyComesFromEtherscanElseBlockscout() throws Exception {
        EthWalletPocketHD sender = open(ETH, 2);
        fundAndWait(sender, ETHER, 100_000_000L);
        SendRequest request = sender.getSendToRequest(open(ETH, 3).getAddress(), ETH.value(1_000_000));
        send(sender, request);
        await(() -> ((EthTransaction) request.tx).fullHash != null);
        String hash = ((EthTransaction) request.tx).fullHash;

        // Each pass makes one history source unreachable while the receiver is opened. The
        // transaction must then come from the other source.
        for (String down : new String[]{"blockscouturl", "etherscanhttpurl"}) {
            String url = System.setProperty(down, "http://127.0.0.1:1/api");
            EthWalletPocketHD receiver = open(ETH, 3);
            System.setProperty(down, url);
            receiver.getBalance();
            await(() -> receiver.getTransaction(hash) != null);
            EthTransaction tx = receiver.getTransaction(hash);
            assertEquals(sender.getAddress().getAddress().toLowerCase(), tx.from);
            // 1_000_000 units times 10^10 wei is 10^16 wei.
            assertEquals("10000000000000000", tx.amount);
            // The chain gives confirmations as its transaction count minus the block number plus
            // 1. Nothing is sent after this transaction in the test, so it shows 1.
            assertEquals(1, tx.getDepthInBlocks());
        }
    }

    @Test
    public void sendsTokens() throws Exception {
        EthWalletPocketHD account = open(TOKEN, 4);
        EthWalletPocketHD receiver = open(TOKEN, 5);
        // The token balance is 5 × 10^18. Only 0.1 ether is funded, to pay gas, yet fundAndWait
        // expects 500_000_000 units. This means a token account reports its token balance, at
        // 10^10 base units per unit.
        stubs.ethereum.fundToken(TOKEN.contract_address, account.getAddress().getAddress(), ETHER.multiply(BigInteger.valueOf(5)));
        fundAndWait(account, ETHER.divide(BigInteger.TEN), 500_000_000L);

        // 100_000_000 units is 10^18 token base units, which is ETHER at the check below.
        SendRequest request = account.getSendToRequest(receiver.getAddress(), TOKEN.value(100_000_000));
        send(account, request);
        await(() -> ((EthTransaction) request.tx).fullHash != null);
        assertEquals(ETHER, stubs.ethereum.tokenBalance(TOKEN.contract_address, receiver.getAddress().getAddress()));
        await(() -> receiver.getBalance().value == 100_000_000L && receiver.getTransaction(((EthTransaction) request.tx).fullHash) != null);
    }

    @Test
    public void sendsRowanWithoutGas() throws Exception {
        EthWalletPocketHD account = open(ROWAN, 6);
        EthWalletPocketHD receiver = open(ROWAN, 7);
        // 5 × 10^10 base units show as 500_000_000 units, so here one unit is 100 base units. No
        // ether is funded, so the wait is for the nonce only and not for a gas price.
        stubs.rowan.fundToken(ROWAN.contract_address, account.getAddress().getAddress(), BigInteger.valueOf(50_000_000_000L));
        await(() -> account.getBalance().value == 500_000_000L && account.ethnonce != null);

        SendRequest request = account.getSendToRequest(receiver.getAddress(), ROWAN.value(100_000_000));
        send(account, request);
        EthTransaction sent = (EthTransaction) request.tx;
        assertEquals(BigInteger.ZERO, sent.rawTransaction.getGasPrice());
        await(() -> sent.fullHash != null);
        // 100_000_000 units times 100 is 10^10 base units.
        assertEquals(BigInteger.valueOf(10_000_000_000L), stubs.rowan.tokenBalance(ROWAN.contract_address, receiver.getAddress().getAddress()));
        await(() -> receiver.getBalance().value == 100_000_000L && receiver.getTransaction(sent.fullHash) != null);
        // The from address is compared as the account prints it, without lowercasing.
        assertEquals(account.getAddress().getAddress(), receiver.getTransaction(sent.fullHash).from);
    }

    @Test
    public void encryptedAccountSignsWithTheRequestsAesKey() throws Exception {
        KeyCrypterScrypt crypter = new KeyCrypterScrypt();
        KeyParameter aesKey = crypter.deriveKey("secret");
        EthWalletPocketHD account = new EthWalletPocketHD(master(8).encrypt(crypter, aesKey, null), ETH, crypter, aesKey);
        EthAddress to = new EthAddress(ETH, "0x" + "34".repeat(20));
        fundAndWait(account, ETHER, 100_000_000L);

        SendRequest request = account.getSendToRequest(to, ETH.value(10_000_000));
        account.completeTransaction(request);
        // The account was opened with the right key, but signing uses the key on the request. A
        // wrong one must throw and must leave the transaction unsigned.
        request.aesKey = crypter.deriveKey("wrong");
        try {
            account.signTransaction(request);
            fail("signed with a wrong key");
        } catch (KeyCrypterException expected) {
        }
        assertNull(((EthTransaction) request.tx).signedMessage);
        request.aesKey = aesKey;
        account.signTransaction(request);
        assertTrue(account.broadcastTxSync(request.tx));
        await(() -> stubs.ethereum.balance(to.getAddress()).equals(ETHER.divide(BigInteger.TEN)));
    }
}
