// Stand-in for Tencent MTA's event types (com.tencent.wxop.stat.event.EventType), which are not
// served: the two types the first-commit BaseEvent names, each with its wire value.
package com.tencent.wxop.stat.event;

public enum EventType {
    SESSION_ENV(2),
    NETWORK_DETECTOR(1005);

    private final int value;

    EventType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
