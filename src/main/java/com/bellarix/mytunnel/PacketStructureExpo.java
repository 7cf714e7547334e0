/*
 * Instance wrappers that pass each call unchanged to PacktUtilExpo's static methods, for callers
 * that hold an object.
 */
package com.bellarix.mytunnel;

import com.bellarix.provs.PacktUtilExpo;

/**
 * Instance forms of the message builders; PacktUtilExpo holds the code.
 */
public class PacketStructureExpo {
    public void prepareMessage(byte[] msg, int type) {
        PacktUtilExpo.prepareMessage(msg, type);
    }

    public void addAttribute(int type, int value, byte[] msg) {
        PacktUtilExpo.addAttr(type, value, msg);
    }

    public void addAttribute(int type, byte[] value, byte[] msg) {
        PacktUtilExpo.addAttr(type, value, msg);
    }

    /**
     * Big-endian: the bytes 0x01 0x2C give 300.
     */
    public int twoByteToInt(byte[] buf, int offset) {
        return PacktUtilExpo.twoByteToInt(buf, offset);
    }
}
