/*
 * Signs outgoing HTTP requests: the request object is read as XML, each direct child element of
 * its root becomes a name/value parameter, and sign() turns those parameters plus the key field
 * into an MD5 signature sent as the extra parameter "sign". setGetParams puts the parameters in
 * the query string and setPostParams in the POST body. Both need key set through setKey
 * beforehand, because sign() trims it. getResponseObject logs the raw reply and wraps its bytes
 * unchanged.
 */
package com.aldalin.ctg.protocol.http.client.hro;

import com.hisun.exception.HiException;
import com.hisun.protocol.http.HiHttpConnector;
import com.hisun.util.HiByteBuffer;
import com.aldalin.ctg.util.Md5Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Hro通用连接器
 */
public class HroHttpConnector extends HiHttpConnector {

    /**
     * Secret appended as key=... at the end of the string that is signed; it is not added to the
     * request parameters here.
     */
    protected String key;

    //构造入参
    protected void setGetParams(GetMethod getMethod, Object obj) throws HiException {
        Element elRoot = null;
        try {
            elRoot = DocumentHelper.parseText(obj.toString()).getRootElement();
        } catch (DocumentException e) {
            throw new HiException(e);
        }
        // One slot more than the child count. That slot stays null while signing, since sign()
        // skips nulls, and is then filled with the sign pair, so the signature does not cover
        // itself.
        NameValuePair[] queryStr = new NameValuePair[elRoot.elements().size() + 1];
        int i = 0;
        Iterator it = elRoot.elementIterator();
        while (it.hasNext()) {
            Element elParam = (Element) it.next();
            // Only the element name and its direct text are used; attributes and deeper elements
            // are ignored.
            queryStr[i++] = new NameValuePair(elParam.getName(), elParam.getText());
        }
        String sign = sign(queryStr, key);
        _log.info("sign:[" + sign + "]");
        queryStr[i] = new NameValuePair("sign", sign);
        getMethod.setQueryString(queryStr);
    }

    protected void setPostParams(PostMethod postMethod, Object obj) throws HiException {
        Element elRoot = null;
        try {
            elRoot = DocumentHelper.parseText(obj.toString()).getRootElement();
        } catch (DocumentException e) {
            throw new HiException(e);
        }
        Iterator it = elRoot.elementIterator();
        while (it.hasNext()) {
            Element elParam = (Element) it.next();
            postMethod.setParameter(elParam.getName(), elParam.getText());
        }
        // Signs every parameter the method holds after all XML children are set, so the sign
        // parameter added next is not part of the digest.
        String sign = sign(postMethod.getParameters(), key);
        _log.info("sign:[" + sign + "]");
        postMethod.setParameter("sign", sign);
    }

    protected Object getResponseObject(byte[] buf) throws HiException {
        // Decoded with the platform default charset only for the log; the returned buffer keeps
        // the original bytes.
        _log.info("接受:[" + new String(buf) + "]");
        return new HiByteBuffer(buf);
    }

    /**
     * 计算签名
     *
     * @return 签名
     */
    private String sign(NameValuePair[] pairs, String key) throws HiException {
        // Duplicate names collapse here, with the later pair's value winning; null slots are
        // skipped.
        Map<String, String> params = new HashMap<>();
        _log.info("pairs.length:" + pairs.length);
        for (NameValuePair pair : pairs) {
            if (null != pair) {
                _log.info("pairs:" + pair.toString());
                params.put(pair.getName(), pair.getValue());
            }
        }
        StringBuffer sb = new StringBuffer();
        //参数排序
        List<Map.Entry<String, String>> sortedParams = new ArrayList<Map.Entry<String, String>>(params.entrySet());
        // Plain String order by name, so uppercase sorts before lowercase: names b, A, a come out
        // as A, a, b.
        Collections.sort(sortedParams, new Comparator<Map.Entry<String, String>>() {
            public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
                return o1.getKey().compareTo(o2.getKey());
            }
        });
        //参数拼接
        int size = sortedParams.size();
        for (int i = 0; i < size; i++) {
            // A blank value drops the whole name=value part. Example: a=1, b="", c=3 with key K
            // gives a=1&c=3&key=K before hashing.
            if (StringUtils.isNotBlank(sortedParams.get(i).getValue())) {
                sb.append(sortedParams.get(i).getKey() + "=" + sortedParams.get(i).getValue() + "&");
            }
        }
        String newStrTemp = sb.toString() + "key=" + key.trim();
        // 日志中不输出密钥
        _log.info("newStrTemp:[" + sb.toString() + "key=******]");
        //md5
        return Md5Utils.encryptWithMD5(newStrTemp, "UTF-8");
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

}
