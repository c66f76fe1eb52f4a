/*
 * Tests the ICBC connector against a local server from StandInServer. The server is started with a
 * freshly made RSA keystore and here acts as both the signing NC port and the bank port. Each call
 * passes connection settings and head.* items as key=value strings to HandlerRunner and returns
 * the reply body. Plain and signed requests must come back as the sent XML. A slow NC with an
 * unsigned answer, a reply without data, a certificate that does not match, and missing head items
 * must each raise a HiException with the expected message.
 */
package com.aldalin.ctg.protocol.http.client.icbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hisun.exception.HiException;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HandlerRunner;
import stubs.StandInServer;

class IcbcHttpConnectorTest {

    /**
     * A GBK-declared QPAYPER query that the round-trip tests expect back unchanged.
     */
    private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"GBK\"?><CMS><eb><pub>"
        + "<TransCode>QPAYPER</TransCode></pub><in><QryfSeqno>2026121701</QryfSeqno></in></eb></CMS>";

    @TempDir
    static Path keys;

    private static HttpServer ncAndBank;

    @BeforeAll
    static void start() throws Exception {
        // bank.p12 keys the server; other.cer comes from an unrelated key pair and is used to make
        // verification fail.
        keytool(keys, "bank");
        keytool(keys, "other");
        ncAndBank = StandInServer.start(0, keys.resolve("bank.p12").toString(), "changeit");
    }

    /** A key pair in NAME.p12 and its certificate in NAME.cer, as the README makes them. */
    private static void keytool(Path dir, String name) throws Exception {
        // keytool is taken from the running JDK, so no tool on the PATH is needed.
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String store = dir.resolve(name + ".p12").toString();
        for (String[] command : new String[][] {
            {keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit"},
            {keytool, "-exportcert", "-alias", name, "-keystore", store, "-storepass", "changeit", "-file",
                dir.resolve(name + ".cer").toString()}}) {
            // Each keytool run must exit with 0, and genkeypair has to run first because
            // exportcert reads the alias it created.
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
    }

    @AfterAll
    static void stop() {
        ncAndBank.stop(0);
    }

    /**
     * Points both port and portSign at the same server, together with the certificate file to
     * verify against and a 5-second tmOut.
     */
    private static String call(String body, String cert, String... head) throws Exception {
        int port = ncAndBank.getAddress().getPort();
        return call(body, List.of("port=" + port, "portSign=" + port, "certPath=" + keys.resolve(cert), "tmOut=5000"),
            head);
    }

    private static String call(String body, List<String> servers, String... head) throws Exception {
        List<String> settings = new ArrayList<>(servers);
        settings.add("ip=127.0.0.1");
        settings.addAll(List.of(head));
        return HandlerRunner.run(IcbcHttpConnector.class.getName(), body.getBytes(),
            settings.toArray(new String[0])).getBody().toString();
    }

    /** A server on loopback that answers every request with the reply, after the delay. */
    private static HttpServer answering(String reply, long delayMillis) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            try {
                // Sleeping before the headers are sent makes the client wait out the whole delay
                // before any answer.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then answers anyway.
                Thread.currentThread().interrupt();
            }
            byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
            // The declared length matches the ASCII bytes, so the client reads exactly the fixed
            // reply.
            exchange.sendResponseHeaders(200, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        return server;
    }

    /**
     * Builds eight head items with signFlag first; missingHeadItemsAreRefused relies on this order
     * when it drops index 0 and overwrites index 4, which is groupCIS.
     */
    private static String[] head(String signFlag) {
        return new String[] {"head.signFlag=" + signFlag, "head.version=0.0.1.0", "head.transCode=QPAYPER",
            "head.bankCode=102", "head.groupCIS=120290000000001", "head.id=user1.y.1202",
            "head.packageId=2026121701", "head.zipFlag=0"};
    }

    @Test
    void plainCallGivesTheDecodedReply() throws Exception {
        // With signFlag false, the reply must equal the request XML.
        assertEquals(REQUEST, call(REQUEST, "bank.cer", head("false")));
    }

    @Test
    void signedCallIsSignedSentAndVerified() throws Exception {
        // The Chinese Summary adds non-ASCII text, so the signed round trip must keep the encoding
        // intact.
        String request = REQUEST.replace("</in>", "<Summary>代发工资</Summary></in>");
        assertEquals(request, call(request, "bank.cer", head("true")));
    }

    @Test
    void signedCallWaitsForASlowNcAndRefusesAnUnsignedReply() throws Exception {
        // The NC answers after 200 ms with a sign that is no signed layout, so the bank echoes it unsigned.
        HttpServer nc = answering("<sign>" + Base64.getEncoder().encodeToString(REQUEST.getBytes()) + "</sign>", 200);
        try {
            // Here portSign is the slow server and port the main one, with no tmOut. The 200 ms
            // answer must be waited for, and its sign then refused with 返回包未签名.
            HiException e = assertThrows(HiException.class, () -> call(REQUEST, List.of("port="
                + ncAndBank.getAddress().getPort(), "portSign=" + nc.getAddress().getPort(), "certPath="
                + keys.resolve("bank.cer")), head("true")));
            assertTrue(e.getMessage().contains("返回包未签名"), e.getMessage());
        } finally {
            nc.stop(0);
        }
    }

    @Test
    void replyWithoutDataIsAnError() throws Exception {
        HttpServer odd = answering("<sign>eA==</sign>", 0);
        try {
            // Both signFlag values must fail the same way, with the raw reply in the message.
            for (String signFlag : new String[] {"true", "false"}) {
                // port and portSign both lead to the odd server, so signed and plain requests get
                // the same answer.
                int port = odd.getAddress().getPort();
                HiException e = assertThrows(HiException.class,
                    () -> call(REQUEST, List.of("port=" + port, "portSign=" + port, "tmOut=5000"), head(signFlag)));
                assertTrue(e.getMessage().contains("银企互联返回错误:[<sign>eA==</sign>]"), e.getMessage());
            }
        } finally {
            odd.stop(0);
        }
    }

    @Test
    void signedReplyThatTheCertificateDoesNotVerifyFails() {
        // other.cer does not match the bank key that signs the reply, so verification must fail.
        HiException e = assertThrows(HiException.class, () -> call(REQUEST, "other.cer", head("true")));
        assertTrue(e.getMessage().contains("返回包验签失败"), e.getMessage());
    }

    @Test
    void errorCodeReplyIsWrapped() throws Exception {
        // An empty request gets the error layout with RetCode 9999 back as a normal reply, not as
        // an exception.
        assertEquals("<CMS><eb><pub><RetCode>9999</RetCode><RetMsg>未知错误</RetMsg></pub></eb></CMS>",
            call("", "bank.cer", head("true")));
    }

    @Test
    void missingHeadItemsAreRefused() {
        String[] head = head("true");
        // subList(1, 8) keeps the last seven items and drops only signFlag, which must give
        // exactly "signFlag invalid".
        assertEquals("signFlag invalid", assertThrows(HiException.class,
            () -> call(REQUEST, "bank.cer", List.of(head).subList(1, 8).toArray(new String[0]))).getMessage());
        // Renaming the groupCIS item leaves groupCIS unset while signFlag is still present.
        head[4] = "head.other=x";
        assertEquals("MSG头中的groupCIS不能为空",
            assertThrows(HiException.class, () -> call(REQUEST, "bank.cer", head)).getMessage());
    }
}
