/*
 * String-keyed holder of values that a controller puts in configureHost and reads back in onLoaded
 * with a checked cast.
 */
package talnonix.flashcard;

import java.util.HashMap;
import java.util.Map;

public class ParamBag {

    private Map<String, Object> values = new HashMap<>();

    ParamBag() {

    }

    public void put(String key, Object value) {
        values.put(key, value);
    }


    public <T> T get(String key, Class<T> clazz) {
        Object value = values.get(key);
        return clazz.cast(value);
    }

}
