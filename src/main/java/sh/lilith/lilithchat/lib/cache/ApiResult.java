/*
 * Plain mutable holder of one API reply: code, message and JSON body.
 */
package sh.lilith.lilithchat.lib.cache;

import org.json.JSONObject;

/** A server answer: its error code (0 is success), message and data. */
public class ApiResult {
    public int errCode;
    public String errMsg;
    public JSONObject body;
}
