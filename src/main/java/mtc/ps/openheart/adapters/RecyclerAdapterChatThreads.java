/*
 * Binds a list of ChatThread objects to chat_thread_row rows showing the name, the last message,
 * its date and an unread badge. The list passed to the constructor is kept by reference and
 * refilled in place by update. A row tap reports the thread at the row's current position to the
 * listener set through setOnItemClickListener.
 */
package mtc.ps.openheart.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import mtc.ps.openheart.R;
import mtc.ps.openheart.modules.ChatThread;

public class RecyclerAdapterChatThreads extends RecyclerView.Adapter<RecyclerAdapterChatThreads.ChatThreadViewHolder> {

    private ArrayList<ChatThread> chatThreadArrayList;
    private LayoutInflater inflater;
    /**
     * Null until setOnItemClickListener is called; taps before that are ignored.
     */
    OnItemClickListener onItemClickListener;

    public RecyclerAdapterChatThreads(Context context, ArrayList<ChatThread> chatThreadArrayList) {
        this.inflater = LayoutInflater.from(context);
        this.chatThreadArrayList = chatThreadArrayList;
    }

    @Override
    public ChatThreadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ChatThreadViewHolder(inflater.inflate(R.layout.chat_thread_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ChatThreadViewHolder holder, int position) {
        ChatThread chatThread = chatThreadArrayList.get(position);
        holder.txtUsername.setText(chatThread.getUsername());
        holder.txtLastMessage.setText(chatThread.getLastMessage());
        holder.txtLastMessageDate.setText(chatThread.getLastMessageDate());
        // the unread count shows only when the thread has unread messages
        if (chatThread.isHasUnReadedMessages()) {
            // The badge text comes from the count, but whether it shows depends only on the flag;
            // for example, a flag of true with a count of 2 shows "2".
            holder.txtUnreadCount.setText(String.valueOf(chatThread.getUnReadedMessagesCount()));
            holder.txtUnreadCount.setVisibility(View.VISIBLE);
        } else {
            // Recycled holders keep their last visibility, so the badge has to be hidden here or a
            // previous thread's count would stay on the row.
            holder.txtUnreadCount.setVisibility(View.GONE);
        }
    }

    // the list is cleared and refilled in place, as in RecyclerAdapterMessages
    public void update(ArrayList<ChatThread> modelList) {
        chatThreadArrayList.clear();
        chatThreadArrayList.addAll(modelList);
        // Redraws every row because the old and new lists are not compared; an empty modelList
        // leaves zero rows.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return chatThreadArrayList.size();
    }

    class ChatThreadViewHolder extends RecyclerView.ViewHolder {
        TextView txtUsername, txtLastMessage, txtLastMessageDate, txtUnreadCount;

        public ChatThreadViewHolder(View itemView) {
            super(itemView);
            txtUsername = itemView.findViewById(R.id.txtUsername);
            txtLastMessage = itemView.findViewById(R.id.txtLastMessage);
            txtLastMessageDate = itemView.findViewById(R.id.txtLastMessageDate);
            txtUnreadCount = itemView.findViewById(R.id.txtUnreadCount);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onItemClickListener != null) {
                        // getAdapterPosition is read at tap time, so after an update the listener
                        // gets the thread that now sits at that row, not the one first bound to
                        // it.
                        onItemClickListener.onItemClick(view, getAdapterPosition(), chatThreadArrayList.get(getAdapterPosition()));
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, ChatThread obj);
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }
}
