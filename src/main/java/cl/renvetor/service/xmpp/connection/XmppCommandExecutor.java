/*
 * Serialises all XMPP commands for one connection onto a single worker thread. schedule wraps each
 * command in an Entry with a rising sequence number and puts it in a priority queue; the worker,
 * started by the constructor, takes entries one by one and runs them with the connection and the
 * notifier current at that moment. close() sets mClosed and interrupts the worker, which then
 * leaves while waiting in take().
 */
package cl.renvetor.service.xmpp.connection;

import cl.renvetor.service.xmpp.XmppException;
import cl.renvetor.service.xmpp.command.XmppCommand;
import cl.renvetor.service.xmpp.core.XmppListenersNotifierProvider;

import com.jalvatra.util.Log;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs scheduled commands one at a time on its own worker thread against one connection:
 * priority 0 first, and in order of scheduling within a priority. A failing command is logged
 * and the next one runs.
 */
public class XmppCommandExecutor {

    private final XmppConnection mConnection;

    private final XmppListenersNotifierProvider mNotifierProvider;

    private final PriorityBlockingQueue<Entry> mQueue = new PriorityBlockingQueue<Entry>();

    /**
     * Gives every scheduled command a unique, increasing number across threads, which keeps
     * commands of equal priority first-in first-out.
     */
    private final AtomicLong mSequence = new AtomicLong();

    private final Thread mWorker;

    /**
     * Volatile so the worker sees close() without a lock; the loop checks it only between
     * commands.
     */
    private volatile boolean mClosed;

    public XmppCommandExecutor(XmppConnection connection,
            XmppListenersNotifierProvider notifierProvider) {
        mConnection = connection;
        mNotifierProvider = notifierProvider;
        mWorker = new Thread("XmppCommandExecutor") {
            @Override
            public void run() {
                work();
            }
        };
        mWorker.start();
    }

    public void schedule(XmppCommand command) {
        mQueue.add(new Entry(command, mSequence.getAndIncrement()));
    }

    /**
     * Stops the worker; commands still queued are dropped.
     */
    public void close() {
        mClosed = true;
        mWorker.interrupt();
    }

    private void work() {
        try {
            while (!mClosed) {
                XmppCommand command = mQueue.take().mCommand;
                try {
                    // The notifier is fetched per command, not held, so each run uses whatever
                    // getNotifier returns at that moment.
                    command.execute(mConnection, mNotifierProvider.getNotifier());
                } catch (XmppException e) {
                    Log.w(String.format("XMPP command executor - command failed: %s", command), e);
                } catch (RuntimeException e) {
                    Log.w(String.format("XMPP command executor - command failed: %s", command), e);
                }
            }
        } catch (InterruptedException e) {
            // closed
        }
    }

    private static class Entry implements Comparable<Entry> {

        private final XmppCommand mCommand;

        private final int mPriority;

        private final long mSequence;

        Entry(XmppCommand command, long sequence) {
            mCommand = command;
            mPriority = command.getPriority();
            mSequence = sequence;
        }

        @Override
        public int compareTo(Entry other) {
            if (mPriority != other.mPriority) {
                // Lower priority number sorts first. Example: A (priority 1, seq 0), B (0, seq 1)
                // and C (1, seq 2) run as B, A, C.
                return mPriority < other.mPriority ? -1 : 1;
            }
            return mSequence < other.mSequence ? -1 : (mSequence == other.mSequence ? 0 : 1);
        }
    }
}
