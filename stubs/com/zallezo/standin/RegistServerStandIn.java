// Stand-in for the registration server that RegistMacClient calls (settings regist_server_ip/port).
// It takes the form POST /regist (terminalId, agencyCode, installer, phoneNumber, macAddr) and
// registers the device's MAC (Android ID) for the terminal ID. Answer, as JSON:
// {"success", "message", "macAddr"}: refused when a field is empty or when the terminal ID is already
// registered to another MAC; otherwise registered, with the MAC it received.
// Run: java -cp target/classes com.zallezo.standin.RegistServerStandIn [port]
package com.zallezo.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class RegistServerStandIn implements Closeable {
    private final HttpServer server;
    private final Map<String, String> registered = new HashMap<>();   // terminal ID -> MAC

    public RegistServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/regist", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String tid = form.getOrDefault("terminalId", ""), mac = form.getOrDefault("macAddr", "");

        boolean success = false;
        String message;
        if (tid.isEmpty() || mac.isEmpty() || form.getOrDefault("agencyCode", "").isEmpty()
                || form.getOrDefault("installer", "").isEmpty() || form.getOrDefault("phoneNumber", "").isEmpty()) {
            message = "필수 항목이 누락되었습니다.";
        } else if (registered.containsKey(tid) && !registered.get(tid).equals(mac)) {
            message = "다른 기기에 등록된 단말기입니다.";
        } else {
            registered.put(tid, mac);
            success = true;
            message = "사용자 등록이 완료되었습니다.";
        }

        byte[] answer = ("{\"success\":" + success + ",\"message\":\"" + message + "\",\"macAddr\":\""
                + (success ? mac.replace("\\", "\\\\").replace("\"", "\\\"") : "") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        RegistServerStandIn standIn = new RegistServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 9300);
        System.out.println("registration stand-in on 127.0.0.1:" + standIn.getPort());
    }
}
