/*
 * Static lookup tables for error codes. isKnownError tests membership in a fixed set, and
 * mapStatus turns a transfer status into a negative code. toErrorPair maps a negative code to an
 * error type and number, and logs each conversion. The tables chain: mapStatus(4, true) gives
 * -2009, which toErrorPair maps to (2, 2) and isKnownError accepts. Likewise
 * ErrorCodeTable.mapCode(23006) gives -3003, which becomes (0, 14).
 */
package errorcodes;

import android.util.Pair;

import app.util2.MiShareLogger;

public abstract class MiShareErrors {
    /**
     * True for exactly the ten listed codes; 0, -1, -3001 and every other value give false.
     */
    public static boolean isKnownError(int code)
    {
        switch (code)
        {
            case -1008:
            case -1006:
            case -1005:
            case -1004:
            case -1003:
            case -2006:
            case -2009:
            case -3007:
            case -3009:
            case -3013:
                return true;
        }
        return false;
    }

    /**
     * Statuses 0, 100, 102 and 4 share one branch where isHD picks -2009 over -2008, and
     * toErrorPair maps both to (2, 2). Any unlisted status gives -1, which toErrorPair sends to
     * its default of (1, 6).
     */
    public static int mapStatus(int status, boolean isHD)
    {
        switch (status)
        {
            default:
                return -1;

            case 0:
            case 100:
            case 102:
            case 4:
                return isHD ? -2009 : -2008;

            case 2:
                return -2010;

            case 3:
                return -2011;
        }
    }

    /**
     * A code with no case, such as -1, -3005 or any positive value, takes the default (1, 6).
     * Several codes share a pair; for example, -1003, -1004 and -1005 all give (0, 5).
     */
    public static Pair toErrorPair(int rssErrorCode)
    {
        int errType;
        int errCode;

        switch (rssErrorCode)
        {
            default:
                errType = 1;
                errCode = 6;
                break;

            case 0:
                errType = -1;
                // Success gives -1 for both parts, since errCode copies errType.
                errCode = errType;
                break;

            case -4003:
            case -4001:
                errType = 0;
                errCode = 38;
                break;

            case -4002:
                errType = 0;
                errCode = 37;
                break;

            case -3016:
                errType = 0;
                errCode = 39;
                break;

            case -3015:
                errType = 0;
                errCode = 36;
                break;

            case -3014:
                errType = 0;
                errCode = 35;
                break;

            case -3013:
                errType = 0;
                errCode = 34;
                break;

            case -3012:
                errType = 0;
                errCode = 33;
                break;

            case -3011:
                errType = 0;
                errCode = 32;
                break;

            case -3010:
                errType = 0;
                errCode = 31;
                break;

            case -3009:
                errType = 0;
                errCode = 12;
                break;

            case -3008:
                errType = 0;
                errCode = 7;
                break;

            case -3007:
                errType = 0;
                errCode = 30;
                break;

            case -3006:
                errType = 0;
                errCode = 128;
                break;

            case -3004:
                errType = 0;
                errCode = 16;
                break;

            case -3003:
                errType = 0;
                errCode = 14;
                break;

            case -3002:
                errType = 0;
                errCode = 13;
                break;

            case -3001:
                errType = 0;
                errCode = 1;
                break;

            case -2013:
                errType = 2;
                errCode = 2;
                break;

            case -2012:
                errType = 1;
                errCode = 11;
                break;

            case -2011:
                errType = 1;
                errCode = 10;
                break;

            case -2010:
                errType = 2;
                errCode = 9;
                break;

            case -2009:
            case -2008:
                errType = 2;
                errCode = 2;
                break;

            case -2007:
            case -2006:
                errType = 2;
                errCode = 1;
                break;

            case -2005:
                errType = 1;
                errCode = 7;
                break;

            case -2003:
                errType = 1;
                errCode = 2;
                break;

            case -2002:
                errType = 1;
                errCode = 4;
                break;

            case -1008:
                errType = 0;
                errCode = 7;
                break;

            case -1006:
                errType = 0;
                errCode = 11;
                break;

            case -1005:
            case -1004:
            case -1003:
                errType = 0;
                errCode = 5;
                break;

            case -1002:
                errType = 0;
                errCode = 3;
                break;

            case -1021:
                errType = 0;
                errCode = 10;
                break;
        }

        // Runs for every input, the default case included, so each conversion leaves one log line.
        MiShareLogger.info("MiShareErr", "getMiShareError(), nfcErr=" + rssErrorCode + ", errType=" + errType + ", errCode=" + errCode);
        // Both ints are autoboxed to Integer inside the raw Pair.
        return new Pair(errType, errCode);
    }
}
