package com.hisun.message;

import cn.hutool.core.util.IdUtil;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's message: a request id, head items and a body. */
public class HiMessage {

    private final String requestId = IdUtil.fastSimpleUUID();
    private final Map<String, String> head = new HashMap<>();
    private Object body;

    public String getRequestId() {
        return requestId;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getHeadItem(String name) {
        return head.get(name);
    }

    public void setHeadItem(String name, String value) {
        head.put(name, value);
    }
}
