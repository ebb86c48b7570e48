package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-ins for the servers the accounts call, on one localhost port: etherscan
 * (/etherscan), blockscout (/blockscout) and an Ethereum JSON-RPC node (/rpc) on one chain; the
 * Rowan node (/rowan), the Rowan transaction service (/rowantx) and the Rowan explorer
 * (/explorer) on a second chain; the Nano node (/nano) and the representatives list (/principals).
 *
 * Run: Stubs PORT [eth:ADDRESS:WEI] [token:CONTRACT:ADDRESS:AMOUNT] [rowan:CONTRACT:ADDRESS:AMOUNT]
 * [nano:ADDRESS:RAW] ... ; it prints the system properties that point the accounts at it.
 */
public class Stubs {
    /** The stand-in node's gas price: 1 gwei. */
    public final EthChain ethereum = new EthChain(BigInteger.valueOf(1_000_000_000L));
    public final EthChain rowan = new EthChain(BigInteger.ZERO);
    public final NanoLedger nano = new NanoLedger();
    private final List<JSONObject> rowanTransactions = new ArrayList<>();
    private final HttpServer server;

    interface Handler {
        Object handle(Map<String, String> query, String body) throws Exception;
    }

    public Stubs(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Proxy calls forward a single parameter, address or else hex, so any other query
        // parameters, such as tag, are dropped.
        route("/etherscan", (query, body) -> !"proxy".equals(query.get("module")) ? ethereum.account(query)
                : ethereum.rpc(new JSONObject().put("id", 1).put("method", query.get("action"))
                        .put("params", new JSONArray().put(query.getOrDefault("address", query.getOrDefault("hex", ""))))));
        route("/blockscout", (query, body) -> ethereum.account(query));
        route("/rpc", (query, body) -> ethereum.rpc(new JSONObject(body)));
        route("/rowan", (query, body) -> rowan.rpc(new JSONObject(body)));
        route("/rowantx/getaddress", (query, body) -> {
            synchronized (rowanTransactions) {
                rowanTransactions.add(new JSONObject(body));
            }
            return new JSONObject().put("saved", true);
        });
        route("/explorer/api/getaddress", (query, body) -> explorer(query.get("address")));
        route("/nano", (query, body) -> nano.action(new JSONObject(body)));
        route("/principals", (query, body) -> nano.representatives());
        server.start();
    }

    private void route(String path, Handler handler) {
        server.createContext(path, exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            byte[] response;
            int status = 200;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                response = handler.handle(query, body).toString().getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                // Any handler failure yields HTTP 400 with an error object, whereas etherscan
                // answers API errors with status 200 and a status field of 0.
                status = 400;
                response = new JSONObject().put("error", String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, response.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(response);
            }
        });
    }

    /** The Rowan explorer: the transactions the service kept for an address, with block and time from the Rowan chain. */
    private JSONObject explorer(String address) {
        JSONArray data = new JSONArray();
        synchronized (rowanTransactions) {
            for (JSONObject tx : rowanTransactions) {
                if (!tx.getString("sender").equalsIgnoreCase(address) && !tx.getString("receiver").equalsIgnoreCase(address)) continue;
                JSONObject mined = rowan.transaction(tx.getString("txhash"));
                data.put(new JSONObject(tx.toMap())
                        .put("blockid", mined == null ? 0 : mined.getInt("blockNumber"))
                        .put("timestamp", mined == null ? "0" : mined.getString("timeStamp")));
            }
        }
        return new JSONObject().put("data", data);
    }

    public Map<String, String> properties() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put("etherscanurl", base + "/etherscan");
        properties.put("etherscanhttpurl", base + "/etherscan");
        properties.put("infuraurl", base + "/rpc");
        properties.put("blockscouturl", base + "/blockscout");
        properties.put("rowanurl", base + "/rowan");
        properties.put("rowantxurl", base + "/rowantx");
        properties.put("rowanexplorerurl", base + "/explorer");
        properties.put("serverurl", base + "/nano");
        properties.put("representativesurl", base + "/principals");
        return properties;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        Stubs stubs = new Stubs(Integer.parseInt(args[0]));
        for (int i = 1; i < args.length; i++) {
            String[] f = args[i].split(":");
            switch (f[0]) {
                case "eth": stubs.ethereum.fund(f[1], new BigInteger(f[2])); break;
                case "token": stubs.ethereum.fundToken(f[1], f[2], new BigInteger(f[3])); break;
                case "rowan": stubs.rowan.fundToken(f[1], f[2], new BigInteger(f[3])); break;
                case "nano": stubs.nano.fund(f[1], new BigInteger(f[2])); break;
                default: throw new IllegalArgumentException(args[i]);
            }
        }
        StringBuilder flags = new StringBuilder();
        stubs.properties().forEach((key, value) -> flags.append(" -D").append(key).append('=').append(value));
        System.out.println("Stand-ins listening; point the accounts at them with:" + flags);
    }
}
