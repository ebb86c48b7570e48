/*
 * Keeps one Nano account per wallet and talks to a Nano node through JSON RPC calls posted over
 * HTTP with OkHttp. The account key comes from the HD root along a fixed hardened path, and the
 * encoded private key, public key and address are cached in fields. Most node calls run on a new
 * background thread and write their results into shared fields: the balances, the transaction map
 * and the built or broadcast block. A send needs its calls in order: completeTransaction starts an
 * account_info lookup that builds the block, signTransaction waits for that block and signs it,
 * and broadcastTxSync posts it and waits for the node to return its hash. getBalance returns the
 * figures from an earlier fetch and also starts a history reload and, when funds are pending,
 * receive blocks.
 */
package com.pelralia.core.wallet;

import com.pelralia.core.Preconditions;
import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.Value;
import com.pelralia.core.crypto.dict;
import com.pelralia.core.crypto.transaction;
import com.pelralia.core.crypto.wallet;
import com.pelralia.core.exceptions.TransactionBroadcastException;
import com.pelralia.core.network.AddressStatus;
import com.pelralia.core.network.BlockHeader;
import com.pelralia.core.network.NanoServerClient;
import com.pelralia.core.network.ServerClient;
import com.pelralia.core.network.interfaces.BlockchainConnection;
import com.pelralia.core.network.interfaces.TransactionEventListener;
import com.pelralia.core.protos.Protos;
import com.pelralia.core.util.KeyUtils;
import com.pelralia.core.wallet.families.bitcoin.BitAddress;
import com.pelralia.core.wallet.families.nano.NanoAddress;
import com.pelralia.core.wallet.families.nano.NanoSendRequest;
import com.pelralia.core.wallet.families.nano.NanoTransaction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.utils.ListenerRegistration;
import org.bitcoinj.utils.Threading;
import org.bitcoinj.wallet.KeyChain;
import org.bitcoinj.wallet.RedeemData;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.params.KeyParameter;

/**
 * Implements the AbstractWallet contract for a single address, and receives the
 * TransactionEventListener callbacks, most of which only log.
 */
public class NanoFamilyWallet extends AbstractWallet<NanoTransaction, NanoAddress> implements TransactionEventListener<NanoTransaction> {
    private static final Logger log = LoggerFactory.getLogger(NanoFamilyWallet.class);

    /**
     * Only read and written through getLastBlockSeenHash and setLastBlockSeenHash.
     */
    private String lastseenblockhash;
    /**
     * Encoded private key string, set by the public constructor and set again on each
     * signNanoTransaction; receiveNanoTransaction signs and broadcasts only while it is non-null.
     */
    private String privateKey;
    /**
     * Filled by the getrepresentative thread and null until that request succeeds; only the open
     * block built for a not-yet-known account reads it.
     */
    private String representativeaddress;
    public String publicKey;
    /**
     * Marked transient, so Java serialization skips it.
     */
    private transient Wallet mywallet = null;

    /**
     * Last confirmed balance in raw units, written by the getBalance background thread and read on
     * the next getBalance call.
     */
    BigInteger balanceS = BigInteger.ZERO;
    /**
     * Last pending (not yet received) amount from the node; while it is above zero,
     * broadcastNanoTxSync refuses to broadcast.
     */
    BigInteger balancepending = BigInteger.ZERO;
    public static final MediaType JSON= MediaType.parse("application/json; charset=utf-8");
    /**
     * The node URL is read from the "serverurl" system property with a built-in fallback; every
     * RPC post in this class goes to it.
     */
    String serverurl=System.getProperty("serverurl", "http://203.0.113.10:8085/nanoserver");
    /**
     * aesKey from the most recent signTransaction call, used by signNanoTransaction when a request
     * brings none.
     */
    public KeyParameter aesKey=null;
    /**
     * One client shared by every get and post call.
     */
    OkHttpClient client = new OkHttpClient();
    // Orders keys by descending child number.
    private static final Comparator<DeterministicKey> HD_KEY_COMPARATOR = new Comparator<DeterministicKey>() {
        @Override
        public int compare(DeterministicKey a, DeterministicKey b) {
            // Compares with < and == rather than subtracting, so large child numbers can't
            // overflow; for a=5, b=3, bInt < aInt gives -1, so 5 sorts before 3.
            int aInt = a.getChildNumber().num();
            int bInt = b.getChildNumber().num();
            if (bInt < aInt) return -1;
            else if (aInt == bInt) return 0;
            else return 1;
        }
    };

    /**
     * Not final because encrypt swaps in an encrypted copy of the chain.
     */
    protected SimpleHDKeyChain keys;
    /**
     * Transactions keyed by hash; the methods in this class that read or change it take the lock
     * first.
     */
    protected final Map<Sha256Hash, NanoTransaction> rawtransactions;

    /**
     * Set by onConnection and cleared by onDisconnect.
     */
    private NanoServerClient blockchainConnection;

    /**
     * Copy-on-write list, so listeners can be added or removed while another thread walks the
     * list.
     */
    private List<ListenerRegistration<WalletAccountEventListener>> listeners;
    /**
     * Account address derived from publicKey; every RPC body names it, and commitAddressStatus can
     * replace it.
     */
    private String address;


    /**
     * Runs the representative lookup at construction so it is likely done by the time a first
     * receive needs it.
     */
    NanoFamilyWallet(String id, SimpleHDKeyChain keys, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);

        this.keys = Preconditions.checkNotNull(keys);
        this.rawtransactions= new HashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();
        getrepresentative();
    }

    /**
     * Fetches the list from the "representativesurl" system property (or a default) with a
     * blocking GET on a new thread, and keeps the "account" of the first array entry; the method
     * returns at once.
     */
    public void getrepresentative(){
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = get(System.getProperty("representativesurl", "https://mynano.ninja/api/accounts/principals"));
                    JSONObject js = null;
                    try {
                        JSONArray jr = new JSONArray(result);
                        // Only index 0 is used; an empty array or a missing "account" throws
                        // JSONException, which is printed and leaves the field unchanged.
                        js = jr.getJSONObject(0);
                        representativeaddress = js.getString("account");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }
    /**
     * Builds the key chain from rootKey, then derives the account key and fills privateKey,
     * publicKey and address; when the root is encrypted, aesKey must decrypt it.
     */
    public NanoFamilyWallet(DeterministicKey rootKey, CoinType coinType, KeyCrypter keyCrypter, KeyParameter aesKey) {
        this(new SimpleHDKeyChain(rootKey,keyCrypter, aesKey), coinType);
          DeterministicKey pKeyDeterministicKey=null;
          if(rootKey.isEncrypted()) {
              // Decryption runs on a second chain built from the same root, so the keys field
              // keeps the chain as first built.
              pKeyDeterministicKey = new SimpleHDKeyChain(rootKey,keyCrypter,aesKey).toDecrypted(aesKey).getRootKey();
          }else{
              pKeyDeterministicKey = new SimpleHDKeyChain(rootKey,keyCrypter,aesKey).getRootKey();
          }
              // Each level of this path is hardened, so every step needs the private parent key
              // and the decrypted root.
              String fullPath = "m/44'/165'/0'/0'";
              String[] pathArray = fullPath.split("/");

              // Index 0 is "m", so the loop starts at 1; for "44'" the quote is cut off, 44 is
              // parsed, and a hardened child number is made.
              for (int i = 1; i < pathArray.length; i++) {
                  ChildNumber childNumber;
                  if (pathArray[i].endsWith("'")) {
                      int number = Integer.parseInt(pathArray[i].substring(0,pathArray[i].length() - 1));
                      childNumber = new ChildNumber(number, true);
                  } else {
                      int number = Integer.parseInt(pathArray[i]);
                      childNumber = new ChildNumber(number, true);
                  }
                  pKeyDeterministicKey = HDKeyDerivation.deriveChildKey(pKeyDeterministicKey, childNumber);
              }

          // The raw private key bytes are encoded first, and the public key and address are each
          // computed from the value before; signNanoTransaction repeats the same three steps.
          privateKey = wallet.privatekey_encode(pKeyDeterministicKey.getPrivKey(), false, "nano", false);
          publicKey = wallet.publickey_from_privatekey(privateKey, "nano", false);
        address = wallet.address_from_publickey(publicKey, "nano", false);
    }

    /**
     * The wallet id is computed by KeyUtils.getPublicKeyId from the root public key and the coin
     * type.
     */
    NanoFamilyWallet(SimpleHDKeyChain keys, CoinType coinType) {
        this(KeyUtils.getPublicKeyId(coinType, keys.getRootKey().getPubKey()), keys, coinType);
    }

    public int getAccountIndex() {
        lock.lock();
        try {
            return keys.getAccountIndex();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void completeTransaction(SendRequest request) throws WalletAccountException {
        checkSendRequest(request);
        completeNanoTransaction((NanoSendRequest) request);
    }

    /**
     * createTransaction runs first, then sendNanoTransaction fills request.tx on its own thread
     * through buildTransaction.
     */
    public void completeNanoTransaction(NanoSendRequest request) {
        request.createTransaction(address);
        sendNanoTransaction(request);
    }

    @Override
    public void signTransaction(SendRequest request) throws WalletAccountException {
        checkSendRequest(request);
        aesKey= request.aesKey;
        signNanoTransaction((NanoSendRequest) request);
    }

    /**
     * Derives the account key again, waits for the block from completeNanoTransaction, then
     * replaces request.tx.rawTransaction with the signed bytes.
     */
    public void signNanoTransaction(NanoSendRequest request) throws WalletAccountException {
        String fullPath = "m/44'/165'/0'/0'";
        String[] pathArray = fullPath.split("/");
        // Falls back to the key kept from an earlier signTransaction; an encrypted chain with no
        // key from either place can't be decrypted.
        if(request.aesKey==null)
            request.aesKey=aesKey;
        DeterministicKey pKeyDeterministicKey = null;
        if(keys.isEncrypted()) {
            pKeyDeterministicKey = keys.toDecrypted(request.aesKey).getRootKey();
        }else{
            pKeyDeterministicKey = keys.getRootKey();
        }
        for (int i = 1; i < pathArray.length; i++) {
            ChildNumber childNumber;
            if (pathArray[i].endsWith("'")) {
                int number = Integer.parseInt(pathArray[i].substring(0,pathArray[i].length() - 1));
                childNumber = new ChildNumber(number, true);
            } else {
                int number = Integer.parseInt(pathArray[i]);
                childNumber = new ChildNumber(number, true);
            }
            pKeyDeterministicKey = HDKeyDerivation.deriveChildKey(pKeyDeterministicKey, childNumber);
        }

        privateKey = wallet.privatekey_encode(pKeyDeterministicKey.getPrivKey(), false, "nano", false);
        publicKey = wallet.publickey_from_privatekey(privateKey, "nano", false);
        address = wallet.address_from_publickey(publicKey, "nano", false);
        // give completeTransaction up to ten seconds to build the block
        for(int i = 0; request.tx.rawTransaction == null && i < 10; i++) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller and stops waiting; the null check
                // below then decides the outcome.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // A node error or a failed request means buildTransaction never ran, so the block stays
        // null and this throws.
        if(request.tx.rawTransaction == null)
            throw new WalletAccountException("The block was not built: the node gave no account information");

        // The lower-cased coin symbol is passed as the chain name, matching the "nano" used for
        // key encoding.
        request.tx.rawTransaction = transaction.transaction_sign(request.tx.rawTransaction,
                privateKey,
                getCoinType().getSymbol().toLowerCase(),
                false);
    }

    /**
     * Rejects every request class other than NanoSendRequest before any cast is made.
     */
    private void checkSendRequest(SendRequest request) throws WalletAccountException {
        if (!(request instanceof NanoSendRequest)) {
            throw new WalletAccountException("Incompatible request " + request.getClass().getName()
                    + ", expected " + NanoSendRequest.class.getName());
        }
    }

    @Override
    public void onNewBlock(BlockHeader block) {
        log.info("Got a {} block: {}", type.getName(), block.getBlockHeight());
    }

    @Override
    public void onConnection(BlockchainConnection blockchainConnection) {
        // A connection of any other class throws ClassCastException here.
        this.blockchainConnection = (NanoServerClient) blockchainConnection;
        log.error("Heve connection: {}", this.blockchainConnection.getUrl());

    }

    @Override
    public void onDisconnect() {
        blockchainConnection = null;
    }

    @Override
    public void signMessage(SignedMessage unsignedMessage, KeyParameter aesKey) {
        // Message signing isn't supported; every call throws.
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void verifyMessage(SignedMessage signedMessage) {
        // Message verification isn't supported; every call throws.
        throw new RuntimeException("Not implemented");
    }

    @Override
    public SendRequest getEmptyWalletRequest(AbstractAddress destination) throws WalletAccountException {
        // The check runs before the cast, so a non-Nano address throws WalletAccountException
        // instead of ClassCastException.
        checkAddress(destination);
        return NanoSendRequest.emptyWallet(this, (NanoAddress) destination);
    }

    @Override
    public SendRequest getSendToRequest(AbstractAddress destination, Value amount) throws WalletAccountException {
        checkAddress(destination);
        return NanoSendRequest.to(this, (NanoAddress) destination, amount);
    }

    private void checkAddress(AbstractAddress address) throws WalletAccountException {
        // A null address fails instanceof, and the message's getClass call then throws
        // NullPointerException.
        if (!(address instanceof NanoAddress)) {
            throw new WalletAccountException("Incompatible address" + address.getClass().getName()
                    + ", expected " + NanoAddress.class.getName());
        }
    }

    /**
     * Decodes the signed block, writes it as a state block in a "process" RPC, and posts it on a
     * new thread; it returns at once, and broadcastNanoTxSync polls fullHash for the result.
     */
    public void onTransactionBroadcast(NanoTransaction nanoTransaction) {
        dict srcdict=transaction.transaction_decode(nanoTransaction.rawTransaction, "nano", false);
        byte[] signature=(byte[]) srcdict.get("signature");

        // "account" is this wallet's address, not a decoded field, and json_block "true" sends the
        // block as a nested object; the signature bytes are hex-encoded.
        String json = "{\"action\":\"process\",\"json_block\":\"true\",\"block\":{\"type\":\"state\",\"account\":\"" + address + "\",\"previous\":\"" +
                srcdict.get("previous") + "\",\"representative\":\"" +
                srcdict.get("representative") + "\",\"balance\":\"" +
                srcdict.get("balance")+ "\",\"link\":\""+
                srcdict.get("link") + "\",\"signature\":\"" + Hex.toHexString(signature) + "\"}}";

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = post(serverurl, json);
                    JSONObject js = null;
                    try {
                        js = new JSONObject(result);
                        // fullHash is set only when the reply has a "hash"; for any other reply it
                        // stays null and the broadcast times out as failed.
                        nanoTransaction.fullHash = js.getString("hash");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Called when a broadcast is refused because of pending funds; it has no body.
     */
    public void onTransactionBroadcastError(NanoTransaction nanoTransaction) {

    }

    /**
     * Serializes under the lock, so the chain can't be swapped by encrypt while it is being
     * written.
     */
    List<Protos.Key> serializeKeychainToProtobuf() {
        lock.lock();
        try {
            return keys.toProtobuf();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void walletSaveNow() {
        // NOP
    }

    @Override
    public void addEventListener(WalletAccountEventListener listener) {
        // Listener callbacks default to bitcoinj's user thread.
        addEventListener(listener, Threading.USER_THREAD);
    }

    @Override
    public void addEventListener(WalletAccountEventListener listener, Executor executor) {
        listeners.add(new ListenerRegistration<>(listener, executor));
    }

    @Override
    public boolean removeEventListener(WalletAccountEventListener listener) {
        // Returns whether the listener was found and removed.
        return ListenerRegistration.removeFromList(listener, listeners);
    }

    @Override
    public boolean canCreateNewAddresses() {
        return true;
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isConnected() {
        // Always true, so the connection check in broadcastNanoTxSync never throws.
        return true;
    }

    @Override
    public void refresh() {
        // Clears the cached transactions; the next getBalance reloads them from account history.
        lock.lock();
        try {
            rawtransactions.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isNew() {
        return true;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void onBlockUpdate(BlockHeader block) {
    }

    public void setWallet(Wallet wallet) {
        mywallet =  wallet;
    }

    public Wallet getWallet() {
        return mywallet;
    }
    public String getLastBlockSeenHash(){

        return lastseenblockhash;
    }
    public void setLastBlockSeenHash(String lastblockseenHash){
        lastseenblockhash=lastblockseenHash;
    }
    /**
     * Logs the hash and merges the transaction into the map under the lock.
     */
    @Override
    public void onTransactionUpdate(NanoTransaction tx) {
        if (log.isInfoEnabled()) {
            log.info("Got a new transaction {}", tx.getHashAsString());
        }

        lock.lock();
        try{
            addNewTransactionIfNeeded(tx);
        } finally {
            lock.unlock();
        }

    }

    /**
     * Inserts a transaction not seen before; for a known hash only depth and chain height are
     * copied onto the stored object, so its other fields keep their first values.
     */
    void addNewTransactionIfNeeded(NanoTransaction tx) {
        lock.lock();
        try {
            NanoTransaction oldTx = rawtransactions.get(tx.getHash());
            if (oldTx == null) {
                rawtransactions.put(tx.getHash(), tx);
            } else {
                oldTx.setDepthInBlocks(tx.getDepthInBlocks());
                oldTx.setAppearedAtChainHeight(tx.getAppearedAtChainHeight());
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean broadcastTxSync(AbstractTransaction tx) throws TransactionBroadcastException {
        if (tx instanceof NanoTransaction) {
            return broadcastNanoTxSync((NanoTransaction) tx);
        } else {
            throw new TransactionBroadcastException("Unsupported transaction class: " + tx.getClass().getName()
                    + ", need: " + NanoTransaction.class.getName());
        }
    }

    /**
     * Blocks the caller up to 100 polls of 100 ms while the background post runs, and returns true
     * only if the node replied with a hash in that time.
     */
    public boolean broadcastNanoTxSync(final NanoTransaction tx) throws TransactionBroadcastException {
        if (!isConnected()) {
            throw new TransactionBroadcastException("No connection available");
        }
        if (log.isInfoEnabled()) {
            log.info("Broadcasting tx " );
        }
        // Uses the pending amount from the last getBalance: 0 lets the broadcast go, while any
        // positive value such as 5 sends it to the error hook and returns false.
        boolean ok = balancepending.compareTo(BigInteger.ZERO) <= 0;
        if(ok) {
            onTransactionBroadcast(tx);
            // give the node up to ten seconds to take the block
            for(int i = 0; tx.fullHash == null && i < 100; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            // If the loop was interrupted or ran out, fullHash is still null and the result is
            // false.
            ok = tx.fullHash != null;
        }else{
            onTransactionBroadcastError(tx);
        }

        return ok;
    }

    @Override
    public void onAddressStatusUpdate(AddressStatus addressStatus) {
        // Address status updates are only logged.
        log.debug("Got a status {}", addressStatus);
    }

    @Override
    public void onTransactionHistory(AddressStatus addressStatus, List<ServerClient.HistoryTx> historyTxes) {
        // History callbacks are only logged; history is loaded through checkNanoTransactions
        // instead.
        log.info("onTransactionHistory");
    }

    @Override
    public boolean isEncrypted() {
        lock.lock();
        try {
            return keys.isEncrypted();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public KeyCrypter getKeyCrypter() {
        lock.lock();
        try {
            return keys.getKeyCrypter();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public Map<Sha256Hash, NanoTransaction> getTransactions() {
        lock.lock();
        try {
            return ImmutableMap.copyOf(rawtransactions);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public NanoTransaction getTransaction(String rawTxId) {
        lock.lock();
        try {
            // The id is lower-cased before it is parsed as a hash; a null id throws
            // NullPointerException.
            return rawtransactions.get(new Sha256Hash(rawTxId.toLowerCase()));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isAddressMine(AbstractAddress address) {
        if(this.address.toLowerCase().equals(address.toString().toLowerCase())){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public boolean isEncryptable() {
        return true;
    }

    @Override
    public void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkNotNull(keyCrypter);
        Preconditions.checkNotNull(aesKey);

        lock.lock();
        try {
            this.keys = this.keys.toEncrypted(keyCrypter, aesKey);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String getPublicKeySerialized() {
        DeterministicKey watchingKey = keys.getWatchingKey();
        ImmutableList<ChildNumber> path = ImmutableList.<ChildNumber>of(watchingKey.getChildNumber());
        DeterministicKey pubKey = new DeterministicKey(path, watchingKey.getChainCode(),
                watchingKey.getPubKeyPoint(), null, null);
        return pubKey.serializePubB58();
    }

    @Override
    public ECKey findKeyFromPubHash(byte[] pubkeyHash) {
        lock.lock();
        try {
            return keys.findKeyFromPubHash(pubkeyHash);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ECKey findKeyFromPubKey(byte[] pubkey) {
        lock.lock();
        try {
            return keys.findKeyFromPubKey(pubkey);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public RedeemData findRedeemDataFromScriptHash(byte[] bytes) {
        // TODO not supported yet
        return null;
    }

    @Override
    public NanoAddress getChangeAddress() {
        return currentAddress(KeyChain.KeyPurpose.CHANGE);
    }

    @Override
    public NanoAddress getReceiveAddress() {
        return currentAddress(KeyChain.KeyPurpose.RECEIVE_FUNDS);
    }

    @Override
    public boolean hasUsedAddresses() {
        return getNumberIssuedReceiveAddresses() != 0;
    }

    @Override
    public NanoAddress getReceiveAddress(boolean addOnEmpty) {
        return getAddress(KeyChain.KeyPurpose.RECEIVE_FUNDS, addOnEmpty);
    }

    @Override
    public NanoAddress getRefundAddress(boolean addOnEmpty) {
        return getAddress(KeyChain.KeyPurpose.REFUND, addOnEmpty);
    }

    public int getNumberIssuedReceiveAddresses() {
        lock.lock();
        try {
            return keys.getNumIssuedExternalKeys();
        } finally {
            lock.unlock();
        }
    }

    /**
     * purpose and addOnEmpty are ignored; the single account address is always returned.
     */
    public NanoAddress getAddress(KeyChain.KeyPurpose purpose, boolean addOnEmpty) {
        return getAddress();
    }

    /**
     * Builds a new NanoAddress from the current address string on each call.
     */
    NanoAddress currentAddress(KeyChain.KeyPurpose purpose) {
        lock.lock();
        try {
            return new NanoAddress(type, address);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void maybeInitializeAllKeys() {
        lock.lock();
        try {
            keys.maybeLookAhead();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public List<AbstractAddress> getActiveAddresses() {
        lock.lock();
        try {
            List<AbstractAddress> addresses = new ArrayList<>();
            addresses.add(getAddress());
            return addresses;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void markAddressAsUsed(AbstractAddress address) {
        // The address must have this wallet's coin type before its class is checked.
        Preconditions.checkArgument(address.getType().equals(type), "Wrong address type");

        // Only BitAddress instances reach the key chain; any other class throws
        // IllegalArgumentException.
        if (address instanceof BitAddress) {
            markAddressAsUsed((BitAddress) address);
        } else {
            throw new IllegalArgumentException("Wrong address class");
        }
    }

    /**
     * Marks the address's Hash160 as used in the HD key chain.
     */
    public void markAddressAsUsed(BitAddress address) {
        keys.markPubHashAsUsed(address.getHash160());
    }

    @Override
    public String toString() {
        // id.substring(0, 4) throws if the id is shorter than four characters.
        return EthWalletPocketHD.class.getSimpleName() + " " + id.substring(0, 4) + " " + type;
    }

    public NanoAddress getAddress() {
        return new NanoAddress(type, address);
    }
    /**
     * Blocking POST on the calling thread; each caller in this class runs it from a new thread,
     * and the body is returned whatever the HTTP status.
     */
    String post(String url, String json) throws IOException {
        RequestBody body = RequestBody.create(JSON, json);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }
    /**
     * Blocking GET; the body is returned whatever the HTTP status.
     */
    String get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }
    @Override
    public Value getBalance() {

        // Account balance = remotebalance + pendingbalance
        String json = "{\"action\":\"account_balance\",\"account\":\"" + address + "\"}";
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = post(serverurl, json);
                    JSONObject js = null;
                    try {
                        js = new JSONObject(result);
                            balanceS = new BigInteger(js.getString("balance"));
                            balancepending=new BigInteger(js.getString("pending"));
                        // Any pending amount triggers receive blocks, which stay pending until
                        // those blocks reach the node.
                        if(balancepending.compareTo(BigInteger.ZERO) > 0)
                        {
                            checkPendingNanoTransactions();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
        checkNanoTransactions();
        return type.value(balanceS.add(balancepending).divide(BigInteger.TEN.pow(22)).longValue());
    }

    /**
     * Reports the single address with status "New".
     */
    public List<AddressStatus> getAllAddressStatus() {
        List<AddressStatus> addrStatus = new ArrayList<>();
        addrStatus.add(new AddressStatus(getAddress(), "New"));

        return addrStatus;
    }

    void commitAddressStatus(AddressStatus status) {
        // Replaces the address used by all later RPC calls.
        address = ((NanoAddress)status.getAddress()).getAddress();
    }

    /**
     * Asks for account_info, builds a receive block for one pending deposit from that reply, then
     * signs and broadcasts it on the same background thread.
     */
    private void receiveNanoTransaction(BigInteger depositedAmount, String linktothishash) {

        String json = "{\"action\":\"account_info\",\"account\":\"" +  address  + "\"}";
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = post(serverurl, json);
                    byte[] work = new byte[8];
                    JSONObject js = null;
                    try {
                        js = new JSONObject(result);
                        // "Account not found" means the account has no blocks yet, so an open
                        // block is built with no previous hash and the deposit alone as its
                        // balance; any other error is ignored.
                        if (js.has("error")) {
                            if(js.getString("error").equals("Account not found"))
                            {
                                dict destdict = new dict();
                                destdict.put("account", address);
                                destdict.put("representative", representativeaddress);
                                destdict.put("balance", depositedAmount);
                                destdict.put("link", linktothishash);
                                destdict.put("work", work);
                                NanoTransaction nTx = new NanoTransaction(getCoinType(), "", 0, 0, address, address, String.valueOf(depositedAmount), 0, 0);
                                nTx.rawTransaction = transaction.transaction_encode(destdict, getCoinType().getSymbol().toLowerCase(), false);
                                // Without a private key the block is neither signed nor sent.
                                if (privateKey != null) {
                                    nTx.rawTransaction = transaction.transaction_sign(nTx.rawTransaction,
                                            privateKey,
                                            getCoinType().getSymbol().toLowerCase(),
                                            false);
                                    onTransactionBroadcast(nTx);
                                }
                            }
                        } else {
                            // For a known account the block chains from the frontier, keeps the
                            // node's representative, and sets balance to old plus deposit: balance
                            // 7 with deposit 3 gives 10.
                            String frontierhash = js.getString("frontier");
                            BigInteger balance = new BigInteger(js.getString("balance"));
                            String remoterepresentativeaddress = js.getString("representative");
                            dict destdict = new dict();
                            destdict.put("account", address);
                            destdict.put("previous", frontierhash);
                            destdict.put("representative", remoterepresentativeaddress);
                            destdict.put("balance", depositedAmount.add(balance));
                            destdict.put("link", linktothishash);
                            destdict.put("work", work);
                            NanoTransaction nTx = new NanoTransaction(getCoinType(), "", 0, 0, address, address, String.valueOf(depositedAmount), 0, 0);
                            nTx.rawTransaction = transaction.transaction_encode(destdict, getCoinType().getSymbol().toLowerCase(), false);
                            if (privateKey != null) {
                                nTx.rawTransaction = transaction.transaction_sign(nTx.rawTransaction,
                                        privateKey,
                                        getCoinType().getSymbol().toLowerCase(),
                                        false);
                                onTransactionBroadcast(nTx);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    /**
     * Fetches the account's frontier, balance and representative and passes them to
     * buildTransaction, which fills the block that signNanoTransaction waits for; on an error
     * reply nothing is built.
     */
    private void sendNanoTransaction(NanoSendRequest request) {
        String json = "{\"action\":\"account_info\",\"account\":\"" + address + "\"}";
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = post(serverurl, json);
                    JSONObject js = null;
                    try {
                        js = new JSONObject(result);
                        if (!js.has("error")) {
                            String frontierhash = js.getString("frontier");
                            BigInteger balance = new BigInteger(js.getString("balance"));
                            String remoterepresentativeaddress = js.getString("representative");
                            request.buildTransaction(address, frontierhash, balance, remoterepresentativeaddress);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }

    private void checkPendingNanoTransactions(){
        // count -1 is sent as the count parameter of accounts_pending.
        String json = "{\"action\":\"accounts_pending\",\"account\":\"" + address + "\",\"count\":-1}";

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = post(serverurl, json);
                    JSONObject js = null;
                    try {
                        js = new JSONObject(result);
                        js = js.getJSONObject("pending");
                        // In the "pending" object each name is a pending block hash and its value
                        // is the amount; one receive starts per entry, without waiting for the one
                        // before.
                        for(int iloop=0; iloop < js.names().length(); iloop++){
                            String pendingblockhash = js.names().getString(iloop);
                            String depositedamount=js.getString(js.names().getString(iloop));
                            BigInteger pendingamount = new BigInteger(depositedamount);
                            //Receive this transaction to our wallet
                            receiveNanoTransaction(pendingamount, pendingblockhash);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }
    private void checkNanoTransactions(){
        // Loads the account history and merges each entry into the map through
        // addNewTransactionIfNeeded.
        String json = "{\"action\":\"account_history\",\"account\":\"" + address + "\",\"count\":-1}";
        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = post(serverurl, json);
                    JSONObject js = null;
                    try {
                        js = new JSONObject(result);
                        JSONArray jsonArray = js.getJSONArray("history");
                        for(int iloop=0; iloop < jsonArray.length(); iloop++){
                            JSONObject recordObject=jsonArray.getJSONObject(iloop);
                            // This local type is a string and hides the field, hence
                            // NanoFamilyWallet.this.type below.
                            String type = recordObject.getString("type");
                            String account=recordObject.getString("account");
                            String amount=recordObject.getString("amount");
                            int height = Integer.parseInt(recordObject.getString("height"));
                            String txid=recordObject.getString("hash");
                            String localtime=recordObject.getString("local_timestamp");
                            NanoTransaction tx = null;
                            // A "send" goes from this address to the other account; every other
                            // type is recorded as coming from the other account, each with a fixed
                            // depth of 10 and the node's local timestamp.
                            if(type.equals("send")){
                               tx=new NanoTransaction(NanoFamilyWallet.this.type, txid, height,10,address,account,amount,0,Long.parseLong(localtime));
                            }else{
                               tx=new NanoTransaction(NanoFamilyWallet.this.type, txid, height,10,account,address,amount,0,Long.parseLong(localtime));
                            }
                            //Add New Transactions to wallet
                            addNewTransactionIfNeeded(tx);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        })).start();
    }
}
