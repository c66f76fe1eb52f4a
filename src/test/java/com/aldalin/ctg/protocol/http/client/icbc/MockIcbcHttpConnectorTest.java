/*
 * Runs the mock ICBC connector on biz_content XML with the Redis settings and reads the root of
 * its XML reply as JSON. A PAYPER batch is kept under its f_seq_no. A later QPAYPER for that id
 * must give per-item results by the parity of i_seq_no, while an unknown id and another trans code
 * give fixed answers. formatKey is also checked on its own, as a conversion from snake case to
 * camel case and back.
 */
package com.aldalin.ctg.protocol.http.client.icbc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.hutool.core.util.IdUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import org.junit.jupiter.api.Test;

import stubs.HandlerRunner;

/** Runs against the Redis that .ci/run starts: 127.0.0.1:6379, password stand-in-redis. */
class MockIcbcHttpConnectorTest {

    /**
     * Every call uses the same Redis settings; only the biz_content differs.
     */
    private static JSONObject call(String bizContent) throws Exception {
        String reply = HandlerRunner.run(MockIcbcHttpConnector.class.getName(),
            ("<biz_content>" + bizContent + "</biz_content>").getBytes(), "redisHost=127.0.0.1",
            "redisPort=6379", "redisPassword=stand-in-redis").getBody().toString();
        return JSONUtil.xmlToJson(reply).getJSONObject("root");
    }

    @Test
    void queriedBatchGivesResultsByParityOfISeqNo() throws Exception {
        // A fresh UUID as f_seq_no keeps this batch apart from others in the shared Redis.
        String batch = IdUtil.fastSimpleUUID();
        // The submission itself answers with result 9.
        assertEquals("9", call("<trans_code>PAYPER</trans_code><f_seq_no>" + batch + "</f_seq_no>"
            + "<rd><i_seq_no>2021012200000612</i_seq_no><payee_cnname>张三</payee_cnname></rd>"
            + "<rd><i_seq_no>2021030500000017</i_seq_no><payee_cnname>啊啊</payee_cnname></rd>").getStr("result"));

        JSONObject reply = call("<trans_code>QPAYPER</trans_code><qry_f_seq_no>" + batch + "</qry_f_seq_no>");
        assertEquals("0", reply.getStr("returnCode"));
        JSONArray rd = reply.getJSONArray("rd");
        // The first, even i_seq_no gives result 7 and instrRetCode 0, and the second, odd one
        // gives 6 and 99999. The query reply uses camel-case keys such as qryISeqNo even though
        // the request was in snake case.
        assertEquals("2021012200000612 7 0", rd.getJSONObject(0).getStr("qryISeqNo") + " "
            + rd.getJSONObject(0).getStr("result") + " " + rd.getJSONObject(0).getStr("instrRetCode"));
        assertEquals("2021030500000017 6 99999", rd.getJSONObject(1).getStr("qryISeqNo") + " "
            + rd.getJSONObject(1).getStr("result") + " " + rd.getJSONObject(1).getStr("instrRetCode"));
    }

    @Test
    void batchWithOneItemIsQueried() throws Exception {
        String batch = IdUtil.fastSimpleUUID();
        call("<trans_code>PAYPER</trans_code><f_seq_no>" + batch + "</f_seq_no><rd><i_seq_no>2026121800000014"
            + "</i_seq_no><amount>109.50</amount></rd>");
        // A single rd comes back as an object, not an array, and carries the stored amount 109.50
        // with its trailing zero.
        JSONObject rd = call("<trans_code>QPAYPER</trans_code><qry_f_seq_no>" + batch + "</qry_f_seq_no>")
            .getJSONObject("rd");
        assertEquals("7 109.50", rd.getStr("result") + " " + rd.getStr("amount"));
    }

    @Test
    void unknownBatchAndOtherCodes() throws Exception {
        // A qry_f_seq_no that was never submitted gives returnCode 010660116, and QACCBAL gets the
        // reply mock=nothing.
        assertEquals("010660116", call("<trans_code>QPAYPER</trans_code><qry_f_seq_no>NONE"
            + IdUtil.fastSimpleUUID() + "</qry_f_seq_no>").getStr("returnCode"));
        assertEquals("nothing", call("<trans_code>QACCBAL</trans_code>").getStr("mock"));
    }

    @Test
    void formatKeyTurnsSnakeToCamelAndBack() {
        // xmlToJson turns the repeated rd and summary elements into arrays, and formatKey with
        // false converts every key to lower camel case.
        JSONObject json = MockIcbcHttpConnector.formatKey(JSONUtil.xmlToJson("<biz_content><trans_code>PAYPER"
            + "</trans_code><total_amount>10.50</total_amount><rd><i_seq_no>1</i_seq_no></rd><rd><i_seq_no>2</i_seq_no>"
            + "</rd><summary>a</summary><summary>b</summary></biz_content>"), false);
        assertEquals(JSONUtil.parseObj("{\"bizContent\":{\"transCode\":\"PAYPER\",\"totalAmount\":\"10.50\","
            + "\"rd\":[{\"iSeqNo\":\"1\"},{\"iSeqNo\":\"2\"}],\"summary\":[\"a\",\"b\"]}}"), json);
        // Feeding the camel-case JSON back with the same false flag restores the snake_case keys,
        // so the input and not the flag decides the direction.
        assertEquals(JSONUtil.parseObj("{\"biz_content\":{\"trans_code\":\"PAYPER\",\"total_amount\":\"10.50\","
            + "\"rd\":[{\"i_seq_no\":\"1\"},{\"i_seq_no\":\"2\"}],\"summary\":[\"a\",\"b\"]}}"),
            MockIcbcHttpConnector.formatKey(json, false));
    }
}
