/*
 * Transfer modes the express layer recognises: the first three reuse ChannelTransMode's integers,
 * while TransMultiMaxThroughPut carries its own literal value.
 */
package com.xiaomi.miexpress.channel;

import com.xiaomi.continuity.netbus.ChannelTransMode;

public enum ExpressChannelTransMode {

    TransNone(ChannelTransMode.TransNone.toInteger()),

    TransThroughPut(ChannelTransMode.TransThroughPut.toInteger()),

    TransMaxThroughPut(ChannelTransMode.TransMaxThroughPut.toInteger()),

    TransMultiMaxThroughPut(18);

    private final int val;

    ExpressChannelTransMode(int val) {
        this.val = val;
    }

    public int toInteger() {
        return val;
    }
}
