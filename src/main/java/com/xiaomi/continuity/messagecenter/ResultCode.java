package com.xiaomi.continuity.messagecenter;

/**
 * Result code for reporting {@link PublisherManager} message status back through callbacks.
 */
public enum ResultCode {
    /**
     * With no message given, getMessage returns the constant name "UNKNOWN".
     */
    UNKNOWN(-9999),

    // Error
    PUBLISH_CONTENT_ERROR(-4, "Publish message error"),

    NO_ONLINE_DEVICE(-3, "No online device"),

    INVOKE_AUTH_FAILED(-2, "No permission to call this method"),

    ERROR(-1, "Error"),

    // Success
    SUCCESS(0, "Success"),

    SEND_MESSAGE_RELIABLE_ARRIVE_CODE(1, "Reliable arrive"),
    SEND_MESSAGE_UNRELIABLE_ARRIVE_CODE(2, "Already send，not guaranteed whether the peer receives ");

    private int mResultCode;
    private String mMessage;

    ResultCode(int resultCode) {
        this.mResultCode = resultCode;
        this.mMessage = this.name();
    }

    ResultCode(int resultCode, String msg) {
        this.mResultCode = resultCode;
        this.mMessage = msg;
    }

    /**
     * Use this method to convert an int result code to its enum value.
     *
     * @param resultCode the int result code.
     * @return Enum code value, or UNKNOWN if none matches.
     */
    public static ResultCode fromInt(int resultCode) {
        // Linear scan over all constants. Codes with no constant map to UNKNOWN; for example,
        // fromInt(1202000) returns UNKNOWN.
        ResultCode[] resultCodes = values();
        for (ResultCode value : resultCodes) {
            if (value.mResultCode == resultCode) {
                return value;
            }
        }
        return UNKNOWN;
    }

    public String getMessage() {
        return mMessage;
    }


    public int getResultCode() {
        return mResultCode;
    }
}
