/*
 * Each call cuts one piece off the front and returns the rest in left, so callers feed left back
 * in to walk a message piece by piece.
 */
package com.renrolor.util;

/**
 * Cuts the text messages of the wire format, "head:sub:key=value,key=value,", from the front.
 * No field of a result is ever null.
 */
public class XlwString {

    public static class StrRet {
        public String key = "";
        public String value = "";
        public String left = "";
    }

    /**
     * key is the text before the first sep and left the text after it; without sep, key is empty
     * and left is all of src.
     */
    public static StrRet StrGetHeadAndCut(String src, String sep) {
        StrRet ret = new StrRet();
        // A null src is handled as empty, giving key "" and left "".
        ret.left = (src == null) ? "" : src;
        int pos = ret.left.indexOf(sep);
        if (pos >= 0) {
            ret.key = ret.left.substring(0, pos);
            ret.left = ret.left.substring(pos + sep.length());
        }

        return ret;
    }

    /**
     * Cuts the pair before the first sep: key before eq, value after it (a pair without eq is all
     * key); without sep, key and value are empty and left is all of src.
     */
    public static StrRet StrGetKeyValueAndCut(String src, String eq, String sep) {
        StrRet ret = StrGetHeadAndCut(src, sep);
        // For example, "sn=3,mac=x," with "=" and "," gives key "sn", value "3" and left "mac=x,".
        // Only the first eq splits, so "a=b=c" gives value "b=c".
        int pos = ret.key.indexOf(eq);
        if (pos >= 0) {
            ret.value = ret.key.substring(pos + eq.length());
            ret.key = ret.key.substring(0, pos);
        }

        return ret;
    }
}
