/*
 * Parses and builds text frames of the form kind:id:type?json. handleMessage matches a frame
 * against the pattern, decodes the optional JSON after '?', and dispatches to onAction or onAck,
 * which subclasses implement. createAction stamps outgoing actions with ids from a counter that
 * resetIds restarts, while acks reuse the id of the message they answer.
 */
package filetransfer.server;

import android.text.TextUtils;

import app.util2.MiShareLogger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

abstract class WebSocketHandler {
    /**
     * Groups: 1 is the kind, 2 the decimal id, 3 the word type and 5 the raw JSON after '?'; e.g.
     * action:7:list?{"a":1} gives action, 7, list and {"a":1}.
     */
    private static final Pattern MESSAGE_PATTERN = Pattern.compile("^(\\w+):(\\d+):(\\w+)(\\?(.*))?$");
    private final AtomicInteger nextId = new AtomicInteger(0);

    WebSocketMessage createAck(int messageId, String type) {
        return this.createAckWithData(messageId, type, null);
    }

    WebSocketMessage createAckWithData(int messageId, String type, JSONObject data) {
        return new WebSocketMessage(false, messageId, type, data);
    }

    WebSocketMessage createAction(String type, JSONObject data) {
        // getAndIncrement is atomic, so concurrent callers get distinct ids 0, 1, 2 and so on.
        return new WebSocketMessage(true, nextId.getAndIncrement(), type, data);
    }

    abstract void onAck(int messageId, String type, JSONObject data);

    abstract void onAction(int messageId, String type, JSONObject data);

    /**
     * Frames that do not match, or whose kind is neither action nor ack (case-insensitive), are
     * dropped silently; JSON that fails to parse is logged and the handler still runs with null
     * data.
     */
    final void handleMessage(String message) {
        Matcher matcher = MESSAGE_PATTERN.matcher(message);
        if (matcher.matches()) {
            if ("action".equalsIgnoreCase(matcher.group(1))) {
                int messageId;
                try {
                    // \d+ can exceed int range, e.g. 99999999999, in which case the action is
                    // dropped.
                    messageId = Integer.parseInt(matcher.group(2));
                } catch (NumberFormatException ignored) {
                    return;
                }

                JSONObject data = null;
                if (!TextUtils.isEmpty(matcher.group(5))) {
                    try {
                        data = new JSONObject(matcher.group(5));
                    } catch (JSONException e) {
                        MiShareLogger.errorWithThrowable("WebSocketHandler","",e);
                    }
                }

                this.onAction(messageId, matcher.group(3), data);
            } else if ("ack".equalsIgnoreCase(matcher.group(1))) {
                JSONObject data = null;
                if (!TextUtils.isEmpty(matcher.group(5))) {
                    try {
                        data = new JSONObject(matcher.group(5));
                    } catch (JSONException e) {
                        MiShareLogger.errorWithThrowable("WebSocketHandler","",e);
                    }
                }

                this.onAck(Integer.parseInt(matcher.group(2)), matcher.group(3), data);
            }
        }
    }

    void resetIds() {
        this.nextId.set(0);
    }
}
