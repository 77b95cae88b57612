/*
 * Stand-in for the payment gateway, a server that cannot be reached from here. It answers the
 * trade-result query that BaseModel.toSK003 posts (funcode=SK003, appId, mhtOrderNo) with the
 * order's {"tradeStatus": ...}, or with an errorCode and respMsg when the query is incomplete.
 * Like any billing stand-in, an order answers unpaid (A002) until a test's own call sets its status.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentGateway {

    private final Map<String, String> tradeStatus = new ConcurrentHashMap<>();
    private final HttpServer server;

    /** Starts the gateway on a free port of 127.0.0.1. */
    public PaymentGateway() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A001 paid, A003 cancelled, A004 closed. */
    public void setTradeStatus(String mhtOrderNo, String status) {
        tradeStatus.put(mhtOrderNo, status);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String appId = form.getOrDefault("appId", "");
        String mhtOrderNo = form.getOrDefault("mhtOrderNo", "");
        String reply;
        if (!"SK003".equals(form.get("funcode")) || appId.isBlank() || mhtOrderNo.isBlank()) {
            reply = "{\"errorCode\":\"E001\",\"respMsg\":\"funcode SK003, appId and mhtOrderNo are required\"}";
        } else {
            reply = "{\"tradeStatus\":\"" + tradeStatus.getOrDefault(mhtOrderNo, "A002") + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
