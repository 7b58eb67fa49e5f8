package cz.ralsato.conftool.iptools;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * JSONObject whose keys keep their insertion order, also when parsed from text, so that a packet
 * is written head before body.
 */
public class LinkedJSONObject extends JSONObject {

    private static final Field MAP;

    static {
        try {
            MAP = JSONObject.class.getDeclaredField("map");
            MAP.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public LinkedJSONObject() {
        super();
    }

    public LinkedJSONObject(String source) {
        super(source);
    }

    /**
     * Every put, including those the parser makes, goes through here; the first one swaps the
     * parent's hash map for a linked one.
     */
    @Override
    public JSONObject put(String key, Object value) {
        try {
            Map<?, ?> map = (Map<?, ?>) MAP.get(this);
            if (!(map instanceof LinkedHashMap)) {
                MAP.set(this, new LinkedHashMap<>(map));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return super.put(key, value);
    }
}
