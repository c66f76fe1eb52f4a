package com.aldalin.ctg.protocol.http.client.icbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hisun.exception.HiException;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.HandlerRunner;
import stubs.StandInServer;

class IcbcHttpConnectorTest {

    private static final String REQUEST = "<?xml version=\"1.0\" encoding=\"GBK\"?><CMS><eb><pub>"
        + "<TransCode>QPAYPER</TransCode></pub><in><QryfSeqno>2026121701</QryfSeqno></in></eb></CMS>";

    @TempDir
    static Path keys;

    private static HttpServer ncAndBank;

    @BeforeAll
    static void start() throws Exception {
        keytool(keys, "bank");
        keytool(keys, "other");
        ncAndBank = StandInServer.start(0, keys.resolve("bank.p12").toString(), "changeit");
    }

    /** A key pair in NAME.p12 and its certificate in NAME.cer, as the README makes them. */
    private static void keytool(Path dir, String name) throws Exception {
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String store = dir.resolve(name + ".p12").toString();
        for (String[] command : new String[][] {
            {keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + name,
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "changeit"},
            {keytool, "-exportcert", "-alias", name, "-keystore", store, "-storepass", "changeit", "-file",
                dir.resolve(name + ".cer").toString()}}) {
            assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        }
    }

    @AfterAll
    static void stop() {
        ncAndBank.stop(0);
    }

    private static String call(String body, String cert, String... head) throws Exception {
        int port = ncAndBank.getAddress().getPort();
        List<String> settings = new ArrayList<>(List.of("ip=127.0.0.1", "port=" + port, "portSign=" + port,
            "certPath=" + keys.resolve(cert), "tmOut=5000"));
        settings.addAll(List.of(head));
        return HandlerRunner.run(IcbcHttpConnector.class.getName(), body.getBytes("GBK"),
            settings.toArray(new String[0])).getBody().toString();
    }

    private static String[] head(String signFlag) {
        return new String[] {"head.signFlag=" + signFlag, "head.version=0.0.1.0", "head.transCode=QPAYPER",
            "head.bankCode=102", "head.groupCIS=120290000000001", "head.id=user1.y.1202",
            "head.packageId=2026121701", "head.zipFlag=0"};
    }

    @Test
    void plainCallGivesTheDecodedReply() throws Exception {
        assertEquals(REQUEST, call(REQUEST, "bank.cer", head("false")));
    }

    @Test
    void signedCallIsSignedSentAndVerified() throws Exception {
        String reply = call(REQUEST, "bank.cer", head("true"));
        assertTrue(reply.startsWith(String.format("%-10d", REQUEST.length()) + REQUEST + "ICBCCMP"), reply);
    }

    @Test
    void signedReplyThatTheCertificateDoesNotVerifyFails() {
        HiException e = assertThrows(HiException.class, () -> call(REQUEST, "other.cer", head("true")));
        assertTrue(e.getMessage().contains("返回包验签失败"), e.getMessage());
    }

    @Test
    void errorCodeReplyIsWrapped() throws Exception {
        assertEquals("<CMS><eb><pub><RetCode>9999</RetCode><RetMsg>未知错误</RetMsg></pub></eb></CMS>",
            call("", "bank.cer", head("true")));
    }

    @Test
    void missingHeadItemsAreRefused() {
        String[] head = head("true");
        assertEquals("signFlag invalid", assertThrows(HiException.class,
            () -> call(REQUEST, "bank.cer", List.of(head).subList(1, 8).toArray(new String[0]))).getMessage());
        head[4] = "head.other=x";
        assertEquals("MSG头中的groupCIS不能为空",
            assertThrows(HiException.class, () -> call(REQUEST, "bank.cer", head)).getMessage());
    }
}
