package com.hisun.stat.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** Stand-in for the platform's statistics: counts the events of each named state. */
public class HiStats {

    private static final Map<String, HiStats> STATES = new ConcurrentHashMap<>();

    private final AtomicLong count = new AtomicLong();

    public static HiStats getState(String server, String name, String type, String event) {
        return STATES.computeIfAbsent(String.join("|", server, name, type, event), k -> new HiStats());
    }

    public void once(int n) {
        count.addAndGet(n);
    }
}
