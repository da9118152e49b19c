/*
 * Defines a message store queried by message type. It fetches messages, per-address threads or one
 * message by id, adds, modifies and removes messages, and updates a message's state. Registered
 * listeners are told of repository-wide changes and of changes to single messages.
 */
package com.jalvatra.messages;

import java.util.Vector;

public interface IMessagesRepository
{
	public interface IMessagesRepositoryChangeListener
	{
		public void onMessageRepositoryChanged(int type);
		public void onMessageChanged(Message message);
	}
	
	public void registerListener(IMessagesRepositoryChangeListener listener);
	public void unregisterListener(IMessagesRepositoryChangeListener listener);	
	public Vector<Message> fetch(int type);	
	public Vector<MessagesThread> fetchThreads(int type);
	public Vector<Message> fetch(int type, String address);
	public Message fetch(int type, long id);
	public Message add(Message message);
	public void modify(Message message);
	public void remove(int type);
	public void remove(int type, long id);
	public void remove(int type, String address);
	public void updateMesssageState(long id, int status);
}
