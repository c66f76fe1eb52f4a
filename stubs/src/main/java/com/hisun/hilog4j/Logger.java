package com.hisun.hilog4j;

import cn.hutool.core.util.StrUtil;

/** Stand-in for the platform's logger: writes each line to standard error. */
public class Logger {

    private final String name;

    public Logger(String name) {
        this.name = name;
    }

    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String message) {
        System.err.println("INFO  [" + name + "] " + message);
    }

    public void info(String pattern, Object arg) {
        info(StrUtil.format(pattern, arg));
    }

    public void error(Object message) {
        System.err.println("ERROR [" + name + "] " + message);
    }
}
