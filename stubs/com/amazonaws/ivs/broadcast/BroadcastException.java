// Stand-in for the IVS broadcast SDK's BroadcastException.
package com.amazonaws.ivs.broadcast;

public class BroadcastException extends Exception {
    public BroadcastException(String detail) {
        super(detail);
    }

    public String getDetail() { return getMessage(); }
}
