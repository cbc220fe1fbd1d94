package lannotro.tagmanager.sdk.request;

import java.util.List;

/**
 * Turns a JSON text into values of type T.
 */
public interface JsonParser<T> {
	List<T> parseArray(String json) throws Exception;

	T parse(String json) throws Exception;
}
