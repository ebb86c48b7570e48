/*
 * Keeps Ethereum state in memory and answers JSON-RPC calls and the account module of etherscan
 * and blockscout from it. Each accepted transaction becomes its own block at once.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.web3j.crypto.Hash;
import org.web3j.crypto.SignedRawTransaction;
import org.web3j.crypto.TransactionDecoder;
import org.web3j.utils.Numeric;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an Ethereum chain, held in memory: wei balances and nonces per address, token
 * balances per contract, and the transactions applied from signed raw bytes. It answers as an
 * Ethereum JSON-RPC node (infura, or the Rowan node) and as the account module of the etherscan
 * and blockscout APIs. Balances come only from the funding given to it.
 */
public class EthChain {
    private final BigInteger gasPrice;
    private final Map<String, BigInteger> balances = new HashMap<>();
    private final Map<String, BigInteger> nonces = new HashMap<>();
    private final Map<String, Map<String, BigInteger>> tokens = new HashMap<>();
    private final List<JSONObject> transactions = new ArrayList<>();

    public EthChain(BigInteger gasPrice) {
        this.gasPrice = gasPrice;
    }

    public synchronized void fund(String address, BigInteger wei) {
        balances.merge(address.toLowerCase(), wei, BigInteger::add);
    }

    public synchronized void fundToken(String contract, String address, BigInteger amount) {
        tokens.computeIfAbsent(contract.toLowerCase(), c -> new HashMap<>()).merge(address.toLowerCase(), amount, BigInteger::add);
    }

    public synchronized BigInteger balance(String address) {
        return balances.getOrDefault(address.toLowerCase(), BigInteger.ZERO);
    }

    public synchronized BigInteger nonce(String address) {
        return nonces.getOrDefault(address.toLowerCase(), BigInteger.ZERO);
    }

    public synchronized BigInteger tokenBalance(String contract, String address) {
        Map<String, BigInteger> holders = tokens.get(contract.toLowerCase());
        if (holders == null) throw new IllegalArgumentException("no contract at " + contract);
        return holders.getOrDefault(address.toLowerCase(), BigInteger.ZERO);
    }

    synchronized JSONObject transaction(String hash) {
        for (JSONObject tx : transactions) {
            if (tx.getString("hash").equalsIgnoreCase(hash)) return tx;
        }
        return null;
    }

    /** Applies an ether transfer, or a transfer(address,uint256) call to a known token contract. */
    synchronized String sendRawTransaction(String hex) throws Exception {
        String hash = Hash.sha3(hex);
        if (transaction(hash) != null) throw new IllegalStateException("already known");
        SignedRawTransaction tx = (SignedRawTransaction) TransactionDecoder.decode(hex);
        String from = tx.getFrom().toLowerCase();
        String to = tx.getTo().toLowerCase();
        if (!tx.getNonce().equals(nonce(from))) throw new IllegalStateException("invalid nonce " + tx.getNonce());
        // Charges the full gas limit times the gas price. A real Ethereum node charges only the
        // gas used.
        BigInteger cost = tx.getValue().add(tx.getGasLimit().multiply(tx.getGasPrice()));
        if (cost.compareTo(balance(from)) > 0) throw new IllegalStateException("insufficient funds for gas * price + value");
        JSONObject record = new JSONObject().put("hash", hash).put("from", from).put("to", to)
                .put("value", tx.getValue().toString()).put("gas", tx.getGasLimit().toString())
                .put("gasPrice", tx.getGasPrice().toString());
        String data = Numeric.cleanHexPrefix(tx.getData());
        if (data.startsWith("a9059cbb")) {
            String receiver = "0x" + data.substring(32, 72);
            BigInteger amount = new BigInteger(data.substring(72, 136), 16);
            if (amount.compareTo(tokenBalance(to, from)) > 0) throw new IllegalStateException("transfer amount exceeds balance");
            fundToken(to, from, amount.negate());
            fundToken(to, receiver, amount);
            record.put("contractAddress", to).put("tokenTo", receiver).put("tokenValue", amount.toString());
        }
        balances.put(from, balance(from).subtract(cost));
        fund(to, tx.getValue());
        nonces.put(from, nonce(from).add(BigInteger.ONE));
        // The block number is the transaction's position in the list, with no mining delay, unlike
        // a real chain.
        record.put("blockNumber", String.valueOf(transactions.size() + 1))
                .put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        transactions.add(record);
        return hash;
    }

    public synchronized JSONObject rpc(JSONObject request) {
        JSONArray params = request.getJSONArray("params");
        JSONObject response = new JSONObject().put("jsonrpc", "2.0").put("id", request.opt("id"));
        try {
            Object result;
            switch (request.getString("method")) {
                case "eth_gasPrice":
                    result = Numeric.toHexStringWithPrefix(gasPrice);
                    break;
                case "eth_getBalance":
                    result = Numeric.toHexStringWithPrefix(balance(params.getString(0)));
                    break;
                case "eth_getTransactionCount":
                    result = Numeric.toHexStringWithPrefix(nonce(params.getString(0)));
                    break;
                case "eth_call":
                    String data = params.getJSONObject(0).getString("data");
                    // Only balanceOf calls are answered. Any other eth_call gets "execution
                    // reverted" here, while a real node would run the contract.
                    if (!data.startsWith("0x70a08231")) throw new IllegalArgumentException("execution reverted");
                    String holder = "0x" + data.substring(data.length() - 40);
                    result = Numeric.toHexStringWithPrefixZeroPadded(tokenBalance(params.getJSONObject(0).getString("to"), holder), 64);
                    break;
                case "eth_sendRawTransaction":
                    result = sendRawTransaction(params.getString(0));
                    break;
                default:
                    return response.put("error", new JSONObject().put("code", -32601).put("message", "method not found"));
            }
            return response.put("result", result);
        } catch (Exception e) {
            return response.put("error", new JSONObject().put("code", -32000).put("message", String.valueOf(e.getMessage())));
        }
    }

    /** module=account of etherscan and blockscout: balance, txlist, tokentx. */
    public synchronized JSONObject account(Map<String, String> query) {
        String address = query.get("address").toLowerCase();
        if (query.get("action").equals("balance")) {
            return new JSONObject().put("status", "1").put("message", "OK").put("result", balance(address).toString());
        }
        boolean tokens = query.get("action").equals("tokentx");
        JSONArray result = new JSONArray();
        for (JSONObject tx : transactions) {
            JSONObject entry = new JSONObject(tx.toMap());
            if (tokens) {
                if (!tx.has("contractAddress") || !tx.getString("contractAddress").equalsIgnoreCase(query.get("contractaddress"))) continue;
                entry.put("to", tx.getString("tokenTo")).put("value", tx.getString("tokenValue"));
            }
            if (!entry.getString("from").equals(address) && !entry.getString("to").equals(address)) continue;
            result.put(entry.put("confirmations", String.valueOf(transactions.size() - tx.getInt("blockNumber") + 1)));
        }
        return result.isEmpty()
                ? new JSONObject().put("status", "0").put("message", "No transactions found").put("result", result)
                : new JSONObject().put("status", "1").put("message", "OK").put("result", result);
    }
}
