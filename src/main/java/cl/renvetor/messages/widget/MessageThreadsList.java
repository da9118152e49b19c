/*
 * List view that shows message threads through its own MessagesThreadsListAdapter, which it
 * creates at construction and forwards each public call to. On detach it clears its listeners,
 * unsets the adapter and destroys it. After that the adapter field is null, and
 * setImageReadyCallback is the only method that checks for this.
 */
package cl.renvetor.messages.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import cl.renvetor.util.IImageRepository;

import com.jalvatra.messages.MessagesThread;

import java.util.Vector;

public class MessageThreadsList extends ListView {

    private MessagesThreadsListAdapter mThreadsAdapter;

    public MessageThreadsList(Context context) {
        super(context);

        init(context);
    }

    public MessageThreadsList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    private void init(Context context) {
        mThreadsAdapter = new MessagesThreadsListAdapter(getContext());

        setAdapter(mThreadsAdapter);
    }

    public void setEntries(int type, Vector<MessagesThread> messagesThreads) {
        mThreadsAdapter.setEntries(type, messagesThreads);
    }

    public void removeAllEntries() {
        mThreadsAdapter.removeAllEntries();
    }

    public int size() {
        return mThreadsAdapter.size();
    }

    public MessagesThread getItem(int position) {
        return (MessagesThread) mThreadsAdapter.getItem(position);
    }

    public void notifyDataSetChanged() {
        mThreadsAdapter.notifyDataSetChanged();
    }

    public void setImageReadyCallback(
            IImageRepository.IImageRepositoryCallback<Long> imageReadyCallback) {
        // The only null check, since the adapter is dropped on detach.
        if (mThreadsAdapter != null) {
            mThreadsAdapter.setImageReadyCallback(imageReadyCallback);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        setOnItemClickListener(null);
        setOnItemLongClickListener(null);
        setOnItemSelectedListener(null);
        // The adapter is unset before destroy so the list no longer asks it for rows once its data
        // is cleared.
        setAdapter(null);

        mThreadsAdapter.destroy();
        mThreadsAdapter = null;

        super.onDetachedFromWindow();
    }
}
