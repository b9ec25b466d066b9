package com.jalrarel.jalrarel.util;

import android.content.Context;

import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.model.MessageFromChat;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the {"type": n, "data": ...} message bodies the app sends over XMPP, names message types
 * and keeps the launcher badge at the number of unread messages.
 */
public class MessageUtil {

    /**
     * @param message the message body, {"type": n, "data": ...}
     * @return the type number, one of MessageType's codes
     */
    public int getMessageType(String message) throws JSONException {
        // Throws JSONException when the body is not a JSON object or has no integer "type".
        return new JSONObject(message).getInt("type");
    }

    /**
     * @return the display name of a message type, or "" for an unknown type
     */
    public String getMessageType(int messageType) {
        if (messageType == MessageType.Normal.getType()) {
            return "Text";
        } else if (messageType == MessageType.Image.getType()) {
            return "Image";
        } else if (messageType == MessageType.Video.getType()) {
            return "Video";
        } else if (messageType == MessageType.Map.getType()) {
            return "Map";
        } else if (messageType == MessageType.Audio.getType()) {
            return "Audio";
        } else if (messageType == MessageType.Presence.getType()) {
            return "Presence";
        } else if (messageType == MessageType.Location.getType()) {
            return "Location";
        } else if (messageType == MessageType.Sticker.getType()) {
            return "Sticker";
        } else if (messageType == MessageType.GroupChat.getType()) {
            return "Group chat";
        } else if (messageType == MessageType.Contact.getType()) {
            return "Contact";
        }
        // Callers treat "" as an unknown type (see getMessageContent).
        return "";
    }

    /**
     * Text to show for a message (chat list preview, notification): the text itself for text
     * messages, the type's name (such as "Image" or "Location") for every other known type.
     *
     * @param message the message body, {"type": n, "data": ...}
     */
    public String getMessageContent(String message) throws JSONException {
        JSONObject jsonObject = new JSONObject(message);
        int type = jsonObject.getInt("type");
        // Throws when "data" is missing. A non-string value is converted to its text.
        String data = jsonObject.getString("data");
        // Group chat messages carry text too, so their data is shown as-is.
        if (type == MessageType.Normal.getType() || type == MessageType.GroupChat.getType()) {
            return data;
        }
        String label = getMessageType(type);
        // An unknown type shows its raw data rather than an empty label.
        if (label.length() == 0) {
            return data;
        }
        return label;
    }

    /**
     * Sets the launcher badge to the number of unread received messages.
     */
    public void updateAppBadge(Context context) {
        // Same file that BaseApplication migrates at start-up.
        Realm realm = Realm.getInstance(context, "Messages.realm");
        RealmResults<MessageFromChat> unread = realm.where(MessageFromChat.class)
                .equalTo("readStatus", "unread")
                .findAll();
        // The size is read before close, since results cannot be read once the Realm is closed.
        int count = unread != null ? unread.size() : 0;
        realm.close();
        new Badge().save(context, count);
    }
}
