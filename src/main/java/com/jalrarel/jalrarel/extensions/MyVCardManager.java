package com.jalrarel.jalrarel.extensions;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * The app's access to vCards (XEP-0054) on one connection: loads and saves the user's own vCard
 * through Smack's VCardManager.
 */
public class MyVCardManager {

    private final VCardManager vCardManager;

    private MyVCardManager(XMPPConnection connection) {
        vCardManager = VCardManager.getInstanceFor(connection);
    }

    public static MyVCardManager getInstanceFor(XMPPConnection connection) {
        return new MyVCardManager(connection);
    }

    /**
     * Loads the vCard of the logged-in user.
     */
    public VCard loadVCard() throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        return vCardManager.loadVCard();
    }

    /**
     * Saves vCard as the logged-in user's vCard.
     */
    public void saveVCard(VCard vCard) throws SmackException.NoResponseException,
            XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        vCardManager.saveVCard(vCard);
    }
}
