/*
 * Forwards each incoming XML message body to a configured HTTP endpoint as JSON and answers the
 * caller with fixed success XML. serverInit runs on server start, records the server name and
 * swaps in the event's logger. process then handles every message using the url, timeout and
 * charset set through the setters. The endpoint's reply is only logged and never changes what the
 * caller receives.
 */
package com.aldalin.ctg.protocol.http.client.alert;

import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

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

import java.nio.charset.Charset;

/**
 * @Description 闪信Http关联器
 **/
public class AlertHttpConnector implements IHandler, IServerInitListener, IServerDestroyListener {

	/**
	 * Taken from the current context when the handler is built; serverInit later replaces it with
	 * the server event's logger.
	 */
	private Logger log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

	private String url = "";
	/**
	 * Request timeout in milliseconds (30 seconds), passed to Hutool's timeout on each call.
	 */
	private int tmOut = 30*1000;
	private String method = "POST";
	private String charSet = Charset.defaultCharset().name();
	protected String serverName;

	/**
	 * 闪信处理
	 * @param: HiMessageContext ctx
	 */
	@Override
	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		String requestXml =  msg.getBody().toString();
		log.info("requestXml:" + requestXml);
		// parseFromXml keys the result by the XML root element, so a body like
		// <root><a>x</a></root> becomes {"root":{"a":"x"}}. A body whose root element is not named
		// root gives null here, and the next line throws.
		JSONObject json = JSONUtil.parseFromXml(requestXml);
		// Wraps the single root object in brackets, so the endpoint receives a one-element JSON
		// array such as [{"a":"x"}].
		String request = "[" + json.get("root").toString() + "]";
		log.info("request:" + request);
		// Always sent as a POST; execute blocks until the endpoint replies or tmOut expires.
		HttpResponse response = HttpUtil.createPost(url).charset(charSet).timeout(tmOut).body(request).execute();
		String result = response.body();
		log.info("response:" + result);
		// The caller always gets this success XML, whatever status or body the endpoint returned;
		// only a failure of the call itself stops it, as an exception.
		HiByteBuffer buf = new HiByteBuffer("<root><status>success</status></root>".getBytes(Charset.defaultCharset()));
		msg.setBody(buf);
		// 重置响应信息
		msg.setHeadItem("SCH","rp");
		ctx.setCurrentMsg(msg);
	}

	/**
	 * 服务销毁
	 * @param: ServerEvent serverEvent
	 */
	@Override
	public void serverDestroy(ServerEvent serverEvent) throws HiException {

	}

	/**
	 * 服务初始化
	 * @param: ServerEvent serverEvent
	 */
	@Override
	public void serverInit(ServerEvent serverEvent) throws HiException {
        this.serverName=serverEvent.getServerContext().getStrProp("SVR.name");
        // From here on, process logs through the server event's logger rather than the one found
        // at construction.
        this.setLog(serverEvent.getLog());
	}



	public void setLog(Logger log) {
        this.log=log;
    }

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getTmOut() {
		return tmOut;
	}

	public void setTmOut(int tmOut) {
		this.tmOut = tmOut;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}
}
