/*
 * Runs the library end to end: it derives a master key from a fixed mnemonic, opens four
 * Ethereum-family accounts and one Nano account on it, sends from each, then prints balances and
 * histories. The four Ethereum-family accounts are ether, two tokens, and ether again with an
 * encrypted key. Each Ethereum-family account goes through sendFrom, which connects, waits for a
 * balance, sends and polls until the account holds its own send. send keeps the order every
 * account needs: complete, set the AES key, sign, broadcast. Every wait goes through waitFor,
 * which gives up after about 30 seconds.
 */
package example;

import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.families.EthFamily;
import com.pelralia.core.network.EthServerClient;
import com.pelralia.core.network.NanoServerClient;
import com.pelralia.core.wallet.EthWalletPocketHD;
import com.pelralia.core.wallet.NanoFamilyWallet;
import com.pelralia.core.wallet.SendRequest;
import com.pelralia.core.wallet.WalletAccount;
import com.pelralia.core.wallet.families.ethereum.EthAddress;
import com.pelralia.core.wallet.families.ethereum.EthTransaction;
import com.pelralia.core.wallet.families.nano.NanoAddress;
import com.pelralia.core.wallet.families.nano.NanoTransaction;

import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypterScrypt;
import org.bitcoinj.crypto.MnemonicCode;
import org.spongycastle.crypto.params.KeyParameter;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** What a caller of the library does: open accounts from a mnemonic, read balances, send, read histories. */
public class Example {
    /**
     * With the empty passphrase given to toSeed, these words always give the same master key, and
     * so the same addresses on every run.
     */
    static final String MNEMONIC = "abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon abandon about";
    /**
     * Ether itself has no contract, so its family carries null where the tokens carry one.
     */
    static final EthFamily ETH = new EthFamily("eth.main", "Ethereum", "ETH", null);
    static final EthFamily TOKEN = new EthFamily("tok.main", "Token", "TOK", "0xeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeeee");
    static final EthFamily ROWAN = new EthFamily("rowan.main", "Rowan", "RWN", "0x7777777777777777777777777777777777777777");
    static final CoinType NANO = new CoinType("nano.main", "Nano", "NANO");
    static final String ETH_DESTINATION = "0x000000000000000000000000000000000000dEaD";
    static final String NANO_DESTINATION = "nano_1111111111111111111111111111111111111111111111111111hifc8npp";

    public static void main(String[] args) throws Exception {
        // Turns the words into a BIP-39 seed, then into the BIP-32 master private key that every
        // account here derives from.
        DeterministicKey master = HDKeyDerivation.createMasterPrivateKey(MnemonicCode.toSeed(Arrays.asList(MNEMONIC.split(" ")), ""));
        KeyCrypterScrypt crypter = new KeyCrypterScrypt();
        // The AES key from this password encrypts the master for the last Ethereum account and is
        // handed to its send, since signing with an encrypted key needs it.
        KeyParameter aesKey = crypter.deriveKey("example password");

        // Each Ethereum-family account keeps its own nonce, fetched when it opens: an account on the
        // same address is opened once the previous one's send is on the chain.
        EthWalletPocketHD eth = sendFrom(new EthWalletPocketHD(master, ETH, null, null), ETH, 10_000_000, null);
        // 100_000_000 units of 10^-8 coin is one whole token; the ether send above is 10_000_000
        // units, 0.1 ETH.
        EthWalletPocketHD token = sendFrom(new EthWalletPocketHD(master, TOKEN, null, null), TOKEN, 100_000_000, null);
        EthWalletPocketHD rowan = sendFrom(new EthWalletPocketHD(master, ROWAN, null, null), ROWAN, 100_000_000, null);
        EthWalletPocketHD encrypted = sendFrom(new EthWalletPocketHD(master.encrypt(crypter, aesKey, null), ETH, crypter, aesKey),
                ETH, 5_000_000, aesKey);

        NanoFamilyWallet nano = new NanoFamilyWallet(master, NANO, null, null);
        // The Nano server address comes from the serverurl system property; the account is
        // connected before anything is read from it.
        nano.onConnection(new NanoServerClient(System.getProperty("serverurl")));
        System.out.println("Nano address " + nano.getReceiveAddress() + ", balance " + waitForBalance(nano));
        // pending funds are received first; the send waits until the receive shows in the history
        waitFor(() -> nano.getBalance() != null && !nano.getTransactions().isEmpty());
        nano.getBalance();
        Thread.sleep(1000);
        // 50_000_000 units is 0.5 NANO; aesKey is null because this account's master key is plain.
        send(nano, nano.getSendToRequest(new NanoAddress(NANO, NANO_DESTINATION), NANO.value(50_000_000)), null);
        // Recording the balance first lets the next wait tell that the send has been applied,
        // because the balance then drops below it.
        long nanoBefore = nano.getBalance().value;
        waitFor(() -> nano.getBalance().value < nanoBefore);

        System.out.println("\nAfter the sends:");
        for (WalletAccount account : new WalletAccount[]{eth, token, rowan, encrypted, nano}) {
            account.getBalance(); // starts fetching balance and history
        }
        // A fixed pause rather than a poll, so the Ethereum histories printed next hold whatever
        // had arrived within two seconds.
        Thread.sleep(2000);
        for (EthWalletPocketHD account : new EthWalletPocketHD[]{eth, token, rowan, encrypted}) {
            System.out.println(account.getCoinType().getName() + " " + account.getAddress() + ": " + account.getBalance());
            for (EthTransaction tx : account.getTransactions().values()) {
                System.out.println("  " + tx.getHashAsString() + " block " + tx.getAppearedAtChainHeight() + " " + tx.from + " -> " + tx.to + " " + tx.amount);
            }
        }
        // Two entries are expected: the block that received the funds and the send made above.
        waitFor(() -> nano.getBalance() != null && nano.getTransactions().size() == 2);
        System.out.println("Nano " + nano.getAddress() + ": " + nano.getBalance());
        for (NanoTransaction tx : nano.getTransactions().values()) {
            System.out.println("  block " + tx.getHashAsString() + " height " + tx.getAppearedAtChainHeight());
        }
        System.exit(0);
    }

    /** Opens, shows and sends units (10^-8 coin) from an Ethereum-family account, and waits until the send is on the chain. */
    static EthWalletPocketHD sendFrom(EthWalletPocketHD account, EthFamily coin, long units, KeyParameter aesKey) throws Exception {
        // The connection must come first, since the address and balance lookups that follow rely
        // on it.
        account.onConnection(new EthServerClient());
        System.out.println(coin.getName() + " address " + account.getReceiveAddress() + (account.isEncrypted() ? " (encrypted)" : "")
                + ", balance " + waitForBalance(account));
        SendRequest request = account.getSendToRequest(new EthAddress(coin, ETH_DESTINATION), coin.value(units));
        send(account, request, aesKey);
        // request.tx is the raw type parameter, so it is cast to reach fullHash.
        EthTransaction tx = (EthTransaction) request.tx;
        waitFor(() -> tx.fullHash != null && account.getTransaction(tx.fullHash) != null);
        System.out.println("  sent " + coin.value(units) + ": " + tx.fullHash);
        return account;
    }

    /**
     * Every account is driven through the same order; signing reads aesKey from the request, so
     * the key is set before signTransaction.
     */
    static void send(WalletAccount account, SendRequest request, KeyParameter aesKey) throws Exception {
        account.completeTransaction(request);
        request.aesKey = aesKey;
        account.signTransaction(request);
        // A false answer from the broadcast ends the run with "refused".
        if (!account.broadcastTxSync(request.tx)) throw new IllegalStateException("refused");
    }

    /**
     * Waits for a positive balance, then pauses half a second and reads again so a later update
     * can land; an empty account times out here.
     */
    static Object waitForBalance(WalletAccount account) throws InterruptedException {
        waitFor(() -> account.getBalance().value > 0);
        Thread.sleep(500);
        return account.getBalance();
    }

    /**
     * Checks the condition up to 61 times (i from 0 to 60) with 60 half-second sleeps between
     * them, about 30 seconds, then throws.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 60) throw new IllegalStateException("no answer from the servers");
            Thread.sleep(500);
        }
    }
}
