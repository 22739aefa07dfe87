/*
 * Holds the decoded fields of an app0 type 2 body.
 */
package app.packet;

public class PCSenderInfo implements PCData {
    public int flags;
    public int senderCode;
    public int senderId;
}
