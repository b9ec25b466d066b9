package com.jalrarel.jalrarel.model;

import io.realm.RealmObject;

/**
 * The registered user of this device: jid, e-mail, registration status, profile picture path,
 * date of birth, country, full name, XMPP password and short name. Stored objects are
 * UserRealmProxy instances whose accessors read and write the table row.
 */
public class User extends RealmObject {

    private String jid;
    private String email;
    private String regStatus;
    private String profilePic;
    private String dob;
    private String country;
    private String nameSurname;
    private String password;
    private String shortName;

    public String getJid() {
        return jid;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getRegStatus() {
        return regStatus;
    }

    public void setRegStatus(String regStatus) {
        this.regStatus = regStatus;
    }

    public String getProfilePic() {
        return profilePic;
    }

    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getNameSurname() {
        return nameSurname;
    }

    public void setNameSurname(String nameSurname) {
        this.nameSurname = nameSurname;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }
}
