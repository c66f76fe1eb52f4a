package stubs;

import cn.hutool.core.util.StrUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

/**
 * One stand-in HTTP server on loopback for the outside services that the connectors call:
 * <ul>
 * <li>the alert service and the HRO service: any request is answered with its method, query
 * string and body;</li>
 * <li>the ICBC NC signing service: a POST with Content-Type INFOSEC_SIGN is signed with the
 * private key of the PKCS12 keystore and answered as {@code <sign>Base64(signed layout)</sign>};</li>
 * <li>the ICBC bank interface: a POST to /servlet/ICBCCMPAPIReqServlet echoes the message in its
 * reqData as {@code reqData=Base64(...)}, signed when the request was signed; a signed empty
 * message is answered {@code errorCode=Base64(9999)}. It does no banking.</li>
 * </ul>
 * It signs with SHA256withRSA, the algorithm that the stand-in ReturnValue verifies. The signed layout is the message length in GBK bytes in 10 characters, the message,
 * ICBCCMP, then the Base64 of the Base64 of the signature.
 * Usage: StandInServer PORT [KEYSTORE.p12 PASSWORD]
 */
public class StandInServer {

    static final Charset GBK = Charset.forName("GBK");
    static final String ALGORITHM = "SHA256withRSA";
    static final String SEPARATOR = "ICBCCMP";
    static final String BANK_PATH = "/servlet/ICBCCMPAPIReqServlet";

    private final PrivateKey key;

    StandInServer(PrivateKey key) {
        this.key = key;
    }

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
            args.length > 2 ? args[2] : null);
        System.out.println("stand-in server on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on loopback; keystore may be null, and then nothing is signed. */
    public static HttpServer start(int port, String keystore, String password) throws Exception {
        PrivateKey key = null;
        if (keystore != null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password.toCharArray());
            }
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    key = (PrivateKey) store.getKey(alias, password.toCharArray());
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StandInServer(key)::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = StrUtil.nullToEmpty(exchange.getRequestHeaders().getFirst("Content-Type"));
        int status = 200;
        String reply;
        try {
            if (contentType.startsWith("INFOSEC_SIGN")) {
                reply = "<sign>" + base64(signedLayout(new String(body, GBK)).getBytes(GBK)) + "</sign>";
            } else if (BANK_PATH.equals(exchange.getRequestURI().getPath())) {
                reply = bank(formParam(new String(body, StandardCharsets.ISO_8859_1), "reqData"));
            } else {
                reply = "method=" + exchange.getRequestMethod() + "\nquery="
                    + StrUtil.nullToEmpty(exchange.getRequestURI().getRawQuery())
                    + "\nbody=" + new String(body, StandardCharsets.UTF_8);
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            status = 500;
            reply = e.toString();
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** The bank: echoes the message of reqData, in the signed layout when the request was signed. */
    private String bank(String reqData) throws GeneralSecurityException {
        String message = signedMessage(reqData);
        if (message == null) {
            return "reqData=" + base64(reqData.getBytes(GBK));
        }
        if (message.isEmpty()) {
            return "errorCode=" + base64("9999".getBytes(GBK));
        }
        return "reqData=" + base64(signedLayout(message).getBytes(GBK));
    }

    /** A parameter of a form posted in GBK, as commons-httpclient encodes it. */
    private static String formParam(String form, String name) {
        for (String pair : form.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), GBK);
            }
        }
        return null;
    }

    /** The message inside a Base64 signed layout, or null when reqData is no such layout. */
    private static String signedMessage(String reqData) {
        try {
            byte[] layout = Base64.getMimeDecoder().decode(reqData);
            int length = Integer.parseInt(new String(layout, 0, 10, GBK).trim());
            if (SEPARATOR.equals(new String(layout, 10 + length, SEPARATOR.length(), GBK))) {
                return new String(layout, 10, length, GBK);
            }
        } catch (RuntimeException e) {
            // not a signed layout: a plain message
        }
        return null;
    }

    private String signedLayout(String message) throws GeneralSecurityException {
        if (key == null) {
            throw new IllegalStateException("no keystore given: nothing can be signed");
        }
        byte[] bytes = message.getBytes(GBK);
        Signature signer = Signature.getInstance(ALGORITHM);
        signer.initSign(key);
        signer.update(bytes);
        return String.format("%-10d", bytes.length) + message + SEPARATOR
            + base64(base64(signer.sign()).getBytes(GBK));
    }

    private static String base64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
