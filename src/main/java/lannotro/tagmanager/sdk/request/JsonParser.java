/*
 * Contract for turning a JSON string into one object, or a JSON array into a list.
 */
package lannotro.tagmanager.sdk.request;

import java.util.List;

public interface JsonParser<T> {
    T parse(String json) throws Exception;
    List<T> parseArray(String json) throws Exception;
}
