/*
 * Shows a chat conversation in a RecyclerView. Each row is an outgoing bubble, an incoming bubble
 * with the sender's avatar, or a typing indicator row, which is represented by a null list entry.
 * getItemViewType compares each message's sender and recipient ids with the current user's id from
 * shared preferences, and onCreateViewHolder inflates the matching layout. onBindViewHolder fills
 * in the text, the delivery status and the avatars, and picks a bubble shape from the neighbouring
 * messages. update, typing and the status setters change the caller's list in place and then
 * notify the RecyclerView, and the status setters find their row by message id through getIndex.
 */
package mtc.ps.openheart.adapters;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import mtc.ps.openheart.R;
import mtc.ps.openheart.modules.Message;
import mtc.ps.openheart.settings.DatabaseHandler;
import mtc.ps.openheart.settings.OHAPP;
import mtc.ps.openheart.settings.TASK;

public class RecyclerAdapterMessages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, not copied, so the changes made here by update, typing and the status
     * setters are seen by whoever passed the list in, and changes made from outside only show
     * after a notify call.
     */
    private ArrayList<Message> messageArrayList;
    private LayoutInflater inflater;
    Context context;

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder, where any
     * value other than sender or typing inflates the incoming layout.
     */
    private final int VIEW_SENDER = 0;
    private final int VIEW_RECIVER = 1;
    private final int VIEW_RECIVER_TYPING = 2;

    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;
    DatabaseHandler db;
    /**
     * Flag set and read by callers through setLoaded, setLoading, getLoaded and isLoading, and the
     * binding code does not depend on it.
     */
    private boolean loading;

    public RecyclerAdapterMessages(Context context, ArrayList<Message> messageArrayList) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.messageArrayList = messageArrayList;
        // The database handler supplies avatar urls and records incoming messages as read during
        // binding.
        db = OHAPP.getInstance().getDb();
    }

    @Override
    public int getItemViewType(int position) {
        // A null entry is the "typing" placeholder
        if (messageArrayList.get(position) != null) {
            // The current user's id is read from shared preferences and parsed again on every
            // test. A message whose F_UserId equals it is outgoing, and one addressed to it is
            // incoming. A message neither from nor to the current user fails the first two tests,
            // passes the third and is also shown as outgoing.
            if (messageArrayList.get(position).getF_UserId() == Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id")))
                return VIEW_SENDER;
            else if (messageArrayList.get(position).getT_UserId() == Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id")))
                return VIEW_RECIVER;
            else if (messageArrayList.get(position).getF_UserId() != Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id")))
                return VIEW_SENDER;
            else if (messageArrayList.get(position).getT_UserId() != Integer.parseInt(OHAPP.getInstance().getSharedPreferences().readString("id")))
                return VIEW_RECIVER;
        }
        // Only reached when the entry at this position is null, meaning the typing row.
        return VIEW_RECIVER_TYPING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        View view;
        if (viewType == VIEW_SENDER) {
            // TO INFLATE ONE OF THE LAYOUTS YOU CREATED, ACCORDING TO THEIR VIEW TYPES
            view = inflater.inflate(R.layout.sender_layout, parent, false);
            holder = new SenderViewHolder(view);
        } else if (viewType == VIEW_RECIVER_TYPING) {
            // TO INFLATE ONE OF THE LAYOUTS YOU CREATED, ACCORDING TO THEIR VIEW TYPES
            view = inflater.inflate(R.layout.reciver_typing_layout, parent, false);
            holder = new ReciverTypingViewHolder(view);
        } else {
            // TO INFLATE ONE OF THE LAYOUTS YOU CREATED, ACCORDING TO THEIR VIEW TYPES
            view = inflater.inflate(R.layout.reciver_layout, parent, false);
            holder = new ReciverViewHolder(view);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof SenderViewHolder) {
            final SenderViewHolder senderHolder = (SenderViewHolder) holder;
            // The mask takes effect on the next setText, so it is set first.
            senderHolder.message.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            senderHolder.message.setText(messageArrayList.get(position).getMessage());
            senderHolder.time.setText(messageArrayList.get(position).getRecordDate());
            // The icon is made visible first because a recycled row may still have it hidden by
            // the grouping step further down.
            senderHolder.imgMessageStatus.setVisibility(View.VISIBLE);
            // Status comes from the pair (isDelivered, isReaded): (0,0) is sent, (1,0) is
            // delivered and (1,1) is read. Any other pair, such as (0,1), falls to the last branch
            // and shows waiting.
            if (messageArrayList.get(position).getIsDelivered() == 0 &&
                    messageArrayList.get(position).getIsReaded() == 0) {
                senderHolder.imgMessageStatus.setImageResource(R.drawable.sent_png);
                senderHolder.txtMessageStatus.setText(context.getResources().
                        getString(R.string.status_sent));
            } else if (messageArrayList.get(position).getIsDelivered() == 1 &&
                    messageArrayList.get(position).getIsReaded() == 0) {
                senderHolder.imgMessageStatus.setImageResource(R.drawable.deleverd_png);
                senderHolder.txtMessageStatus.setText(context.getResources().
                        getString(R.string.status_deliverd));
            } else if (messageArrayList.get(position).getIsDelivered() == 1 &&
                    messageArrayList.get(position).getIsReaded() == 1) {
                // Read is the pair delivered=1, read=1. If the recipient has an avatar value, the
                // status icon becomes the recipient's picture, found by T_UserId.
                senderHolder.imgMessageStatus.setVisibility(View.VISIBLE);
                if (messageArrayList.get(position).getT_UserAvatar().equals("")) {
                    senderHolder.imgMessageStatus.setImageResource(R.drawable.deafult_avatar);
                } else {
                    // The url is looked up in the local database by recipient id, not taken from
                    // the avatar field tested above. Glide loads it as a bitmap, and setResource
                    // wraps it in a circular drawable before it is shown.
                    final String imgUrl = db.getImageForUser(messageArrayList.get(position).getT_UserId());
                    Glide.with(context)
                            .load(imgUrl)
                            .asBitmap()
                            .centerCrop()
                            .into(new BitmapImageViewTarget(senderHolder.imgMessageStatus) {
                                @Override
                                protected void setResource(Bitmap resource) {
                                    RoundedBitmapDrawable circularBitmapDrawable =
                                            RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                                    circularBitmapDrawable.setCircular(true);
                                    senderHolder.imgMessageStatus.setImageDrawable(circularBitmapDrawable);
                                }
                            });
                }


                senderHolder.txtMessageStatus.setText(context.getResources().
                        getString(R.string.status_readed));
            } else {
                senderHolder.imgMessageStatus.setImageResource(R.drawable.svg_sent2);
                senderHolder.txtMessageStatus.setText(context.getResources().
                        getString(R.string.status_waiting));
            }

            int countOfMsg = messageArrayList.size();

            // Bubble shape depends on whether the neighbouring messages have the same sender id.
            // At either end of the list, or before the typing row, the neighbour counts as id 0.
            // For sender ids 5,5,5 the first bubble gets the top shape, the middle one the center
            // shape and the last one the bottom shape. A message with no same-sender neighbour keeps
            // the plain shape set below.
            if (countOfMsg > 0) {
                // Worked case: for sender ids [7,7] followed by the typing row, position 1 has
                // prev 7 and next 0, because the next entry is null, so it gets the bottom shape.
                int msgUser = messageArrayList.get(position).getF_UserId();
                int prevMsgUser = 0;
                if (position > 0)
                    prevMsgUser = messageArrayList.get(position - 1).getF_UserId();
                int nextMsgUser = 0;
                if (position < countOfMsg - 1 && messageArrayList.get(position + 1) != null)
                    nextMsgUser = messageArrayList.get(position + 1).getF_UserId();

                // The plain shape is set before the grouping tests so that a recycled row never
                // keeps a grouped shape from its previous binding.
                senderHolder.message_container.setBackground(context.getResources()
                        .getDrawable(R.drawable.message_sender));
                // For a read message the status icon, possibly the reader's avatar, shows only on
                // the bottom bubble of a run. It is INVISIBLE on center and top bubbles, which
                // keeps its layout space.
                if (msgUser == prevMsgUser && msgUser == nextMsgUser) {
                    senderHolder.message_container.setBackground(context.getResources()
                            .getDrawable(R.drawable.message_sender_center));
                    if (messageArrayList.get(position).getIsDelivered() == 1 &&
                            messageArrayList.get(position).getIsReaded() == 1)
                        senderHolder.imgMessageStatus.setVisibility(View.INVISIBLE);
                } else if (msgUser == prevMsgUser) {
                    senderHolder.message_container.setBackground(context.getResources()
                            .getDrawable(R.drawable.message_sender_bottom));
                    if (messageArrayList.get(position).getIsDelivered() == 1 &&
                            messageArrayList.get(position).getIsReaded() == 1)
                        senderHolder.imgMessageStatus.setVisibility(View.VISIBLE);
                } else if (msgUser == nextMsgUser) {
                    senderHolder.message_container.setBackground(context.getResources()
                            .getDrawable(R.drawable.message_sender_top));
                    if (messageArrayList.get(position).getIsDelivered() == 1 &&
                            messageArrayList.get(position).getIsReaded() == 1)
                        senderHolder.imgMessageStatus.setVisibility(View.INVISIBLE);
                }
            }

        } else if (holder instanceof ReciverViewHolder) {
            final ReciverViewHolder reciverHolder = (ReciverViewHolder) holder;

            // The mask takes effect on the next setText, so it is set first.
            reciverHolder.message.setAutoLinkMask(Linkify.EMAIL_ADDRESSES | Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
            reciverHolder.message.setText(messageArrayList.get(position).getMessage());
            reciverHolder.time.setText(messageArrayList.get(position).getRecordDate());

            // Binding an unread incoming message while the network is connected marks it read in
            // the database. The in-memory message is not changed here, so this repeats on every
            // rebind of the row.
            if (messageArrayList.get(position).getIsReaded() == 0
                    && TASK.getInstance(context).CheckNetworkConnection()) {
                db.markAsReaded(messageArrayList.get(position).getId() + "", false);
            }

            // The avatar url is looked up by the sender's id, since incoming rows show who wrote
            // them.
            final String imgUrl = db.getImageForUser(messageArrayList.get(position).getF_UserId());
            Glide.with(context)
                    .load(imgUrl)
                    .asBitmap()
                    .centerCrop()
                    .into(new BitmapImageViewTarget(reciverHolder.imgUser) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            reciverHolder.imgUser.setImageDrawable(circularBitmapDrawable);
                        }
                    });

            int countOfMsg = messageArrayList.size();

            if (countOfMsg > 0) {
                int msgUser = messageArrayList.get(position).getF_UserId();
                int prevMsgUser = 0;
                if (position > 0)
                    prevMsgUser = messageArrayList.get(position - 1).getF_UserId();
                int nextMsgUser = 0;
                if (position < countOfMsg - 1 && messageArrayList.get(position + 1) != null)
                    nextMsgUser = messageArrayList.get(position + 1).getF_UserId();

                // The avatar is shown by default and hidden on center and top bubbles, so only the
                // last bubble of a run shows it. For sender ids 9,9 the first bubble gets the top
                // shape with no avatar and the second gets the bottom shape with the avatar.
                reciverHolder.imgUser.setVisibility(View.VISIBLE);
                reciverHolder.message_container.setBackground(
                        context.getResources().getDrawable(R.drawable.message_reciver));

                if (msgUser == prevMsgUser && msgUser == nextMsgUser) {
                    reciverHolder.imgUser.setVisibility(View.INVISIBLE);
                    reciverHolder.message_container.setBackground(
                            context.getResources().getDrawable(R.drawable.message_reciver_center));
                } else if (msgUser == prevMsgUser) {
                    reciverHolder.imgUser.setVisibility(View.VISIBLE);
                    reciverHolder.message_container.setBackground(
                            context.getResources().getDrawable(R.drawable.message_reciver_bottom));
                } else if (msgUser == nextMsgUser) {
                    reciverHolder.imgUser.setVisibility(View.INVISIBLE);
                    reciverHolder.message_container.setBackground(
                            context.getResources().getDrawable(R.drawable.message_reciver_top));
                }
            }


        } else if (holder instanceof ReciverTypingViewHolder) {
            Log.e("typing", "reciver Typing");
            // A pop sound plays each time a typing row is bound, so it can play again if the row
            // is rebound. MediaPlayer.create returns a prepared player, and the completion
            // listener releases it once playback ends.
            MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.pop);
            mediaPlayer.start();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
    }

    public void update(ArrayList<Message> modelList) {
        // Clears and then refills the shared list, then redraws every row. Afterwards the adapter
        // shows exactly modelList's entries, including a typing row if modelList holds a null.
        messageArrayList.clear();
        for (Message model : modelList) {
            messageArrayList.add(model);
        }
        notifyDataSetChanged();
    }

    public void setMessageSent(int messageID) {
        // The id must be in the list: getIndex gives -1 otherwise, and get(-1) throws
        // IndexOutOfBoundsException.
        int pos = getIndex(messageID);
        // Resets the message to the sent pair (0,0), and notifyItemChanged rebinds only this row,
        // which picks the icon and text again.
        messageArrayList.get(pos).setIsDelivered(0);
        messageArrayList.get(pos).setIsReaded(0);
        notifyItemChanged(pos);
    }

    public void setMessageDeliverd(int messageID) {
        int pos = getIndex(messageID);
        // Delivered is the pair (1,0).
        messageArrayList.get(pos).setIsDelivered(1);
        messageArrayList.get(pos).setIsReaded(0);
        notifyItemChanged(pos);
    }

    public void setMessageReaded(int messageID) {
        int pos = getIndex(messageID);
        // Read is the pair (1,1), so on rebind the icon may switch to the recipient's avatar.
        messageArrayList.get(pos).setIsDelivered(1);
        messageArrayList.get(pos).setIsReaded(1);
        notifyItemChanged(pos);
    }

    public void typing(Boolean isTyping) {
        if (isTyping) {
            // A null is appended at the end as the typing row, and getItemViewType maps it to the
            // typing layout.
            messageArrayList.add(null);
            notifyItemInserted(messageArrayList.size() - 1);
        } else {
            // Removes whatever entry is last, so a false call must follow a true call with no
            // message appended in between. With five entries and the row at index 4, removal
            // leaves size 4, and notifyItemRemoved(4) names the old index.
            messageArrayList.remove(messageArrayList.size() - 1);
            notifyItemRemoved(messageArrayList.size());
        }
    }


    @Override
    public int getItemCount() {
        return messageArrayList.size();
    }

    /**
     * Caches the views of one outgoing row. Its listeners read the list at getAdapterPosition when
     * the event fires, so they follow the row after it moves.
     */
    class SenderViewHolder extends RecyclerView.ViewHolder {
        TextView message, time, txtMessageStatus;
        ImageView imgMessageStatus;
        LinearLayout sneder_layout, message_container;

        public SenderViewHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.message);
            time = itemView.findViewById(R.id.time);
            txtMessageStatus = itemView.findViewById(R.id.txtMessageStatus);
            imgMessageStatus = itemView.findViewById(R.id.imgMessageStatus);
            message_container = itemView.findViewById(R.id.message_container);
            sneder_layout = itemView.findViewById(R.id.sneder_layout);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Both labels are hidden only when both are visible, and otherwise both are
                    // shown, so they toggle together. Visibility changes at once, while the alpha
                    // change runs over 300 ms.
                    if (time.getVisibility() == View.VISIBLE &&
                            txtMessageStatus.getVisibility() == View.VISIBLE) {
                        time.animate().alpha(0).setDuration(300);
                        txtMessageStatus.animate().alpha(0).setDuration(300);
                        time.setVisibility(View.GONE);
                        txtMessageStatus.setVisibility(View.GONE);
                    } else {
                        time.animate().alpha(1).setDuration(300);
                        txtMessageStatus.animate().alpha(1).setDuration(300);
                        time.setVisibility(View.VISIBLE);
                        txtMessageStatus.setVisibility(View.VISIBLE);
                    }
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // Concatenating with an empty string makes this a String, so a null message is
                    // copied as the text null.
                    clipboard.setText(messageArrayList.get(getAdapterPosition()).getMessage() + "");

                    Toast.makeText(context, context.getResources().
                            getString(R.string.copied), Toast.LENGTH_SHORT).show();
                    // Returning false leaves the long press unconsumed, so the click toggle can
                    // also run when the finger lifts.
                    return false;
                }
            });

        }


    }

    /**
     * Caches the views of one incoming row, where imgUser is the circular avatar that the grouping
     * step shows or hides.
     */
    class ReciverViewHolder extends RecyclerView.ViewHolder {
        TextView message, time;
        CircularImageView imgUser;
        LinearLayout reciver_layout, message_container;

        public ReciverViewHolder(View itemView) {
            super(itemView);
            message = itemView.findViewById(R.id.message);
            time = itemView.findViewById(R.id.time);
            imgUser = itemView.findViewById(R.id.imgUser);
            message_container = itemView.findViewById(R.id.message_container);
            reciver_layout = itemView.findViewById(R.id.reciver_layout);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping an incoming row toggles only the time label, because these rows have
                    // no status text.
                    if (time.getVisibility() == View.VISIBLE) {
                        time.setVisibility(View.GONE);
                        time.animate().alpha(0).setDuration(300);
                    } else {
                        time.animate().alpha(1).setDuration(300);
                        time.setVisibility(View.VISIBLE);
                    }
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(messageArrayList.get(getAdapterPosition()).getMessage() + "");
                    Toast.makeText(context, context.getResources().
                            getString(R.string.copied), Toast.LENGTH_SHORT).show();
                    return false;
                }
            });
        }

    }

    /**
     * Holds the loading indicator view of the typing row, which binding never changes.
     */
    class ReciverTypingViewHolder extends RecyclerView.ViewHolder {
        AVLoadingIndicatorView avi;

        public ReciverTypingViewHolder(View itemView) {
            super(itemView);
            avi = itemView.findViewById(R.id.avi);
        }

    }


    /**
     * setLoaded has the same effect as setLoading(false), and getLoaded and isLoading both return
     * the same flag.
     */
    public void setLoaded() {
        loading = false;
    }

    public boolean getLoaded() {
        return loading;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Callback shapes that take the row view, its position and the message there, stored by the
     * setters below.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, Message obj);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position, Message obj);
    }

    public void setOnItemClickListener(final OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemLongClickListener(final OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
    }

    /**
     * Linear scan from the front: the first message with a matching id wins, and -1 is returned
     * when none matches.
     */
    public int getIndex(int messageID) {
        int index = -1;
        for (int i = 0; i < messageArrayList.size(); i++) {
            Message msg = messageArrayList.get(i);
            if (messageID == msg.getId()) {
                index = i;
                break;
            }
        }
        return index;
    }
}
