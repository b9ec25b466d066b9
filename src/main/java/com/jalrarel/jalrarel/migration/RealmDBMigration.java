/*
 * Realm migration that adds a string messageID column to both the MessageFromChat and LastMessage
 * tables and fills every existing row with an empty string. It detects the old schema by the
 * MessageFromChat column count rather than by oldVersion, and returns the version number it ends
 * at.
 */
package com.jalrarel.jalrarel.migration;

import android.util.Log;

import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

public class RealmDBMigration implements RealmMigration {
    @Override
    public long execute(Realm realm, long oldVersion) {
        Table messageFromChatTable = realm.getTable(MessageFromChat.class);
        Table lastMessageTable = realm.getTable(LastMessage.class);

        Log.e("REALM VERSION", String.valueOf(oldVersion));
        Log.e("COLUMN COUNT ", String.valueOf(messageFromChatTable.getColumnCount()));
        Log.e("COLUMN COUNT ", String.valueOf(lastMessageTable.getColumnCount()));


        // A column count of 7 marks the schema before messageID existed; once the column is added
        // the count is 8, so running the migration again skips this block.
        if(messageFromChatTable.getColumnCount() == 7) { //Initial Version
            Log.e("REALM VERSION", String.valueOf(oldVersion));
            Log.e("COLUMN COUNT ", String.valueOf(messageFromChatTable.getColumnCount()));
            Log.e("COLUMN COUNT ", String.valueOf(lastMessageTable.getColumnCount()));
            long indexForMessageID = messageFromChatTable.addColumn(ColumnType.STRING, "messageID");
            long indexForLastMessageID = lastMessageTable.addColumn(ColumnType.STRING, "messageID");
            // The version rises by exactly one, e.g. 0 becomes 1, and only on this path; otherwise
            // oldVersion is returned unchanged.
            oldVersion++;
            if(messageFromChatTable.size() > 0) {
                for(int i = 0; i < messageFromChatTable.size(); i++) {
                    messageFromChatTable.setString(indexForMessageID, i, "");
                }
            }
            if(lastMessageTable.size() > 0) {
                for(int i = 0; i < lastMessageTable.size(); i++) {
                    lastMessageTable.setString(indexForLastMessageID, i, "");
                }

            }

            Log.e("COLUMN COUNT ", String.valueOf(realm.getTable(MessageFromChat.class).getColumnCount()));
            Log.e("COLUMN COUNT ", String.valueOf(realm.getTable(LastMessage.class).getColumnCount()));
        }
        return oldVersion;
    }
}
