// Stand-in for Flutter's method call: the method name and the arguments map from the Dart side.
package z1;

import java.util.Map;

public final class n_2 {

    /** The method name. */
    public final String a;
    private final Map<String, Object> arguments;

    public n_2(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument under this key, or null when absent. */
    @SuppressWarnings("unchecked")
    public <T> T a(String key) {
        return arguments == null ? null : (T) arguments.get(key);
    }
}
