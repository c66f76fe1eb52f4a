package com.hisun.framework.event;

import com.hisun.exception.HiException;

/** Stand-in for the platform's start-up callback of a handler. */
public interface IServerInitListener {
    void serverInit(ServerEvent serverEvent) throws HiException;
}
