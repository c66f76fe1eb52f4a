/*
 * Simulates a batch-payment HTTP service for tests, answering each XML request with canned XML
 * chosen by the head funcode. Payment submissions mark every detail row as succeeded or failed by
 * the last character of its trxseq. They then store the whole request as JSON in Redis under its
 * yurref. A later NTAGDINF query reads that entry back by reqnbr and returns the marked rows.
 * serverInit must run before process because it builds the Redis pool, serverDestroy closes that
 * pool, and an optional fixed delay can hold back each reply.
 */
package com.aldalin.ctg.protocol.http.client.cmb;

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

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;

/**
 * mock 招行HTTP
 *
 */
public class MockCmbHttpConnector implements IHandler, IServerInitListener, IServerDestroyListener {

	private Logger logger = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

	/**
	 * When true, process sleeps for delayTime milliseconds after building each reply and before
	 * handing it back.
	 */
	private boolean delayed = false;

	private long delayTime = 1000L;

	private int cacheLength = 100000;

	private String redisHost;

	/**
	 * The Redis settings are kept as strings because serverInit passes them straight into a Hutool
	 * Setting.
	 */
	private String redisPort = "6379";

	private String redisTimeout = "2000";

	private String redisConnectionTimeout = "2000";

	private String redisSoTimeout = "2000";

	private String redisPassword = "";

	private String redisDatabase = "0";

	private String redisClientName = "hutool";

	private String redisSsl = "false";
	private RedisDS redisDS;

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

	/**
	 * 服务销毁
	 * @param serverEvent
	 * @throws HiException
	 */
	@Override
	public void serverDestroy(ServerEvent serverEvent) throws HiException {
		// Closes the pool built in serverInit; if serverInit never ran, redisDS is null and this
		// throws NullPointerException.
		redisDS.close();
	}

	/**
	 * 服务启动
	 * @param serverEvent
	 * @throws HiException
	 */
	@Override
	public void serverInit(ServerEvent serverEvent) throws HiException {
		// The keys follow Hutool's Redis setting names; maxTotal caps the connection pool at 30.
		Map<String,String> map = new HashMap<>();
		map.put("host",this.redisHost);
		map.put("port",this.redisPort);
		map.put("timeout",this.redisTimeout);
		map.put("connectionTimeout",this.redisConnectionTimeout);
		map.put("soTimeout",this.redisSoTimeout);
		map.put("password",this.redisPassword);
		map.put("database",this.redisDatabase);
		map.put("clientName",this.redisClientName);
		map.put("ssl",this.redisSsl);
		map.put("maxTotal","30");

		Setting setting = new Setting();
		setting.putAll(map);

		// The empty group name makes RedisDS read these keys as ungrouped settings.
		redisDS = RedisDS.create(setting, "");
	}

	@Override
	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		// new String without a charset decodes the body with the platform default charset.
		String reqData = new String(((HiByteBuffer) msg.getBody()).getBytes());
		// Newlines are stripped so each request logs on one line.
		logger.info("request:[" + reqData.replaceAll("\n", "") + "]");
		String response = "";

		// The request must be a CMS element with head and body children. A missing level gives
		// null, and the next chained getJSONObject call throws NullPointerException.
		JSONObject json = JSONUtil.xmlToJson(reqData);
		logger.info("json:{}",json);

		// 1.获取交易码
		String transCode = (String) json.getJSONObject("CMS").getJSONObject("head").get("funcode");
		logger.info("transCode:{}",transCode);

		// 2.获取用户ID
		String userId = String.valueOf(json.getJSONObject("CMS").getJSONObject("head").get("userid"));

		// 3.处理各交易结果
		String diskId = "";
		// Only the submission and query branches set diskId; the default branch replies with it
		// still empty.
		JSONArray jsonArray = null;
		String lastChar;

		// A missing funcode leaves transCode null, and switching on a null String throws
		// NullPointerException.
		switch (transCode) {
			case "NTAGCSAL":
			case "NTAGCAPY":
				logger.info("entry 普通代发");

				// 获取磁盘标识
				diskId = String.valueOf(json.getJSONObject("CMS").getJSONObject("body").getJSONObject("ntagcagcx1").get("yurref"));
				logger.info("diskId:{}",diskId);

				// 获取明细
				// A single detail arrives from the XML as an object and is made a one-item array.
				if (json.getJSONObject("CMS").getJSONObject("body").get("ntagcdtly1") instanceof JSONObject) {
					json.getJSONObject("CMS").getJSONObject("body").set("ntagcdtly1", new JSONArray().set(json.getJSONObject("CMS").getJSONObject("body").get("ntagcdtly1")));
				}
				jsonArray = json.getJSONObject("CMS").getJSONObject("body").getJSONArray("ntagcdtly1");

				for (Object o : jsonArray) {
					// trxseq must be present and non-empty, because charAt(length-1) throws on an
					// empty string. For trxseq 10007 the last character is 7, so the row gets
					// stscod E and errcod 999999. For 10008 it is 8, so the row gets S and 000000.
					// A non-digit last character also counts as failure. putOnce throws if a
					// detail already carries stscod, errdsp or errcod.
					String trxseq = ((JSONObject) o).get("trxseq").toString();
					// 获取流水最后一位
					lastChar = String.valueOf(trxseq.charAt(trxseq.length()-1));

					// 流水末尾为偶数即成功
					if(StrUtil.equalsAny(lastChar,"0","2","4","6","8")){
						((JSONObject) o).putOnce("stscod","S");
						((JSONObject) o).putOnce("errdsp","交易成功");
						((JSONObject) o).putOnce("errcod","000000");
					}else{
						((JSONObject) o).putOnce("stscod","E");
						((JSONObject) o).putOnce("errdsp","户名不符");
						((JSONObject) o).putOnce("errcod","999999");
					}
				}

				logger.info("普通代发json:"+json.toStringPretty());

				// Stores the whole request JSON, statuses included, under yurref, and a repeat
				// submission with the same yurref overwrites it. NTAGDINF finds it because the
				// reply below returns the same value as reqnbr.
				redisDS.setStr(diskId,json.toString());

				// reqid and rspid each take the next id from the Snowflake generator, so the two
				// differ. reqsta NTE is returned for every submission in this branch.
				response = StrUtil.builder()
						.append("<Root>")
						.append("<head>")
						.append("<funcode>").append(transCode).append("</funcode>")
						.append("<reqid>").append(IdUtil.getSnowflake(1,1).nextIdStr()).append("</reqid>")
						.append("<resultcode>").append("SUC0000").append("</resultcode>")
						.append("<resultmsg>").append("交易成功").append("</resultmsg>")
						.append("<rspid>").append(IdUtil.getSnowflake(1, 1).nextIdStr()).append("</rspid>")
						.append("<userid>").append(userId).append("</userid>")
						.append("</head>")
						.append("<body>")
						.append("<ntagcagcz1>")
						.append("<reqnbr>").append(diskId).append("</reqnbr>")
						.append("<reqsta>").append("NTE").append("</reqsta>")
						.append("</ntagcagcz1>")
						.append("</body>")
						.append("</Root>").toString();
				break;
			// Same flow as the plain batch, except the header comes from ntagcsaix1 and the
			// details from ntagcsaix2.
			case "NTAGCSAI":
			case "NTAGCAPI":
				logger.info("entry 超网代发");

				// 获取磁盘标识
				diskId = String.valueOf(json.getJSONObject("CMS").getJSONObject("body").getJSONObject("ntagcsaix1").get("yurref"));
				logger.info("diskId:{}",diskId);

				// 获取明细
				logger.info("before put json:"+json.toStringPretty());
				// Copies the ntagcsaix2 details under ntagcdtly1 so the cached JSON has the same
				// shape NTAGDINF reads; a single ntagcsaix2 arrives as an object and is made a one-item
				// array first. putOnce throws if the body already has ntagcdtly1.
				if (json.getJSONObject("CMS").getJSONObject("body").get("ntagcsaix2") instanceof JSONObject) {
					json.getJSONObject("CMS").getJSONObject("body").set("ntagcsaix2", new JSONArray().set(json.getJSONObject("CMS").getJSONObject("body").get("ntagcsaix2")));
				}
				json.getJSONObject("CMS").getJSONObject("body").putOnce("ntagcdtly1",json.getJSONObject("CMS").getJSONObject("body").getJSONArray("ntagcsaix2"));
				jsonArray = json.getJSONObject("CMS").getJSONObject("body").getJSONArray("ntagcdtly1");

				for (Object o : jsonArray) {
					// The same parity rule and putOnce limits apply as in the plain batch.
					String trxseq = ((JSONObject) o).get("trxseq").toString();
					// 获取流水最后一位
					lastChar = String.valueOf(trxseq.charAt(trxseq.length()-1));

					// 流水末尾为偶数即成功
					if(StrUtil.equalsAny(lastChar,"0","2","4","6","8")){
						((JSONObject) o).putOnce("stscod","S");
						((JSONObject) o).putOnce("errdsp","交易成功");
						((JSONObject) o).putOnce("errcod","000000");
					}else{
						((JSONObject) o).putOnce("stscod","E");
						((JSONObject) o).putOnce("errdsp","户名不符");
						((JSONObject) o).putOnce("errcod","999999");
					}
				}

				logger.info("after put json:"+json.toStringPretty());

				// Stored under yurref in the same shape as the plain batch, so NTAGDINF serves
				// both kinds alike.
				redisDS.setStr(diskId,json.toString());

				response = StrUtil.builder()
						.append("<Root>")
						.append("<head>")
						.append("<funcode>").append(transCode).append("</funcode>")
						.append("<reqid>").append(IdUtil.getSnowflake(1,1).nextIdStr()).append("</reqid>")
						.append("<resultcode>").append("SUC0000").append("</resultcode>")
						.append("<resultmsg>").append("交易成功").append("</resultmsg>")
						.append("<rspid>").append(IdUtil.getSnowflake(1, 1).nextIdStr()).append("</rspid>")
						.append("<userid>").append(userId).append("</userid>")
						.append("</head>")
						.append("<body>")
						.append("<ntagcagcz1>")
						.append("<reqnbr>").append(diskId).append("</reqnbr>")
						.append("<reqsta>").append("NTE").append("</reqsta>")
						.append("</ntagcagcz1>")
						.append("</body>")
						.append("</Root>").toString();
				break;
			// A status query is answered without reading Redis. reqnbr and yurref both echo the
			// given yurref, and every query gets reqsta FIN, rtnflg S and stscod E.
			case "NTAGCINY":
				// 获取磁盘标识
				diskId = String.valueOf(json.getJSONObject("CMS").getJSONObject("body").getJSONObject("ntagcinyx1").get("yurref"));

				response = StrUtil.builder()
						.append("<Root>")
						.append("<head>")
						.append("<funcode>").append(transCode).append("</funcode>")
						.append("<reqid>").append(IdUtil.getSnowflake(1,1).nextIdStr()).append("</reqid>")
						.append("<resultcode>").append("SUC0000").append("</resultcode>")
						.append("<resultmsg>").append("交易成功").append("</resultmsg>")
						.append("<rspid>").append(IdUtil.getSnowflake(1, 1).nextIdStr()).append("</rspid>")
						.append("<userid>").append(userId).append("</userid>")
						.append("</head>")
						.append("<body>")
						.append("<ntagcinqz>")
						.append("<reqnbr>").append(diskId).append("</reqnbr>")
						.append("<reqsta>").append("FIN").append("</reqsta>")
						.append("<rtnflg>").append("S").append("</rtnflg>")
						.append("<stscod>").append("E").append("</stscod>")
						.append("<yurref>").append(diskId).append("</yurref>")
						.append("</ntagcinqz>")
						.append("</body>")
						.append("</Root>").toString();
				break;
			// A detail query hits the cache only when its reqnbr equals the yurref of an earlier
			// submission.
			case "NTAGDINF":
				// 获取磁盘标识
				diskId = String.valueOf(json.getJSONObject("CMS").getJSONObject("body").getJSONObject("ntagdinfy1").get("reqnbr"));

				// 查询缓存
				String cacheStr = redisDS.getStr(diskId);
				// isEmpty covers both a missing key, which returns null, and an empty stored
				// value; either one yields FAL999 with an empty body.
				if(StrUtil.isEmpty(cacheStr)){
					response = StrUtil.builder()
							.append("<Root>")
							.append("<head>")
							.append("<funcode>").append(transCode).append("</funcode>")
							.append("<reqid>").append(IdUtil.getSnowflake(1,1).nextIdStr()).append("</reqid>")
							.append("<resultcode>").append("FAL999").append("</resultcode>")
							.append("<resultmsg>").append("未找到该批次信息").append("</resultmsg>")
							.append("<rspid>").append(IdUtil.getSnowflake(1, 1).nextIdStr()).append("</rspid>")
							.append("<userid>").append(userId).append("</userid>")
							.append("</head>")
							.append("<body>")
							.append("</body>")
							.append("</Root>").toString();
				}else{

					JSONObject jsonCache = JSONUtil.parseObj(cacheStr);
					// toXmlStr wraps each array element in an <array> tag. The rename turns these
					// into repeated <ntagcdtly1> elements, one per detail row, each with the
					// stscod, errdsp and errcod set at submission.
					String array = JSONUtil.toXmlStr(jsonCache.getJSONObject("CMS").getJSONObject("body").getJSONArray("ntagcdtly1")).replaceAll("array","ntagcdtly1");

					response = StrUtil.builder()
							.append("<Root>")
							.append("<head>")
							.append("<funcode>").append(transCode).append("</funcode>")
							.append("<reqid>").append(IdUtil.getSnowflake(1,1).nextIdStr()).append("</reqid>")
							.append("<resultcode>").append("SUC0000").append("</resultcode>")
							.append("<resultmsg>").append("交易成功").append("</resultmsg>")
							.append("<rspid>").append(IdUtil.getSnowflake(1, 1).nextIdStr()).append("</rspid>")
							.append("<userid>").append(userId).append("</userid>")
							.append("</head>")
							.append("<body>")
							.append(array)
							.append("</body>")
							.append("</Root>").toString();
				}

				break;
			// Any other funcode gets a generic success reply whose reqnbr is empty, since diskId
			// was never set.
			default:
				logger.info("entry default");
				response = StrUtil.builder()
						.append("<Root>")
						.append("<head>")
						.append("<funcode>").append(transCode).append("</funcode>")
						.append("<reqid>").append(IdUtil.getSnowflake(1,1).nextIdStr()).append("</reqid>")
						.append("<resultcode>").append("SUC0000").append("</resultcode>")
						.append("<resultmsg>").append("交易成功").append("</resultmsg>")
						.append("<rspid>").append(IdUtil.getSnowflake(1, 1).nextIdStr()).append("</rspid>")
						.append("<userid>").append(userId).append("</userid>")
						.append("</head>")
						.append("<body>")
						.append("<ntagcagcz1>")
						.append("<reqnbr>").append(diskId).append("</reqnbr>")
						.append("<reqsta>").append("NTE").append("</reqsta>")
						.append("</ntagcagcz1>")
						.append("</body>")
						.append("</Root>").toString();
				break;
		}

		// The delay runs after the reply is built, so it only holds back when the caller receives
		// it. An interrupt ends the wait early, and the reply still goes out.
		if(this.delayed){
			try {
				Thread.sleep(this.delayTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		HiByteBuffer buf = new HiByteBuffer();
		logger.info("response:" + response);
		buf.append(response);

		msg.setBody(buf);
		msg.setHeadItem("SCH","rp");

		ctx.setCurrentMsg(msg);
	}

	/**
	 * A standalone check of the Redis connection, run by hand, separate from the handler's life
	 * cycle. The system properties redis.host and redis.password point it at a server.
	 */
	public static void main(String[] args) {
		// Each RedisDS.create below builds its own pool, so jedis and jedis2 come from separate
		// pools.
		Map<String,String> map = new HashMap<>();
		map.put("host",System.getProperty("redis.host","192.168.8.47"));
		map.put("port","6379");
		map.put("timeout","2000");
		map.put("connectionTimeout","2000");
		map.put("soTimeout","2000");
		map.put("password",System.getProperty("redis.password","your-redis-password"));
		map.put("database","0");
		map.put("clientName","HuTool");
		map.put("ssl","false");

		Setting setting = new Setting();
		setting.putAll(map);

		Jedis jedis = RedisDS.create(setting, "").getJedis();
		Jedis jedis2 = RedisDS.create(setting, "").getJedis();

		// setnx returns 1 when it creates test2. It returns 0, leaving the value unchanged, when
		// the key already exists.
		Long test2 = jedis.setnx("test2", "hello");
		Console.log("rs:{}",test2);

		// Nothing here writes test, so this prints whatever the server holds under it, or null.
		String test = jedis.get("test");
		Console.log("rs:{}",test);

		String test21 = jedis.get("test2");
		Console.log("rs:{}",test21);

		// set overwrites any existing test3 and returns OK.
		String test3 = jedis2.set("test3", "show me the money");
		Console.log("rs:{}",test3);

		String test31 = jedis2.get("test3");
		Console.log("rs:{}",test31);
	}

}
