/*
 * Immutable value for one frame; toString produces the wire text that WebSocketHandler's pattern
 * parses back into kind, id, type and data.
 */
package filetransfer.server;

import org.json.JSONObject;

class WebSocketMessage {
    final boolean action;
    final int messageId;
    final JSONObject data;
    final String text;

    WebSocketMessage(boolean action, int messageId, String text, JSONObject data) {
        this.action = action;
        this.messageId = messageId;
        this.text = text;
        this.data = data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.action ? "action:" : "ack:")
                .append(this.messageId).append(":")
                .append(this.text);

        // The '?' is written only with data, matching the optional group; e.g. an ack for id 3 of
        // type done with no data gives ack:3:done.
        if (data != null) {
            sb.append("?").append(this.data);
        }

        return sb.toString();
    }
}
