/*
 * Runs the chat screen for the user's ticket. onCreate builds the list, the input and the store.
 * Only between onResume and onPause does the screen listen to the event store and let the chat
 * session notify, so while it is hidden no events reach the adapter, and onResume reloads the
 * whole list instead. Text goes straight to the chat session, while a picked image is handed to a
 * background job. Apart from the reloads in onResume and on a ticket status change, the list
 * changes only through the store callbacks.
 */
package com.teldevo.support.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teldevo.support.R;

import altenor.obfuscated.async.Job;
import altenor.obfuscated.chat.ChatAdapter;
import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.dialog.RetryDialogFragment;
import altenor.obfuscated.model.Event;
import altenor.obfuscated.session.ChatSession;
import altenor.obfuscated.storage.EventStore;
import altenor.obfuscated.ticket.AttachmentTask;

import java.util.List;

/**
 * The live chat of the user's ticket: lists the stored events, sends messages and images through
 * the chat session, and keeps the list in step with the event store while on screen.
 */
public class ChatActivity extends SupportActivity implements View.OnClickListener, EventStore.EventListener {
    public static void startChatActivity(Activity activity) {
        Intent intent = new Intent(activity, ChatActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing chat screen forward and closes the screens
        // above it, rather than stacking a second chat.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private EventStore store;
    private ChatAdapter adapter;
    private EditText messageInput;

    @Override
    protected boolean shouldShowChatAction() {
        return false;
    }

    @Override
    protected boolean shouldShowSubmitAction() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dk__activity_chat);
        setupToolbar();
        RecyclerView chatList = findViewById(R.id.dk__chat_recycler_view);
        chatList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ChatAdapter(this, chatList);
        chatList.setAdapter(adapter);
        messageInput = findViewById(R.id.dk__chat_input);
        findViewById(R.id.dk__chat_send).setOnClickListener(this);
        findViewById(R.id.dk__chat_add_image).setOnClickListener(this);
        store = new EventStore(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeListener in onPause, so the store never calls into a paused screen.
        store.addListener(this);
        // Staff messages count as read while the chat is on screen.
        ChatSession.getInstance().setNotifyEnabled(true);
        if (Sdk.userInfo != null) {
            store.markTicketFailed(Sdk.userInfo);
        }
        // Replaces the list wholesale, picking up whatever changed while the screen was paused.
        adapter.setItems(store.getEvents());
    }

    @Override
    protected void onPause() {
        store.removeListener(this);
        ChatSession.getInstance().setNotifyEnabled(false);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dk__chat_send) {
            // Trimmed first, so a message of only spaces is ignored and leading or trailing blanks
            // are not sent.
            String text = messageInput.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            ChatSession.getInstance().sendMessage(text);
            // Cleared only after the message has been handed to the session.
            messageInput.setText("");
        } else if (id == R.id.dk__chat_add_image) {
            Intent pickImageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // 101 is the request code onActivityResult checks to recognise this pick.
            startActivityForResult(pickImageIntent, 101);
        } else if (id == R.id.dk__chat_start_new_chat) {
            TicketActivity.startTicketActivity(this);
            // Finishing keeps the old chat from staying under the new ticket screen.
            finish();
        } else if (id == R.id.dk__icon_send_failed) {
            // The failed icon carries the id of its message.
            RetryDialogFragment.newInstance((Long) v.getTag()).show(getSupportFragmentManager(), ChatActivity.class.getSimpleName());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or one without data, sends nothing.
        if (requestCode == 101 && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getData();
            // Saves the image row, then uploads it, off the main thread.
            Job.of(new AttachmentTask(getApplicationContext(), uri, Sdk.userInfo)).start();
        }
    }

    /**
     * Sends the failed message or image again, as a new row.
     */
    public void retryMessage(long id) {
        ChatSession.getInstance().setRetryDelay(id);
    }

    public void deleteMessage(long id) {
        ChatSession.getInstance().setMaxDelay(id);
    }

    @Override
    public void onEventsLoaded(List<Event> events) {
        // Loaded events go after the current rows rather than replacing them.
        adapter.appendItems(events);
    }

    /**
     * The store reports here an event it took out (deleted) or loaded to send again; either way
     * its row leaves the list.
     */
    @Override
    public void onEventAdded(Event event) {
        adapter.removeItem(event);
    }

    @Override
    public void onEventUpdated(Event event) {
        adapter.updateItem(event);
    }

    @Override
    public void onTicketStatusChanged(String ticketId) {
        // The id is not used; the whole list is reloaded from the store.
        adapter.setItems(store.getEvents());
    }
}
