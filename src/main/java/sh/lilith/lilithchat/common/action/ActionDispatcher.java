package sh.lilith.lilithchat.common.action;

import sh.lilith.lilithchat.common.task.ActionManager;

/**
 * The name some callers use for the action manager. getInstance gives the one ActionManager, so
 * the sender set here is the one RetryAction resends through; ActionSender and SeqCallback are
 * ActionManager's.
 */
public class ActionDispatcher extends ActionManager {

    private ActionDispatcher() {
    }

    public static ActionManager getInstance() {
        return ActionManager.getInstance();
    }
}
