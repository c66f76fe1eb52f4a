/*
 * Drives the mock CMB connector through HandlerRunner with a CMS XML request and Redis settings,
 * and reads its XML reply as JSON. Batch submissions (NTAGCSAL, NTAGCSAI) are kept under their
 * yurref. A later NTAGDINF lookup of that reqnbr must give each detail's status by the parity of
 * its trxseq, and an unknown batch gives FAL999. Each batch id carries a fresh UUID, so runs that
 * share one Redis do not read each other's batches. The last test calls main, which sets and reads
 * keys on the Redis named by system properties.
 */
package com.aldalin.ctg.protocol.http.client.cmb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import stubs.HandlerRunner;

/** Runs against the Redis that .ci/run starts: 127.0.0.1:6379, password stand-in-redis. */
class MockCmbHttpConnectorTest {

    /**
     * Wraps the body in a CMS envelope with the fixed userid U0001 and returns the Root element of
     * the reply after converting it from XML to JSON.
     */
    private static JSONObject call(String funcode, String body, String... settings) throws Exception {
        String request = "<CMS><head><funcode>" + funcode + "</funcode><userid>U0001</userid></head><body>" + body
            + "</body></CMS>";
        List<String> all = new ArrayList<>(List.of("redisHost=127.0.0.1", "redisPort=6379",
            "redisPassword=stand-in-redis"));
        // Extra settings come after the Redis ones, so a test can add delayed or delayTime without
        // repeating the connection settings.
        all.addAll(List.of(settings));
        String reply = HandlerRunner.run(MockCmbHttpConnector.class.getName(), request.getBytes(),
            all.toArray(new String[0])).getBody().toString();
        return JSONUtil.xmlToJson(reply).getJSONObject("Root");
    }

    /**
     * Gives two details, the even trxseq 10024 first and the odd 10023 second, so the stored reply
     * can be checked by index.
     */
    private static String details(String tag) {
        return "<" + tag + "><trxseq>10024</trxseq><accnam>张三</accnam></" + tag + "><" + tag
            + "><trxseq>10023</trxseq><accnam>李四</accnam></" + tag + ">";
    }

    /** NTAGDINF of the batch: S for the even trxseq, E for the odd one. */
    private static void assertStoredByParity(String batch) throws Exception {
        // With two details, hutool turns ntagcdtly1 into an array; the single-detail test reads it
        // as an object instead.
        JSONObject reply = call("NTAGDINF", "<ntagdinfy1><reqnbr>" + batch + "</reqnbr></ntagdinfy1>");
        assertEquals("SUC0000", reply.getJSONObject("head").getStr("resultcode"));
        JSONArray stored = reply.getJSONObject("body").getJSONArray("ntagcdtly1");
        // Besides the status letter, the even 10024 must carry errcod 000000 and the odd 10023
        // errcod 999999.
        assertEquals("10024 S 000000", stored.getJSONObject(0).getStr("trxseq") + " "
            + stored.getJSONObject(0).getStr("stscod") + " " + stored.getJSONObject(0).getStr("errcod"));
        assertEquals("10023 E 999999", stored.getJSONObject(1).getStr("trxseq") + " "
            + stored.getJSONObject(1).getStr("stscod") + " " + stored.getJSONObject(1).getStr("errcod"));
    }

    @Test
    void payrollBatchComesBackWithResultsByParity() throws Exception {
        // A fresh UUID keeps this batch apart from those of earlier runs in the same Redis.
        String batch = "SAL" + IdUtil.fastSimpleUUID();
        JSONObject stored = call("NTAGCSAL", "<ntagcagcx1><yurref>" + batch + "</yurref></ntagcagcx1>"
            + details("ntagcdtly1"));
        // The submission reply echoes the yurref back as reqnbr, which is the key the NTAGDINF
        // lookup uses.
        assertEquals(batch, stored.getJSONObject("body").getJSONObject("ntagcagcz1").getStr("reqnbr"));
        assertStoredByParity(batch);
    }

    @Test
    void superNetBatchStoresItsDetailsTheSameWay() throws Exception {
        String batch = "SAI" + IdUtil.fastSimpleUUID();
        // NTAGCSAI uses other tags for the batch and its details (ntagcsaix1, ntagcsaix2), but the
        // lookup still answers under ntagcdtly1.
        call("NTAGCSAI", "<ntagcsaix1><yurref>" + batch + "</yurref></ntagcsaix1>" + details("ntagcsaix2"));
        assertStoredByParity(batch);
    }

    @ParameterizedTest
    @CsvSource({"NTAGCSAL, ntagcagcx1, ntagcdtly1", "NTAGCSAI, ntagcsaix1, ntagcsaix2"})
    void batchWithOneDetailIsStored(String funcode, String batchTag, String detailTag) throws Exception {
        // With one detail the reply holds ntagcdtly1 as a single object, hence getJSONObject and
        // not an array; 10026 is even, so its status is S.
        String batch = funcode + IdUtil.fastSimpleUUID();
        call(funcode, "<" + batchTag + "><yurref>" + batch + "</yurref></" + batchTag + "><" + detailTag
            + "><trxseq>10026</trxseq></" + detailTag + ">");
        JSONObject detail = call("NTAGDINF", "<ntagdinfy1><reqnbr>" + batch + "</reqnbr></ntagdinfy1>")
            .getJSONObject("body").getJSONObject("ntagcdtly1");
        assertEquals("10026 S", detail.getStr("trxseq") + " " + detail.getStr("stscod"));
    }

    @Test
    void unknownBatchGivesFal999() throws Exception {
        JSONObject reply = call("NTAGDINF", "<ntagdinfy1><reqnbr>NONE" + IdUtil.fastSimpleUUID()
            + "</reqnbr></ntagdinfy1>");
        // A reqnbr that was never submitted gives resultcode FAL999.
        assertEquals("FAL999", reply.getJSONObject("head").getStr("resultcode"));
    }

    @Test
    void inquiryAnswersFinAndOtherCodesSucceedAfterTheDelay() throws Exception {
        assertEquals("FIN", call("NTAGCINY", "<ntagcinyx1><yurref>B1</yurref></ntagcinyx1>")
            .getJSONObject("body").getJSONObject("ntagcinqz").getStr("reqsta"));
        long start = System.currentTimeMillis();
        // delayed=true with delayTime=300 must hold the reply back for at least 300 ms, which the
        // elapsed-time check then proves.
        assertEquals("SUC0000", call("NTQACINF", "", "delayed=true", "delayTime=300")
            .getJSONObject("head").getStr("resultcode"));
        assertTrue(System.currentTimeMillis() - start >= 300);
    }

    @Test
    void redisCheckSetsAndReadsKeys() {
        // System.out is swapped for a buffer to capture what main prints, and it is restored in
        // finally so later output is printed normally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main is called with no arguments, so the Redis host and password reach it as system
        // properties.
        System.setProperty("redis.host", "127.0.0.1");
        System.setProperty("redis.password", "stand-in-redis");
        System.setOut(new PrintStream(printed, true));
        try {
            MockCmbHttpConnector.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // OK is the Redis reply to SET, and the next printed line must be the value read back.
        assertTrue(printed.toString().contains("rs:OK\nrs:show me the money"), printed.toString());
    }
}
