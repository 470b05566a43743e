/*
 * Wraps one shared java.util.Random; reseed must run before nextInt, which returns 0 to modulo-1.
 */
package unnamed;

import java.util.Random;

public final class RandomSource {
    private static Random random;

    public static final void reseed() {
        random = new Random();
    }

    public static final int nextInt(int modulo) {
        return random.nextInt(modulo);
    }
}
