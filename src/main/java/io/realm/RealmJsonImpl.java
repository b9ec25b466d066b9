/*
 * Routes JSON population to the proxy class that matches the model type of the object, for both
 * JSONObject and streaming JsonReader input. Each method works out the model class name, compares
 * it with four known model classes in turn, casts and delegates; any other class gets a
 * RealmException.
 */
package io.realm;

import android.util.JsonReader;

import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.model.User;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class RealmJsonImpl implements RealmJson {

    @Override
    public <E extends RealmObject> void populateUsingJsonObject(E obj, JSONObject json) throws JSONException {
        String className;
        if (obj.realm != null) {
          // managed objects are proxies, so use the model superclass
          className = obj.getClass().getSuperclass().getName();
        } else {
          // An object with no realm is taken to be a plain model instance, so its own class name
          // is matched.
          className = obj.getClass().getName();
        }

        // Matching is by exact class name rather than instanceof, so a subclass of a listed model
        // falls through to the exception.
        if (className.equals(Friend.class.getName())) {
            FriendRealmProxy.populateUsingJsonObject((Friend) obj, json);
        } else if (className.equals(MessageFromChat.class.getName())) {
            MessageFromChatRealmProxy.populateUsingJsonObject((MessageFromChat) obj, json);
        } else if (className.equals(User.class.getName())) {
            UserRealmProxy.populateUsingJsonObject((User) obj, json);
        } else if (className.equals(LastMessage.class.getName())) {
            LastMessageRealmProxy.populateUsingJsonObject((LastMessage) obj, json);
        } else {
            // This is also reached for a managed object whose direct superclass is not one of the
            // four models.
            throw new RealmException("Could not find the generated proxy class for " + className);
        }

    }


    @Override
    public <E extends RealmObject> void populateUsingJsonStream(E obj, JsonReader reader) throws IOException {
        String className;
        if (obj.realm != null) {
          // managed objects are proxies, so use the model superclass
          className = obj.getClass().getSuperclass().getName();
        } else {
          className = obj.getClass().getName();
        }

        // Same dispatch as populateUsingJsonObject, and the order of the checks does not matter
        // because the names are distinct.
        if (className.equals(Friend.class.getName())) {
            FriendRealmProxy.populateUsingJsonStream((Friend) obj, reader);
        } else if (className.equals(MessageFromChat.class.getName())) {
            MessageFromChatRealmProxy.populateUsingJsonStream((MessageFromChat) obj, reader);
        } else if (className.equals(User.class.getName())) {
            UserRealmProxy.populateUsingJsonStream((User) obj, reader);
        } else if (className.equals(LastMessage.class.getName())) {
            LastMessageRealmProxy.populateUsingJsonStream((LastMessage) obj, reader);
        } else {
            throw new RealmException("Could not find the generated proxy class for " + className);
        }

    }


}
