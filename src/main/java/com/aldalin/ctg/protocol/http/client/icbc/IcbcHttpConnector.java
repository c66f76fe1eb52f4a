/*
 * Sends one message from the current context to a remote HTTP servlet as form fields and puts the
 * decoded reply back into the message body. process checks the required header items and then
 * takes one of two paths. If signFlag is true, it first has a signing endpoint at ip:portSign sign
 * the body, sends the extracted signature as reqData, and checks the signed reply against the
 * certificate at certPath. Otherwise it sends the body as is and only Base64-decodes the reply.
 * The settable fields must be filled before process runs, and the static helpers getFromBASE64 and
 * verifySign serve the reply parsing.
 */
package com.aldalin.ctg.protocol.http.client.icbc;

import cn.com.infosec.icbc.ReturnValue;

import com.hisun.exception.HiException;
import com.hisun.hilog4j.Logger;
import com.hisun.message.HiContext;
import com.hisun.message.HiMessage;
import com.hisun.message.HiMessageContext;
import com.hisun.protocol.http.HiHttpConnector;
import com.hisun.stat.util.HiStats;
import com.hisun.util.HiByteBuffer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Base64;
import java.util.Calendar;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * Connector whose process builds and sends its own HTTP requests, so the parent's GET/POST hooks
 * below are left empty.
 */
public class IcbcHttpConnector extends HiHttpConnector {
    /**
     * The field initialiser runs at construction, so the logger comes from whichever context is
     * current when the connector is created, not when process runs.
     */
    private Logger log = (Logger) HiContext.getCurrentContext().getProperty(
        "SVR.log");
    
    /**
     * [工商签名的] IP
     */
    String ip;
    
    /**
     * [渠道侧的] 端口
     */
    String port;
    
    /**
     * 签名的 端口
     */
    String portSign;
    
    /**
     * 工商的[银企联的]  公钥路径
     */
    String certPath;
    
    /**
     * 字符集名称
     */
    private String charSet = "GBK";
    
    /**
     * 语言
     */
    private String language = "zh_CN";
    
    /**
     * 超时时间
     */
    private int tmOut = 30 * 1000;
    
    /**
     * Reads header items, sends the request and replaces the current message's body with the
     * reply; every failure leaves as a HiException.
     */
    @Override
    public void process(HiMessageContext ctx) throws HiException {
        HiMessage msg = ctx.getCurrentMsg();
        
        // 是否需要 签名
        if (msg.getHeadItem("signFlag") == null) {
            // A missing signFlag is rejected first, with code 231205, because the Boolean below is
            // built from it.
            String errorMsg = "signFlag invalid";
            log.error(errorMsg);
            throw new HiException("231205", errorMsg);
        }
        // new Boolean(String) is true only for the text "true" in any case; any other value, such
        // as "1" or "yes", selects the unsigned branch.
        Boolean signFlag = new Boolean(msg.getHeadItem("signFlag"));
        
        // 版本
        String version = msg.getHeadItem("version");
        
        // 交易代码
        String transCode = msg.getHeadItem("transCode");
        
        // 缴费单位编码
        String bankCode = msg.getHeadItem("bankCode");
        
        // 团体CIS号
        String groupCIS = msg.getHeadItem("groupCIS");
        
        // 客户号
        String id = msg.getHeadItem("id");
        
        // 包ID
        String packageId = msg.getHeadItem("packageId");
        
        // 是否压缩
        String zipFlag = msg.getHeadItem("zipFlag");
        
        // Values are logged before validation, so a missing item shows up as "null" in the log.
        log.info("version:" + version);
        log.info("transCode:" + transCode);
        log.info("bankCode:" + bankCode);
        log.info("groupCIS:" + groupCIS);
        log.info("id:" + id);
        log.info("packageId:" + packageId);
        log.info("zipFlag:" + zipFlag);
        
        // Only the first missing item, in this order, is reported; these exceptions carry just a
        // text, not the 231205 code used elsewhere.
        if (null == signFlag) {
            throw new HiException("MSG头中的signFlag不能为空");
        }
        else if (null == version) {
            throw new HiException("MSG头中的version不能为空");
        }
        else if (null == transCode) {
            throw new HiException("MSG头中的transCode不能为空");
        }
        else if (null == bankCode) {
            throw new HiException("MSG头中的bankCode不能为空");
        }
        else if (null == groupCIS) {
            throw new HiException("MSG头中的groupCIS不能为空");
        }
        else if (null == id) {
            throw new HiException("MSG头中的id不能为空");
        }
        else if (null == packageId) {
            throw new HiException("MSG头中的packageId不能为空");
        }
        else if (null == zipFlag) {
            throw new HiException("MSG头中的zipFlag不能为空");
        }
        
        // 内容
        String signMsg = msg.getBody().toString();
        
        try {
            if (signFlag) {
                String repSignContent = "";
                // The signing endpoint is the root path on portSign, on the same host as the
                // transaction servlet.
                URL signUrl = new URL("http://" + ip + ":" + portSign);
                HttpURLConnection urlConnection = (HttpURLConnection) signUrl.openConnection();
                log.info("请求签名URL:["+signUrl+"]");
                
                // The same tmOut value, in milliseconds, bounds both connecting and each read.
                urlConnection.setConnectTimeout(tmOut);
                urlConnection.setReadTimeout(tmOut);
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                urlConnection.setUseCaches(false);
                
                // Content-Length comes from the same charSet encoding that is written below, so
                // the declared length matches the body; for example, "ab" plus one Chinese
                // character is 4 bytes in GBK.
                urlConnection.setRequestProperty("Content-Length",
                    String.valueOf(signMsg.getBytes(charSet).length));
                urlConnection.setRequestProperty("Content-Type", "INFOSEC_SIGN/1.0");
                
                BufferedOutputStream out = new BufferedOutputStream(
                    urlConnection.getOutputStream());
                out.write(signMsg.getBytes(charSet));
                out.flush();
                out.close();
                
                // A non-200 status aborts before any response body is read.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != 200) {
                    String errorMsg = "NC签名失败";
                    log.error(errorMsg);
                    throw new HiException("231205", errorMsg);
                }
                // The status text is fetched but not used.
                urlConnection.getResponseMessage();
                
                StringBuffer repContent = new StringBuffer("");
                // No charset is given, so the reader uses the platform default. readLine drops the
                // line breaks, so the reply is joined into one string.
                InputStreamReader in = new InputStreamReader(urlConnection.getInputStream());
                BufferedReader bufferedReader = new BufferedReader(in);
                
                String readLine = null;
                while ((readLine = bufferedReader.readLine()) != null) {
                    repContent.append(readLine);
                }
                in.close();
                urlConnection.disconnect();
                
                // 签名包还有其他东西，程序中截取出数据中的加签数据
                int beginSign = 0;
                int endSign = 0;
                try {
                    // Adding 6 skips the "<sign>" tag itself; for "xx<sign>AB</sign>", begin is
                    // 2+6=8, end is 10, and substring(8,10) gives "AB".
                    beginSign = repContent.indexOf("<sign>") + 6;
                    endSign = repContent.indexOf("</sign>");
                    System.out.println("repIndx=" + beginSign + "&" + endSign);
                }
                catch (Exception e) {
                    System.out.println("！！！！！！！！！！接收签名数据失败，请检查nc设置！！！！！！！！！！");
                }
                
                // Only the text between the sign tags is sent on as reqData; the rest of the
                // signing reply is dropped.
                repSignContent = repContent.substring(beginSign, endSign);
                
                String urlStr = "";
                // Calendar.MONTH counts from zero, hence the +1. The format below yields 14 digits
                // (year, month, day, hour, minute, second), each field zero-padded, e.g. month
                // index 0 becomes "01".
                Calendar rightNow = Calendar.getInstance();
                int year = rightNow.get(Calendar.YEAR);
                int month = rightNow.get(Calendar.MONTH) + 1;
                int date = rightNow.get(Calendar.DATE);
                int hour = rightNow.get(Calendar.HOUR_OF_DAY);
                int minute = rightNow.get(Calendar.MINUTE);
                int second = rightNow.get(Calendar.SECOND);
                
                String sendTime = String.format("%04d%02d%02d%02d%02d%02d", year, month, date,
                    hour, minute, second);
                
                // PackageID goes both into the query string here and into the form fields below.
                urlStr = "http://" + ip + ":" + port
                    + "/servlet/ICBCCMPAPIReqServlet?PackageID=" + packageId + "&SendTime="
                    + sendTime;
                log.info("请求交易URL:[" + urlStr + "]");
                HttpClient myclient = new HttpClient();
                
                // The socket read timeout and the connection timeout both use tmOut.
                myclient.getParams().setSoTimeout(tmOut);
                myclient.getHttpConnectionManager().getParams().setConnectionTimeout(tmOut);
                
                PostMethod mypost = new PostMethod(urlStr);
                // Zero retries, with false meaning a request already sent is not resent, so each
                // call makes one attempt.
                mypost.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                    new DefaultHttpMethodRetryHandler(0, false));
                
                // The form charset is fixed to GBK here and does not follow the charSet field.
                mypost.setRequestHeader("Content-Type",
                    "application/x-www-form-urlencoded; charset=GBK");
                
                mypost.addParameter("Version", version);
                mypost.addParameter("TransCode", transCode);
                mypost.addParameter("BankCode", bankCode);
                mypost.addParameter("GroupCIS", groupCIS);
                mypost.addParameter("ID", id);
                mypost.addParameter("PackageID", packageId);
                // Cert is always sent empty.
                mypost.addParameter("Cert", "");
                mypost.addParameter("Language", language);
                mypost.addParameter("zipFlag", zipFlag);
                mypost.addParameter("reqData", repSignContent);
                
                try {
                    System.out.println("开始发送到加密端..."+System.currentTimeMillis());
                    // HiStats counts one send and one wait per call, keyed by URL, around the
                    // blocking executeMethod.
                    HiStats.getState(_serverName, _serverName, "CHNL", "HTTP:send:" + urlStr)
                        .once(1);
                    myclient.executeMethod(mypost);
                    HiStats.getState(_serverName, _serverName, "CHNL", "HTTP:wait:" + urlStr)
                        .once(1);
                    // A non-200 status raises 231205 with the text from key
                    // httpclient.err.failure, filled with the status and the URL.
                    if (mypost.getStatusCode() != 200) {
                        String errorMsg = sm.getString("httpclient.err.failure",
                            mypost.getStatusCode(), urlStr);
                        log.error(errorMsg);
                        throw new HiException("231205", errorMsg);
                    }
                    System.out.println("已返回数据...");
                    
                    log.info("mypost.getPath:" + mypost.getPath());
                    log.info("mypost.getResponseContentLength:"
                        + mypost.getResponseContentLength());
                    log.info("mypost.getURI:" + mypost.getURI());
                    log.info("mypost.getStatusText:" + mypost.getStatusText());
                    log.info("mypost.getStatusCode:" + mypost.getStatusCode());
                    log.info("mypost.getResponseCharSet:" + mypost.getResponseCharSet());
                    // The same reply bytes are logged under three decodings: GBK, UTF-8, and GBK
                    // re-encoded in the default charset then read as UTF-8.
                    log.info("mypost.getResponseCharSet(GBK):"
                        + new String(mypost.getResponseBody(), "GBK"));
                    log.info("mypost.getResponseCharSet(UTF-8):"
                        + new String(mypost.getResponseBody(), "UTF-8"));
                    log
                        .info("mypost.getResponseCharSet(GBK->UTF-8):"
                            + new String(new String(mypost.getResponseBody(), "GBK").getBytes(),
                                "UTF-8"));
                    
                    // Three reply forms are handled: "reqData=" or "errorCode=" followed by
                    // Base64, and anything else is an error.
                    String postResult = mypost.getResponseBodyAsString();
                    String responseBody = "";
                    if (postResult.startsWith("reqData=")) {
                        // 8 is the length of "reqData=".
                        postResult = postResult.substring(8); // 去掉reqData=
                        byte[] decodeResult = getFromBASE64(postResult);
                        
                        // The decoded bytes are read with charSet to find the separator and the
                        // length prefix.
                        String signStr = new String(decodeResult, charSet);
                        
                        int retsign = signStr.indexOf("ICBCCMP");
                        // 验证签名
                        if (retsign != -1) {
                            // The layout is a 10-character decimal byte count, the message, the
                            // 7-character separator "ICBCCMP", then the Base64 signature; a prefix
                            // of "        12" gives mLength 12.
                            int mLength = Integer.parseInt(signStr.substring(0, 10).trim()); // 原文长度(字节数)
                            // The message is cut from the raw bytes, starting at byte 10, because
                            // the prefix counts bytes, not characters.
                            String message = new String(decodeResult, 10, mLength, charSet);
                            // The separator is taken from the characters right after the message.
                            String separator = signStr.substring(10 + message.length(), 10 + message.length() + 7); // 7个字节的分隔符
                            // A wrong separator is only printed; processing continues.
                            if (separator == null || !separator.equals("ICBCCMP")) {
                                System.out.println("返回包分隔符错误");
                            }
                            // The text after the separator is Base64-decoded here; verifySign then
                            // passes these bytes to ReturnValue.base64dec before verifying.
                            byte[] signInfo = getFromBASE64(signStr.substring(10 + message.length() + 7)); // 密文字节
                            int verifyResult = verifySign(message, signInfo, mLength, certPath);
                            
                            // verifySign returns 0 on success; any other value, including the -1
                            // it returns after a caught exception, raises 231205.
                            if (verifyResult != 0) {
                                System.out.println("返回包验签失败" + verifyResult);
                                String errorMsg = "返回包验签失败:[" + verifyResult + "]";
                                log.error(errorMsg);
                                throw new HiException("231205", errorMsg);
                            }
                            else {
                                log.info("返回包验签成功");
                            }
                            // Only the message part becomes the reply body; the length prefix,
                            // separator and signature are dropped.
                            responseBody = message;
                        }
                        else {
                            String errorMsg = "返回包未签名";
                            log.error(errorMsg);
                            throw new HiException("231205", errorMsg);
                        }
                    }
                    else if (postResult.startsWith("errorCode=")) {
                        // 10 is the length of "errorCode=".
                        postResult = postResult.substring(10);
                        byte[] decodeResult = getFromBASE64(postResult);
                        // The decoded code, read in the default charset, is wrapped in a fixed
                        // CMS/eb/pub XML frame with RetCode and a generic RetMsg, so callers get
                        // the same structure as a normal reply.
                        responseBody = "<CMS><eb><pub><RetCode>"
                            + new String(decodeResult, Charset.defaultCharset())
                            + "</RetCode><RetMsg>未知错误</RetMsg></pub></eb></CMS>";
                    }
                    else {
                        String errorMsg = "银企互联返回错误:[" + postResult + "]";
                        log.error(errorMsg);
                        throw new HiException("231205", errorMsg);
                    }
                    
                    log.info("返回数据:["+responseBody+"]");
                    
                    if (log.isInfoEnabled()) {
                        log.info(sm.getString("HiPoolTcpConnector.receive00", msg.getRequestId(),
                            urlStr, mypost.getName(), responseBody.length(), responseBody));
                    }
                    
                    // getBytes() with no argument encodes in the platform default charset.
                    msg.setBody(new HiByteBuffer(responseBody.getBytes()));
                    // SCH is set to "rp" on the reply message before it is put back as the current
                    // message.
                    msg.setHeadItem("SCH", "rp");
                    ctx.setCurrentMsg(msg);
                    
                }

                catch (Exception e) {
                    // Every exception from this block, including the HiExceptions thrown above, is
                    // wrapped in a new HiException.
                    throw new HiException(e);
                }
                finally {
                    // The connection is released on both success and failure.
                    mypost.releaseConnection();
                }
            }
            else {
                
                // Builds the same 14-digit send time and servlet URL as the signed branch.
                Calendar rightNow = Calendar.getInstance();
                int year = rightNow.get(Calendar.YEAR);
                int month = rightNow.get(Calendar.MONTH) + 1;
                int date = rightNow.get(Calendar.DATE);
                int hour = rightNow.get(Calendar.HOUR_OF_DAY);
                int minute = rightNow.get(Calendar.MINUTE);
                int second = rightNow.get(Calendar.SECOND);
                
                String sendTime = String.format("%04d%02d%02d%02d%02d%02d", year, month, date,
                    hour, minute, second);
                String urlStr = "http://" + ip + ":" + port
                    + "/servlet/ICBCCMPAPIReqServlet?PackageID=" + packageId + "&SendTime="
                    + sendTime;
                System.out.println("url==" + urlStr);
                // tmOut is not applied to this client, so its own default timeouts hold.
                HttpClient client = new HttpClient();
                PostMethod post = new PostMethod(urlStr);
                // As above, one attempt and no resend.
                post.getParams().setParameter(HttpMethodParams.RETRY_HANDLER,
                    new DefaultHttpMethodRetryHandler(0, false));// 其中0是你想重新尝试的次数，false表示你是否想要重新发送数据
                
                post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded;charset=GBK");
                post.addParameter("Version", version);
                post.addParameter("TransCode", transCode);
                post.addParameter("BankCode", bankCode);
                post.addParameter("GroupCIS", groupCIS);
                post.addParameter("ID", id);
                post.addParameter("PackageID", packageId);
                post.addParameter("Cert", "");
                post.addParameter("Language", language);
                // The raw body goes out as reqData, and no zipFlag parameter is sent on this path.
                post.addParameter("reqData", signMsg);
                System.out.println("开始发送。。。");
                HiStats.getState(_serverName, _serverName, "CHNL", "HTTP:send:" + urlStr).once(1);
                client.executeMethod(post);
                System.out.println("发送成功。。。");
                HiStats.getState(_serverName, _serverName, "CHNL", "HTTP:wait:" + urlStr).once(1);
                // This status check runs before the inner try, so a non-200 reaches the outer
                // catch.
                if (post.getStatusCode() != 200) {
                    String errorMsg = sm.getString("httpclient.err.failure", post.getStatusCode(),
                        urlStr);
                    log.error(errorMsg);
                    throw new HiException("231205", errorMsg);
                }
                
                try {
                    String postResult = post.getResponseBodyAsString();
                    System.out.println("******************************NC返回******************************\n");
                    System.out.println(postResult);
                    // Only a "reqData=" reply is accepted here; it is Base64-decoded but not
                    // checked for a signature.
                    if (postResult.startsWith("reqData=")) {
                        postResult = postResult.substring(8);
                        System.out.println("retMessage==" + postResult);
                        byte[] decodeResult = getFromBASE64(postResult);
                        String responseText = new String(decodeResult, charSet);
                        System.out.println("******************************银企互联返回数据******************************\n");
                        System.out.println(responseText);
                        // Decoding with charSet and re-encoding with charSet gives back bytes in
                        // charSet for the body.
                        byte[] responseBody = responseText.getBytes(charSet);
                        if (log.isInfoEnabled()) {
                            // new String(responseBody) uses the default charset and is only for
                            // the log.
                            log.info(sm.getString("HiPoolTcpConnector.receive00", msg
                                .getRequestId(), urlStr, post.getName(),
                                String.valueOf(responseBody.length), new String(responseBody)));
                        }
                        msg.setBody(new HiByteBuffer(responseBody));
                        msg.setHeadItem("SCH", "rp");
                        ctx.setCurrentMsg(msg);
                        
                    }
                    else {
                        System.out.println("******************************银企互联返回数据******************************\n");
                        System.out.println(postResult);
                        String errorMsg = "银企互联返回错误:[" + postResult + "]";
                        log.error(errorMsg);
                        throw new HiException("231205", errorMsg);
                    }
                    
                }
                catch (Exception e) {
                    throw new HiException(e);
                }
                finally {
                    post.releaseConnection();
                }
            }
            
        }
        catch (IOException e) {
            // Both outer catches log the exception and wrap it in a HiException.
            log.error(e);
            throw new HiException(e);
        }
        catch (Exception e) {
            log.error(e);
            throw new HiException(e);
        }
    }
    
    /**
     * the method changes a BASE64 String to a byte array
     * 
     * @param s
     * @return byte[]
     * 
     */
    public static byte[] getFromBASE64(String s) {
        // Both null input and input that fails to decode give null.
        if (s == null) {
            return null;
        }
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped Base64 text still decodes.
            return Base64.getMimeDecoder().decode(s);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    /**
     * @param message
     *            原文
     * @param signinfo
     *            签名信息，现用base64编码，解完之后是原始签名信息
     * @param mlength
     *            原文长度
     * @param certpath
     *            公钥证书路径
     * @return int
     * */
    public static int verifySign(String message, byte[] signinfo, int mlength, String certpath) {
        try {
            // The certificate file is read anew on every call; available() is used as its size.
            FileInputStream fii = new FileInputStream(new File(certpath));
            byte[] bPubCert = new byte[fii.available()];
            fii.read(bPubCert);
            // The message is re-encoded as GBK no matter what charSet is set, and mlength is
            // passed through unchanged.
            return ReturnValue.verifySign(message.getBytes("GBK"), mlength, bPubCert, ReturnValue
                .base64dec(signinfo));
        }

        catch (InvalidKeyException e) {
            System.out.println("InvalidKeyException:" + e);
        }
        catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException:" + e);
        }
        catch (SignatureException e) {
            System.out.println("SignatureException:" + e);
        }
        catch (IOException e) {
            System.out.println("IOException:" + e);
        }
        // Reached only after one of the four caught exceptions; other exceptions propagate to the
        // caller.
        return -1;
    }
    
    /**
     * Left empty: process sets its own parameters and does not use these parent hooks.
     */
    @Override
    protected void setGetParams(GetMethod getMethod, Object obj) throws HiException {
    }
    
    @Override
    protected void setPostParams(PostMethod postMethod, Object postMsg) throws HiException {
    }
    
    @Override
    protected Object getResponseObject(byte[] response) throws HiException {
        // Always returns null; process reads the reply itself.
        return null;
    }
    
    public String getCharSet() {
        return charSet;
    }
    
    /**
     * Changes the encoding of the signing request and the decoding of replies, but not the GBK
     * form header or verifySign's GBK encoding.
     */
    public void setCharSet(String charSet) {
        this.charSet = charSet;
    }
    
    public int getTmOut() {
        return tmOut;
    }
    
    /**
     * Milliseconds, 30000 by default; used only on the signed path.
     */
    public void setTmOut(int tmOut) {
        this.tmOut = tmOut;
    }
    
    public String getIp() {
        return ip;
    }
    
    /**
     * ip serves as the host for both the signing endpoint and the transaction servlet.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }
    
    public String getPort() {
        return port;
    }
    
    public void setPort(String port) {
        this.port = port;
    }
    
    public String getPortSign() {
        return portSign;
    }
    
    /**
     * Used only when signFlag is true.
     */
    public void setPortSign(String portSign) {
        this.portSign = portSign;
    }
    
    public String getCertPath() {
        return certPath;
    }
    
    /**
     * The file at this path is opened on each verification.
     */
    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }
}
