package GarnoTec;

import java.util.HashMap;

/**
 * State kept in a query context across the pages of one query.
 */
final class ContextState {

    private ContextState() {
    }

    /**
     * The state map of the context, created on first use.
     */
    @SuppressWarnings("unchecked")
    public static HashMap<String, Object> of(QueryContext context) {
        HashMap<String, Object> state = (HashMap<String, Object>) context.get("state");
        if (state == null) {
            state = new HashMap<String, Object>();
            context.set("state", state);
        }
        return state;
    }

    public static Object get(HashMap<String, Object> state, String key) {
        return state.get(key);
    }

    public static void put(HashMap<String, Object> state, String key, Object value) {
        state.put(key, value);
    }
}
