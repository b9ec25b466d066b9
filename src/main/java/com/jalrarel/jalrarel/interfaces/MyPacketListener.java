/*
 * Callback receiving a Smack stanza together with an integer status.
 */
package com.jalrarel.jalrarel.interfaces;

import org.jivesoftware.smack.packet.Stanza;

public interface MyPacketListener {
	public void processPacket(Stanza packet, int status);
}
