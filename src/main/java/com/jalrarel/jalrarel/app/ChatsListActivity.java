/*
 * Shows the list of conversations stored in the Realm file "Messages.realm". populateMessagesList
 * turns each LastMessage into a FriendsListRow with a resolved display name, a shortened time, a
 * type label and an unread count taken from MessageFromChat. Incoming XMPP stanzas reach
 * handlePacket through the static listenerChatLists. Bodiless delivery receipts update send
 * statuses. Messages with a body are stored as new unread records, and image, video and audio
 * messages then go through downloadAndSaveFile, whose callback addPathToDB swaps the stored file
 * name for the local path. Tapping a row maps the shown name back to a jid and opens
 * ChatWindowActivity.
 */
package com.jalrarel.jalrarel.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.primitives.Ints;
import com.jalrarel.jalrarel.AsyncTasks.DownloadTask;
import com.jalrarel.jalrarel.adapters.FriendsListCustomAdapter;
import com.jalrarel.jalrarel.adapters.FriendsListRow;
import com.jalrarel.jalrarel.constants.Constants;
import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.enums.MessageType;
import com.jalrarel.jalrarel.interfaces.DownloadTaskListener;
import com.jalrarel.jalrarel.interfaces.MyPacketListener;
import com.jalrarel.jalrarel.model.Friend;
import com.jalrarel.jalrarel.model.LastMessage;
import com.jalrarel.jalrarel.model.MessageFromChat;
import com.jalrarel.jalrarel.service.connection.ConnectionService;
import com.jalrarel.jalrarel.storage.PrefsAppManager;
import com.jalrarel.jalrarel.switching.ActivitySwitcher;
import com.jalrarel.jalrarel.util.BadgeView;
import com.jalrarel.jalrarel.util.MessageUtil;
import com.jalrarel.jalrarel.util.RunningTasksUtil;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("RtlHardcoded") @SuppressWarnings("ALL")
public class ChatsListActivity extends ActionBarActivity implements AdapterView.OnItemClickListener, Constants {
	//views
	private ListView lvFriendsList;
	private ActionBar actionBar;
	private TextView tvUnread;
	/**
	 * Created only by updateRow and null until then; onItemClick hides it when it is shown.
	 */
	private BadgeView badgeUnreadMessagesNumber;

	/**
	 * Row list whose indexes match adapter positions; onItemClick reads it by the clicked
	 * position. It is replaced only when LastMessage has at least one record, so it stays null if
	 * every rebuild found an empty table.
	 */
	private List<FriendsListRow> friendsListRows;
	private FriendsListCustomAdapter friendsListCustomAdapter;

	/**
	 * Static, so each onCreate replaces the listener left by an earlier instance; it ignores
	 * fromActivity and hands every stanza to handlePacket.
	 */
	public static MyPacketListener listenerChatLists;
	/**
	 * Built during field initialisation on the thread that creates the activity, so runnables
	 * posted from handlePacket run on that thread's looper, the UI thread.
	 */
	private Handler handler = new Handler();
	private Context ctx = this;
	private PacketFilter filter;

	/**
	 * Bare jid of the latest sender with a body; written inside the runnable in handlePacket and
	 * used there for every record it saves.
	 */
	private String jid;

	@SuppressLint("ClickableViewAccessibility")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chats_list_activity);

		lvFriendsList = (ListView) findViewById(R.id.lv_friends_list);

		// The list is filled from stored data before the packet listener exists, so the screen
		// shows saved conversations straight away.
		populateMessagesList();

		listenerChatLists = new MyPacketListener() {
			@Override
			public void processPacket(Stanza stanza, int fromActivity) {
				handlePacket(stanza);
			}
		};

		actionBar = getSupportActionBar();
		actionBar.hide();
	}

	/**
	 * Clear all unread messages
	 */
	public void clearAllUnRead() {
		// Each record gets its own transaction. The loop runs from the last index down because
		// results is a live query on readStatus "unread": a committed change can drop a record
		// from it, and counting downward leaves the indexes still to visit unchanged.
		Realm realm = Realm.getInstance(this, "Messages.realm");

		RealmQuery<MessageFromChat> queryUnread = realm.where(MessageFromChat.class).equalTo("readStatus", "unread");
		RealmResults<MessageFromChat> results = queryUnread.findAll();

		for (int i = results.size() - 1; i >= 0; i--){
			realm.beginTransaction();
			results.get(i).setReadStatus("read");
			realm.commitTransaction();
		}

		realm.close();
	}

	/**
	 * Remove the first two records of the LastMessage table in Realm
	 */
	public void deleteMessages() {
    	// Calling get(0) twice removes two different records, because after the first removal the
    	// next record moves to index 0. The table must hold at least two records, otherwise the
    	// second get(0) fails.
    	Realm realm = Realm.getInstance(this, "Messages.realm");
    	realm.beginTransaction();
		RealmQuery<LastMessage> query = realm.where(LastMessage.class);
		RealmResults<LastMessage> results = query.findAll();
		results.get(0).removeFromRealm();
		results.get(0).removeFromRealm();
		realm.commitTransaction();
		realm.close();
	}

	/**
	 * Display last messages in list view
	 */
	private void populateMessagesList() {
		Realm realm = Realm.getInstance(this, "Messages.realm");
		RealmQuery<LastMessage> queryLastMessages = realm.where(LastMessage.class);

		RealmResults<LastMessage> lastMessageList = queryLastMessages.findAll();

		// Times are stored by getTime as zero-padded "yyyy/MM/dd HH:mm" strings, so sorting them
		// in descending order puts the newest conversation first.
		lastMessageList.sort("time", RealmResults.SORT_ORDER_DESCENDING );

		if (lastMessageList.size() > 0) {
			friendsListRows = new ArrayList<>();

			for (LastMessage lastMessageEntry : lastMessageList) {
				String time = lastMessageEntry.getTime();
				String date = getDate();
				// A time stored today loses its date prefix and shows as " HH:mm", with the
				// leading space kept. Older times keep the full date.
				if (time.contains(date)) {
					time = time.replace(date, "");
				}

				String message = lastMessageEntry.getMessage();

				String friendJid = lastMessageEntry.getJid();

				// Friend lookup by jid. The same query is run again for the name, the number and
				// the picture.
				RealmQuery<Friend> query = realm.where(Friend.class).equalTo("jid", friendJid);

				String displayName = null;
				if (query != null && query.findAll().size() > 0) {
					displayName = query.findAll().get(0).getFriendName();
				}

				int messageType = lastMessageEntry.getType();

				// The display name falls back in three steps: friendName, then formattedNumber,
				// then "+" and the local part of the jid. For example, a jid "12345@server"
				// becomes "+12345".
				if (displayName == null || displayName.equals("")) {
					if (query != null && query.findAll().size() > 0) {
						displayName = query.findAll().get(0).getFormattedNumber();
					}
				}

				if (displayName == null || displayName.equals("")) {
					displayName = "+" + lastMessageEntry.getJid().split("\\@")[0];
				}

				int unReadNumber = 0;
				RealmQuery<MessageFromChat> queryUnread = realm.where(MessageFromChat.class).equalTo("jid", friendJid).equalTo("readStatus", "unread");
				// count() returns a long; Ints.checkedCast throws if the value does not fit in an
				// int, rather than wrapping it.
				if (queryUnread != null && realm.where(MessageFromChat.class).equalTo("jid", friendJid).equalTo("readStatus", "unread").count() > 0) {
					unReadNumber = Ints.checkedCast(realm.where(MessageFromChat.class).equalTo("jid", friendJid).equalTo("readStatus", "unread").count());
				}

				String profilePicPath = null;
				if (query != null && query.findAll().size() > 0) {
					profilePicPath = query.findAll().get(0).getProfilePic();
				}
				// An empty string replaces a missing picture path, so the adapter never receives
				// null here.
				if (profilePicPath == null) {
					profilePicPath = "";
				}

				FriendsListRow friendsListRow = new FriendsListRow(displayName, time, getMessageContent(message, messageType), unReadNumber, profilePicPath);
				friendsListRows.add(friendsListRow);
			}
			// With no rows, the else branch below shows the empty-state text and hides the list.
			if (friendsListRows.size() > 0) {
				// A new adapter is built on every rebuild, and the click listener is attached
				// again each time.
				friendsListCustomAdapter = new FriendsListCustomAdapter(this, friendsListRows);
				friendsListCustomAdapter.notifyDataSetChanged();
				lvFriendsList.setAdapter(friendsListCustomAdapter);
				lvFriendsList.setOnItemClickListener(this);
				lvFriendsList.setVisibility(View.VISIBLE);
				findViewById(R.id.tv_no_messages).setVisibility(View.GONE);
			}
		} else {
			// Empty-state branch, shown only when the LastMessage table has no records at all.
			Typeface tfReg = Typeface.createFromAsset(getAssets(), "fonts/roboto-regular.ttf");
			TextView tvNoMessages = (TextView)findViewById(R.id.tv_no_messages);
			tvNoMessages.setTypeface(tfReg);
			tvNoMessages.setVisibility(View.VISIBLE);
			lvFriendsList.setVisibility(View.GONE);
		}

		// Closed only after every read, because the Realm objects used above belong to this
		// instance.
		realm.close();
	}

	@SuppressWarnings("unchecked")
	private void downloadAndSaveFile(final String fileName, int messageType, final String jid) {
		// Each request value is wrapped in its own one-entry map and passed to DownloadTask as
		// varargs, in the order urlFull, url, method, fileName, filePath.
		Map<String,String> urlMap = new HashMap<>();
		urlMap.put("url", "https://service3.messaging.example");

		Map<String,String> urlFullMap = new HashMap<>();
		urlFullMap.put("urlFull", "https://service3.messaging.example:9082/storage/media/");

		Map<String,String> methodMap = new HashMap<>();
		methodMap.put("method", "post");

		Map<String,String> fileNameMap = new HashMap<>();
		fileNameMap.put("fileName", fileName);

		// Only image, video and audio types set a path. handlePacket calls this method only for
		// those three types.
		String filePath = null;
		if (messageType == MessageType.Image.getType()) {
			filePath = "JALRAREL/Media/Pictures/Received";
		}
		if (messageType == MessageType.Video.getType()) {
			filePath = "JALRAREL/Media/Videos/Received";
		}
		if (messageType == MessageType.Audio.getType()) {
			filePath = "JALRAREL/Media/Audios/Received";
		}

		Map<String,String> filePathMap = new HashMap<>();
		filePathMap.put("filePath", filePath);

		DownloadTask task = new DownloadTask(this, new DownloadTaskListener() {
			@Override
			public void onFileDownloadCompleted(String fileNameWithPath) {
				// The database is updated only when the task reports a non-empty local path.
				if (fileNameWithPath != null && fileNameWithPath.length() > 0) {
					addPathToDB(fileNameWithPath, fileName, jid);//fileName == original file name
				}
			}
		});
		task.execute(urlFullMap, urlMap, methodMap, fileNameMap, filePathMap);
	}

	@SuppressWarnings("unchecked")
	private void addPathToDB(String fileNameWithPath, String fileName, String jid) {
		Realm realm = Realm.getInstance(this, "Messages.realm");
		realm.beginTransaction();

		RealmQuery<MessageFromChat> getMessageQuery = realm.where(MessageFromChat.class).equalTo("jid", jid).equalTo("message", fileName);
		if (getMessageQuery != null && getMessageQuery.findAll() != null && getMessageQuery.findAll().size() > 0) {
			MessageFromChat messageFromChat = getMessageQuery.findFirst();
			messageFromChat.setMessage(fileNameWithPath);
			// Any type other than video or audio is labelled "received image".
			messageFromChat.setSentOrReceived(messageFromChat.getType() == MessageType.Video.getType() ? "received video" :
					(messageFromChat.getType() == MessageType.Audio.getType() ? "received audio" : "received image"));
			messageFromChat.setSentStatus(4);


			if (XMPPServerConnection.getInstance().getConnection() != null &&
					XMPPServerConnection.getInstance().getConnection().isConnected() &&
					XMPPServerConnection.getInstance().getConnection().isAuthenticated()) {

				Stanza receipt = new Message(messageFromChat.getJid());
				DeliveryReceipt dr = new DeliveryReceipt(messageFromChat.getMessageID());
				receipt.addExtension(dr);

				try {
					XMPPServerConnection.getInstance().getConnection().sendStanza(receipt);
					messageFromChat.setSentStatus(1);
				} catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				}
			}
		}

		realm.commitTransaction();
		realm.close();
		// The list and app badge are refreshed only after the commit, so the rebuild reads the new
		// path and status.
		if (new RunningTasksUtil().isMainActivityRunning(this)) {
			populateMessagesList();
			new MessageUtil().updateAppBadge(this);
		}
	}

	/**
	 * Text shown in the list for a message of the given type
	 *
	 * @param message String
	 * @param messageType int
	 * @return messageContent String
	 */
	public String getMessageContent(String message, int messageType) {
		// Normal and GroupChat messages show their own text, and the other known types show a
		// fixed label. Any other value, such as the -10 that handlePacket uses when the type
		// cannot be parsed, gives "".
		String messageContent = "";
		if (messageType == MessageType.Normal.getType() || messageType == MessageType.GroupChat.getType()) {
			messageContent = message;
		} else if (messageType == MessageType.Image.getType()) {
			messageContent = "Image";
		} else if (messageType == MessageType.Video.getType()) {
			messageContent = "Video";
		} else if (messageType == MessageType.Audio.getType()) {
			messageContent = "Audio";
		} else if (messageType == MessageType.Map.getType()) {
			messageContent = "Map";
		} else if (messageType == MessageType.Sticker.getType()) {
			messageContent = "Sticker";
		} else if (messageType == MessageType.Presence.getType()) {
			messageContent = "Presence";
		} else if (messageType == MessageType.Location.getType()) {
			messageContent = "Location";
		} else if (messageType == MessageType.Contact.getType()) {
			messageContent = "Contact";
		}
		return messageContent;
	}

	private void displayLastMessages() {}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		if (badgeUnreadMessagesNumber != null) {
			if (badgeUnreadMessagesNumber.isShown()) {
				badgeUnreadMessagesNumber.hide();
			}
		}

		// Converts the adapter position to a child index among the visible rows: position 7 with
		// first visible position 5 gives child 2.
		int currentPosition = position - lvFriendsList.getFirstVisiblePosition();
		View v = lvFriendsList.getChildAt(currentPosition);
		TextView tvMessage = (TextView) v.findViewById(R.id.tv_last_sent_or_received_message);

		String jid = "";
		Realm realm = Realm.getInstance(this, "Messages.realm");
		RealmQuery<Friend> query = realm.where(Friend.class);
		// The displayed name is mapped back to a jid in the reverse of the fallback order used in
		// populateMessagesList: friendName, then formattedNumber, else the number with "+" removed
		// and the server domain added. When several friends share a name, the first match wins.
		if (query != null && query.equalTo("friendName", friendsListRows.get(position).getFriendName()).findAll().size() > 0) {
			jid = query.equalTo("friendName", friendsListRows.get(position).getFriendName()).findAll().get(0).getJid();
		} else if (realm.where(Friend.class).equalTo("formattedNumber", friendsListRows.get(position).getFriendName()).count() > 0) {
			// a friend without a name is shown by its formatted number
			jid = realm.where(Friend.class).equalTo("formattedNumber", friendsListRows.get(position).getFriendName()).findFirst().getJid();
		} else {
			String phoneNumber = friendsListRows.get(position).getFriendName().replace("+", "");
					// "+" char is needed only for UI, so remove it
			jid = phoneNumber + "@" + "chat-host.example";//for unknown contacts
		}
		realm.close();

		//start  activity chat window with jid
		Intent intent = new Intent(this, ChatWindowActivity.class);
		intent.putExtra("jid", jid);
		intent.putExtra("caller", "ChatsListActivity");
		// Text and type shared into MainActivity are passed on only when they are non-empty.
		if (MainActivity.sharedText != null && MainActivity.sharedText.length() > 0) {
			intent.putExtra("sharedText", MainActivity.sharedText);
		}
		if (MainActivity.sharedType != null && MainActivity.sharedType.length() > 0) {
			intent.putExtra("sharedType", MainActivity.sharedType);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Stored credentials default to "" when absent. The service is stopped and started again only
	 * when there is no connection, or it is not connected or not authenticated.
	 */
	private void connectAndLogin() {
		PrefsAppManager pref = new PrefsAppManager(this);
		String jid = pref.getXMPPUsername().get("");
		String password = pref.getXMPPPassword().get("");

		Intent startServiceIntent = new Intent(this, ConnectionService.class);
		startServiceIntent.putExtra("jid", jid);
		startServiceIntent.putExtra("password", password);

		if (XMPPServerConnection.getInstance().getConnection() == null ||
				!XMPPServerConnection.getInstance().getConnection().isConnected() ||
				!XMPPServerConnection.getInstance().getConnection().isAuthenticated()) {
			stopService(startServiceIntent);
			startService(startServiceIntent);
		}
	}

	/**
	 * Every row whose friendName matches gets a new BadgeView that reads "1" over its unread view,
	 * plus red message text. The child index is worked out the same way as in onItemClick.
	 */
	private void updateRow(String friendName, String message) {
		for (int i=0; i< friendsListRows.size(); i++) {
			if (friendsListRows.get(i).getFriendName().equals(friendName)) {
				int index = i - lvFriendsList.getFirstVisiblePosition();
				View view = lvFriendsList.getChildAt(index);
				TextView tvMessage = (TextView) view.findViewById(R.id.tv_last_sent_or_received_message);
				tvUnread = (TextView)view.findViewById(R.id.tv_number_of_unRead);

				badgeUnreadMessagesNumber = new BadgeView(this, tvUnread);
				badgeUnreadMessagesNumber.setText("1");

				badgeUnreadMessagesNumber.setTextColor(getResources().getColor(R.color.red_dark));
				badgeUnreadMessagesNumber.setBadgeBackgroundColor(getResources().getColor(R.color.jalrarel_main_color));
				badgeUnreadMessagesNumber.setBadgePosition(BadgeView.POSITION_CENTER);

				badgeUnreadMessagesNumber.show();
				tvMessage.setTextColor(getResources().getColor(R.color.red_dark));
				tvMessage.setText(message);
			}
		}
	}

	/**
	 * Minute precision in the device's default time zone. Both stored records use this format, and
	 * the sort and date trimming in populateMessagesList depend on it.
	 */
	String getTime() {
		@SuppressLint("SimpleDateFormat")
        SimpleDateFormat form = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		return form.format(Calendar.getInstance().getTime());
	}

	/**
	 * Returns the same date prefix that getTime writes, which lets populateMessagesList strip it
	 * from today's times.
	 */
	String getDate() {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat form = new SimpleDateFormat("yyyy/MM/dd");
		return form.format(Calendar.getInstance().getTime());
	}

	/**
	 * Every stanza is cast to Message. A bodiless stanza with a receipts extension updates send
	 * statuses directly on the calling thread. A stanza with a body is handled in a runnable
	 * posted to handler. A stanza that has neither is ignored.
	 */
	public void handlePacket(final Stanza stanza) {
		final Message message = (Message) stanza;

		if (message.getBody() == null && stanza.getExtension("urn:xmpp:receipts") != null) {
			// handle delivery receipt
			if (stanza.getExtension("urn:xmpp:receipts").getNamespace().equals("urn:xmpp:receipts")) {
				DeliveryReceipt dr = (DeliveryReceipt) stanza.getExtension("urn:xmpp:receipts");
				if (dr != null) {
					Realm realm = Realm.getInstance(this, "Messages.realm");
					realm.beginTransaction();

					// Resources are cut off the full jid: "user@server/phone" becomes
					// "user@server".
					MessageFromChat messageFromChat = realm.where(MessageFromChat.class)
							.equalTo("jid", message.getFrom().split("/")[0])
							.equalTo("messageID", dr.getId()).findFirst();

					if (messageFromChat != null) {
						messageFromChat.setSentStatus(1);

						// The LastMessage is found only while its messageID still equals the
						// receipt id, that is, while the acknowledged message is still the latest
						// one for that contact.
						LastMessage lastMessage = realm.where(LastMessage.class)
								.equalTo("jid", message.getFrom().split("/")[0])
								.equalTo("messageID", dr.getId()).findFirst();

						if (lastMessage != null) {
							lastMessage.setSentStatus(1);
						}
						// Media messages get status 11 instead of 1, on both records.
						if (messageFromChat.getType() == MessageType.Image.getType() ||
								messageFromChat.getType() == MessageType.Video.getType() ||
								messageFromChat.getType() == MessageType.Audio.getType()) {
							messageFromChat.setSentStatus(11);
							if (lastMessage != null) {
								lastMessage.setSentStatus(11);
							}
						}
					}
					// The commit runs even when no record matched, so the transaction opened above
					// is always ended.
					realm.commitTransaction();
					realm.close();
				}
			}
		} else if (message.getBody() != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					//get from
					String fromJid = message.getFrom().split("/")[0];//get only bare jid
					//check message type
					if (message.getType() == Message.Type.chat || message.getType() == Message.Type.groupchat) {
						//get sender jid
						jid = fromJid;
						String body = message.getBody();//decoded message

						//get message type
						int messageType = -10;
						try {
							messageType = new MessageUtil().getMessageType(body);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//get file name
						String fileName = null;
						// Both fileName and additionalInfoData read the JSON "data" field; if the
						// body is not JSON, both stay null.
						try {
							fileName = new JSONObject(body).getString("data");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						//get message content
						String messageContent = null;
						try {
							messageContent = new MessageUtil().getMessageContent(body);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						String additionalInfoData = null;
						if (messageType == MessageType.Contact.getType() ||
								messageType == MessageType.Location.getType()) {
							try {
								additionalInfoData = new JSONObject(body).getString("data");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						//save to database
						Realm realm = Realm.getInstance(ChatsListActivity.this, "Messages.realm");
						realm.beginTransaction();

						// A new record is created for every stanza, without checking for an
						// earlier copy with the same id.
						MessageFromChat messageFromChat = realm.createObject(MessageFromChat.class);
						messageFromChat.setJid(jid);
						if (messageType == MessageType.Contact.getType() ||
								messageType == MessageType.Location.getType()) {
							messageFromChat.setMessage(additionalInfoData);
						} else {
							messageFromChat.setMessage(fileName);
						}
						messageFromChat.setTime(getTime());

						if (messageType == MessageType.Contact.getType()) {
							messageFromChat.setSentOrReceived("received contact");
						}

						if (messageType == MessageType.Location.getType()) {
							messageFromChat.setSentOrReceived("received location");
						}

						if (messageType == MessageType.Normal.getType()) {
							messageFromChat.setSentOrReceived("received");
						}

						if (messageType == MessageType.Image.getType()) {
							messageFromChat.setSentOrReceived("received image");
						}

						if (messageType == MessageType.Sticker.getType()) {
							messageFromChat.setSentOrReceived("received sticker");
						}

						if (messageType == MessageType.Audio.getType()) {
							messageFromChat.setSentOrReceived("received audio");
						}

						if (messageType == MessageType.Video.getType()) {
							messageFromChat.setSentOrReceived("received video");
						}

						if (messageType == MessageType.Presence.getType()) {
							messageFromChat.setSentOrReceived("received presence");
						}

						if (messageType == MessageType.Map.getType()) {
							messageFromChat.setSentOrReceived("received map");
						}

						if (messageType == MessageType.GroupChat.getType()) {
							messageFromChat.setSentOrReceived("received groupchat");
						}

						messageFromChat.setReadStatus("unread");
						messageFromChat.setType(messageType);
						messageFromChat.setSentStatus(0);
						// addPathToDB later sends this id back in a DeliveryReceipt.
						messageFromChat.setMessageID(message.getStanzaId());//for ack message

						// There is one LastMessage per jid: an existing one is overwritten,
						// otherwise a new one is created.
						RealmQuery<LastMessage> query = realm.where(LastMessage.class).equalTo("jid", jid);
						LastMessage lastMessage;

						if (query == null || query.findAll() == null || query.findAll().size() <= 0) {
							lastMessage = realm.createObject(LastMessage.class);
						} else {
							lastMessage = realm.where(LastMessage.class).equalTo("jid", jid).findFirst();
						}
						lastMessage.setJid(jid);

						// LastMessage keeps the display text from MessageUtil, while
						// MessageFromChat keeps the "data" field, which for media is the file name
						// that addPathToDB searches for.
						lastMessage.setMessage(messageContent);
						lastMessage.setTime(getTime());
						lastMessage.setMessageID(message.getStanzaId());

						if (messageType == MessageType.Contact.getType()) {
							lastMessage.setSentOrReceived("received contact");
						}

						if (messageType == MessageType.Location.getType()) {
							lastMessage.setSentOrReceived("received location");
						}

						if (messageType == MessageType.Normal.getType()) {
							lastMessage.setSentOrReceived("received");
						}

						if (messageType == MessageType.Image.getType()) {
							lastMessage.setSentOrReceived("received image");
						}

						if (messageType == MessageType.Sticker.getType()) {
							lastMessage.setSentOrReceived("received sticker");
						}

						if (messageType == MessageType.Audio.getType()) {
							lastMessage.setSentOrReceived("received audio");
						}

						if (messageType == MessageType.Video.getType()) {
							lastMessage.setSentOrReceived("received video");
						}

						if (messageType == MessageType.Presence.getType()) {
							lastMessage.setSentOrReceived("received presence");
						}

						if (messageType == MessageType.Map.getType()) {
							lastMessage.setSentOrReceived("received map");
						}

						if (messageType == MessageType.GroupChat.getType()) {
							lastMessage.setSentOrReceived("received groupchat");
						}

						lastMessage.setReadStatus("unread");
						lastMessage.setType(messageType);
						lastMessage.setSentStatus(0);

						// Committed before the download starts, so addPathToDB, which opens its
						// own transaction later, can find the record by file name.
						realm.commitTransaction();
						realm.close();

						//if message is a media message
						if (messageType == MessageType.Image.getType() ||
								messageType == MessageType.Video.getType() ||
								messageType == MessageType.Audio.getType()) {

							//download file from server and save it locally
							downloadAndSaveFile(fileName, messageType, fromJid);
						} else {
							if (new RunningTasksUtil().isMainActivityRunning(ChatsListActivity.this)) {
								populateMessagesList();
								new MessageUtil().updateAppBadge(ChatsListActivity.this);
							}

							new MessageUtil().updateAppBadge(ChatsListActivity.this);
						}
					}
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chats_list_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Coming back from a stopped state runs onRestart and then onResume, so the list is
		// rebuilt twice in that case.
		populateMessagesList();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		populateMessagesList();
	}

	@Override
	public void onBackPressed() {
		// Finishes this activity directly instead of relying on the default back handling.
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Start animate activity
	 *
	 * @param friendJid String
	 */
	private void animatedStartActivity(final String friendJid) {
		// The view animation from ActivitySwitcher plays first, and the activity starts only in
		// its finished callback. FLAG_ACTIVITY_NO_ANIMATION suppresses the system window
		// transition on top of it.
		final Intent intent = new Intent(this, ChatWindowActivity.class);
		intent.putExtra("jid", friendJid);
		intent.putExtra("caller", "ChatsListActivity");
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		ActivitySwitcher.animationIn(findViewById(R.id.container), getWindowManager(), new ActivitySwitcher.AnimationFinishedListener() {
			@Override
			public void onAnimationFinished() {
				startActivity(intent);
			}
		});
	}
}
