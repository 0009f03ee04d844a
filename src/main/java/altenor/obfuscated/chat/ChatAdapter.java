/*
 * Feeds a RecyclerView with a chat transcript of Event objects, choosing a row layout and holder
 * for each event from its type, its source and, for status changes, its status. The event list is
 * shared state: setItems replaces it and appendItems extends it, while updateItem and removeItem
 * find entries by id through indexOf. Each of these then notifies the adapter, and the whole-list
 * changes also scroll the held RecyclerView to the newest row. Events that should not show get
 * zero-size or hidden views rather than being dropped, so row positions still match list indexes.
 */
package altenor.obfuscated.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevo.support.R;
import com.teldevo.support.activity.ChatActivity;

import altenor.obfuscated.chatholder.BaseChatHolder;
import altenor.obfuscated.chatholder.HiddenMessageHolder;
import altenor.obfuscated.chatholder.ReceivedImageViewHolder;
import altenor.obfuscated.chatholder.ReceivedTextHolder;
import altenor.obfuscated.chatholder.SentImageViewHolder;
import altenor.obfuscated.chatholder.SentTextHolder;
import altenor.obfuscated.chatholder.StartChatViewHolder;
import altenor.obfuscated.model.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChatAdapter extends RecyclerView.Adapter {
    /**
     * View type codes returned by getItemViewType and switched on in createHolder. The two methods
     * must stay in step, and the final fallback of 6 in getItemViewType equals VIEW_USELESS.
     */
    private static final int VIEW_SENT_TEXT = 0;
    private static final int VIEW_RECEIVED_TEXT = 1;
    private static final int VIEW_SENT_IMAGE = 2;
    private static final int VIEW_RECEIVED_IMAGE = 3;
    private static final int VIEW_STATUS_WAITING_FOR_USER = 4;
    private static final int VIEW_STATUS_CONFIRMED = 5;
    private static final int VIEW_USELESS = 6;
    private static final int VIEW_TICKET_CREATE = 7;
    private static final int VIEW_STATUS_CLOSED = 8;

    private List<Event> items = new ArrayList<>();
    private LayoutInflater inflater;
    private ChatActivity activity;
    /**
     * Kept so that list-wide updates can scroll to the newest event.
     */
    RecyclerView recyclerView;
    public ChatAdapter(ChatActivity activity, RecyclerView recyclerView) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.recyclerView = recyclerView;
    }

    private Event getItem(int position) {
        return items.get(position);
    }
    /**
     * Linear search by event id that skips null entries. It returns -1 when no entry matches, or
     * when a null event makes the id read throw.
     */
    private int indexOf(Event event) {
        int i = 0;
        try{
            while (i < items.size() && !(items.get(i) != null && event.getId() == items.get(i).getId())) {
                i++;
            }
        } catch (NullPointerException e){
            return -1;
        }
        if (i >= items.size()) return -1;
        return i;
    }

    @Override
    public int getItemCount() {
        // A null list, which setItems accepts, counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items == null) {
            return VIEW_USELESS;
        }

        Event event = getItem(position);

        if (event == null) {
            return VIEW_USELESS;
        }

        // Messages and attachments split on source: REMOTE events render as received rows and
        // every other source as sent rows. Status changes other than the three listed, and any
        // unlisted type, reach the hidden fallback below.
        switch (event.getType()) {
            case "message":
                return event.getSource() == Event.EventSource.REMOTE ? VIEW_RECEIVED_TEXT : VIEW_SENT_TEXT;
            case "attachment":
                return event.getSource() == Event.EventSource.REMOTE ? VIEW_RECEIVED_IMAGE : VIEW_SENT_IMAGE;
            case "change_status":

                if (event.getStatus().equals("waiting_for_user")) {
                    return VIEW_STATUS_WAITING_FOR_USER;
                } else if (event.getStatus().equals("confirmed")) {
                    return VIEW_STATUS_CONFIRMED;
                } else if (event.getStatus().equals("closed")) {
                    return VIEW_STATUS_CLOSED;
                }

                break;
            case "ticket_create":
                return VIEW_TICKET_CREATE;
        }

        return 6;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseChatHolder) holder, position);
    }

    public BaseChatHolder createHolder( ViewGroup parent, int viewType) {
        View view;

        switch (viewType) {
            case VIEW_SENT_TEXT:
                view = inflater.inflate(R.layout.dk__chat_row_text_sent, parent, false);
                return new SentTextHolder(activity, view);
            case VIEW_RECEIVED_TEXT:
                view = inflater.inflate(R.layout.dk__chat_row_text_received, parent, false);
                return new ReceivedTextHolder(activity, view);
            case VIEW_SENT_IMAGE:
                // Sent images use the left-aligned layout under right-to-left locales and the
                // right-aligned one otherwise. Received images use the mirrored pair, so the two
                // sides stay opposite in either direction.
                view = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL
                        ? inflater.inflate(R.layout.dk__chat_row_image_sent_l, parent, false)
                        : inflater.inflate(R.layout.dk__chat_row_image_sent_r, parent, false);
                return new SentImageViewHolder(activity, view);
            case VIEW_RECEIVED_IMAGE:
                view = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) == ViewCompat.LAYOUT_DIRECTION_RTL
                        ? inflater.inflate(R.layout.dk__chat_row_image_received_r, parent, false)
                        : inflater.inflate(R.layout.dk__chat_row_image_received_l, parent, false);
                return new ReceivedImageViewHolder(activity, view);
            case VIEW_STATUS_WAITING_FOR_USER:
                view = inflater.inflate(R.layout.dk__chat_row_close_rejected, parent, false);
                return new BaseChatHolder(activity, view);
            case VIEW_STATUS_CONFIRMED:
                view = inflater.inflate(R.layout.dk__chat_row_start_new_chat, parent, false);
                // Clicks on the start-new-chat button go straight to the activity, which must
                // therefore act as the click listener.
                view.findViewById(R.id.dk__chat_start_new_chat).setOnClickListener(activity);
                return new StartChatViewHolder(activity, view);
            case VIEW_USELESS:
                // Hidden filler rows still get a holder, so item positions keep matching the list.
                view = new View(activity);
                view.setVisibility(View.GONE);
                return new BaseChatHolder(activity, view);
            case VIEW_TICKET_CREATE:
                view = inflater.inflate(R.layout.dk__chat_row_ticket_create_message, parent, false);
                return new SentTextHolder(activity, view);
            case VIEW_STATUS_CLOSED:
                view = new View(activity);
                return new HiddenMessageHolder(activity, view);
        }

        return null;
    }

    public void bindHolder(BaseChatHolder holder, int position) {
        if (holder == null) {
            return;
        }

        Event item = getItem(position);
        // Only the final row is passed true. With 5 items, only position 4 gets it.
        boolean isLatest = position == getItemCount() - 1;
        holder.bind(item, isLatest);
    }

    public void setItems(List<Event> items) {
        // Takes the given list as the backing store, redraws every row, then jumps without
        // animation to the newest row.
        this.items = items;
        notifyDataSetChanged();
        recyclerView.scrollToPosition(getItemCount()-1);
    }
    public void updateItem(Event item){
        // The incoming event replaces the stored one with the same id at the same index, so only
        // that row is redrawn. Events that are not found are ignored.
        final int indexOfItem = indexOf(item);
        if(indexOfItem != -1){
            items.remove(indexOfItem);
            items.add(indexOfItem, item);
            notifyItemChanged(indexOfItem);
        }
    }
    public void removeItem(Event item) {
        // Unknown events are ignored. A match is removed and only its row is animated out.
        final int indexOfItem = indexOf(item);
        if(indexOfItem != -1){
            items.remove(indexOfItem);
            notifyItemRemoved(indexOfItem);
        }
    }
    /**
     * Null and empty inputs do nothing.
     */
    public void appendItems(List<Event> addedItems) {
        if (addedItems == null) return;
        if (addedItems.isEmpty()) return;
        int oldCount = items.size();
        for (Event item : addedItems) {
            // The current last item is re-read for every incoming event. If it is a closed
            // status, it is removed before the incoming event is appended, so only a trailing
            // close stays visible. Example: [...msg, closed] + [a, b] → [...msg, a, b].
            if (!items.isEmpty()) {
                Event lastItem = items.get(items.size() - 1);
                if (lastItem.getType().equals("change_status") && lastItem.getStatus().equals("closed")) {
                    items.remove(lastItem);
                }
            }
            items.add(item);
        }
        notifyDataSetChanged();
        // Scrolls smoothly only when the list grew or shrank, and otherwise jumps. Example: [m,
        // closed] plus [x] gives [m, x], still two items, so it jumps straight to position 1.
        if(items.size() != oldCount)
            recyclerView.smoothScrollToPosition(getItemCount() - 1);
            else
            recyclerView.scrollToPosition(getItemCount()-1);

    }

}
