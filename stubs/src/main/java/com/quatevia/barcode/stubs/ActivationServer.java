// Stand-in for the licence activation server, which can't be had here: it refuses every activation.
package com.quatevia.barcode.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens on 127.0.0.1 and answers every POST to /api/signature/activate with
 * {"code":0,"msg":"licence refused"}, keeping the bodies it received.
 * By hand: java -cp stubs/target/classes com.quatevia.barcode.stubs.ActivationServer [port],
 * then run the app with -Dactivation.url=http://127.0.0.1:PORT/api/signature/activate
 */
public class ActivationServer {
    public static final String PATH = "/api/signature/activate";
    private static final byte[] REFUSAL = "{\"code\":0,\"msg\":\"licence refused\"}".getBytes(StandardCharsets.UTF_8);

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    /**
     * Starts on the port given, or on a free one when it is 0.
     */
    public ActivationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::answer);
        server.start();
    }

    private void answer(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        requests.add(body.toString(StandardCharsets.UTF_8));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, REFUSAL.length);
        OutputStream out = exchange.getResponseBody();
        out.write(REFUSAL);
        out.close();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /**
     * @return the form-encoded bodies received, oldest first
     */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ActivationServer server = new ActivationServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("activation stand-in listening: -Dactivation.url=" + server.url());
    }
}
