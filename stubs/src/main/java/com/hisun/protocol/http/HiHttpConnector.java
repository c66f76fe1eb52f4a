package com.hisun.protocol.http;

import com.hisun.exception.HiException;
import com.hisun.framework.event.IServerInitListener;
import com.hisun.framework.event.ServerEvent;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiContext;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;
import com.hisun.pubinterface.IHandler;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Stand-in for the platform's HTTP connector: sends the message to {@code url} by GET or POST
 * through commons-httpclient, letting the subclass fill in the parameters and read the reply.
 */
public abstract class HiHttpConnector implements IHandler, IServerInitListener {

    protected static final StringManager sm = new StringManager();

    protected Logger _log = (Logger) HiContext.getCurrentContext().getProperty("SVR.log");

    protected String _serverName;

    private String url;

    private String method = "POST";

    @Override
    public void serverInit(ServerEvent serverEvent) throws HiException {
        _serverName = serverEvent.getServerContext().getStrProp("SVR.name");
    }

    @Override
    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        HttpMethodBase httpMethod;
        if ("GET".equalsIgnoreCase(method)) {
            GetMethod getMethod = new GetMethod(url);
            setGetParams(getMethod, msg.getBody());
            httpMethod = getMethod;
        } else {
            PostMethod postMethod = new PostMethod(url);
            setPostParams(postMethod, msg.getBody());
            httpMethod = postMethod;
        }
        // parameters go out in UTF-8, the charset that the subclasses sign them in
        httpMethod.getParams().setContentCharset("UTF-8");
        try {
            int status = new HttpClient().executeMethod(httpMethod);
            if (status != 200) {
                throw new HiException("231205", sm.getString("httpclient.err.failure", status, url));
            }
            msg.setBody(getResponseObject(httpMethod.getResponseBody()));
            msg.setHeadItem("SCH", "rp");
        } catch (IOException e) {
            throw new HiException(e);
        } finally {
            httpMethod.releaseConnection();
        }
    }

    protected abstract void setGetParams(GetMethod getMethod, Object obj) throws HiException;

    protected abstract void setPostParams(PostMethod postMethod, Object obj) throws HiException;

    protected abstract Object getResponseObject(byte[] response) throws HiException;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    /** The connector's texts: MessageFormat patterns from LocalStrings.properties beside this class. */
    public static class StringManager {

        private final ResourceBundle bundle = ResourceBundle.getBundle("com.hisun.protocol.http.LocalStrings");

        public String getString(String key, Object... args) {
            return MessageFormat.format(bundle.getString(key), args);
        }
    }
}
