/*
 * Keeps one websocket open to a support ticket, driven by ticket ids put on its own delayed queue.
 * connect clears the idle flag and enqueues an id; loop, running on whatever thread runs this
 * queue, polls the ticket, checks the cached has_tickets flag, fetches the chat endpoint and opens
 * the socket with a listener. Incoming frames are saved to the EventStore by handleMessage;
 * outgoing messages and status changes are saved with status 0 before sending. A 15 s ping timer
 * disconnects after too many unanswered pings, and the disconnect handler can schedule a resume.
 * lock guards ticketId, socket and pingTask between the loop thread and the socket callbacks.
 */
package altenor.obfuscated.async;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import altenor.obfuscated.core.Sdk;
import altenor.obfuscated.model.Event;
import altenor.obfuscated.prefs.AppCache;
import altenor.obfuscated.storage.EventStore;
import altenor.obfuscated.ticket.AttachmentTask;
import altenor.obfuscated.ticket.ChatEndpointTask;
import altenor.obfuscated.ticket.TicketPollTask;
import altenor.obfuscated.util.DeviceInfo;
import altenor.obfuscated.util.Logger;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes ticket ids from the queue and keeps a websocket open to the current ticket.
 */
public class TicketConnection extends WorkerQueue<String> {

	private final Context context;
	private final EventStore store;
	private final Object lock;
	private final Timer timer;
	/**
	 * Id of the socket now open or being opened, null when there is none; the loop skips queued
	 * ids equal to it.
	 */
	private String ticketId;
	/**
	 * Set only after a successful connect; resume re-enqueues it.
	 */
	private String lastTicketId;
	private TimerTask pingTask;
	private WebSocket socket;

	/**
	 * pingSent counts the pings since the last connect, and any pong sets pongReceived to it, so
	 * the difference is the number of unanswered pings.
	 */
	private volatile long pingSent;
	private volatile long pongReceived;
	private volatile boolean paused;
	/**
	 * True until connect and again after finish; while idle, pause, resume and the automatic
	 * reconnect do nothing.
	 */
	private volatile boolean idle;
	private boolean staffAvailable;
	private volatile boolean reconnect;
	private volatile boolean backgrounded;

	public TicketConnection(Context context, boolean reconnect) {
		super(context);
		this.context = context;
		this.store = new EventStore(context);
		this.lock = new Object();
		this.timer = new Timer("ping_timer");
		this.pingSent = 0;
		this.pongReceived = 0;
		this.paused = false;
		this.idle = true;
		this.staffAvailable = false;
		this.reconnect = reconnect;
		// Starts backgrounded, so resume does nothing until setBackgrounded(false) is called.
		this.backgrounded = true;
	}

	private void handleMessage(JSONObject message) throws JSONException {
		String type = message.getString("type");
		switch (type) {
		case "message":
			// Saved with 1 when there is no staff_id, and otherwise with 3 or 2 depending on
			// staffAvailable.
			int status = 1;
			if (message.has("staff_id")) {
				status = this.staffAvailable ? 3 : 2;
			}
			store.saveEvent(message, status, null);
			break;

		case "pong":
			// Pongs carry no sequence number, so any pong clears every outstanding ping: pingSent
			// 3 with pongReceived 1 becomes 3 and 3.
			this.pongReceived = this.pingSent;
			Logger.log(String.format(Locale.US, "pong received, ping seq=%d, pong seq=%d", this.pingSent, this.pongReceived));
			break;

		case "hello":
			break;

		case "change_status":
			// Saved with 1 when reply_to is present, otherwise with 2 if staff is unavailable and
			// 3 if it is available.
			int messageStatus = 3;
			if (message.has("reply_to")) {
				messageStatus = 1;
			} else if (!this.staffAvailable) {
				messageStatus = 2;
			}
			store.saveEvent(message, messageStatus, null);
			if ("confirmed".equals(message.getString("status"))) {
				// A confirmed status makes the connection idle before it disconnects, so no
				// reconnect follows.
				finish();
			}
			break;

		case "attachment":
			int attachmentStatus = 1;
			if (message.has("staff_id")) {
				attachmentStatus = this.staffAvailable ? 3 : 2;
			}
			store.saveEvent(message, attachmentStatus, null);
			break;
		}
	}

	private void sendStatus(String status) {
		try {
			JSONObject json = new JSONObject()
					.put("type", "change_status")
					.put("ticket_id", Sdk.userInfo)
					.put("status", status)
					.put("timestamp", DeviceInfo.getCurrentTimeSeconds());

			// Stored with status 0 even when there is no socket; the row id becomes the message
			// id.
			long rowId = store.saveEvent(json, 0, null);
			json.put("id", rowId);

			if (socket != null) {
				socket.sendText(json.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void loop() {
		while (true) {

			try {
				// Blocks until the next queued id's delay has passed.
				final String ticketId = take();
				if (ticketId == null) {
					Logger.log("ticket_id is null, ignore");
					continue;
				}

				synchronized (this.lock) {
					if (ticketId.equals(this.ticketId)) {
						Logger.log("already connected, ignore ticketId: " + ticketId);
						continue;
					} else if (this.socket != null) {
						Logger.log("new ticket: " + ticketId + " comming, this should never happen!!!");
						socket.disconnect();
						enqueue(ticketId, 1000);
						continue;
					}
				}
				Logger.log("connect to " + ticketId);
				try {
					// has_tickets is read from the cache after the poll; when it is false the
					// connection goes idle and no socket is opened.
					new TicketPollTask(ticketId, this.context).pollTicket();

					boolean hasTickets = AppCache.getInstance().getBoolean("has_tickets");
					if (!hasTickets) {
						finish();
						continue;
					}

					String url = new ChatEndpointTask().fetchChatEndpoint();
					boolean connected = false;
					if (url != null) {
						// Checked again after the endpoint fetch, before any socket is created.
						hasTickets = AppCache.getInstance().getBoolean("has_tickets");
						if (hasTickets) {
							store.clearPending();

							// Uses a 10 s connection timeout.
							socket = new WebSocketFactory()
									.setConnectionTimeout(10000)
									.createSocket(url, 10000);
							// Set before connect, outside the lock, so ids queued during the
							// handshake that match it are skipped.
							this.ticketId = ticketId;
							socket.addListener(new WebSocketAdapter() {
								@Override
								public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) {
									Logger.log("websocket exception: " + cause);
								}

								@Override
								public void onCloseFrame(WebSocket websocket, WebSocketFrame clientCloseFrame) throws Exception {
									super.onCloseFrame(websocket, clientCloseFrame);
								}

								@Override
								public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
									Logger.log("outgoing message: " + frame.getPayloadText());
									super.onFrameSent(websocket, frame);
								}

								@Override
								public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
									Logger.log("websocket disconnected");

									synchronized (lock) {
										TicketConnection.this.ticketId = null;
										TicketConnection.this.socket = null;

										if (TicketConnection.this.pingTask != null) {
											TicketConnection.this.pingTask.cancel();
										}
										TicketConnection.this.pingTask = null;
									}

									// Reconnects only if the connection is active, reconnect is
									// enabled and the app is in the foreground; resume then runs
									// on the main looper after 5 s.
									if (!TicketConnection.this.idle && TicketConnection.this.reconnect &&
											!TicketConnection.this.backgrounded) {
										new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
											@Override
											public void run() {
												TicketConnection.this.resume();
											}
										}, 5000);
									}
								}

								@Override
								public void onTextMessage(WebSocket websocket, String text) throws JSONException {
									Logger.log("incoming message: " + text);
									handleMessage(new JSONObject(text));
								}

								@Override
								public void onConnected(WebSocket ws, Map<String, java.util.List<String>> headers) throws JSONException {
									synchronized (lock) {
										TicketConnection.this.lastTicketId = ticketId;

                                        Intent intent = new Intent();
                                        intent.setAction("connectSuccessful");
                                        TicketConnection.this.context.sendBroadcast(intent);

										// The null check keeps a second timer task from being
										// scheduled; the first ping goes out 15 s after connect,
										// then one every 15 s.
										if (TicketConnection.this.pingTask == null) {
											TicketConnection.this.pingTask = new TimerTask() {
												@Override
												public void run() {
													TicketConnection.this.sendPing();
												}
											};
											TicketConnection.this.pingSent = 0;
											TicketConnection.this.pongReceived = 0;
											TicketConnection.this.timer.scheduleAtFixedRate(TicketConnection.this.pingTask, 15000, 15000);
										}
									}
									// The server's hello reply is ignored by handleMessage.
									ws.sendText(new JSONObject().put("id", 0).put("type", "hello").toString());
								}
							});
							// Blocks the loop thread until the socket opens; a failure throws into
							// the catch below.
							socket.connect();

							connected = true;
						}
					}
					// Reached when the endpoint is null or has_tickets turned false, and both make
					// the connection idle.
					if (!connected) {
						finish();
					}
				} catch (Exception e) {
					// Closes any open socket and clears socket and ticketId so a later id can
					// connect; idle is left unchanged.
					e.printStackTrace();
					if (socket != null && socket.isOpen()) {
						socket.disconnect();
					}
					socket = null;
					this.ticketId = null;
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	/**
	 * Message events are passed to store.takeEvent and then re-sent through sendMessage, which
	 * saves them as a new row; attachment events go to handleAttachment, and other types are
	 * ignored.
	 */
	public void dispatchById(long eventId){
        Event event = this.store.loadEvent(eventId);
        String type = event.getType().toString();

        if ("message".equals(type)){
            this.store.takeEvent(eventId);
            String text = event.getText();
            this.sendMessage(text, event.getJson().optString("ticket_id"));
        } else if ("attachment".equals(type)){
            handleAttachment(event);
        }
    }

    /**
     * Uploads on a worker Job, using the ticket_id from the event's JSON; if that key cannot be
     * read, the exception is printed and nothing is sent.
     */
    public void handleAttachment(final Event event){
	    if (event == null){
	        return;
        }

        try {
            final String attachmentTicketId = event.getJson().getString("ticket_id");
            Job.of(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AttachmentTask(event, attachmentTicketId).send();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

	public void connect(String ticketId) {
		if (ticketId == null) {
			return;
		}
		// Cleared before enqueueing so pause, resume and the reconnect path act on this
		// connection.
		this.idle = false;
		enqueue(ticketId, 0);
	}

	public void setStaffAvailable(boolean available) {
		this.staffAvailable = available;
	}

	public void sendPing() {

		// Disconnects when more than 5 pings are unanswered: with no pongs, ticks 1 to 6 send
		// pings and tick 7 sees 6 - 0 > 5, about 105 s after connect.
		if (this.pingSent - this.pongReceived > 5) {
			Logger.log(String.format(Locale.US, "disconnecting due to reached max unreceived msgs of %d", 5));
			disconnect();
			return;
		}

		try {
			JSONObject json = new JSONObject()
					.put("type", "ping")
					.put("ticket_id", ticketId)
					.put("timestamp", DeviceInfo.getCurrentTimeSeconds());
			if (socket != null) {
				socket.sendText(json.toString());
			}
			// Counted even when there is no socket to send on.
			this.pingSent += 1;
			Logger.log(String.format(Locale.US, "ping sent, ping seq=%d, pong seq=%d", this.pingSent, this.pongReceived));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void acknowledge(long eventId) {
		store.takeEvent(eventId);
	}

	public void sendMessage(String text) {
		String messageTicketId = Sdk.userInfo;
		if (messageTicketId == null) {
			// The chat opened from the stored ticket flag before a sync named the ticket: the
			// message goes under the ticket of the stored events.
			List<Event> events = store.getEvents();
			// org.json's optString gives an empty string when the newest event has no ticket_id.
			messageTicketId = events.isEmpty() ? null : events.get(events.size() - 1).getJson().optString("ticket_id");
		}
		sendMessage(text, messageTicketId);
	}

	private void sendMessage(String text, String messageTicketId) {
		try {
			JSONObject json = new JSONObject()
					.put("type", "message")
					.put("ticket_id", messageTicketId)
					.put("text", text)
					.put("timestamp", DeviceInfo.getCurrentTimeSeconds());

			// The row exists before sending, so the text is kept even with no socket; 15 s later a
			// worker job calls markEventFailed on that row.
			final long rowId = store.saveEvent(json, 0, null);
			json.put("id", rowId);

			if (socket != null) {
				socket.sendText(json.toString());
			}

			Job.of(new Runnable() {
				@Override
				public void run() {
					TicketConnection.this.store.markEventFailed(rowId);
				}
			}).setDelay(15000).start();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * false pauses, which disconnects, and the reconnect path then skips because reconnect is
	 * false; true resumes.
	 */
	public void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
		if (!reconnect) {
			pause();
		} else {
			resume();
		}
	}

	public String getLastTicketId() {
		return this.lastTicketId;
	}

	/**
	 * Moving to the background disconnects; returning to the foreground re-enqueues the last
	 * ticket.
	 */
	public void setBackgrounded(boolean backgrounded) {
		this.backgrounded = backgrounded;
		if (backgrounded) {
			pause();
		} else {
			resume();
		}
	}

	public void confirm() {
		sendStatus("confirmed");
	}

	public void waitForUser() {
		sendStatus("waiting_for_user");
	}

	public boolean isConnected() {
		// Reads the field once so the null check and isOpen act on the same socket.
		WebSocket socket = this.socket;
		return socket != null && socket.isOpen();
	}

	public void disconnect() {
		if (isConnected()) {
			socket.disconnect();
		}
	}

	public void pause() {
		if (this.idle) {
			return;
		}
		this.paused = true;
		disconnect();
	}

	public void resume() {
		// Requires an active connection, reconnect enabled and the foreground; the loop ignores
		// the re-enqueued id if that ticket is already connected.
		if (this.idle || !this.reconnect || this.backgrounded) {
			return;
		}
		this.paused = false;
		if (this.lastTicketId != null) {
			enqueue(this.lastTicketId, 0);
		}
	}

	public void finish() {
		// Set before disconnecting so onDisconnected sees idle and schedules no resume.
		this.idle = true;
		disconnect();
	}
}
