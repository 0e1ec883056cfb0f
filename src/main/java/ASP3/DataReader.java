package ASP3;

import java.util.Random;

final class DataReader {
    // 2048 entries a full turn, scaled to 4096.
    static final int[] sinTable = new int[2048];
    private static final Random random = new Random();

    static {
        for (int i = 0; i < 2048; i++) {
            sinTable[i] = (int) Math.floor(4096.0 * Math.sin(Math.PI * i / 1024.0) + 0.5);
        }
    }

    // Returns a value in [min, max).
    static final int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
