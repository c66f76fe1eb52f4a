package com.hisun.framework.event;

import com.hisun.exception.HiException;

/** Stand-in for the platform's shut-down callback of a handler. */
public interface IServerDestroyListener {
    void serverDestroy(ServerEvent serverEvent) throws HiException;
}
