/*
 * Holds the parsed reply of the tag server and builds it from JSON. The nested Parser is the only
 * code that creates an instance. It reads the optional jsonrpc and id fields and, under result,
 * the qualified events, batch interval, event expiry and actions, writing the private fields
 * directly. The getters hand out copies of the event map and action list, so callers cannot change
 * a parsed response. Missing keys leave fields at their defaults: null strings, zero longs and
 * empty collections.
 */
package lannotro.tagmanager.sdk.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Encapsulates the necessary information contained in Tag server response.
 * </p>
 */
public final class SyncEventResponse {
    /**
     * Key names used in the server's JSON. The constructor throws, so the class serves only as a
     * holder for these constants.
     */
    final class JsonKeyword {
        public static final String JSON_RPC = "jsonrpc";
        public static final String ID = "id";
        public static final String RESULT = "result";
        public static final String QUALIFIED_EVENTS = "qualifiedEvents";
        public static final String EVENT_NAME = "eventName";
        public static final String IGNORE_BATCH = "ignoreBatch";
        public static final String BATCH_INTERVAL = "batchInterval";
        public static final String EXPIRE_EVENTS = "expireEvents";
        public static final String ACTIONS = "actions";
        public static final String ACTION_NAME = "actionName";
        public static final String ACTION_DATA = "actionData";

        private JsonKeyword() {
            super();
            throw new AssertionError("JsonKeyword can't be instantiated!");
        }
    }

    private String jsonRpc;
    private String id;
    private Map<String, Boolean> qualifiedEvents = new HashMap<String, Boolean>();
    private Collection<EventAction> actions = new ArrayList<EventAction>();
    private long batchInterval;
    /**
     * Absolute time in milliseconds since the epoch, computed at parse time, not the relative
     * value the server sent.
     */
    private long expireEvents;
    /**
     * True when the result contains the qualifiedEvents key, even if its array is empty.
     */
    private boolean hasQualifiedEvent = false;

    private SyncEventResponse() {
        // prevent public access to the constructor
        super();
    }

    /**
     * <p>
     * Parser for Sync Event Response.
     * </p>
     */
    public static class Parser implements JsonParser<SyncEventResponse> {
        /*
         * Sample Tag Server Response:
         * { "jsonrpc": "2.0",
         *   "id": "123456",
         *   "result": {
         *      "qualifiedEvents": [{
         *          "eventName": "foo",
         *          "ignoreBatch": true
         *      }, {
         *          "eventName": "bar",
         *          "ignoreBatch": false
         *      }],
         *      "batchInterval": 36000,
         *      "expireEvents": 17280000,
         *      "actions": [{
         *          "actionName": "setCookie",
         *          "actionData": {
         *              "name": "foo",
         *              "value": "foozzzz",
         *              "path": "/"
         *          }
         *        }]
         *    }
         * }
         */

        @Override
        public SyncEventResponse parse(String jsonString) throws JSONException {
            return parse(new JSONObject(jsonString));
        }

        public SyncEventResponse parse(JSONObject json) throws JSONException {
            SyncEventResponse response = new SyncEventResponse();

            if (json.has(JsonKeyword.JSON_RPC)) {
                response.jsonRpc = json.getString(JsonKeyword.JSON_RPC);
            }

            if (json.has(JsonKeyword.ID)) {
                response.id = json.getString(JsonKeyword.ID);
            }

            if (json.has(JsonKeyword.RESULT)) {
                JSONObject result = json.getJSONObject(JsonKeyword.RESULT);

                if (result.has(JsonKeyword.QUALIFIED_EVENTS)) {
                    // This is set as soon as the key exists, so an empty array still sends this
                    // response to the controller instead of to action processing.
                    response.hasQualifiedEvent = true;

                    JSONArray eventJsonArray = result.getJSONArray(JsonKeyword.QUALIFIED_EVENTS);

                    // loop in the backward order
                    for (int i = eventJsonArray.length() - 1; i >= 0; i -= 1) {
                        JSONObject o = eventJsonArray.getJSONObject(i);

                        // Because the loop runs from the end, the entry nearest the start of the
                        // array is put last and wins for a repeated eventName: [foo:true,
                        // foo:false] leaves foo=true. A missing eventName or ignoreBatch makes
                        // getString or getBoolean throw JSONException, which aborts the whole
                        // parse.
                        response.qualifiedEvents.put(
                                o.getString(JsonKeyword.EVENT_NAME),
                                o.getBoolean(JsonKeyword.IGNORE_BATCH)
                        );
                    }
                }

                if (result.has(JsonKeyword.BATCH_INTERVAL)) {
                    // Stored as received, with no unit conversion.
                    response.batchInterval = result.getLong(JsonKeyword.BATCH_INTERVAL);
                }

                if (result.has(JsonKeyword.EXPIRE_EVENTS)) {
                    long lifeSpan = result.getLong(JsonKeyword.EXPIRE_EVENTS);
                    // Turns the relative lifespan into an expiry instant. With the sample's
                    // 17280000 and a parse at time T, expireEvents becomes T + 17280000 ms.
                    response.expireEvents = (new Date()).getTime() + lifeSpan;
                }

                if (result.has(JsonKeyword.ACTIONS)) {
                    JSONArray array = result.getJSONArray(JsonKeyword.ACTIONS);

                    // loop in the backward order
                    for (int i = array.length() - 1; i >= 0; i -= 1) {
                        JSONObject o = array.getJSONObject(i);

                        // Because of the backward loop, the list holds actions in the reverse of
                        // server order: [a, b, c] becomes [c, b, a], and that is the order in
                        // which processActions runs them. actionData keeps whatever value org.json
                        // returns, such as a JSONObject or a plain value.
                        response.actions.add(new EventAction(
                                o.getString(JsonKeyword.ACTION_NAME),
                                o.get(JsonKeyword.ACTION_DATA)
                        ));
                    }
                }
            }

            return response;
        }

        @Override
        public List<SyncEventResponse> parseArray(String json) throws Exception {
            JSONArray jsonArray = new JSONArray(json);
            List<SyncEventResponse> responses = new ArrayList<SyncEventResponse>();

            // loop in the backward order
            for (int i = jsonArray.length() - 1; i >= 0; i -= 1) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Responses are also collected in reverse array order. One malformed element
                // throws, and no list is returned.
                responses.add(parse(jsonObject));
            }

            return responses;
        }
    }

    public boolean hasQualifiedEvent() {
        return hasQualifiedEvent;
    }

    public String getJsonRpcVersion() {
        return jsonRpc;
    }

    public String getId() {
        return id;
    }

    public ArrayList<EventAction> getActions() {
        // Returns a copy, so changes made by the caller do not reach this response.
        return new ArrayList<EventAction>(actions);
    }

    public HashMap<String, Boolean> getQualifiedEvents() {
        // Also a copy. Keys are event names and values are their ignoreBatch flags.
        return new HashMap<String, Boolean>(qualifiedEvents);
    }

    public long getBatchInterval() {
        return batchInterval;
    }

    public long getExpireEvents() {
        return expireEvents;
    }

    /**
     * <p>
     * Class represent an action.
     * </p>
     */
    public static class EventAction {
        final String actionName;
        /**
         * Raw action payload as parsed. Its type depends on the JSON value.
         */
        final Object actionData;

        public EventAction(String actionName, Object actionData) {
            this.actionName = actionName;
            this.actionData = actionData;
        }

        public String getActionName() {
            return actionName;
        }

        public Object getActionData() {
            return actionData;
        }
    }
}
