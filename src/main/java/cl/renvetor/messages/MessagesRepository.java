/*
 * Routes message storage calls to an SMS store or an XMPP store by message type, and notifies
 * registered listeners after each change. A single instance is built lazily under a class lock,
 * and each store operation runs under the instance lock. Listener callbacks run synchronously on
 * the caller's thread while that lock is still held. Reads by list, id or address serve SMS only.
 * Thread listing, adding, modifying and removing serve both types. Any other type falls through
 * its switch and yields null or does nothing.
 */
package cl.renvetor.messages;

import android.content.Context;

import cl.renvetor.VippieApplication;

import com.jalvatra.messages.IMessagesRepository;
import com.jalvatra.messages.Message;
import com.jalvatra.messages.MessagesThread;
import com.jalvatra.util.Log;

import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArraySet;

public class MessagesRepository implements IMessagesRepository {
    
    /**
     * Lazily created shared instance; created only inside getInstance under the class lock.
     */
    private static MessagesRepository sInstance;
    
    private SmsRepository mSmsRepository = new SmsRepository();
    private XmppRepository mXmppRepository = new XmppRepository();
    
    /**
     * Copy-on-write set, so listeners can register or unregister while a notification loop is
     * iterating without breaking it, and registering the same listener twice keeps one entry.
     */
    private Set<IMessagesRepositoryChangeListener> mListeners;
    
    /**
     * The null check and the construction share one class-level lock, so two threads calling at
     * once cannot build two instances.
     */
    public static IMessagesRepository getInstance() {
        synchronized (MessagesRepository.class) {
            if (sInstance == null) {
                sInstance = new MessagesRepository(VippieApplication.getContext());
            }
        }
        return sInstance;
    }

    protected MessagesRepository(Context context) {
        mListeners = new CopyOnWriteArraySet<IMessagesRepositoryChangeListener>();
    }
    
    @Override
    public void registerListener(IMessagesRepositoryChangeListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void unregisterListener(IMessagesRepositoryChangeListener listener) {
        mListeners.remove(listener);
    }
    
    /**
     * Picks the store by type; for any type other than SMS or XMPP it returns null and notifies no
     * one. The store is expected to return a message, and listeners hear a type-level change only
     * when the returned id is 0 or more (id 5 notifies, id -1 does not).
     */
    @Override
    public synchronized Message add(Message msg) {
        DbMessageRepository repository = null;
        switch (msg.getType()) {
        case Message.Type.SMS:
            repository = mSmsRepository;
            break;
        case Message.Type.XMPP:
            repository = mXmppRepository;
            break;
        }
        
        Message addedMessage = null;
        if (repository != null) {
            addedMessage = repository.add(msg);
            if (addedMessage.getId() >= 0) {
                onChange(addedMessage.getType());
            }
        }
        return addedMessage;
    }

    /**
     * Unlike add and remove, this sends the changed message itself through onMessageChanged rather
     * than a type-level change; types other than SMS and XMPP are silently ignored.
     */
    @Override
    public synchronized void modify(Message msg) {
        switch (msg.getType()) {
        case Message.Type.SMS:
            mSmsRepository.modify(msg);
            onChange(msg);
            break;
        case Message.Type.XMPP:
            mXmppRepository.modify(msg);
            onChange(msg);
            break;
        }
    }

    /**
     * Only SMS is served here, so XMPP or any other type returns null rather than an empty vector.
     */
    @Override
    public synchronized Vector<Message> fetch(int type) {
        Vector<Message> messages = null;
        switch (type) {
        case Message.Type.SMS:
            messages = mSmsRepository.fetch();
            break;
        }
        return messages;
    }
    
    @Override
    public synchronized Message fetch(int type, long id) {
        Message message = null;
        switch (type) {
        case Message.Type.SMS:
            message = mSmsRepository.fetch(id);
            break;
        }
        return message;
    }
    
    @Override
    public synchronized Vector<Message> fetch(int type, String address) {
        Vector<Message> messages = null;
        switch (type) {
        case Message.Type.SMS:
            messages = mSmsRepository.fetch(address);
            break;
        }
        return messages;
    }
    
    /**
     * Each remove variant clears from the matching store and then sends a type-level change, even
     * if nothing matched.
     */
    @Override
    public synchronized void remove(int type) {
        switch (type) {
        case Message.Type.SMS:
            mSmsRepository.remove();
            onChange(type);
            break;
        case Message.Type.XMPP:
            mXmppRepository.remove();
            onChange(type);
            break;
        }
    }

    @Override
    public synchronized void remove(int type, long id) {
        switch (type) {
        case Message.Type.SMS:
            mSmsRepository.remove(id);
            onChange(type);
            break;
        case Message.Type.XMPP:
            mXmppRepository.remove(id);
            onChange(type);
            break;
        }
    }

    @Override
    public synchronized void remove(int type, String address) {
        switch (type) {
        case Message.Type.SMS:
            mSmsRepository.remove(address);
            onChange(type);
            break;
        case Message.Type.XMPP:
            mXmppRepository.remove(address);
            onChange(type);
            break;
        }
    }

    @Override
    public synchronized Vector<MessagesThread> fetchThreads(int type) {
        Vector<MessagesThread> threads = null;
        switch (type) {
        case Message.Type.SMS:
            threads = mSmsRepository.fetchThreads();
            break;
        case Message.Type.XMPP:
            threads = mXmppRepository.fetchThreads();
            break;
        }
        return threads;
    }
    /**
     * Listeners run synchronously on the calling thread, inside the synchronized method that
     * called this.
     */
    private void onChange(int type) {
        for (IMessagesRepositoryChangeListener l : mListeners) {
            l.onMessageRepositoryChanged(type);
        }
    }
    private void onChange(Message message) {
        for (IMessagesRepositoryChangeListener l : mListeners) {
            l.onMessageChanged(message);
        }
    }

    /**
     * Only the SMS store is searched. The lookup and the later modify each take the instance lock
     * separately, and modify then notifies listeners with the updated message; a missing id only
     * logs a warning.
     */
    @Override
    public void updateMesssageState(long msgId, int state) {
        Message msg;
        synchronized (this) {
            msg = mSmsRepository.fetch(msgId);
        }
        
        if (msg != null) {
            msg.setState(state);
            modify(msg);
        } else {
            Log.w("No message for msgId: " + msgId);
        }
    }
}
