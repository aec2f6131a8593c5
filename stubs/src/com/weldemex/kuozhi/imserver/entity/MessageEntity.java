/*
 * Stand-in for the IM SDK's message entity (the SDK is not served): one IM frame as the live
 * server sends it, with the members the app reads.
 */
package com.weldemex.kuozhi.imserver.entity;

import java.io.Serializable;

public class MessageEntity implements Serializable {
    private String cmd;
    private String convNo;
    private String fromId;
    private String fromName;
    private long time;
    private String msg;

    public String getCmd() {
        return cmd;
    }

    public String getConvNo() {
        return convNo;
    }

    public String getFromId() {
        return fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public long getTime() {
        return time;
    }

    public String getMsg() {
        return msg;
    }
}
