/*
 * Keeps an in-memory Nano ledger of state blocks. A random genesis account holds the whole supply
 * and funds other accounts by sends that are left receivable. Posted blocks go through action and
 * process, which check the signature, and then through apply, which checks that previous is the
 * frontier before moving balances, receivables and history.
 */
package stubs;

import com.rotilho.jnano.commons.NanoAccounts;
import com.rotilho.jnano.commons.NanoBlocks;
import com.rotilho.jnano.commons.NanoHelper;
import com.rotilho.jnano.commons.NanoKeys;
import com.rotilho.jnano.commons.NanoSignatures;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Nano node's RPC (the account's serverurl) and for the mynano.ninja
 * representatives list: a ledger of accounts, blocks and receivables held in memory. Funds come
 * only from sends of a genesis account made at funding.
 */
public class NanoLedger {
    private static final String ZERO = "0".repeat(64);

    private static class Account {
        String frontier = ZERO;
        BigInteger balance = BigInteger.ZERO;
        String representative;
        final List<JSONObject> history = new ArrayList<>();
    }

    private final Map<String, Account> accounts = new HashMap<>();
    /** Per destination account: the unreceived send blocks, by hash, with amount and source. */
    private final Map<String, Map<String, JSONObject>> receivables = new HashMap<>();
    private final String genesis;

    public NanoLedger() {
        byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        genesis = NanoAccounts.createAccount(NanoKeys.createPublicKey(seed));
        Account account = new Account();
        account.balance = BigInteger.ONE.shiftLeft(128).subtract(BigInteger.ONE);
        account.representative = genesis;
        accounts.put(genesis, account);
    }

    /** A send from the genesis account to the given account, left receivable. */
    public synchronized String fund(String address, BigInteger raw) {
        Account source = accounts.get(genesis);
        return apply(genesis, source.frontier, genesis, source.balance.subtract(raw), NanoHelper.toHex(NanoAccounts.toPublicKey(address)));
    }

    public synchronized BigInteger balance(String address) {
        Account account = accounts.get(address);
        return account == null ? BigInteger.ZERO : account.balance;
    }

    public synchronized BigInteger pending(String address) {
        BigInteger sum = BigInteger.ZERO;
        for (JSONObject send : receivables.getOrDefault(address, Map.of()).values()) {
            sum = sum.add(new BigInteger(send.getString("amount")));
        }
        return sum;
    }

    private static byte[] hash(String address, String previous, String representative, BigInteger balance, String link) {
        return NanoBlocks.hashStateBlock(NanoAccounts.toPublicKey(address), NanoHelper.toByteArray(previous),
                NanoAccounts.toPublicKey(representative), NanoHelper.toByteArray(String.format("%032X", balance)), NanoHelper.toByteArray(link));
    }

    private String apply(String address, String previous, String representative, BigInteger balance, String link) {
        Account account = accounts.getOrDefault(address, new Account());
        if (!previous.equalsIgnoreCase(account.frontier)) throw new IllegalStateException("Fork: previous is not the frontier");
        String hash = NanoHelper.toHex(hash(address, previous, representative, balance, link));
        BigInteger change = balance.subtract(account.balance);
        JSONObject entry = new JSONObject().put("hash", hash).put("amount", change.abs().toString());
        if (change.signum() > 0) {
            JSONObject send = receivables.getOrDefault(address, Map.of()).get(link.toUpperCase());
            if (send == null || !send.getString("amount").equals(change.toString())) throw new IllegalStateException("Unreceivable");
            receivables.get(address).remove(link.toUpperCase());
            entry.put("type", "receive").put("account", send.getString("source"));
        } else if (change.signum() < 0) {
            String destination = NanoAccounts.createAccount(NanoHelper.toByteArray(link));
            receivables.computeIfAbsent(destination, d -> new HashMap<>())
                    .put(hash, new JSONObject().put("amount", change.negate().toString()).put("source", address));
            entry.put("type", "send").put("account", destination);
        } else {
            throw new IllegalStateException("Balance unchanged");
        }
        account.frontier = hash;
        account.balance = balance;
        account.representative = representative;
        account.history.add(0, entry.put("height", String.valueOf(account.history.size() + 1))
                .put("local_timestamp", String.valueOf(System.currentTimeMillis() / 1000)));
        accounts.put(address, account);
        return hash;
    }

    /** The node's actions as the account posts them. */
    public synchronized JSONObject action(JSONObject request) {
        String address = request.optString("account");
        Account account = accounts.get(address);
        switch (request.getString("action")) {
            case "account_balance":
                return new JSONObject().put("balance", balance(address).toString()).put("pending", pending(address).toString());
            case "account_info":
                if (account == null) return new JSONObject().put("error", "Account not found");
                return new JSONObject().put("frontier", account.frontier).put("balance", account.balance.toString())
                        .put("representative", account.representative).put("block_count", String.valueOf(account.history.size()));
            case "accounts_pending":
                JSONObject pending = new JSONObject();
                receivables.getOrDefault(address, Map.of()).forEach((hash, send) -> pending.put(hash, send.getString("amount")));
                return new JSONObject().put("pending", pending);
            case "account_history":
                // The whole history comes back, newest first, and any count in the request is
                // ignored, unlike a real node's account_history, which honours count.
                return new JSONObject().put("history", account == null ? new JSONArray() : new JSONArray(account.history));
            case "process":
                return process(request.getJSONObject("block"));
            default:
                return new JSONObject().put("error", "Unknown command");
        }
    }

    private JSONObject process(JSONObject block) {
        String address = block.getString("account");
        String previous = block.getString("previous");
        String representative = block.getString("representative");
        BigInteger balance = new BigInteger(block.getString("balance"));
        String link = block.getString("link");
        byte[] hash = hash(address, previous, representative, balance, link);
        // Only the signature is checked, and the work field is never read, whereas a real Nano
        // node rejects a block whose proof of work is too low.
        if (!NanoSignatures.isValid(NanoAccounts.toPublicKey(address), hash, NanoHelper.toByteArray(block.getString("signature")))) {
            return new JSONObject().put("error", "Bad signature");
        }
        try {
            return new JSONObject().put("hash", apply(address, previous, representative, balance, link));
        } catch (IllegalStateException e) {
            return new JSONObject().put("error", e.getMessage());
        }
    }

    /** Representatives, by the balance delegated to them, highest first. */
    public synchronized JSONArray representatives() {
        Map<String, BigInteger> weights = new HashMap<>();
        accounts.values().forEach(a -> weights.merge(a.representative, a.balance, BigInteger::add));
        JSONArray list = new JSONArray();
        weights.entrySet().stream().sorted(Map.Entry.<String, BigInteger>comparingByValue().reversed())
                .forEach(e -> list.put(new JSONObject().put("account", e.getKey())));
        return list;
    }
}
