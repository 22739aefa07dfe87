/*
 * Wraps each transfer message in a FileSendProtocol envelope that holds an int tag and the
 * serialized body. encode maps the message's class to tags 1 to 15, and decode parses the envelope
 * and then picks the body parser by tag. The two tables must stay in step, so adding a message
 * type means adding it to both with the same tag. All members are static.
 */
package mishare.transfer2;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.miui.mishare.message.proto.BackgroundWaitRequestOuterClass;
import com.miui.mishare.message.proto.BasicChannelRequestOuterClass;
import com.miui.mishare.message.proto.BasicChannelResponseOuterClass;
import com.miui.mishare.message.proto.FileSendCancelOuterClass;
import com.miui.mishare.message.proto.FileSendCancelResponseOuterClass;
import com.miui.mishare.message.proto.FileSendCompleteOuterClass;
import com.miui.mishare.message.proto.FileSendCompleteResponseOuterClass;
import com.miui.mishare.message.proto.FileSendErrorOuterClass;
import com.miui.mishare.message.proto.FileSendErrorResponseOuterClass;
import com.miui.mishare.message.proto.FileSendProtocolOuterClass;
import com.miui.mishare.message.proto.FileSendRequestOuterClass;
import com.miui.mishare.message.proto.FileSendRequestRespone;
import com.miui.mishare.message.proto.PreCheckMsgRequestOuterClass;
import com.miui.mishare.message.proto.PreCheckMsgResonse;
import com.miui.mishare.message.proto.SendVerifyRequestOuterClass;
import com.miui.mishare.message.proto.SendVerifyResponseOuterClass;

public abstract class ProtocolCodec {

    /**
     * Example: an envelope with tag 7 is parsed as FileSendComplete; the same class encodes to tag
     * 7, so a round trip returns the original type.
     */
    private static MessageLite parseBody(int tag, ByteString body) throws InvalidProtocolBufferException {
        switch (tag) {
            case 1:
                return FileSendRequestOuterClass.FileSendRequest.parseFrom(body);
            case 2:
                return FileSendRequestRespone.FileSendRequestResponse.parseFrom(body);
            case 3:
                return FileSendCancelOuterClass.FileSendCancel.parseFrom(body);
            case 4:
                return FileSendCancelResponseOuterClass.FileSendCancelResponse.parseFrom(body);
            case 5:
                return FileSendErrorOuterClass.FileSendError.parseFrom(body);
            case 6:
                return FileSendErrorResponseOuterClass.FileSendErrorResponse.parseFrom(body);
            case 7:
                return FileSendCompleteOuterClass.FileSendComplete.parseFrom(body);
            case 8:
                return FileSendCompleteResponseOuterClass.FileSendCompleteResponse.parseFrom(body);
            case 9:
                return PreCheckMsgRequestOuterClass.PreCheckMsgRequest.parseFrom(body);
            case 10:
                return PreCheckMsgResonse.PreCheckMsgResponse.parseFrom(body);
            case 11:
                return SendVerifyRequestOuterClass.SendVerifyRequest.parseFrom(body);
            case 12:
                return SendVerifyResponseOuterClass.SendVerifyResponse.parseFrom(body);
            case 13:
                return BasicChannelRequestOuterClass.BasicChannelRequest.parseFrom(body);
            case 14:
                return BasicChannelResponseOuterClass.BasicChannelResponse.parseFrom(body);
            case 15:
                return BackgroundWaitRequestOuterClass.BackgroundWaitRequest.parseFrom(body);
            default:
                // Unknown tags surface as the same checked exception as malformed bytes, with the
                // tag in the message.
                throw new InvalidProtocolBufferException("unkown body tag " + tag);
        }
    }

    /**
     * Both a malformed envelope and an unknown tag reach the caller as
     * InvalidProtocolBufferException.
     */
    public static MessageLite decode(byte[] bytes) throws InvalidProtocolBufferException {
        try {
            FileSendProtocolOuterClass.FileSendProtocol parseFrom = FileSendProtocolOuterClass.FileSendProtocol.parseFrom(bytes);

            return ProtocolCodec.parseBody(parseFrom.getTag(), parseFrom.getBody());
        } catch (InvalidProtocolBufferException e) {
            // sneakyThrow throws the caught exception object itself; throwing its declared return
            // value tells the compiler this branch ends.
            throw sneakyThrow(e);
        }
    }

    /**
     * Each message class has its own tag, so the order of the instanceof chain does not change the
     * result.
     */
    public static byte[] encode(MessageLite body) {
        int newTag;
        FileSendProtocolOuterClass.FileSendProtocol.Builder newBuilder = FileSendProtocolOuterClass.FileSendProtocol.newBuilder();
        if (body instanceof FileSendRequestOuterClass.FileSendRequest) {
            newTag = 1;
        } else if (body instanceof FileSendRequestRespone.FileSendRequestResponse) {
            newTag = 2;
        } else if (body instanceof FileSendCancelOuterClass.FileSendCancel) {
            newTag = 3;
        } else if (body instanceof FileSendCancelResponseOuterClass.FileSendCancelResponse) {
            newTag = 4;
        } else if (body instanceof FileSendErrorOuterClass.FileSendError) {
            newTag = 5;
        } else  if (body instanceof FileSendErrorResponseOuterClass.FileSendErrorResponse) {
            newTag = 6;
        } else if (body instanceof FileSendCompleteOuterClass.FileSendComplete) {
            newTag = 7;
        } else if (body instanceof FileSendCompleteResponseOuterClass.FileSendCompleteResponse) {
            newTag = 8;
        } else if (body instanceof PreCheckMsgRequestOuterClass.PreCheckMsgRequest) {
            newTag = 9;
        } else if (body instanceof PreCheckMsgResonse.PreCheckMsgResponse) {
            newTag = 10;
        } else if (body instanceof SendVerifyRequestOuterClass.SendVerifyRequest) {
            newTag = 11;
        } else if (body instanceof SendVerifyResponseOuterClass.SendVerifyResponse) {
            newTag = 12;
        } else if (body instanceof BasicChannelRequestOuterClass.BasicChannelRequest) {
            newTag = 13;
        } else if (body instanceof BasicChannelResponseOuterClass.BasicChannelResponse) {
            newTag = 14;
        } else if (body instanceof BackgroundWaitRequestOuterClass.BackgroundWaitRequest) {
            newTag = 15;
        } else {
            newTag = -1;
        }
        // An unsupported type throws an unchecked RuntimeException; a null body fails earlier at
        // body.getClass() with a NullPointerException.
        if (newTag == -1) {
            throw new RuntimeException("unkown body type " + body.getClass());
        }
        // Example: a FileSendCancel becomes an envelope with tag 3 and the cancel's bytes as its
        // body.
        return newBuilder.setTag(newTag).setBody(body.toByteString()).build().toByteArray();
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
