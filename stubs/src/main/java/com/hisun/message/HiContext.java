package com.hisun.message;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the platform's context: named properties, one current context per thread. */
public class HiContext {

    private static final ThreadLocal<HiContext> CURRENT = ThreadLocal.withInitial(HiContext::new);

    private final Map<String, Object> properties = new HashMap<>();

    public static HiContext getCurrentContext() {
        return CURRENT.get();
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public String getStrProp(String name) {
        return (String) properties.get(name);
    }
}
