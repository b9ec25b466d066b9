/*
 * Plain holder for one contact's first name, phone numbers and emails, filled through setters and
 * read through getters that hand back the stored list objects themselves.
 */
package com.jalrarel.jalrarel.model;

import java.util.ArrayList;

public class ContactData {

    private String firstName,lastName;
    private ArrayList<String> phoneNumbersList;
    private ArrayList<String> emailsList;

    /**
     * Stores the given value as firstName, which getFirstName returns.
     */
    public void setName(String firstName) {
        this.firstName = firstName;
    }

    public void setPhoneNumbersList(ArrayList<String> phoneNumbersList) {
        this.phoneNumbersList = phoneNumbersList;
    }

    public void setemailsList(ArrayList<String> emailsList) {
        this.emailsList = emailsList;
    }

    public String getFirstName() {
        return firstName;
    }

    public ArrayList<String> getPhoneNumbersList() {
        return phoneNumbersList;
    }

    public ArrayList<String> emailsList() {
        return emailsList;
    }

}
