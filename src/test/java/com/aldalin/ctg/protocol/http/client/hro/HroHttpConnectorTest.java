/*
 * Checks that the HRO connector sends every child of the root as a parameter, in the query for GET
 * and in the form for POST. It also sends a sign, the MD5 hex of the sorted non-blank parameters
 * followed by the key. The test splits the echoed text into lines and decodes the parameters back
 * into a map before comparing.
 */
package com.aldalin.ctg.protocol.http.client.hro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import stubs.HandlerRunner;
import stubs.StandInServer;

class HroHttpConnectorTest {

    private static HttpServer hroService;

    @BeforeAll
    static void start() throws Exception {
        hroService = StandInServer.start(0, null, null);
    }

    @AfterAll
    static void stop() {
        hroService.stop(0);
    }

    /** GET sends the parameters as the query, POST as the form; both sign them the same way. */
    @ParameterizedTest
    @ValueSource(strings = {"GET", "POST"})
    void sendsEveryChildAndTheSortedSignature(String method) throws Exception {
        String echo = HandlerRunner.run(HroHttpConnector.class.getName(),
            "<root><month>202612</month><empNo>E1002</empNo><Name>张三</Name><remark> </remark></root>"
                .getBytes(StandardCharsets.UTF_8),
            "url=http://127.0.0.1:" + hroService.getAddress().getPort() + "/hro", "method=" + method,
            "key=k3y").getBody().toString();

        // the stand-in answers "method=...\nquery=...\nbody=..."
        String[] lines = echo.split("\n");
        // GET parameters arrive on the query line, POST parameters on the body line.
        String params = method.equals("GET") ? lines[1].substring("query=".length()) : lines[2].substring("body=".length());
        Map<String, String> sent = new HashMap<>();
        for (String pair : params.split("&")) {
            // Values are URL-decoded, so the blank remark compares as a single space.
            sent.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        // The signed text orders the keys by code point, so Name comes before empNo and month. It
        // leaves out the blank remark, which is still sent unsigned, and appends key=k3y last.
        String signed = "Name=张三&empNo=E1002&month=202612&key=k3y";
        assertEquals(Map.of("month", "202612", "empNo", "E1002", "Name", "张三", "remark", " ",
            "sign", HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest(signed.getBytes(StandardCharsets.UTF_8)))), sent);
    }
}
