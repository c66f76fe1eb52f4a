/*
 * Tests the alert connector against a local HTTP endpoint. The children of the XML root must go
 * out as a JSON array holding one object, and the reply body and the SCH head item must report
 * success. A socket that accepts the connection but never answers must end the call with an
 * HttpException once tmOut has passed.
 */
package com.aldalin.ctg.protocol.http.client.alert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import cn.hutool.http.HttpException;

import com.hisun.message.HiMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.HandlerRunner;

class AlertHttpConnectorTest {

    @Test
    void postsTheRootAsJsonArrayAndRepliesSuccess() throws Exception {
        List<String> posted = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is read back through getAddress, so runs
        // do not collide on a fixed port.
        HttpServer alertService = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        alertService.createContext("/", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends no response body, so the test also shows that an empty 200 answer
            // still gives the success reply.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        alertService.start();
        try {
            HiMessage reply = HandlerRunner.run(AlertHttpConnector.class.getName(),
                "<root><level>2</level><title>磁盘告警</title><host>app01</host></root>".getBytes(),
                "url=http://127.0.0.1:" + alertService.getAddress().getPort() + "/alert");
            // The level text 2 goes out as the JSON number 2, while title and host stay strings,
            // in document order.
            assertEquals(List.of("[{\"level\":2,\"title\":\"磁盘告警\",\"host\":\"app01\"}]"), posted);
            assertEquals("<root><status>success</status></root>", reply.getBody().toString());
            assertEquals("rp", reply.getHeadItem("SCH"));
        } finally {
            alertService.stop(0);
        }
    }

    @Test
    void silentServiceEndsTheCallAfterTmOut() throws Exception {
        // The socket takes the connection but never answers.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // With tmOut=300 the HttpException should arrive well inside the 10-second bound, and
            // assertTimeoutPreemptively fails the test rather than letting it hang if the timeout
            // is not applied.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(HttpException.class,
                () -> HandlerRunner.run(AlertHttpConnector.class.getName(), "<root><level>1</level></root>".getBytes(),
                    "url=http://127.0.0.1:" + silent.getLocalPort() + "/alert", "tmOut=300")));
        }
    }
}
