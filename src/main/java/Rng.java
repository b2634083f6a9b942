import java.util.Random;

/**
 * The game's one shared random generator, with an integer vector length beside it.
 */
public class Rng {
   private static final Random random = new Random();

   /** A random int over the whole range, negative values included. */
   public static int next() {
      return random.nextInt();
   }

   /** A random int from 0 to n - 1. */
   public static int nextInt(int n) {
      return random.nextInt(n);
   }

   /** The length of the vector (x, z), rounded down. */
   public static int hypot(int x, int z) {
      return (int)Math.sqrt((double)x * x + (double)z * z);
   }
}
