/*
 * Answers the XML requests a remote payment service would receive, keeping submitted batches in
 * Redis between calls. serverInit builds the Redis data source from the redis* fields, so it must
 * run before process, and serverDestroy closes it. process reads the XML body, converts it to JSON
 * with camel-case keys through formatKey, and branches on bizContent.transCode. PAYPER stores the
 * request under its fSeqNo and acknowledges it. QPAYPER loads a stored batch by qryFSeqNo and
 * reports a result for each record, and any other code gets a fixed placeholder reply.
 */
package com.aldalin.ctg.protocol.http.client.icbc;

import cn.hutool.core.lang.Console;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.db.nosql.redis.RedisDS;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.setting.Setting;

import com.hisun.exception.HiException;
import com.hisun.framework.event.IServerDestroyListener;
import com.hisun.framework.event.IServerInitListener;
import com.hisun.framework.event.ServerEvent;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiContext;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;
import com.hisun.pubinterface.IHandler;
import com.hisun.util.HiByteBuffer;

import java.math.BigDecimal;
import java.util.HashMap;

public class MockIcbcHttpConnector implements IHandler,IServerInitListener,IServerDestroyListener {

    /**
     * Looked up once, from the server context that is current when the instance is built.
     */
    private Logger logger = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

    /**
     * When true, process sleeps delayTime milliseconds (1000 by default) before replying.
     */
    private boolean delayed = false;

    private long delayTime = 1000;

    private int cacheLength = 100000;

    /**
     * Connection settings copied into the Redis Setting by serverInit. All of them are strings,
     * and only host has no default here.
     */
    private String redisHost;
    private String redisPort = "6379";
    private String redisTimeout = "2000";
    private String redisConnectionTimeout = "2000";
    private String redisSoTimeout = "2000";
    private String redisPassword = "";
    private String redisDatabase = "0";
    private String redisClientName = "hutool";
    private String redisSsl = "false";

    public String getRedisHost() {
        return redisHost;
    }

    public void setRedisHost(String redisHost) {
        this.redisHost = redisHost;
    }

    public String getRedisPort() {
        return redisPort;
    }

    public void setRedisPort(String redisPort) {
        this.redisPort = redisPort;
    }

    public String getRedisTimeout() {
        return redisTimeout;
    }

    public void setRedisTimeout(String redisTimeout) {
        this.redisTimeout = redisTimeout;
    }

    public String getRedisConnectionTimeout() {
        return redisConnectionTimeout;
    }

    public void setRedisConnectionTimeout(String redisConnectionTimeout) {
        this.redisConnectionTimeout = redisConnectionTimeout;
    }

    public String getRedisSoTimeout() {
        return redisSoTimeout;
    }

    public void setRedisSoTimeout(String redisSoTimeout) {
        this.redisSoTimeout = redisSoTimeout;
    }

    public String getRedisPassword() {
        return redisPassword;
    }

    public void setRedisPassword(String redisPassword) {
        this.redisPassword = redisPassword;
    }

    public String getRedisDatabase() {
        return redisDatabase;
    }

    public void setRedisDatabase(String redisDatabase) {
        this.redisDatabase = redisDatabase;
    }

    public String getRedisClientName() {
        return redisClientName;
    }

    public void setRedisClientName(String redisClientName) {
        this.redisClientName = redisClientName;
    }

    public String getRedisSsl() {
        return redisSsl;
    }

    public void setRedisSsl(String redisSsl) {
        this.redisSsl = redisSsl;
    }


    public boolean isDelayed() {
        return delayed;
    }

    public boolean getDelayed() {
        return delayed;
    }

    public void setDelayed(boolean delayed) {
        this.delayed = delayed;
    }

    public long getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(long delayTime) {
        this.delayTime = delayTime;
    }

    public int getCacheLength() {
        return cacheLength;
    }

    public void setCacheLength(int cacheLength) {
        this.cacheLength = cacheLength;
    }

    @Override
    public void serverDestroy(ServerEvent serverEvent) throws HiException {
        // Releases the data source that serverInit opened.
        redisDs.close();
    }

    /**
     * Created in serverInit and used by process for every PAYPER and QPAYPER request.
     */
    private RedisDS redisDs;

    @Override
    public void serverInit(ServerEvent serverEvent) throws HiException {
        // The map keys are the setting names the Redis data source reads.
        HashMap<String,String> map = new HashMap<>();
        map.put("host",redisHost);
        map.put("port",redisPort);
        map.put("timeout",redisTimeout);
        map.put("connectionTimeout",redisConnectionTimeout);
        map.put("soTimeout",redisSoTimeout);
        map.put("password",redisPassword);
        map.put("database",redisDatabase);
        map.put("clientName",redisClientName);
        map.put("ssl",redisSsl);
        // Fixes the pool at 30 connections; no field changes this.
        map.put("maxTotal","30");
        Setting setting = new Setting();
        setting.putAll(map);
        redisDs = RedisDS.create(setting,"");
    }

    @Override
    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        // Body bytes are decoded with the platform default charset.
        String reqData = new String(((HiByteBuffer) msg.getBody()).getBytes());
        // Newlines are removed only for the log line.
        logger.info("request:[" + reqData.replaceAll("\n", "") + "]");

        // The XML root biz_content becomes the key bizContent, and inner names such as f_seq_no
        // become fSeqNo. If the XML parser reads values as numbers, formatKey turns them back into
        // strings, which is what the String casts below depend on.
        JSONObject json = formatKey(JSONUtil.xmlToJson(reqData),false).getJSONObject("bizContent");
        String transCode = (String) json.get("transCode");

        String response;

        // transCode selects the branch; any code other than the two below falls to default.
        switch (transCode) {
            case "PAYPER":
                // fSeqNo is the Redis key that a later QPAYPER sends back as qryFSeqNo. A second
                // PAYPER with the same number overwrites the first, and the whole converted
                // request, rd records included, is stored as JSON text.
                String fSeqNo = (String) json.get("fSeqNo");

                //存成string了，非json
                redisDs.setStr(fSeqNo, json.toString());

                // Acknowledgement only: returnCode 0 and result 9, with one fresh random id for
                // msgId and another for serialNo. Outcomes for each record are produced later by
                // QPAYPER.
                response = StrUtil.builder()
                        .append("<root>")
                        .append("<returnCode>").append("0").append("</returnCode>")
                        .append("<returnMsg>").append("交易成功").append("</returnMsg>")
                        .append("<msgId>").append(IdUtil.fastSimpleUUID()).append("</msgId>")
                        .append("<serialNo>").append(IdUtil.fastSimpleUUID()).append("</serialNo>")
                        .append("<result>").append("9").append("</result>")
                        .append("</root>")
                        .toString();

                break;
            case "QPAYPER":
                String qryFSeqNo = (String) json.get("qryFSeqNo");

                // A missing key and an empty stored value both get the not-found reply below.
                String cacheStr = this.redisDs.getStr(qryFSeqNo);
                if (StrUtil.isEmpty(cacheStr)){
                    response= StrUtil.builder()
                            .append("<root>")
                            .append("<returnCode>").append("010660116").append("</returnCode>")
                            .append("<returnMsg>").append("没有找到该批次").append("</returnMsg>")
                            .append("<msgId>").append(IdUtil.fastSimpleUUID()).append("</msgId>")
                            .append("<serialNo>").append(IdUtil.fastSimpleUUID()).append("</serialNo>")
                            .append("</root>")
                            .toString();
                    // Leaves the switch and skips the result building, which needs a stored batch.
                    break;
                }

                // Starts from the stored request, so the reply repeats every stored field plus the
                // ones added below.
                JSONObject rsp = JSONUtil.parseObj(cacheStr);
                // rd comes from the stored request; repeated rd elements in the XML arrive here as
                // an array, a single rd as an object, which is made a one-item array.
                if (rsp.get("rd") instanceof JSONObject) {
                    rsp.set("rd", new JSONArray().set(rsp.get("rd")));
                }
                // The outcome of each record depends only on the last character of its iSeqNo.
                for (Object o : rsp.getJSONArray("rd")) {
                    String seqNo = ((JSONObject)o).get("iSeqNo").toString();
                    logger.info("seqNo:"+seqNo);
                    logger.info("seqNo last:"+seqNo.charAt(seqNo.length()-1));
                    // An even last digit means success: an iSeqNo ending in 12 gets result 7 and
                    // code 0, while one ending in 15 gets result 6 and code 99999. Any other last
                    // character, digit or not, takes the failure branch. putOnce throws if the
                    // stored record already has result, instrRetCode, instrRetMsg or qryISeqNo.
                    if (StrUtil.equalsAny(String.valueOf(seqNo.charAt(seqNo.length()-1)) ,"2","4","6","8","0")) {
                        ((JSONObject) o).putOnce("result", "7");
                        ((JSONObject) o).putOnce("instrRetCode", "0");
                        ((JSONObject) o).putOnce("instrRetMsg", "成功");
                    } else {
                        ((JSONObject) o).putOnce("result", "6");
                        ((JSONObject) o).putOnce("instrRetCode", "99999");
                        ((JSONObject) o).putOnce("instrRetMsg", "卡号有误");
                    }
                    ((JSONObject) o).putOnce("qryISeqNo",((JSONObject) o).get("iSeqNo"));
                }
                // Batch-level fields are added after the records; putOnce throws if the stored
                // request already had any of these keys.
                rsp.putOnce("returnMsg","成功");
                rsp.putOnce("returnCode","0");
                rsp.putOnce("msgId", IdUtil.fastSimpleUUID());
                // toXmlStr writes the fields without an enclosing element, so the root tag is
                // added here, and the keys stay in camel case.
                response= "<root>"+JSONUtil.toXmlStr(rsp)+"</root>";


                break;
            default:
                // Fixed reply for any other transCode, sent without touching Redis.
                response= "<root><mock>nothing</mock></root>";
        }


        // The delay applies to every branch, after the reply is built and before it is written.
        if (delayed) {
            try {
                Thread.sleep(delayTime);
            } catch (InterruptedException e) {
                // An interruption is only printed, and the reply is still sent.
                e.printStackTrace();
            }
        }

        // The reply replaces the request body in the same message object, which gets header SCH
        // set to rp before being handed back to the context.
        HiByteBuffer buf = new HiByteBuffer();
        logger.info("response:" + response);
        buf.append(response);
        msg.setBody(buf);
        msg.setHeadItem("SCH", "rp");
        ctx.setCurrentMsg(msg);


    }


    /**
     * Prints the converted form of a sample PAYPER body and then shows the last-character lookup
     * that process uses.
     */
    public static void main(String[] args) {
        String xml = "<biz_content>\n" +
                "    <trans_code>PAYPER</trans_code>\n" +
                "    <tran_date>20210707</tran_date>\n" +
                "    <tran_time>151940000</tran_time>\n" +
                "    <language>zh_CN</language>\n" +
                "    <f_seq_no>202107071519366044</f_seq_no>\n" +
                "    <zip_flag>0</zip_flag>\n" +
                "    <onl_bat_flag>1</onl_bat_flag>\n" +
                "    <settle_mode>2</settle_mode>\n" +
                "    <busi_type>604</busi_type>\n" +
                "    <total_amount>10901</total_amount>\n" +
                "    <instr_count>2</instr_count>\n" +
                "    <summary_total/>\n" +
                "    <batch_sum_flag/>\n" +
                "    <rd>\n" +
                "        <i_seq_no>2021012200000612</i_seq_no>\n" +
                "        <pay_type>2</pay_type>\n" +
                "        <payer_account>0200080609200100843</payer_account>\n" +
                "        <payer_cnname>\u6994\u53f3\u8757\u5475\u5982\u54aa\u4ed4\u724c\u829d\u964d\u5316\u50f5\u4fa6>\u67f1</payer_cnname>\n" +
                "        <payer_enname/>\n" +
                "        <payee_account>6212260200174584017</payee_account>\n" +
                "        <payee_cnname>张三</payee_cnname>\n" +
                "        <payee_enname/>\n" +
                "        <io_flag>1</io_flag>\n" +
                "        <same_city_flag/>\n" +
                "        <payee_area_code/>\n" +
                "        <payee_city/>\n" +
                "        <payee_bank_no>308584000013</payee_bank_no>\n" +
                "        <payee_bank_name/>\n" +
                "        <currency>CNY</currency>\n" +
                "        <amount>10900</amount>\n" +
                "        <purpose_code/>\n" +
                "        <purpose>工资</purpose>\n" +
                "        <summary>daifagongzi</summary>\n" +
                "        <summary_en/>\n" +
                "        <postscript>daifagongzi</postscript>\n" +
                "        <ref_no>2021012200000612</ref_no>\n" +
                "        <related_ref_no/>\n" +
                "        <erp_serial_no/>\n" +
                "        <erp_check_no/>\n" +
                "        <busi_code/>\n" +
                "        <ori_voucher_type/>\n" +
                "        <ori_voucher_no/>\n" +
                "        <ori_voucher_name/>\n" +
                "        <manager_card_no/>\n" +
                "        <manager_card_name/>\n" +
                "    </rd>\n" +
                "    <rd>\n" +
                "        <i_seq_no>2021030500000016</i_seq_no>\n" +
                "        <pay_type>2</pay_type>\n" +
                "        <payer_account>0200080609200100843</payer_account>\n" +
                "        <payer_cnname>\u6994\u53f3\u8757\u5475\u5982\u54aa\u4ed4\u724c\u829d\u964d\u5316\u50f5\u4fa6\u67f1</payer_cnname>\n" +
                "        <payer_enname/>\n" +
                "        <payee_account>6212260200183550975</payee_account>\n" +
                "        <payee_cnname>啊啊</payee_cnname>\n" +
                "        <payee_enname/>\n" +
                "        <io_flag>1</io_flag>\n" +
                "        <same_city_flag/>\n" +
                "        <payee_area_code/>\n" +
                "        <payee_city/>\n" +
                "        <payee_bank_no>308584000013</payee_bank_no>\n" +
                "        <payee_bank_name/>\n" +
                "        <currency>CNY</currency>\n" +
                "        <amount>1</amount>\n" +
                "        <purpose_code/>\n" +
                "        <purpose>工资</purpose>\n" +
                "        <summary>工资</summary>\n" +
                "        <summary_en/>\n" +
                "        <postscript>工资</postscript>\n" +
                "        <ref_no>2021030500000016</ref_no>\n" +
                "        <related_ref_no/>\n" +
                "        <erp_serial_no/>\n" +
                "        <erp_check_no/>\n" +
                "        <busi_code/>\n" +
                "        <ori_voucher_type/>\n" +
                "        <ori_voucher_no/>\n" +
                "        <ori_voucher_name/>\n" +
                "        <manager_card_no/>\n" +
                "        <manager_card_name/>\n" +
                "    </rd>\n" +
                "</biz_content>\n";

        JSONObject json = formatKey(JSONUtil.xmlToJson(xml), false);
        Console.log("json:{}",json);

        String s = "hello World!";
        // s ends in '!', so this prints last:!.
        Console.log("last:{}",s.charAt(s.length()-1));
    }

    /**
     * Keys with an underscore go to camel case and keys without one go to snake case; then the
     * first letter is lowered or raised. Example: f_seq_no becomes fSeqNo, while an already camel
     * fSeqNo would become f_seq_no. Numbers and booleans become strings and other types are
     * dropped. Array items that are not objects are kept as they are, and two keys converting to
     * the same name make putOnce throw.
     */
    public static JSONObject formatKey(JSONObject json, boolean upper) {
        JSONObject real = new JSONObject();

        for (String it : json.keySet()) {
            Object objR = json.get(it);

            // 判断是否存在下划线，下划线转小驼峰，小驼峰转下划线
            String key = it.contains("_") ? StrUtil.toCamelCase(it) : StrUtil.toUnderlineCase(it);

            // upper=false keeps a lowercase first letter, which process relies on when it reads
            // bizContent, transCode and fSeqNo.
            key = upper ? StrUtil.upperFirst(key) : StrUtil.lowerFirst(key);
            if (objR instanceof String) {
                real.putOnce(key, objR);
            }
            if (objR instanceof Long) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof Integer) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof BigDecimal || objR instanceof Double) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof Boolean) {
                real.putOnce(key, String.valueOf(objR));
            }
            if (objR instanceof JSONObject) {
                // Nested objects such as each rd record are converted with the same upper flag, so
                // i_seq_no inside rd becomes iSeqNo.
                real.putOnce(key, formatKey((JSONObject) objR, upper));
            }
            if (objR instanceof JSONArray) {
                JSONArray jsonA = new JSONArray();
                for (Object objA : ((JSONArray) objR)) {
                    jsonA.add(objA instanceof JSONObject ? formatKey((JSONObject) objA, upper) : objA);
                }
                real.putOnce(key, jsonA);
            }
        }
        return real;
    }
}
