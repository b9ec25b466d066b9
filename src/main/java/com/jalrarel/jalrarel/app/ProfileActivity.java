/*
 * Shows the user's own profile screen, with a rounded profile picture, a status line and an email
 * address, and lets the user change the email and the status. On create it fills the labels and
 * picture from the saved status in SecurePreferences and from the first User row of the
 * "Messages.realm" database, then wires the click listeners. The email and status handlers each
 * require wifi or mobile data and an authenticated XMPP connection. They then load the user's
 * vCard, write the new value into it and save it back, and after that update local storage and the
 * label. The emoji popup is created by listenToEmojis each time the status editor is opened, and
 * only at that point does the emoji button get its click listener.
 */
package com.jalrarel.jalrarel.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrarel.jalrarel.data.XMPPServerConnection;
import com.jalrarel.jalrarel.model.User;
import com.jalrarel.jalrarel.security.SecurePreferences;
import com.jalrarel.jalrarel.util.ConnectionChecker;
import com.jalrarel.jalrarel.util.ImageLoadingUtils;
import com.jalrarel.jalrarel.util.RoundImage;
import com.jalrarel.jalrarel.util.ToastUtil;

import github.ankushsachdeva.emojicon.EmojiconGridView.OnEmojiconClickedListener;
import github.ankushsachdeva.emojicon.EmojiconsPopup;
import github.ankushsachdeva.emojicon.EmojiconsPopup.OnEmojiconBackspaceClickedListener;
import github.ankushsachdeva.emojicon.EmojiconsPopup.OnSoftKeyboardOpenCloseListener;
import github.ankushsachdeva.emojicon.emoji.Emojicon;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.SmackException.NoResponseException;
import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.vcardtemp.provider.VCardProvider;

/*
 * This class manages Own Profile screen.
 * At this point, user is able to change profile picture, status and email address.
 *
 */

public class ProfileActivity extends ActionBarActivity{
	
	private ActionBar actionBar;
	private ImageView ivProfilePic;
	private RoundImage roundedImage;
	private ImageLoadingUtils utils;
	private static final int REQUEST_CODE_FROM_GALLERY = 0;
	private TextView tvChooseOnePic;
	private TextView tvEmail;
	private ImageView ivEditStatus;
	private EditText etStatusChange;
	private ImageView ivEmoji;
	/**
	 * Replaced by a new instance on every tap of the edit-status icon and null before the first
	 * tap; the emoji button, the status field and the Next handler all read it.
	 */
	private EmojiconsPopup popup;
    private View rootView;
	private SecurePreferences prefs;
	private ImageView ivNext;
	private TextView tvStatus;
	private Realm realm;
	/**
	 * Query for the User row, built in onCreate on the Realm instance that is closed at the end of
	 * onCreate; the click handlers build their own queries instead.
	 */
	private RealmQuery<User> query;
	private TextView tvYourEmail;
	private EditText etEmail;
	private Button bSet;
	private TextView tvYourStatus;
	/**
	 * Path of the stored profile picture, copied from the first User row in onCreate. The picture
	 * click handler reads it to decide whether to open the full-screen view.
	 */
	private String filePath;
	private String fileName1;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);

		actionBar = getSupportActionBar();
		actionBar.hide();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#3c93c9")));
		actionBar.setTitle(getResources().getString(R.string.profile_activity_tab_name));
				
		ivProfilePic=(ImageView)findViewById(R.id.iv_profile_pic_profile_activity);
		ivEditStatus=(ImageView)findViewById(R.id.iv_edit_status_profile_act);
		ivNext=(ImageView)findViewById(R.id.iv_next_profile_act);
		etStatusChange=(EditText)findViewById(R.id.et_status_change_profile_act);
		ivEmoji=(ImageView)findViewById(R.id.iv_emoticons_button_profile_act);
		Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/Roboto-Medium.ttf");
		tvChooseOnePic = (TextView)findViewById(R.id.tv_or_choose_one);
		tvEmail=(TextView)findViewById(R.id.tv_email);
		tvYourEmail=(TextView)findViewById(R.id.tv_your_email);
		tvChooseOnePic.setTypeface(tf);
		etEmail=(EditText)findViewById(R.id.et_email);
		bSet=(Button)findViewById(R.id.b_set);
		tvStatus=(TextView)findViewById(R.id.tv_status_profile_act);
		tvYourStatus=(TextView)findViewById(R.id.tv_your_status);
		Typeface tfLight = Typeface.createFromAsset(getAssets(),"fonts/RobotoCondensed-Regular.ttf");
		tvEmail.setTypeface(tf);
		tvYourEmail.setTypeface(tfLight);
		tvYourStatus.setTypeface(tf);
		tvStatus.setTypeface(tfLight);
		
		// The status handler builds preferences with the same name and key, so a status it saves
		// is read back here on the next start.
		prefs = new SecurePreferences(this, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
		String myStatus = prefs.getString("myStatus");
		// A missing or empty status leaves the label with its layout text.
		if (myStatus != null && myStatus.length() > 0){
			tvStatus.setText(myStatus);
		}
		
		// Closed at the end of onCreate once the labels and picture are filled; each email or
		// status tap opens and closes its own instance.
		realm = Realm.getInstance(this, "Messages.realm");
		query = realm.where(User.class);
		Bitmap bm = null;
		
		// With no User row, or with a stored path that names no existing file, the bundled nature
		// drawable is shown instead of a decoded file.
		if (query != null && query.findAll().size() > 0){
			String email = getResources().getString(R.string.you_have_not_set_up_your_email);
			User user = query.findFirst();
			if(user.getEmail()!=null && user.getEmail().length()>0){
				email = user.getEmail();
			}
			tvYourEmail.setText(email);
			filePath = user.getProfilePic();
			File imgFile = new  File(filePath);
			if(imgFile.exists()){
				findViewById(R.id.iv_profile_pic_profile_activity).setClickable(true);
				bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath()); 
			}else{
				bm = BitmapFactory.decodeResource(getResources(),
						R.drawable.nature);	
			}
		}else{
		 bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.nature);
		}

		// Wraps the decoded bitmap in a drawable so the picture is drawn round whichever source it
		// came from.
		roundedImage = new RoundImage(bm);
		ivProfilePic.setImageDrawable(roundedImage);
		
		tvYourEmail.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only reveals the editor; the new address is applied by the Set button.
				findViewById(R.id.ll_email_change_container).setVisibility(View.VISIBLE);
			}
			
		});
		
		bSet.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				String email = etEmail.getText().toString();
				// Wifi and mobile data are the connected states reported by ConnectionChecker
				if (ConnectionChecker.getConnectivityStatus(ProfileActivity.this) == ConnectionChecker.TYPE_WIFI || ConnectionChecker.getConnectivityStatus(ProfileActivity.this) == ConnectionChecker.TYPE_MOBILE) {
					if (XMPPServerConnection.getInstance().getConnection() != null && XMPPServerConnection.getInstance().getConnection().isConnected() && XMPPServerConnection.getInstance().getConnection().isAuthenticated()) {
						Pattern pattern = Pattern.compile(".+@.+\\.[a-z]+");
						Matcher matcher = pattern.matcher(email);
						boolean matchFound = matcher.matches();
						if(!matchFound){
							new ToastUtil().showToast(ProfileActivity.this, getResources().getString(R.string.invalid_email));
						}else{
							// A separate Realm for this tap, closed after the update whether or
							// not a User row exists.
							final Realm realm = Realm.getInstance(ProfileActivity.this, "Messages.realm");
							final RealmQuery<User> query = realm.where(User.class);
							if (query != null && query.findAll().size() > 0){
								// Registers the vcard-temp parser so that vCard replies from the
								// server come back as VCard objects.
								ProviderManager.addIQProvider("vCard", "vcard-temp",
										new VCardProvider());
								final VCardManager vCardManager = VCardManager.getInstanceFor(XMPPServerConnection.getInstance().getConnection());

								VCard vCard = null;
								try {
									vCard = vCardManager.loadVCard();
								} catch (NoResponseException e) {
									vCard = new VCard();
									e.printStackTrace();
								} catch (XMPPErrorException e) {
									e.printStackTrace();
								} catch (NotConnectedException e) {
									e.printStackTrace();
								}
								// The result of this second load is the one used, and the address
								// goes into the vCard's home email field.
								try {
									vCard = vCardManager.loadVCard();
									if (vCard != null){
										vCard.setEmailHome(email);
										vCardManager.saveVCard(vCard);
									}
									// Reached only if loading and saving did not throw. A null
									// vCard skips the server update but still updates the local
									// User and the label.
									realm.beginTransaction();
									User user = query.findFirst();
									user.setEmail(email);								
									realm.commitTransaction();
									tvYourEmail.setText(email);
								} catch (NoResponseException e) {
									e.printStackTrace();
								} catch (NotConnectedException e) {
									e.printStackTrace();
								} catch (XMPPErrorException e) {
									e.printStackTrace();
								}
							}
							realm.close();
						}
					} 
				}else{
					Toast.makeText(ProfileActivity.this, getResources().getString(R.string.no_internet_warning), Toast.LENGTH_LONG).show();
				}
				
				// Runs on every path through the handler, including the failures above, so each
				// tap of Set hides the keyboard and collapses the email editor.
				View view = getWindow().getCurrentFocus();
				if (view != null) {  
				    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				}
				findViewById(R.id.ll_email_change_container).setVisibility(View.GONE);
			}
			
		});
		
		findViewById(R.id.tv_or_choose_one).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Choosing a new picture happens in ProfilePictureSetup; this screen only reads
				// the path stored in the User row.
				Intent intent = new Intent(ProfileActivity.this, ProfilePictureSetup.class);
				startActivity(intent);
			}
			
		});
        
		findViewById(R.id.iv_profile_pic_profile_activity).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only a stored picture file opens full screen, not the default image.
				if (filePath == null || !new File(filePath).exists()) {
					return;
				}
				Intent intent = new Intent(ProfileActivity.this, ImageDisplayFullScreenActivity.class);
				intent.putExtra("filePath", filePath);
				startActivity(intent);
			}
			
		});
        
        // Closes the Realm opened at the top of onCreate.
        realm.close();
        
        ivEditStatus.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				// Opens the status editor. listenToEmojis then builds a fresh popup before the
				// emoji button listener below is attached, so that listener always works on the
				// newest popup.
				findViewById(R.id.rl_change_status_container).setVisibility(View.VISIBLE);
				listenToEmojis();
				ivEmoji.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						
						if (!popup.isShowing()) {
							
							// If the keyboard is already up, the emoji panel is shown over it.
							// Otherwise the field is focused and the keyboard requested, with the
							// panel set to show pending. Either way the icon turns into a
							// keyboard, and a second tap dismisses the panel.
							if (popup.isKeyBoardOpen()) {
								popup.showAtBottom();
								changeEmojiKeyboardIcon(ivEmoji,
										R.drawable.ic_action_keyboard);
							} else {
								etStatusChange.setFocusableInTouchMode(true);
								etStatusChange.requestFocus();
								popup.showAtBottomPending();
								InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(etStatusChange,
										InputMethodManager.SHOW_IMPLICIT);
								changeEmojiKeyboardIcon(ivEmoji,
										R.drawable.ic_action_keyboard);
							}
						}else{
							// Dismissing fires the popup's dismiss listener, which puts the smiley
							// icon back.
							popup.dismiss();
						}
					}
					
				});
			}
			
		});
        
        etStatusChange.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				// Acts only while the emoji panel is showing and the keyboard is reported open; in
				// every other state the tap goes to the field as usual.
				if (popup.isShowing()) {
					if (popup.isKeyBoardOpen()) { 
					etStatusChange.setFocusableInTouchMode(true);
					etStatusChange.requestFocus();
					popup.showAtBottomPending();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(etStatusChange,
							InputMethodManager.SHOW_IMPLICIT);
					changeEmojiKeyboardIcon(ivEmoji,
										R.drawable.ic_action_keyboard);
                    }
				}
			}
			
		});
        
        ivNext.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Wifi and mobile data are the connected states reported by ConnectionChecker
				if (ConnectionChecker.getConnectivityStatus(ProfileActivity.this) == ConnectionChecker.TYPE_WIFI || ConnectionChecker.getConnectivityStatus(ProfileActivity.this) == ConnectionChecker.TYPE_MOBILE) {
					if (XMPPServerConnection.getInstance().getConnection() != null && XMPPServerConnection.getInstance().getConnection().isConnected() && XMPPServerConnection.getInstance().getConnection().isAuthenticated()) {
						// A separate Realm for this tap, closed at the end of the connected
						// branch. If there is no User row, nothing is sent or stored.
						final Realm realm = Realm.getInstance(ProfileActivity.this, "Messages.realm");
						final RealmQuery<User> query = realm.where(User.class);
						if (query != null && query.findAll().size() > 0){
								// An empty status is rejected with a toast and the container stays
								// open for correction.
								if(etStatusChange.getText().length()>0){
									ProviderManager.addIQProvider("vCard", "vcard-temp",
											new VCardProvider());
									final VCardManager vCardManager = VCardManager.getInstanceFor(XMPPServerConnection.getInstance().getConnection());

									VCard vCard = null;

									try {
										vCard = vCardManager.loadVCard();
										// The status is carried in the vCard's middle-name field,
										// which is where this screen writes it on the server.
										vCard.setMiddleName(etStatusChange.getText().toString());
										vCardManager.saveVCard(vCard);
										// The status is stored locally and shown only once the
										// server has it.
										SecurePreferences prefs = new SecurePreferences(ProfileActivity.this, "jalrarel_prefs", "PREFS_SECRET_KEY", true);
										prefs.put("myStatus", etStatusChange.getText().toString());
										tvStatus.setText(etStatusChange.getText().toString());
										// The editor closes only after a successful save; when an
										// exception is caught it stays open with the typed text.
										findViewById(R.id.rl_change_status_container).setVisibility(View.GONE);

									} catch (NoResponseException e) {
										vCard = new VCard();
										e.printStackTrace();
									} catch (XMPPErrorException e) {
										e.printStackTrace();
									} catch (NotConnectedException e) {
										e.printStackTrace();
									}
								}else{
									Toast.makeText(ProfileActivity.this, getResources().getString(R.string.empty_field), Toast.LENGTH_LONG).show();
								}
						}
						// The popup and keyboard are closed whatever the outcome, so no emoji panel
						// is left over the field.
						if(popup.isShowing()){	
							popup.dismiss();
						}

						View view = getWindow().getCurrentFocus();
						if (view != null) {  
						    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}
						realm.close();
					}else{
						// Connected to a network but without an authenticated XMPP session, the
						// editor is closed and the same no-internet toast is shown.
						findViewById(R.id.rl_change_status_container).setVisibility(View.GONE);
						Toast.makeText(ProfileActivity.this, getResources().getString(R.string.no_internet_warning), Toast.LENGTH_LONG).show();
					}
				}else{
					findViewById(R.id.rl_change_status_container).setVisibility(View.GONE);
					Toast.makeText(ProfileActivity.this, getResources().getString(R.string.no_internet_warning), Toast.LENGTH_LONG).show();
				}
			}
			
		});
        
        
		
	}
	
	/**
	 * Puts nothing into the bundle.
	 */
	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState){
					
    }
	
	@Override
	public void onBackPressed(){

		// Ends this activity directly when Back is pressed.
		finish();
	}
	
    /**
     * Builds a new emoji popup anchored on the root layout and sized to the soft keyboard. Picking
     * an emoji or pressing backspace edits the status field, and dismissing the popup or closing
     * the keyboard resets the panel. The previous popup is replaced in the field without being
     * dismissed here.
     */
    private void listenToEmojis(){
		
		rootView = findViewById(R.id.ll_root_layout_profile_act);
		popup = new EmojiconsPopup(rootView, this);
		
		popup.setSizeForSoftKeyboard();
		popup.setOnEmojiconClickedListener(new OnEmojiconClickedListener(){

			@Override
			public void onEmojiconClicked(Emojicon emojicon) {
				// Adds the emoji at the end of the text, not at the cursor.
				etStatusChange.append(emojicon.getEmoji());
				
			}

		});
		
		
		popup.setOnEmojiconBackspaceClickedListener(new OnEmojiconBackspaceClickedListener(){

			@Override
			public void onEmojiconBackspaceClicked(View v) {
                // A synthetic delete key-down sent to the field so that the panel's backspace
                // removes text as the soft keyboard's delete would. The flags mark it as a
                // soft-keyboard key and keep touch mode.
                KeyEvent event = new KeyEvent(
                0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                etStatusChange.dispatchKeyEvent(event);
			}
			
		});
		
		popup.setOnDismissListener(new OnDismissListener(){

			@Override
			public void onDismiss() {
				// Restores the smiley so the button once more means open the emoji panel.
				changeEmojiKeyboardIcon(ivEmoji, R.drawable.smiley);
			}
			
		});
		
		popup.setOnSoftKeyboardOpenCloseListener(new OnSoftKeyboardOpenCloseListener(){

			@Override
			public void onKeyboardOpen(int keyBoardHeight) {
				//DO Nothing
			}

			@Override
			public void onKeyboardClose() {
				
				// The panel takes the keyboard's height and place, so it is closed along with the
				// keyboard.
				if (popup.isShowing()){
					popup.dismiss();
				}
			}
			
		});
		
		

	}
	
    /**
     * Swaps the image on the emoji toggle, between the keyboard icon while the panel is up and the
     * smiley when it is closed.
     */
    private void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResourceId){
		
		iconToBeChanged.setImageResource(drawableResourceId);
	}
}
