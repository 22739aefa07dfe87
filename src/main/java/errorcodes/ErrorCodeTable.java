package errorcodes;

import java.util.HashMap;

public abstract class ErrorCodeTable {
    public static abstract class ErrorKey {
        /**
         * Packs a pair into one int key as block * 1000 + offset, so of(23, 6) is 23006. This only
         * stays unambiguous while offset is between 0 and 999.
         */
        private static int makeKey(int block, int offset) { return block * 1000 + offset; }

        public static int of(int block, int offset) { return makeKey(block, offset); }
    }

    private static HashMap sServiceExceptionMap = new HashMap();

    /**
     * Codes of zero or below are returned unchanged. A positive code is looked up exactly, then by
     * its block of thousands, then falls back to -3001. For example, 23045 maps to -3002 through
     * 23000.
     */
    public static int mapCode(int code)
    {
        if (code <= 0) return code;

        Integer key = (Integer) sServiceExceptionMap.get(code);
        // fall back to the entry for the whole block of thousands
        if (key == null) key = (Integer) sServiceExceptionMap.get((code / 1000) * 1000);

        return key != null ? key : -3001;
    }

    static {
        sServiceExceptionMap.put(1, -1004);
        sServiceExceptionMap.put(2, -1005);
        sServiceExceptionMap.put(6, -1003);

        sServiceExceptionMap.put(888, -3005);

        sServiceExceptionMap.put(ErrorKey.of(14, 10), -2006);
        sServiceExceptionMap.put(ErrorKey.of(23, 0),  -3002);
        sServiceExceptionMap.put(ErrorKey.of(23, 6),  -3003);
        sServiceExceptionMap.put(ErrorKey.of(26, 0),  -3004);
        sServiceExceptionMap.put(ErrorKey.of(26, 21), -2009);
        sServiceExceptionMap.put(ErrorKey.of(33, 0),  -3004);
        sServiceExceptionMap.put(1031000,  -1009);
        sServiceExceptionMap.put(ErrorKey.of(17, 7),  -3007);
    }
}
