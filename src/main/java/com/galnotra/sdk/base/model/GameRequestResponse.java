/*
 * Turns one backend JSON page of game requests into a Serializable list of strings, one per array
 * entry, so it can travel in a Bundle; a missing or non-array "requests" key gives an empty list.
 */
package com.galnotra.sdk.base.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One page of Facebook game requests as the backend returns it ("requests", each kept as its JSON
 * text), handed to the game in a Bundle under "GameRequestResponse".
 */
public class GameRequestResponse implements Serializable {

    /**
     * Each entry is stored as its JSON text, e.g. an object becomes its serialized form; the list
     * follows the array's order.
     */
    private final ArrayList<String> requests = new ArrayList<>();

    /**
     * A null data object gives an empty page.
     */
    public static GameRequestResponse parse(JSONObject data) {
        GameRequestResponse response = new GameRequestResponse();
        if (data != null) {
            JSONArray array = data.optJSONArray("requests");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    Object item = array.opt(i);
                    // Null entries are skipped, so the list can be shorter than the array.
                    if (item != null) {
                        response.requests.add(String.valueOf(item));
                    }
                }
            }
        }
        return response;
    }

    /**
     * Returns the live list, so a caller's changes show up in this object.
     */
    public ArrayList<String> getRequests() {
        return requests;
    }

    @Override
    public String toString() {
        return "GameRequestResponse{requests=" + requests + "}";
    }
}
