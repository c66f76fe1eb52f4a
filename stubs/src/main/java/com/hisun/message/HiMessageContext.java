package com.hisun.message;

/** Stand-in for the platform's message context: holds the message that a handler works on. */
public class HiMessageContext {

    private HiMessage currentMsg;

    public HiMessageContext(HiMessage currentMsg) {
        this.currentMsg = currentMsg;
    }

    public HiMessage getCurrentMsg() {
        return currentMsg;
    }

    public void setCurrentMsg(HiMessage currentMsg) {
        this.currentMsg = currentMsg;
    }
}
