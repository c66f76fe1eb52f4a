/*
 * Checks IcbcTools. zip and unzip must round-trip text with Chinese in it. unzip must reject
 * Base64 that holds no compressed data and text that is not Base64. toCamelCase must rewrite
 * snake_case keys at every depth, including inside arrays.
 */
package com.aldalin.ctg.protocol.http.client.icbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.IOException;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class IcbcToolsTest {

    @Test
    void zipThenUnzipGivesTheTextBack() throws IOException {
        String text = "<CMS><eb><pub><TransCode>QPAYPER</TransCode></pub><in>代发工资</in></eb></CMS>";
        // The output of zip is fed straight to unzip, which takes Base64 text, as the next test
        // shows.
        assertEquals(text, IcbcTools.unzip(IcbcTools.zip(text)));
    }

    @Test
    void unzipRefusesTextThatIsNoZip() {
        assertThrows(IOException.class,
            () -> IcbcTools.unzip(Base64.getEncoder().encodeToString("plain text".getBytes())));
        assertThrows(IllegalArgumentException.class, () -> IcbcTools.unzip("no base64 !"));
    }

    @Test
    void toCamelCaseRewritesNestedKeys() {
        JSONObject json = JSONUtil.parseObj(
            "{\"trans_code\":\"PAYPER\",\"instr_count\":2,\"total_amount\":10.50,\"biz_content\":{\"f_seq_no\":\"F1\"},"
                + "\"rd\":[{\"i_seq_no\":\"1\"},{\"i_seq_no\":\"2\"}],\"summary\":[\"a\",\"b\"]}");
        // Numbers come back as strings, 2 as "2" and 10.50 as "10.50" with its trailing zero;
        // plain strings inside arrays stay as they are.
        assertEquals(JSONUtil.parseObj("{\"transCode\":\"PAYPER\",\"instrCount\":\"2\",\"totalAmount\":\"10.50\","
                + "\"bizContent\":{\"fSeqNo\":\"F1\"},\"rd\":[{\"iSeqNo\":\"1\"},{\"iSeqNo\":\"2\"}],"
                + "\"summary\":[\"a\",\"b\"]}"),
            IcbcTools.toCamelCase(json, false));
        // With true the first letter is upper case too, so biz_content becomes BizContent and
        // f_seq_no becomes FSeqNo.
        assertEquals("F1", IcbcTools.toCamelCase(json, true).getJSONObject("BizContent").get("FSeqNo"));
    }
}
