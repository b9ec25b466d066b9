/*
 * Holds the data for one chat message row: an image resource ID, the message text or image file
 * path, a time string, a view-type string, an optional full message, a send status and a message
 * ID. The six constructors set different subsets of these. Fields a constructor skips stay null,
 * or 0 for the ints. ChatWindowAdapter reads the view type, message, full message, time and status
 * to choose and fill a row layout.
 */
package com.jalrarel.jalrarel.adapters;

public class ChatWindowRow{
	
	private int imageResource;
	/**
	 * For image view types this holds the path of a local file, not text.
	 */
	private String message;
	private String time;
	/**
	 * Holds the view-type string that ChatWindowAdapter matches, such as "sent", "received image"
	 * or "sent location". getViewType and getSENT_OR_RECEIVED both return it.
	 */
	private String SENT_OR_RECEIVED;
	private String fullMessage;
	/**
	 * ChatWindowAdapter shows 1 or 11 as delivered, 2 as local and 3 as sent, and only for sent
	 * types.
	 */
	private int sentStatus;
	private String messageID;

	//constructor of sent or received messages with full message and message status and messageID
	public ChatWindowRow(int image,String message,String time,String SENT_OR_RECEIVED,String fullMessage,int sentStatus,String messageID){
		this.imageResource=image;
		this.message=message;
		this.time=time;
		this.SENT_OR_RECEIVED=SENT_OR_RECEIVED;
		this.fullMessage=fullMessage;
		this.sentStatus=sentStatus;
		this.messageID=messageID;
	}
	//constructor of sent or received messages with full message and message status
	public ChatWindowRow(int image,String message,String time,String SENT_OR_RECEIVED,String fullMessage,int sentStatus){
		this.imageResource=image;
		this.message=message;
		this.time=time;
		this.sentStatus=sentStatus;
		this.SENT_OR_RECEIVED=SENT_OR_RECEIVED;
		this.fullMessage=fullMessage;
	}	
	//constructor of sent or received messages with messageStatus and messageID
	public ChatWindowRow(int image,String message,String time,String SENT_OR_RECEIVED,int sentStatus,String messageID){
		this.imageResource=image;
		this.message=message;
		this.time=time;
		this.SENT_OR_RECEIVED=SENT_OR_RECEIVED;
		this.sentStatus=sentStatus;
		this.messageID=messageID;
	}
	//constructor of sent or received messages with messageStatus
	public ChatWindowRow(int image,String message,String time,String SENT_OR_RECEIVED,int sentStatus){
		this.imageResource=image;
		this.message=message;
		this.time=time;
		this.SENT_OR_RECEIVED=SENT_OR_RECEIVED;
		this.sentStatus=sentStatus;
	}
	//constructor of sent or received messages with full message
	public ChatWindowRow(int image,String message,String time,String SENT_OR_RECEIVED,String fullMessage){
		this.imageResource=image;
		this.message=message;
		this.time=time;
		this.SENT_OR_RECEIVED=SENT_OR_RECEIVED;
		this.fullMessage=fullMessage;
	}

	/**
	 * Leaves fullMessage and messageID null and sentStatus 0. A contact or location row built this
	 * way shows no full message text.
	 */
	public ChatWindowRow(int image,String message,String time,String SENT_OR_RECEIVED){
		this.imageResource=image;
		this.message=message;
		this.time=time;
		this.SENT_OR_RECEIVED=SENT_OR_RECEIVED;
	}
	public String getMessageID() {
		return messageID;
	}
	public void setMessageID(String messageID) {
		this.messageID = messageID;
	}
	public int getSentStatus() {
		return sentStatus;
	}
	public void setSentStatus(int sentStatus) {
		this.sentStatus = sentStatus;
	}
	public int getImageResource() {
		return imageResource;
	}
	public void setImageResource(int imageResource) {
		this.imageResource = imageResource;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getViewType() {
		return SENT_OR_RECEIVED;
	}
	public String getSENT_OR_RECEIVED() {
		return SENT_OR_RECEIVED;
	}
	public void setSENT_OR_RECEIVED(String SENT_OR_RECEIVED) {
		this.SENT_OR_RECEIVED = SENT_OR_RECEIVED;
	}
	public String getFullMessage() {
		return fullMessage;
	}
	public void setFullMessage(String fullMessage) {
		this.fullMessage = fullMessage;
	}
	
	
}
