/*
 * Keeps one Ethereum-style account, derived from an HD root key along m/44'/60'/0'/0, and serves
 * it as a wallet pocket for three coin kinds chosen by the coin id: eth.main, rowan.main, and any
 * other id, which is handled as a token at the family's contract_address. All network reads and
 * writes are plain HTTP JSON calls made through get and post, each on a new thread that writes its
 * result into shared fields such as gasPrice, gasFee, ethnonce, balanceS and the transaction map.
 * Sending needs a set order. The constructor starts the gas-price fetch, commitAddressStatus sets
 * the address and starts the nonce fetch, completeTransaction builds the raw transaction,
 * signTransaction signs it, and broadcastTxSync submits it and waits for a hash. Balance and
 * history reads return or record what earlier background requests have already stored.
 */
package com.pelralia.core.wallet;

import com.pelralia.core.Preconditions;
import com.pelralia.core.coins.CoinType;
import com.pelralia.core.coins.Value;
import com.pelralia.core.coins.families.EthFamily;
import com.pelralia.core.exceptions.TransactionBroadcastException;
import com.pelralia.core.network.AddressStatus;
import com.pelralia.core.network.BlockHeader;
import com.pelralia.core.network.EthServerClient;
import com.pelralia.core.network.ServerClient;
import com.pelralia.core.network.interfaces.BlockchainConnection;
import com.pelralia.core.network.interfaces.TransactionEventListener;
import com.pelralia.core.protos.Protos;
import com.pelralia.core.util.KeyUtils;
import com.pelralia.core.wallet.families.bitcoin.BitAddress;
import com.pelralia.core.wallet.families.ethereum.EthAddress;
import com.pelralia.core.wallet.families.ethereum.EthSendRequest;
import com.pelralia.core.wallet.families.ethereum.EthTransaction;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.bitcoinj.core.ECKey;
import org.bitcoinj.core.Sha256Hash;
import org.bitcoinj.core.Utils;
import org.bitcoinj.crypto.ChildNumber;
import org.bitcoinj.crypto.DeterministicKey;
import org.bitcoinj.crypto.HDKeyDerivation;
import org.bitcoinj.crypto.KeyCrypter;
import org.bitcoinj.utils.ListenerRegistration;
import org.bitcoinj.utils.Threading;
import org.bitcoinj.wallet.KeyChain;
import org.bitcoinj.wallet.RedeemData;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongycastle.crypto.params.KeyParameter;
import org.web3j.crypto.exception.CipherException;
import org.web3j.crypto.Credentials;
import org.web3j.crypto.ECKeyPair;
import org.web3j.crypto.Hash;
import org.web3j.crypto.TransactionEncoder;
import org.web3j.crypto.WalletFile;
import org.web3j.utils.Numeric;

/**
 * Implements the AbstractWallet hooks for EthTransaction and EthAddress and also receives its own
 * transaction events. Key-chain queries delegate to keys under the inherited lock, while chain
 * data comes from the HTTP services configured below.
 */
public class EthWalletPocketHD extends AbstractWallet<EthTransaction, EthAddress> implements TransactionEventListener<EthTransaction> {
    private static final Logger log = LoggerFactory.getLogger(EthWalletPocketHD.class);
    /**
     * Hex string of the account's private key, without leading zeros because
     * BigInteger.toString(16) drops them. It is rewritten on construction and on each signing, and
     * is fed to Credentials.create.
     */
    private String privateKey;
    /**
     * Hex public key of the last derived account. Being static, it is shared by every instance, so
     * each construction or signing in any pocket overwrites it.
     */
    public static String publicKey;
    /** JSON content type. */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");


    /** Sorts HD keys by child number, highest first. */
    private static final Comparator<DeterministicKey> HD_KEY_COMPARATOR = new Comparator<DeterministicKey>() {
        @Override
        public int compare(DeterministicKey a, DeterministicKey b) {
            // Compares raw child indices. With a=3 and b=5 it returns 1 and puts b first, and
            // equal indices give 0.
            int ai = a.getChildNumber().num();
            int bi = b.getChildNumber().num();
            return bi < ai ? -1 : bi == ai ? 0 : 1;
        }
    };

    /**
     * Set by onConnection and cleared to null by onDisconnect; the cast in onConnection requires
     * an EthServerClient.
     */
    private EthServerClient blockchainConnection;

    /**
     * Next nonce for outgoing transactions. It stays null until a background
     * eth_getTransactionCount reply arrives, and completeTransaction refuses to build while it is
     * null.
     */
    BigInteger ethnonce;
    /**
     * Last fetched balance in the scale getBalance computes: wei times 10^-10 for eth.main and
     * tokens, and token units times 10^-2 for rowan.main. It starts at zero, so getBalance reports
     * zero until a fetch completes.
     */
    BigDecimal balanceS = BigDecimal.ZERO;
    /**
     * Gas limit used to build and price transactions. The constructor replaces it with ercgaslimit
     * or rwngaslimit for other coin ids before the fee is computed.
     */
    long gaslimit = 48000;
    long ercgaslimit = 65000;
    long rwngaslimit = 4600000;
    // server settings: system properties, defaulting to the servers' own URLs
    String rowanurl = System.getProperty("rowanurl", "http://203.0.113.10:8504");
    String etherscanurl = System.getProperty("etherscanurl", "https://api.etherscan.io/api");
    String etherscanhttpurl = System.getProperty("etherscanhttpurl", "http://api.etherscan.io/api");
    String infuraurl = System.getProperty("infuraurl", "https://mainnet.infura.io/v3/YOUR_INFURA_PROJECT_ID");
    String blockscouturl = System.getProperty("blockscouturl", "https://blockscout.com/eth/mainnet/api");
    String rowantxurl = System.getProperty("rowantxurl", "http://203.0.113.11:7071");
    String rowanexplorerurl = System.getProperty("rowanexplorerurl", "http://203.0.113.12");


    /**
     * AES key remembered from the last signTransaction call, used by signEthTransaction when a
     * request carries none.
     */
    public KeyParameter aesKey = null;


    /**
     * Owning wallet, set through setWallet; it is transient, so it is not serialized with the
     * pocket.
     */
    private transient Wallet wallet = null;
    /**
     * Single client shared by every get and post call across all the background threads.
     */
    OkHttpClient client = new OkHttpClient();
    private long longValue = 0;
    /**
     * Reported by isConnected and checked by broadcastEthTxSync. It starts true,
     * commitAddressStatus sets it true again, and nothing in this class sets it to false.
     */
    private boolean connected = true;

    /**
     * HD key chain holding the root key. encrypt replaces it wholesale, and signing decrypts a
     * copy of it with the request's AES key when it is encrypted.
     */
    protected SimpleHDKeyChain keys;

    /**
     * Known transactions keyed by hash, filled by addNewTransactionIfNeeded from history fetches
     * and broadcasts and emptied by refresh. Access goes through the inherited lock, and readers
     * get an immutable copy.
     */
    protected final Map<Sha256Hash, EthTransaction> rawtransactions;
    /**
     * Copy-on-write, so listeners can be added or removed while another thread iterates the list,
     * without extra locking.
     */
    private List<ListenerRegistration<WalletAccountEventListener>> listeners;

    /**
     * Gas price in wei parsed from the eth_gasPrice reply. It is zero for rowan.main; for other
     * coins it stays null until the reply arrives, which makes completeTransaction fail.
     */
    BigInteger gasPrice;
    /**
     * Fee estimate computed as gasPrice times 10^-10 times gaslimit, truncated to long. It is zero
     * for rowan.main, and zero for other coins until the gas-price reply arrives.
     */
    long gasFee;



    /**
     * Core constructor. It stores the key chain, creates the transaction map and listener list,
     * and picks the gas limit for the coin id. For coins other than rowan.main it also starts a
     * background thread that fills gasPrice and gasFee.
     */
    EthWalletPocketHD(String id, SimpleHDKeyChain chain, CoinType coinType) {
        super(Preconditions.checkNotNull(coinType), id);

        this.keys = Preconditions.checkNotNull(chain);

        this.rawtransactions = new HashMap<>();
        this.listeners = new CopyOnWriteArrayList<>();

        // Every id other than eth.main, rowan.main included, first takes the token gas limit;
        // rowan.main overrides it just below.
        if(this.type.getId() != "eth.main")
            gaslimit = ercgaslimit;

        // rowan.main transactions carry a zero gas price and fee, so no fee lookup is started.
        if(this.type.getId() == "rowan.main"){
            gaslimit = rwngaslimit;
            gasPrice = BigInteger.ZERO;
            gasFee = 0;
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String RawData = null;
                    try {
                        // The eth_gasPrice proxy reply is parsed as JSON. An IO or JSON failure is
                        // printed and leaves gasPrice null.
                        RawData = get(etherscanurl + "?module=proxy&action=eth_gasPrice&apikey=YOUR_ETHERSCAN_API_KEY");
                        try {

                            JSONObject jsonObject = new JSONObject(RawData);

                            try {
                                // The reply's result is a 0x-prefixed hex quantity; dropping the
                                // first two characters leaves digits for base-16 parsing. For
                                // example, "0x4a817c800" becomes 20000000000.
                                String r = jsonObject.getString("result").substring(2);
                                gasPrice = new BigInteger(r,16);
                                // With 20000000000 wei and the eth.main limit of 48000, this gives
                                // 2.0 and a gasFee of 96000. The thread reads gaslimit through the
                                // outer instance, so it sees the value chosen above.
                                double ETHdouble = gasPrice.doubleValue() * Math.pow(10, -10);
                                gasFee = (long) (ETHdouble * EthWalletPocketHD.this.gaslimit);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }).start();
        }
    }



    /**
     * Builds a pocket from a root key. The delegated constructors set up the chain and start the
     * gas-price fetch. This constructor then derives the account key, keeps its hex key pair,
     * creates a light web3j wallet file from it and commits its checksummed address, which also
     * starts the nonce fetch.
     */
    public EthWalletPocketHD(DeterministicKey rootKey, CoinType coinType, KeyCrypter keyCrypter, KeyParameter aesKey){
        this(new SimpleHDKeyChain(rootKey,keyCrypter,aesKey),coinType);
        // Account path walked below. Index 0 after splitting is the leading m, which the loop
        // skips by starting at 1.
        String path = "m/44'/60'/0'/0";
        String []pathtab=path.split("/");
        DeterministicKey childkey;

        // An encrypted root key must first be decrypted with aesKey, because child derivation and
        // getPrivKeyBytes need the private key.
        if (rootKey.isEncrypted()) {
            childkey = new SimpleHDKeyChain(rootKey,keyCrypter,aesKey).toDecrypted(aesKey).getRootKey();
        }else
            childkey = new SimpleHDKeyChain(rootKey,keyCrypter,aesKey).getRootKey();

        // derive the account key along the path, "'" marks a hardened step
        for(int i=1;i<pathtab.length;i++){
            ChildNumber c;

            // A trailing apostrophe marks a hardened index. For example, "44'" becomes
            // ChildNumber(44, true) and "0" becomes ChildNumber(0, false).
            if(pathtab[i].endsWith("'")){
                int a=Integer.parseInt(pathtab[i].substring(0,pathtab[i].length()-1));
                c=new ChildNumber(a, true);
            }
            else
            {
                int a=Integer.parseInt(pathtab[i]);
                c=new ChildNumber(a, false);
            }
            // Each step derives from the previous result, so after the four steps childkey is the
            // key at m/44'/60'/0'/0.
            childkey = HDKeyDerivation.deriveChildKey(childkey,c);
        }
        // web3j key pair built from the derived private key; the stored hex keys and the
        // wallet-file address all come from it.
        ECKeyPair keyPair = ECKeyPair.create(childkey.getPrivKeyBytes());
        privateKey = keyPair.getPrivateKey().toString(16);
        publicKey = keyPair.getPublicKey().toString(16);
        try {
            // createLight with an empty password yields a WalletFile holding the account's hex
            // address. If it throws CipherException, nothing is committed and address stays null.
            walletFile = org.web3j.crypto.Wallet.createLight("", keyPair);
            // toChecksumAddress re-cases the address before it is wrapped, and commitAddressStatus
            // stores it as the pocket's single address.
            commitAddressStatus(new AddressStatus(new EthAddress(type, toChecksumAddress(walletFile.getAddress())), "New"));
        } catch (CipherException e) {
        }
    }

    /**
     * Computes the pocket id from the coin type and the root public key through
     * KeyUtils.getPublicKeyId, then delegates to the core constructor.
     */
    EthWalletPocketHD(SimpleHDKeyChain chain, CoinType coinType) {
        this(KeyUtils.getPublicKeyId(
                        coinType,
                        chain.getRootKey().getPubKey()
                ),
                chain, coinType
        );
    }





    /**
     * Applies the EIP-55 mixed-case checksum. Each hex letter of the lower-cased address is
     * upper-cased when the matching hex digit of its Keccak-256 hash is 8 or more.
     */
    public static String toChecksumAddress(String address) {
        // Accepts input with or without 0x and in any case; lower-casing first makes the hash
        // independent of the input's casing.
        address = Numeric.cleanHexPrefix(address).toLowerCase();
        // The hash is taken over the lower-case hex text itself, not over decoded bytes, and its
        // 0x prefix is removed so positions line up with the address.
        String addressHash = Numeric.cleanHexPrefix(Hash.sha3String(address));
        StringBuilder result = new StringBuilder(address.length() + 2);

        result.append("0x");

        for (int i = 0; i < address.length(); i++) {
            // A hash digit 'c' (12) over the address letter 'a' gives 'A'; a hash digit '3' leaves
            // it as 'a'. Digits 0-9 print the same either way.
            if (Integer.parseInt(String.valueOf(addressHash.charAt(i)), 16) >= 8) {
                result.append(String.valueOf(address.charAt(i)).toUpperCase());
            } else {
                result.append(address.charAt(i));
            }
        }

        return result.toString();
    }

    /**
     * Reads the chain's account index under the lock, as the other key-chain queries here do.
     */
    public int getAccountIndex() {
        this.lock.lock();
        try {
            return this.keys.getAccountIndex();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * First phase of sending. It validates the request type and refuses while gasPrice or ethnonce
     * is still missing from the background fetches. Otherwise it builds the raw transaction.
     */
    public void completeTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        this.checkSendRequest(request);
        if(gasPrice == null || ethnonce == null)
            throw new WalletAccount.WalletAccountException("No gas price or nonce from the servers");
        // The cast relies on checkSendRequest having rejected every other request class.
        completeEthTransaction((EthSendRequest) request);
    }

    /**
     * Chooses the builder by coin id: a plain transfer for eth.main, buildRowanTransaction for
     * rowan.main, and a token transfer for every other id. The last two target the family's
     * contract_address.
     */
    public void completeEthTransaction(EthSendRequest request){
        if(this.type.getId() == "eth.main")
            request.buildTransaction(gasPrice,gasFee,ethnonce, gaslimit);
        else if(this.type.getId() == "rowan.main"){
            // Only the contract branches cast the type to EthFamily, so eth.main does not need an
            // EthFamily coin type.
            EthFamily fam = (EthFamily) this.type;
            request.buildRowanTransaction(gasPrice,gasFee,ethnonce,gaslimit,fam.contract_address);
        }else {
            EthFamily fam = (EthFamily) this.type;
            request.buildERCTransaction(gasPrice, gasFee, ethnonce, gaslimit, fam.contract_address);
        }
    }

    /**
     * Validates the request, remembers its AES key for later signing calls, then signs. The
     * request must already have been through completeTransaction, or signing waits.
     */
    public void signTransaction(SendRequest request) throws WalletAccount.WalletAccountException {
        this.checkSendRequest(request);
        aesKey = request.aesKey;
        signEthTransaction((EthSendRequest) request);
    }

    /**
     * Re-derives the account key from the chain on each call instead of keeping a decrypted key.
     * It then builds web3j Credentials from the hex private key and signs the raw transaction into
     * request.tx.signedMessage.
     */
    public void signEthTransaction(EthSendRequest request){

        DeterministicKey childkey;
        String path = "m/44'/60'/0'/0";
        String []pathtab=path.split("/");

        // A request without its own key falls back to the key from an earlier signTransaction
        // call, which may itself be null.
        if(request.aesKey == null)
            request.aesKey = aesKey;
        // keys is not reassigned here, so the pocket's chain stays encrypted after signing.
        if (keys.isEncrypted()) {
            childkey = keys.toDecrypted(request.aesKey).getRootKey();
        }else
            childkey = keys.getRootKey();

        // Same path walk as the public constructor: m is skipped, and each apostrophe marks a
        // hardened step.
        for(int i=1;i<pathtab.length;i++){
            ChildNumber c;

            if(pathtab[i].endsWith("'")){
                int a=Integer.parseInt(pathtab[i].substring(0,pathtab[i].length()-1));
                c=new ChildNumber(a, true);
            }
            else
            {
                int a=Integer.parseInt(pathtab[i]);
                c=new ChildNumber(a, false);
            }
            childkey = HDKeyDerivation.deriveChildKey(childkey,c);
        }
        // Refreshes privateKey and the static publicKey from the derived pair as a side effect.
        ECKeyPair keyPair = ECKeyPair.create(childkey.getPrivKeyBytes());
        privateKey = keyPair.getPrivateKey().toString(16);
        publicKey = keyPair.getPublicKey().toString(16);
        // Credentials.create parses the hex private key string back into a key pair for
        // TransactionEncoder.
        Credentials credential = Credentials.create(privateKey);
        // wait until the raw transaction has been built
        while(request.tx.rawTransaction == null) {
            try {
                // Polls once a second with no upper bound; an interrupt is printed and the wait
                // continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // signMessage encodes rawTransaction and signs it; the resulting bytes are what the
        // broadcast paths send as 0x hex.
        request.tx.signedMessage = TransactionEncoder.signMessage(request.tx.rawTransaction,credential);
    }



    /**
     * Gatekeeper for completeTransaction and signTransaction. Any SendRequest that is not an
     * EthSendRequest is rejected, with its class name in the message. A null request fails on
     * getClass with a NullPointerException.
     */
    private void checkSendRequest(SendRequest request) throws WalletAccount.WalletAccountException {
        if(!(request instanceof EthSendRequest)) {
            throw new WalletAccount.WalletAccountException("Incompatible request " + request.getClass().getName() + ", expected " + EthSendRequest.class.getName());
        }
    }

    /**
     * Light wallet file created in the public constructor; only its address is read.
     */
    WalletFile walletFile;

    /**
     * The pocket's single account address in checksum case, set by commitAddressStatus.
     * getBalance, the history fetches and isAddressMine dereference it, so they need it to be
     * non-null.
     */
    private String address;

    /**
     * Only logs the height; block arrivals change no state.
     */
    public void onNewBlock(BlockHeader blockHeader) {
        log.info("Got a {} block: {}", this.type.getName(), blockHeader.getBlockHeight());
    }

    /**
     * The cast throws ClassCastException for any connection that is not an EthServerClient.
     */
    public void onConnection(BlockchainConnection blockchainConnection) {
        this.blockchainConnection = (EthServerClient) blockchainConnection;
    }



    public void onDisconnect() {
        this.blockchainConnection = null;
    }

    /**
     * Message signing and verification are unsupported for this pocket, and both calls throw
     * RuntimeException.
     */
    @Override
    public void signMessage(SignedMessage unsignedMessage, KeyParameter aesKey) {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public void verifyMessage(SignedMessage signedMessage) {
        throw new RuntimeException("Not implemented");
    }



    /**
     * Builds a request that sends everything to destination, passing the current gasFee estimate,
     * which is zero until the gas-price fetch finishes.
     */
    public SendRequest getEmptyWalletRequest(AbstractAddress destination) throws WalletAccount.WalletAccountException {
        this.checkAddress(destination);
        return EthSendRequest.emptyWallet(this, (EthAddress) destination, gasFee);
    }

    /**
     * For eth.main, an amount that leaves no room for the fee becomes an empty-wallet request.
     * Every other coin gets a plain send request.
     */
    public SendRequest getSendToRequest(AbstractAddress destination, Value amount) throws WalletAccount.WalletAccountException {
        this.checkAddress(destination);
        if(type.getId() == "eth.main") {
            // balanceS and gasFee share the 10^-10 wei scale. For example, a balance of 100000 and
            // a fee of 96000 leave 4000, so an amount of 10000 becomes an empty-wallet request.
            if (balanceS.longValue() - gasFee < amount.value) {
                return EthSendRequest.emptyWallet(this, (EthAddress) destination, gasFee);
            }
        }
        return EthSendRequest.to(this, (EthAddress) destination, amount);
    }

    /**
     * Rejects destinations of any other address class; a null address throws NullPointerException
     * from getClass.
     */
    private void checkAddress(AbstractAddress address) throws WalletAccount.WalletAccountException {
        if(!(address instanceof EthAddress)) {
            throw new WalletAccount.WalletAccountException("Incompatible address" + address.getClass().getName() + ", expected " + EthAddress.class.getName());
        }
    }


    /**
     * Submits the signed transaction on background threads and returns at once. On success a
     * thread stores the returned hash in fullHash, advances ethnonce and records the transaction;
     * broadcastEthTxSync polls for that hash.
     */
    public void onTransactionBroadcast(EthTransaction ethTransaction){
        this.lock.lock();
        try {
            if(this.type.getId() == "rowan.main"){
                // rowan.main waits once a second, without a limit, until a signature is present,
                // since it posts the signed bytes.
                while(ethTransaction.signedMessage == null){
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Standard JSON-RPC eth_sendRawTransaction body carrying the signed
                            // bytes as 0x hex.
                            String json = "{\"jsonrpc\":\"2.0\",\"method\":\"eth_sendRawTransaction\",\"params\":[" +
                                    "\""+Numeric.toHexString(ethTransaction.signedMessage)+"\""+
                                    "],\"id\":1}";
                            // post blocks this thread until rowanurl answers. A failure is printed
                            // and leaves fullHash null, so broadcastEthTxSync reports false after
                            // its wait.
                            String RawData = post(rowanurl,json);
                            try {

                                log.error("sendEthTransaction " + RawData );
                                JSONObject jsonObject = new JSONObject(RawData);
                                // getString throws JSONException when the reply has no result,
                                // such as an error reply, and then the hash, nonce and map stay
                                // unchanged.
                                String result = jsonObject.getString("result");
                                ethTransaction.fullHash = result;
                                // rowan.main advances the stored nonce by one, while the other
                                // coins recompute it from the transaction's own nonce.
                                ethnonce = ethnonce.add(BigInteger.ONE);
                                addNewTransactionIfNeeded(ethTransaction);
                                // A further thread reports sender, receiver, amount and hash to
                                // the /getaddress path of rowantxurl. Its reply is only logged and
                                // does not affect the result.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String json = "{\"sender\":" +
                                                    "\""+ethTransaction.from+"\""+","+
                                                    "\"receiver\":"+"\""+ethTransaction.to+"\""+","+
                                                    "\"amount\":"+"\""+ethTransaction.amount+"\""+ ","+
                                                    "\"txhash\":"+"\""+ethTransaction.fullHash+"\""+
                                                    "}";
                                            log.error("sendEthTransaction " + json );
                                            String RawData = post(rowantxurl + "/getaddress" , json);
                                            log.error("savetx!!!!!!!!!!! " + RawData );
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            } else {
                // For other coins, the same signed bytes go to two endpoints in parallel: the
                // etherscanurl proxy and infuraurl. Either reply with a result sets fullHash, and
                // the later one overwrites it with its own.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String RawData = null;
                        try {
                            // Here the signed transaction travels as a hex query parameter of a
                            // GET request.
                            RawData = get(etherscanurl + "?module=proxy&action=eth_sendRawTransaction&hex="+ Numeric.toHexString(ethTransaction.signedMessage)+"&apikey=YOUR_ETHERSCAN_API_KEY");
                            try {
                                JSONObject jsonObject  = new JSONObject(RawData);
                                String result = jsonObject.getString("result");
                                log.info("sendEthTransaction " + RawData );
                                log.info("sendEthTransaction " + result );
                                ethTransaction.fullHash = result;
                                // Taking the nonce from the built transaction keeps both threads
                                // in agreement. A transaction with nonce 7 leaves ethnonce at 8
                                // whichever reply lands last.
                                ethnonce = ethTransaction.rawTransaction.getNonce().add(BigInteger.ONE);
                                addNewTransactionIfNeeded(ethTransaction);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String jsonR = "{\"jsonrpc\":\"2.0\",\"method\":\"eth_sendRawTransaction\",\"params\":[" +
                                    "\""+Numeric.toHexString(ethTransaction.signedMessage)+"\""+
                                    "],\"id\":1}";
                            // Same JSON-RPC body as the rowan.main path, posted to infuraurl.
                            String RawData = post(infuraurl,jsonR);
                            try {
                                JSONObject jsonObject  = new JSONObject(RawData);
                                String result = jsonObject.getString("result");
                                ethTransaction.fullHash = result;
                                ethnonce = ethTransaction.rawTransaction.getNonce().add(BigInteger.ONE);
                                addNewTransactionIfNeeded(ethTransaction);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }).start();
            }
        }finally {
            this.lock.unlock();
        }
    }
    /**
     * Broadcast failures reported by broadcastEthTxSync are not acted on, and the transaction
     * stays out of the map.
     */
    public void onTransactionBroadcastError(EthTransaction ethTransaction){

    }

    /**
     * Returns the key chain as protobuf keys, read under the lock.
     */
    List<Protos.Key> serializeKeychainToProtobuf() {
        this.lock.lock();
        try {
            return this.keys.toProtobuf();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Registers the listener with bitcoinj's USER_THREAD as its executor.
     */
    public void addEventListener(WalletAccountEventListener listener) {
        this.addEventListener(listener, Threading.USER_THREAD);
    }

    public void addEventListener(WalletAccountEventListener listener, Executor executor) {
        this.listeners.add(new ListenerRegistration<>(listener, executor));
    }

    /**
     * Returns whether a registration for this listener was found and removed.
     */
    public boolean removeEventListener(WalletAccountEventListener listener) {
        return ListenerRegistration.removeFromList(listener, this.listeners);
    }

    /**
     * Forgets every known transaction; the map refills only as later history fetches or broadcasts
     * add entries.
     */
    public void refresh() {
        this.lock.lock();

        try {
            log.info("Refreshing wallet pocket {}", this.type);
            this.rawtransactions.clear();
        } finally {
            this.lock.unlock();
        }

    }

    public void setWallet(Wallet wallet) {
        this.wallet = wallet;
    }

    public Wallet getWallet() {
        return this.wallet;
    }

    /**
     * Constant answer: the pocket never reports loading, just as isNew below always returns true.
     */
    public boolean isLoading() {
        return false;
    }


    /**
     * Entry point for transaction events: logs the hash, then merges the transaction into the map
     * under the lock.
     */
    public void onTransactionUpdate(EthTransaction tx) {
        if (log.isInfoEnabled()) {
            log.info("Got a new transaction {}", tx.getHashAsString());
        }

        this.lock.lock();

        try {
            addNewTransactionIfNeeded(tx);
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Merges by hash. A new hash is stored as given. For a known hash the existing object is kept
     * and only depth and appearance height are copied from the newcomer, so the first copy's other
     * fields remain.
     */
    void addNewTransactionIfNeeded(EthTransaction tx) {
        this.lock.lock();

        try {
            EthTransaction knownTx = this.rawtransactions.get(tx.getHash());
            if (knownTx == null) {

                // tx.getFee() must be non-null here, since toString is called on it for the log.
                log.info("transaction added" + tx.getFee().toString());
                this.rawtransactions.put(tx.getHash(), tx);
            } else {


                knownTx.setDepthInBlocks(tx.getDepthInBlocks());
                knownTx.setAppearedAtChainHeight(tx.getAppearedAtChainHeight());


            }
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Entry from the generic wallet API; any transaction other than EthTransaction is refused with
     * a TransactionBroadcastException.
     */
    public boolean broadcastTxSync(AbstractTransaction tx) throws TransactionBroadcastException {
        if (tx instanceof EthTransaction) {
            return this.broadcastEthTxSync((EthTransaction)tx);
        } else {
            throw new TransactionBroadcastException("Unsupported transaction class: " + tx.getClass().getName() + ", need: " + EthTransaction.class.getName());
        }
    }

    /**
     * Blocking broadcast. It returns true once a hash is stored in tx.fullHash, and false when the
     * signature or the hash does not appear in time.
     */
    public boolean broadcastEthTxSync(EthTransaction tx) throws TransactionBroadcastException {
        if (!this.isConnected()) {
            throw new TransactionBroadcastException("No connection available");
        } else {

            if (log.isInfoEnabled()) {
                log.info("Broadcasting tx ");
            }
            int i = 0;
            boolean success = true;
            // Only rowan.main gives up on a missing signature; other coins go straight to
            // onTransactionBroadcast.
            if(this.type.getId() == "rowan.main") {
                // give the signer up to ten seconds
                while(tx.signedMessage == null && i <10){
                    try {
                        Thread.sleep(1000);
                        i++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // i reaches 10 only after ten one-second polls found no signature; an interrupt
                // does not count as a poll.
                if(i == 10)
                    success = false;
            }
            // The transaction is handed on when its signature arrived, or at once when the coin is
            // not rowan.main.
            if(success){
                onTransactionBroadcast(tx);
                // give the nodes up to ten seconds to take it
                for(i = 0; tx.fullHash == null && i < 100; i++) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt restores the thread's interrupt flag and stops waiting
                        // early; success then depends on whether a hash had already arrived.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                // A late reply can still set fullHash after this returns false, and the background
                // thread then records the transaction anyway.
                success = tx.fullHash != null;
            } else {
                onTransactionBroadcastError(tx);
            }

            return success;
        }
    }

    @Override
    public void onBlockUpdate(BlockHeader blockHeader) {

    }

    public void onAddressStatusUpdate(AddressStatus addressStatus) {
        log.debug("Got a status {}", addressStatus);
    }

    /**
     * History delivered by a server client is only logged; transactions reach the map through the
     * HTTP fetches started by getBalance.
     */
    public void onTransactionHistory(AddressStatus addressStatus, List<ServerClient.HistoryTx> txs) {

        log.info("onTransactionHistory");
    }

    public boolean isEncrypted() {
        this.lock.lock();
        try {
            return this.keys.isEncrypted();
        } finally {
            this.lock.unlock();
        }
    }

    public KeyCrypter getKeyCrypter() {
        this.lock.lock();
        try {
            return this.keys.getKeyCrypter();
        } finally {
            this.lock.unlock();
        }
    }

    public boolean isNew() {
        return true;

    }
    /**
     * Returns an immutable snapshot taken under the lock, so later updates do not appear in it.
     */
    public Map<Sha256Hash, EthTransaction> getTransactions() {

        this.lock.lock();
        try {
            return ImmutableMap.copyOf(this.rawtransactions);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Expects a 0x-prefixed 64-digit hex hash, since the first two characters are dropped before
     * decoding. Without the prefix, the first two hex digits would be lost.
     */
    public EthTransaction getTransaction(String txHash) {
        this.lock.lock();
        try {
            Sha256Hash hash = new Sha256Hash(Utils.HEX.decode(txHash.substring(2)));
            return this.rawtransactions.get(hash);
        } finally {
            this.lock.unlock();
        }
    }


    /**
     * Compares case-insensitively, so a lower-case address matches the stored checksum form; an
     * address must have been committed first.
     */
    public boolean isAddressMine(AbstractAddress address) {
        return this.address.toLowerCase().equals(address.toString().toLowerCase());
    }

    @Override
    public boolean isEncryptable() {
        return true;
    }


    public void walletSaveNow(){
    }




    /**
     * Requires both arguments to be non-null and swaps in an encrypted copy of the chain under the
     * lock. Signing later needs the same aesKey to decrypt it.
     */
    public void encrypt(KeyCrypter keyCrypter, KeyParameter aesKey) {
        Preconditions.checkNotNull(keyCrypter);
        Preconditions.checkNotNull(aesKey);
        this.lock.lock();

        try {
            this.keys = this.keys.toEncrypted(keyCrypter, aesKey);
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Rebuilds the watching key with a one-element path holding only its own child number, with no
     * private key or parent. It then serializes that public key in base58.
     */
    public String getPublicKeySerialized() {
        DeterministicKey pubkey = this.keys.getWatchingKey();
        ImmutableList<ChildNumber> keypath = ImmutableList.of(pubkey.getChildNumber());
        return (new DeterministicKey(keypath, pubkey.getChainCode(), pubkey.getPubKeyPoint(), null, null)).serializePubB58();
    }


    /**
     * No script-hash redeem data exists for this account type, so this lookup returns null.
     */
    @Override
    public RedeemData findRedeemDataFromScriptHash(byte[] payToScriptHash) {
        return null;
    }
    @Override
    public ECKey findKeyFromPubHash(byte[] pubkeyHash) {
        this.lock.lock();
        try {
            return this.keys.findKeyFromPubHash(pubkeyHash);
        } finally {
            this.lock.unlock();
        }
    }


    public ECKey findKeyFromPubKey(byte[] pubKey) {
        this.lock.lock();
        try {
            return this.keys.findKeyFromPubKey(pubKey);
        } finally {
            this.lock.unlock();
        }



    }


    public boolean canCreateNewAddresses() {
        return true;
    }


    /**
     * Change and receive requests resolve to the same single address, and the purpose is not used.
     */
    public EthAddress getChangeAddress() {
        return this.currentAddress(KeyChain.KeyPurpose.CHANGE);
    }

    public EthAddress getReceiveAddress() {
        return this.currentAddress(KeyChain.KeyPurpose.RECEIVE_FUNDS);
    }

    /**
     * Based on the chain's issued external key count, not on this pocket's single address.
     */
    public boolean hasUsedAddresses() {

        return this.getNumberIssuedReceiveAddresses() != 0;
    }


    public EthAddress getReceiveAddress(boolean isChangeAddress) {
        return this.getAddress(KeyChain.KeyPurpose.RECEIVE_FUNDS, isChangeAddress);

    }

    public EthAddress getRefundAddress(boolean isChangeAddress) {
        return this.getAddress(KeyChain.KeyPurpose.REFUND, isChangeAddress);

    }


    public int getNumberIssuedReceiveAddresses() {
        this.lock.lock();
        try {
            return this.keys.getNumIssuedExternalKeys();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Every purpose and change flag yields the one account address.
     */
    public EthAddress getAddress(KeyChain.KeyPurpose purpose, boolean changeAddress) {
        return getAddress();
    }



    /**
     * Wraps the stored address under the lock; purpose is ignored.
     */
    EthAddress currentAddress(KeyChain.KeyPurpose purpose) {
        this.lock.lock();
        try {

            return new EthAddress(this.type, address);

        } finally {
            this.lock.unlock();
        }

    }

    /**
     * Asks the key chain to fill its lookahead keys under the lock.
     */
    public void maybeInitializeAllKeys() {
        this.lock.lock();

        try {
            this.keys.maybeLookAhead();
        } finally {
            this.lock.unlock();
        }

    }
    /**
     * Always returns a one-element list holding the account address.
     */
    public List<AbstractAddress> getActiveAddresses() {
        this.lock.lock();
        try {
            List<AbstractAddress> activeAddresses = new ArrayList<>();
            activeAddresses.add(this.getAddress());
            return activeAddresses;
        } finally {
            this.lock.unlock();
        }
    }


    /**
     * Checks the type first, then accepts only BitAddress, so an EthAddress of the right type
     * still ends in IllegalArgumentException.
     */
    public void markAddressAsUsed(AbstractAddress address) {
        Preconditions.checkArgument(address.getType().equals(this.type), "Wrong address type");

        if (address instanceof BitAddress) {
            this.markAddressAsUsed((BitAddress) address);
        } else {
            throw new IllegalArgumentException("Wrong address class");
        }
    }
    /**
     * Marks the address's hash160 as used in the key chain.
     */
    public void markAddressAsUsed(BitAddress address) {
        this.keys.markPubHashAsUsed(address.getHash160());

    }

    @Override
    public String toString() {
        // Shows the first four characters of the id, so an id shorter than four characters throws
        // StringIndexOutOfBoundsException.
        return EthWalletPocketHD.class.getSimpleName() + " " + this.id.substring(0, 4) + " " + this.type;
    }


    public EthAddress getAddress() {
        return new EthAddress(this.type, address);
    }

    /**
     * Synchronous POST of a JSON string with the JSON media type. It returns the whole response
     * body as text whatever the HTTP status, and throws IOException on network failure.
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
     * Synchronous GET returning the body text for any status; callers parse it as JSON.
     */
    String get(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Returns the balance stored by earlier fetches, then starts a new fetch and a history refresh
     * for the coin kind. A fresh value therefore shows only on a later call.
     */
    public Value getBalance(){

        if(this.type.getId() == "eth.main"){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Gets the wei balance from the etherscanurl account endpoint as a decimal
                        // string. A reply whose message is not OK falls back to eth_getBalance on
                        // infuraurl in another thread.
                        String RawData = get(etherscanurl + "?module=account&action=balance&address="+address.toLowerCase()+"&tag=latest&apikey=YOUR_ETHERSCAN_API_KEY");
                        try {
                            JSONObject jsonObject = new JSONObject(RawData);
                            String message = jsonObject.optString("message");
                            if(message.equals("OK")) {
                                String r = jsonObject.getString("result");
                                try {
                                    BigInteger b = new BigInteger(r);
                                    // Converts decimal wei to the pocket's scale:
                                    // 1500000000000000000 wei gives 150000000.
                                    double ETHdouble = b.doubleValue() * Math.pow(10, -10);
                                    balanceS = new BigDecimal(ETHdouble);

                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                String json = "{\"jsonrpc\":\"2.0\",\"method\":\"eth_getBalance\",\"params\": [" +
                                        "\"" + address + "\""+", \"latest\"" +
                                        "],\"id\":1}";
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            String RawData = post(infuraurl,json);
                                            try {
                                                JSONObject jsonObject = new JSONObject(RawData);
                                                // The JSON-RPC reply is hex, unlike the decimal
                                                // string above, so the 0x prefix is cut and base 16
                                                // is used.
                                                String r = jsonObject.getString("result").substring(2);
                                                BigInteger b = new BigInteger(r, 16);
                                                double ETHdouble = b.doubleValue() * Math.pow(10, -10);
                                                balanceS = new BigDecimal(ETHdouble);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        } catch (NumberFormatException | IOException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }).start();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }

            }).start();
            checkETHTransactions();
            // Reads balanceS while the thread above is usually still waiting, so this returns the
            // previous fetch's value, which is zero on the first call.
            return type.value(balanceS.longValue());
        }else if(this.type.getId() == "rowan.main"){
            // balanceOf(address) call on the token contract
            String jsonR = "{\"jsonrpc\":\"2.0\",\"method\":\"eth_call\",\"params\":[{\"to\": " +
                    "\"" + ((EthFamily) this.type).contract_address + "\"" + ", \"data\":\"0x70a08231000000000000000000000000" +
                    address.substring(2) +"\"},"+ " \"latest\"" +
                    "],\"id\":1}";
            // The call goes to rowanurl, and the reply's hex token amount is scaled by 10^-2.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String RawData = post(rowanurl,jsonR);
                        try {
                            JSONObject jsonObject = new JSONObject(RawData);
                            String r = jsonObject.getString("result").substring(2);
                            BigInteger b = new BigInteger(r, 16);

                            // For example, a result of 0x2710 (10000) becomes 100.0.
                            double ETHdouble = b.doubleValue() * Math.pow(10, -2);
                            balanceS = new BigDecimal(ETHdouble);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            checkRowanTransactions();
            return type.value(balanceS.longValue());
        } else {
            // Other token coins send the same eth_call to infuraurl and scale the result by
            // 10^-10, as for ether.
            String jsonR = "{\"jsonrpc\":\"2.0\",\"method\":\"eth_call\",\"params\":[{\"to\": " +
                    "\"" + ((EthFamily) this.type).contract_address + "\"" + ", \"data\":\"0x70a08231000000000000000000000000" +
                    address.substring(2) +"\"},"+ " \"latest\"" +
                    "],\"id\":1}";

            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        String RawData = post(infuraurl,jsonR);
                        try {
                            JSONObject jsonObject = new JSONObject(RawData);
                            String r = jsonObject.getString("result").substring(2);
                            BigInteger b = new BigInteger(r, 16);

                            double ETHdouble = b.doubleValue() * Math.pow(10, -10);
                            balanceS = new BigDecimal(ETHdouble);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

            // Refreshes token history for the same contract in the background.
            checkERC20Transactions();

            return type.value(balanceS.longValue());
        }
    }



    /**
     * Reports the single account as one status entry labelled New, whatever its history.
     */
    public List<AddressStatus> getAllAddressStatus() {

        ArrayList<AddressStatus> statuses = new ArrayList<>();
        AddressStatus st = new AddressStatus(this.getAddress(), "New");
        statuses.add(st);
        return statuses;
    }


    /**
     * Stores the account address. Only the first time an address is committed does it start a
     * background fetch of the transaction count as the starting nonce; later commits just replace
     * the address.
     */
    void commitAddressStatus(AddressStatus status) {

        EthAddress newadr = (EthAddress) status.getAddress();
        if(address == null) {
            // rowan.main asks rowanurl by JSON-RPC. Other coins ask the etherscanurl proxy and
            // fall back to infuraurl when the reply's message is not OK.
            if(this.type.getId() == "rowan.main"){
                String jsonR = "{\"jsonrpc\":\"2.0\",\"method\":\"eth_getTransactionCount\",\"params\": [" +
                        "\"" + newadr.getAddress() + "\""+ "," + " \"latest\"" +
                        "],\"id\":1}";
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String RawData = post(rowanurl, jsonR);
                            try {
                                JSONObject jsonObject = new JSONObject(RawData);
                                // The reply's result is 0x-prefixed hex. A missing result throws
                                // JSONException and leaves ethnonce null, which blocks
                                // completeTransaction.
                                String r = jsonObject.getString("result").substring(2);
                                // A count of 0x5 gives a nonce of 5, the nonce the account's next
                                // transaction uses.
                                ethnonce = new BigInteger(r, 16);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String RawData = get(etherscanurl + "?module=proxy&action=eth_getTransactionCount&address="+newadr.getAddress()+"&tag=latest&apikey=YOUR_ETHERSCAN_API_KEY");
                            try {
                                JSONObject jsonObject = new JSONObject(RawData);
                                String message = jsonObject.optString("message");
                                // Only the etherscanurl reply is checked for an OK message; the
                                // fallback reply is parsed directly.
                                if(message.equals("OK")) {
                                    String r = jsonObject.getString("result").substring(2);
                                    ethnonce = new BigInteger(r, 16);

                                } else {
                                    String json = "{\"jsonrpc\":\"2.0\",\"method\":\"eth_getTransactionCount\",\"params\": [" +
                                            "\"" + newadr.getAddress() + "\""+ "," + " \"latest\"" +
                                            "],\"id\":1}";
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                String RawData = post(infuraurl,json);
                                                try {
                                                    JSONObject jsonObject = new JSONObject(RawData);
                                                    String r = jsonObject.getString("result").substring(2);
                                                    ethnonce = new BigInteger(r, 16);

                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }).start();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
        // Set right after the threads start; their requests use newadr, so they do not depend on
        // this field.
        address = newadr.getAddress();

        // Marks the pocket connected again, which lets broadcastEthTxSync proceed.
        this.connected = true;

    }


    /**
     * Has no effect; connected keeps its value.
     */
    public void disconnect() {

    }



    @Override
    public boolean isConnected() {
        return connected;
    }


    /**
     * Fetches the full ascending transaction list for the address from etherscanhttpurl and
     * records each entry. A non-OK reply, a parse failure or an IO error runs the blockscouturl
     * lookup on the same thread instead.
     */
    private void checkETHTransactions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String RawData = null;
                try {
                    RawData = get(etherscanhttpurl + "?module=account&action=txlist&address=" + address.toLowerCase() + "&sort=asc&apikey=YOUR_ETHERSCAN_API_KEY");
                    JSONObject resultat = null;
                    try {
                        resultat = new JSONObject(RawData);
                        String message = resultat.optString("message");
                        if(message.equals("OK")) {
                            JSONArray array = resultat.getJSONArray("result");
                            for(int i = 0; i < array.length(); i++) {
                                // Fee is gas times gasPrice in wei, scaled by 10^-10. Gas 21000 at
                                // 20000000000 wei gives 420000000000000 wei, which is 42000 after
                                // scaling.
                                BigInteger fee = new BigInteger(array.getJSONObject(i).getString("gas")).multiply(new BigInteger(array.getJSONObject(i).getString("gasPrice")));
                                double ETHdouble = fee.doubleValue() * Math.pow(10, -10);
                                long long_fees = (long) ETHdouble;
                                // A JSONException from any missing field abandons the rest of the
                                // list and triggers the fallback; entries added before it stay in
                                // the map.
                                EthTransaction eth = new EthTransaction(EthWalletPocketHD.this.type, array.getJSONObject(i).getString("hash"), array.getJSONObject(i).getInt("blockNumber"), array.getJSONObject(i).getInt("confirmations"), array.getJSONObject(i).getString("from"), array.getJSONObject(i).getString("to"), array.getJSONObject(i).getString("value"), long_fees, Long.parseLong(array.getJSONObject(i).getString("timeStamp")));
                                addNewTransactionIfNeeded(eth);
                            }
                        } else {
                            checkETHTransactionswithblockscout();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        checkETHTransactionswithblockscout();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    checkETHTransactionswithblockscout();
                }
            }
        }).start();
    }

    /**
     * Same parsing as the primary lookup, accepting the reply only when status is "1". Failures
     * are printed and nothing further is tried.
     */
    private void checkETHTransactionswithblockscout() {
        String RawData = null;
        try {
            RawData = get(blockscouturl + "?module=account&action=txlist&address=" + address);
            JSONObject resultat = null;
            try {
                resultat = new JSONObject(RawData);
                JSONArray array ;
                if(resultat.optString("status").equals("1")) {
                    array = resultat.getJSONArray("result");
                    for(int i = 0; i < array.length(); i++) {
                        BigInteger fee = new BigInteger(array.getJSONObject(i).getString("gas")).multiply(new BigInteger(array.getJSONObject(i).getString("gasPrice")));
                        double ETHdouble = fee.doubleValue() * Math.pow(10, -10);
                        long long_fees = (long) ETHdouble;
                        EthTransaction eth = new EthTransaction(type, array.getJSONObject(i).getString("hash"), array.getJSONObject(i).getInt("blockNumber"), array.getJSONObject(i).getInt("confirmations"), array.getJSONObject(i).getString("from"), array.getJSONObject(i).getString("to"), array.getJSONObject(i).getString("value"), long_fees, Long.parseLong(array.getJSONObject(i).getString("timeStamp")));
                        addNewTransactionIfNeeded(eth);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the address's transfers from the /api/getaddress path of rowanexplorerurl. Each
     * transfer gets a fixed depth of 10 and a fee of 0, and block 0 when blockid is missing.
     */
    private void checkRowanTransactions() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                String RawData;
                try {
                    RawData = get(rowanexplorerurl + "/api/getaddress" + "?" + "address" + "=" + address);
                    // A reply without a data array throws JSONException, and nothing is recorded.
                    JSONArray transactions = new JSONObject(RawData).getJSONArray("data");
                    for (int i = 0; i < transactions.length(); i++) {
                        EthTransaction eth = new EthTransaction(
                                type,
                                transactions.getJSONObject(i).getString("txhash"),
                                transactions.getJSONObject(i).optInt("blockid",0),
                                10,
                                transactions.getJSONObject(i).getString("sender"),
                                transactions.getJSONObject(i).getString("receiver"),
                                transactions.getJSONObject(i).getString("amount"),
                                0,
                                Long.parseLong(transactions.getJSONObject(i).getString("timestamp"))
                        );

                        addNewTransactionIfNeeded(eth);
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Fetches token transfers for the family's contract from etherscanurl and keeps only entries
     * whose contractAddress matches contract_address. On failure it falls back to blockscouturl,
     * as the ether lookup does.
     */
    private void checkERC20Transactions() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String RawData = null;
                try {
                    EthFamily fam = (EthFamily) type;
                    RawData = get(etherscanurl + "?module=account&action=tokentx&contractaddress=" + fam.contract_address + "&address=" + address.toLowerCase() + "&sort=asc&apikey=YOUR_ETHERSCAN_API_KEY");
                    JSONObject resultat = null;
                    try {
                        resultat = new JSONObject(RawData);
                        String message = resultat.optString("message");
                        if(message.equals("OK")){
                            JSONArray array = resultat.getJSONArray("result");
                            for (int i = 0; i < array.length(); i++) {
                                // The match is a case-sensitive string comparison with
                                // contract_address.
                                if(array.getJSONObject(i).getString("contractAddress").equals(fam.contract_address)){
                                    BigInteger fee = new BigInteger(array.getJSONObject(i).getString("gas")).multiply(new BigInteger(array.getJSONObject(i).getString("gasPrice")));
                                    double ETHdouble = fee.doubleValue() * Math.pow(10, -10);
                                    long long_fees = (long) ETHdouble;
                                    EthTransaction eth = new EthTransaction(type, array.getJSONObject(i).getString("hash"), array.getJSONObject(i).getInt("blockNumber"), array.getJSONObject(i).getInt("confirmations"), array.getJSONObject(i).getString("from"), array.getJSONObject(i).getString("to"), array.getJSONObject(i).getString("value"), long_fees, Long.parseLong(array.getJSONObject(i).getString("timeStamp")));
                                    addNewTransactionIfNeeded(eth);
                                }
                            }
                        } else {
                            checkERC20Transactionswithblockscout();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        checkERC20Transactionswithblockscout();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    checkERC20Transactionswithblockscout();
                }
            }
        }).start();
    }

    /**
     * Token fallback with the same contract filter and fee scaling, accepted only when status is
     * "1".
     */
    private void checkERC20Transactionswithblockscout() {
        String RawData = null;
        try {
            EthFamily fam = (EthFamily) type;
            RawData = get(blockscouturl + "?module=account&action=tokentx&address=" + address + "&contractaddress="+fam.contract_address);
            JSONObject resultat = null;
            try {
                resultat = new JSONObject(RawData);
                JSONArray array;
                if(resultat.optString("status").equals("1")) {
                    array = resultat.getJSONArray("result");
                    for(int i = 0; i < array.length(); i++) {
                        if(array.getJSONObject(i).getString("contractAddress").equals(fam.contract_address)){
                            BigInteger fee = new BigInteger(array.getJSONObject(i).getString("gas")).multiply(new BigInteger(array.getJSONObject(i).getString("gasPrice")));
                            double ETHdouble = fee.doubleValue() * Math.pow(10, -10);
                            long long_fees = (long) ETHdouble;
                            EthTransaction eth = new EthTransaction(type, array.getJSONObject(i).getString("hash"), array.getJSONObject(i).getInt("blockNumber"), array.getJSONObject(i).getInt("confirmations"), array.getJSONObject(i).getString("from"), array.getJSONObject(i).getString("to"), array.getJSONObject(i).getString("value"), long_fees, Long.parseLong(array.getJSONObject(i).getString("timeStamp")));
                            addNewTransactionIfNeeded(eth);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
