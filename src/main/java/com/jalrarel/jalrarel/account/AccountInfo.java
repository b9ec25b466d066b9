/*
 * Holds connection settings for an account: user ID, host name, password, port as a number and as
 * text, and a registration flag. Each getter first assigns a fixed value to its field and then
 * returns it. getRegStatus reloads PreferenceConstants.REGISTRATION_STATUS in the same way. So a
 * value given to a setter is replaced on the next matching get.
 */
package com.jalrarel.jalrarel.account;

import com.jalrarel.jalrarel.util.PreferenceConstants;

public class AccountInfo{
	private String JID;
	private String hostName;
	private String password;
	private int port;
	private String portString;
	private boolean regStatus;
	
	public String getJID(){
		JID="";
		return JID;
	}
	public String getHostName(){
		hostName="service3.chat.example";
		return hostName;
	}
	public String getPassword(){
		password="YOUR_PASSWORD";
		return password;
	}
	/**
	 * getPort and getPortString give the same port, one as an int and one as text, and each is
	 * reset on its own call.
	 */
	public int getPort(){
		port=5222;
		return port;
	}
	public String getPortString(){
		portString="5222";
		return portString;
	}
	public boolean getRegStatus(){
		regStatus=PreferenceConstants.REGISTRATION_STATUS;
		return regStatus;
	}
	public void setRegStatus(boolean regStatus){
		this.regStatus=regStatus;
	}
	public void setJID(String newJID){
		JID=newJID;
	}
	public void setHostName(String newHostName){
		hostName=newHostName;
	}
	public void setPassword(String newPassword){
		password=newPassword;
	}
	public void setPort(int newPort){
		port=newPort;
	}
	public void setPortString(String newPortString){
		portString=newPortString;
	}
}
