/*
 * Tracks outgoing actions by sequence number until a response, a failure report or a timeout
 * settles them. send hands the action to the ActionSender; once it reports a seq, the action is
 * stored in pendingActions, its timer starts through setSeq and execute runs. dispatchResponse and
 * onActionFailed take the action out by seq, and a daemon thread polls every second for expired
 * ones; whichever removes it first is the only one to call its callbacks. Every access to
 * pendingActions is synchronized on the instance.
 */
package sh.lilith.lilithchat.common.task;

import android.os.SystemClock;
import android.util.SparseArray;

import org.json.JSONObject;

import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.lib.executor.ThreadHelper;
import sh.lilith.lilithchat.lib.log.Logger;

/**
 * Actions' manager.
 */
public class ActionManager extends Thread {
    /**
     * If never set, send drops every action without notice.
     */
    private ActionSender sender;

    public interface SeqCallback {
        void onSeqFetched(int seq);
    }

    public interface ActionSender {
        void send(TimedAction action, SeqCallback callback);
    }

    private boolean running;

    private static ActionManager instance;

    /**
     * Keyed by seq; an entry leaves through a response, a failure, expiry or cancelByActionId.
     */
    private SparseArray<TimedAction> pendingActions = new SparseArray<TimedAction>(50);

    /**
     * Lazy singleton; the first call also starts the polling thread.
     */
    public static ActionManager getInstance() {
        if (instance == null) {
            synchronized (ActionManager.class) {
                if (instance == null) {
                    instance = new ActionManager();
                }
            }
        }
        return instance;
    }

    ActionManager() {
        setName("ActionManagerThread");
        start();
    }

    public void setSender(ActionSender sender) {
        this.sender = sender;
    }

    /**
     * Daemon, so the thread never keeps the process alive; running is set before super.start so
     * the loop does not exit at once.
     */
    @Override
    public void start() {
        running = true;
        setDaemon(true);
        setPriority(Thread.MIN_PRIORITY);
        super.start();
    }

    @Override
    public void run() {
        // Expiry is checked once a second, so an action with a 5000 ms timeout fires between about
        // 5 and 6 seconds after setSeq. Removing in place steps i and size back so the next entry
        // is not skipped. Expired actions get onStart, onPrepare and onEnd on the main thread;
        // RetryAction uses onPrepare to send itself again.
        while (running) {
            SystemClock.sleep(1000);
            synchronized (ActionManager.this) {
                int size = pendingActions.size();
                for (int i = 0; i < size; i++) {
                    final TimedAction action = pendingActions.valueAt(i);
                    if (action != null && action.isExpired()) {
                        pendingActions.removeAt(i);
                        i--;
                        size--;

                        ThreadHelper.postOnMain(new Runnable() {

                            @Override
                            public void run() {
                                action.onStart();
                                action.onPrepare();
                                action.onEnd();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Drops every pending action with that id without calling any of its callbacks.
     */
    public synchronized void cancelByActionId(int action) {
        for (int i = 0; i < pendingActions.size(); i++) {
            TimedAction t = pendingActions.valueAt(i);
            if (t != null && t.getActionId() == action) {
                pendingActions.removeAt(i);
                i--;
            }
        }
    }

    public void dispatchResponse(JSONObject msg) {
        // SEQ 0, which is also what optInt returns when SEQ is missing, marks a server-pushed
        // command for ChatMessageBroker. Otherwise a seq with no pending action, already expired
        // or cancelled, is ignored. Success callbacks run on an executor thread, and onEnd runs
        // even if onSuccess throws.
        int seq = msg.optInt("SEQ");
        final JSONObject data = msg.optJSONObject("DATA");
        if (seq == 0) {
            int actionId = msg.optInt("ACTIONID");
            ChatMessageBroker.getInstance().handleCommand(actionId, data);
        } else {
            final TimedAction action;
            synchronized (ActionManager.this) {
                action = pendingActions.get(seq);
                pendingActions.remove(seq);
            }
            if (action != null) {
                ThreadHelper.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            action.onStart();
                            action.onSuccess(data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            action.onEnd();
                        }
                    }
                });
            }
        }
    }

    public static void logSeq(int errorCode) {
    }

    /**
     * Callbacks run on the main thread, unlike those of dispatchResponse.
     */
    public void onActionFailed(int seq, final int errorCode, final String message) {
        logSeq(errorCode);
        final TimedAction action;
        synchronized (ActionManager.this) {
            action = pendingActions.get(seq);
            pendingActions.remove(seq);
        }

        if (action != null) {
            ThreadHelper.postOnMain(new Runnable() {
                @Override
                public void run() {
                    action.onStart();
                    action.onError(errorCode, message);
                    action.onEnd();
                }
            });
        }
    }

    /**
     * Each send, including a retry, gets a new seq from the sender; putting under an existing seq
     * replaces that entry. If execute throws, the action is removed again and onException receives
     * the exception.
     */
    public void send(final TimedAction action) {
        if (action == null) {
            return;
        }

        if (sender != null) {
            sender.send(action, new SeqCallback() {
                @Override
                public void onSeqFetched(int seq) {
                    Logger.log("seq %d fetched for action %d", seq, action.getActionId());
                    synchronized (ActionManager.this) {

                        pendingActions.put(seq, action);
                        action.setSeq(seq);

                        try {
                            action.execute();
                        } catch (Exception e) {
                            pendingActions.remove(seq);
                            action.onException(e);
                        }
                    }
                }
            });
        }
    }
}
