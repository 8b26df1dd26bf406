package lannotro.tagmanager.sdk.util.misc;

import lannotro.tagmanager.sdk.exception.MissingRequiredParamsException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParamsJson {
    private JSONObject json = new JSONObject();

    /**
     * True until at least one value has passed isValid().
     */
    public boolean isEmpty() {
        return json.length() == 0;
    }

    /**
     * Convenient method to put the key-value pair into the JSON parameters if the value is valid.
     * 
     * @param key
     * @param value
     */
    public void put(String key, Object value) throws JSONException {
        // Invalid values are dropped silently. A valid value replaces any earlier value under the
        // same key.
        if (isValid(value)) {
            json.put(key, value);
        }
    }

    /**
     * Convenient method to put the key-value pair into the JSON parameters; throws if the value is not valid.
     * 
     * @param key
     * @param value
     */
    public void putRequired(String key, Object value) throws MissingRequiredParamsException, JSONException {
        // The exception carries the key, so the caller can report which parameter was missing.
        if (!isValid(value)) {
            throw new MissingRequiredParamsException(key);
        }
        json.put(key, value);
    }

    /**
     * check if the values to be set are valid or not;
     * 
     * @param value
     * @return
     */
    public abstract boolean isValid(Object value);

    /**
     * Returns the live object, not a copy, so caller changes affect these parameters.
     */
    public JSONObject getJsonObject() {
        return json;
    }
}
