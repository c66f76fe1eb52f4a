package com.hisun.pubinterface;

import com.hisun.exception.HiException;
import com.hisun.message.HiMessageContext;

/** Stand-in for the platform's handler: takes a message context and leaves the reply in it. */
public interface IHandler {
    void process(HiMessageContext ctx) throws HiException;
}
