package com.jalrarel.jalrarel.model;

import io.realm.RealmObject;

/**
 * A contact found on the chat server: jid, vCard status, last seen time, local path of the
 * profile picture, the phone number as formatted for display and the address-book name. Stored
 * objects are FriendRealmProxy instances whose accessors read and write the table row.
 */
public class Friend extends RealmObject {

    private String jid;
    private String status;
    private String lastSeen;
    private String profilePic;
    private String formattedNumber;
    private String friendName;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastSeen() {
        return lastSeen;
    }

    public void setLastSeen(String lastSeen) {
        this.lastSeen = lastSeen;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public void setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
    }

    public String getFriendName() {
        return friendName;
    }

    public void setFriendName(String friendName) {
        this.friendName = friendName;
    }
}
