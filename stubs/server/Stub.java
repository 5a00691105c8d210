// Stand-in servers for this app, started by stubs/stub.sh (not part of the app):
//   java Stub <server.p12> <storepass> <data dir> <received log>
// HTTPS on 127.0.0.1:443 for the app's fixed hosts (cloud login c4.yonyoucloud.com, ERP service isv-pro.yonisv.com),
// and HTTP on 127.0.0.1:8080 for the ERP service when the app is set to a server and port of its own.
// Every request is appended to the received log, one line each: METHOD host path<TAB>body.
// A network label printer on 127.0.0.1:9100 (raw TCP, as printers take it): what it receives is appended to
// printer.log beside the received log.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the PKCS12 key store once to build the TLS context, then routes HTTPS paths beginning
 * /iuap- to CloudLogin and all other paths, plus all plain HTTP, to Erp. Each handler is wrapped
 * by logged, so the body is read once and recorded before the handler sees it. The received writer
 * and the printer file share one lock on Stub.class, so log lines stay whole. readData works only
 * after main has set dataDir, and reply sends no body for empty text.
 */
public class Stub {

    static Path dataDir;
    private static Writer received;

    public static void main(String[] args) throws Exception {
        char[] pass = args[1].toCharArray();
        dataDir = Path.of(args[2]);
        received = new FileWriter(args[3], StandardCharsets.UTF_8, true);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        CloudLogin login = new CloudLogin();
        Erp erp = new Erp();
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/iuap-", logged(login));
        https.createContext("/", logged(erp));
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        http.createContext("/", logged(erp));
        http.start();
        labelPrinter(Path.of(args[3]).resolveSibling("printer.log"));
        System.out.println("stub: up (https 127.0.0.1:443, http 127.0.0.1:8080, printer 127.0.0.1:9100)");
    }

    /** The label printer: each connection's bytes, appended to the file as they come. */
    private static void labelPrinter(Path file) throws IOException {
        Files.write(file, new byte[0]);
        ServerSocket server = new ServerSocket(9100, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
                    byte[] data = in.readAllBytes();
                    synchronized (Stub.class) {
                        Files.write(file, data, StandardOpenOption.APPEND);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Reads the body, logs the request, hands it on; an error answers 500 with its message. */
    private static HttpHandler logged(Handler handler) {
        return ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI()
                    + "\t" + body.replace("\r", "").replace("\n", " ");
            synchronized (Stub.class) {
                received.write(line + "\n");
                received.flush();
            }
            try {
                handler.handle(ex, body);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, String.valueOf(e.getMessage()));
            }
        };
    }

    interface Handler {
        void handle(HttpExchange ex, String body) throws Exception;
    }

    static String readData(String name) throws IOException {
        return Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8);
    }

    static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
