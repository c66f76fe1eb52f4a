package com.hisun.framework.event;

import com.hisun.hilog4j.Logger;
import com.hisun.message.HiContext;

/** Stand-in for the platform's server event: the server's context (SVR.name) and its logger. */
public class ServerEvent {

    private final HiContext serverContext;
    private final Logger log;

    public ServerEvent(HiContext serverContext, Logger log) {
        this.serverContext = serverContext;
        this.log = log;
    }

    public HiContext getServerContext() {
        return serverContext;
    }

    public Logger getLog() {
        return log;
    }
}
