/*
 * Holds one friend-list entry: name, status text, last message, unread count, and a picture given
 * as a Bitmap, a file path or a drawable resource ID. Each of the three constructors sets only one
 * picture form and leaves the other two null or 0. FriendsListCustomAdapter reads the text fields,
 * the unread count and the file path.
 */
package com.jalrarel.jalrarel.adapters;

import android.graphics.Bitmap;

public class FriendsListRow{

	private String friendName;
	private String userStatus;
	private String lastSentOrReceivedMessage;
	private int imageResource;
	/**
	 * The adapter shows this as a badge only when it is above zero.
	 */
	private int unReadNumber;
	private Bitmap bm;
	private String filePath;
	
	public FriendsListRow(String friendName,String userStatus,String lastSentOrReceivedMessage,int unReadNumber,Bitmap bm){
		this.friendName=friendName;
		this.userStatus=userStatus;
		this.lastSentOrReceivedMessage=lastSentOrReceivedMessage;
		this.unReadNumber=unReadNumber;
		this.bm=bm;
	}
	
	public FriendsListRow(String friendName,String userStatus,String lastSentOrReceivedMessage,int unReadNumber,String filePath){
		this.friendName=friendName;
		this.userStatus=userStatus;
		this.lastSentOrReceivedMessage=lastSentOrReceivedMessage;
		this.unReadNumber=unReadNumber;
		this.filePath=filePath;
	}	
	public String getFilePath(){
		return filePath;
	}
	public void setFilePath(String filePath){
		this.filePath=filePath;
	}	
	public Bitmap getBm(){
		return bm;
	}
	public void setBm(Bitmap bm){
		this.bm=bm;
	}
	/**
	 * Here the image resource ID comes before the unread count, the reverse of the int's place in
	 * the other two constructors. So a call ending (…, 5, 2) stores resource 5 with 2 unread.
	 * filePath stays null.
	 */
	public FriendsListRow(String friendName,String userStatus,String lastSentOrReceivedMessage,int imageResource,int unReadNumber){
		this.friendName=friendName;
		this.userStatus=userStatus;
		this.lastSentOrReceivedMessage=lastSentOrReceivedMessage;
		this.imageResource=imageResource;
		this.unReadNumber=unReadNumber;
	}	
	
	public String getFriendName(){
		return friendName;
	}
	
	public String getUserStatus(){
		return userStatus;
	}
	
	public String getLastSentOrReceivedMessage(){
		return lastSentOrReceivedMessage;
	}
	
	public int getImageResource(){
		return imageResource;
	}
	
	public void setFriendName(String friendName){
		this.friendName=friendName;
	}
	
	public void setUserStatus(String userStatus){
		this.userStatus=userStatus;
	}
	
	public void setLastSentOrReceivedMessage(String lastSentOrReceivedMessage){
		this.lastSentOrReceivedMessage=lastSentOrReceivedMessage;
	}
	
	public void setImageResource(int imageResource){
		this.imageResource=imageResource;
	}
	
	public int getUnReadNumber(){
		return unReadNumber;
	}
	
	public void setUnReadNumber(int unReadNumber){
		this.unReadNumber=unReadNumber;
	}
}
