/*
 * An Event subtype that EventFactory creates for rows whose type is "change_status".
 */
package altenor.obfuscated.model;

import org.json.JSONObject;

/**
 * A ticket status change ("confirmed", "waiting_for_user", "closed").
 */
public class ChangeStatusEvent extends Event {

    public ChangeStatusEvent(long id, int status, JSONObject json) {
        super(id, status, json);
    }
}
