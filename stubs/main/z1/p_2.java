// Stand-in for Flutter's method-call result: each call is answered once through it.
package z1;

public interface p_2 {

    void success(Object result);

    void notImplemented();
}
