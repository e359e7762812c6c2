package GarnoTec;

import java.util.Map;
import java.util.TreeMap;

/**
 * Named settings whose names ignore case, such as the connection properties.
 */
public class Settings {

    private final TreeMap<String, String> values = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public String get(String name) {
        return values.get(name);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }

    /**
     * The value as a number, or the default when it is not set.
     */
    public int getInt(String name, int defaultValue) {
        String value = get(name);
        return TextUtil.isNullOrEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
    }

    public void setAll(Map<?, ?> source) {
        for (Map.Entry<?, ?> entry : source.entrySet()) {
            set(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
        }
    }
}
