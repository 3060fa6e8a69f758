// Stand-in for Flutter's method-call handler, set on a channel.
package z1;

public interface o_2 {

    void a(n_2 call, p_2 result);
}
