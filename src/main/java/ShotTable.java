/**
 * Automatic balls for computer bowlers, worked out from the rack's pin positions: for each pin,
 * straight balls at five points across it (its centre, 50 and 100 units to either side), each
 * started from the other side of the lane so edge pins are taken crosswise. TourGame adds the
 * bowler's error to the chosen shot.
 */
public final class ShotTable {
   /** Start x and distance of each shot, in Physics lane units. */
   public static final short[] startX = new short[50];
   public static final short[] startZ = new short[50];
   /** Velocity of each shot, lane units per 500 ms as Physics.launch takes it. */
   public static final int[] speedX = new int[50];
   public static final int[] speedZ = new int[50];
   private static final int SPEED = 4400;
   /** Aim points beside each pin centre; on a tie in pick the fuller hit comes first. */
   private static final short[] OFFSETS = {0, 50, -50, 100, -100};
   /** Where pick starts its trial balls, short of the pins. */
   private static final int DECK = 17800;
   private final Physics scratch = new Physics();
   private final int[] xs = new int[10];
   private final int[] zs = new int[10];
   private final byte[] ids = new byte[10];

   static {
      for(int pin = 0; pin < 10; ++pin) {
         for(int k = 0; k < 5; ++k) {
            int shot = pin * 5 + k;
            int targetX = Physics.RACK_X[pin] + OFFSETS[k];
            int x = 760 - (targetX - 760) * 3 / 5;
            int dx = targetX - x;
            int dz = Physics.RACK_Z[pin] + 1000;
            int length = Rng.hypot(dx, dz);
            startX[shot] = (short)x;
            startZ[shot] = -1000;
            speedX[shot] = SPEED * dx / length;
            speedZ[shot] = SPEED * dz / length;
         }
      }
   }

   /**
    * The shot for the standing pins in layout (bit i = pin i): each shot is tried on a scratch
    * Physics, its ball started just short of the deck and every pin it knocks then toppling onto
    * its neighbours; the one that knocks the most wins, the earlier on a tie.
    */
   public int pick(Physics physics, int layout) {
      short[] rackX = physics.posX();
      short[] rackZ = physics.posY();
      int best = 0;
      int bestCount = -1;
      for(int shot = 0; shot < startX.length; ++shot) {
         Physics trial = this.scratch;
         trial.setMask(layout);
         trial.setSpread(0);
         trial.setMode(1, 2);
         int x = startX[shot] + (DECK - startZ[shot]) * speedX[shot] / speedZ[shot];
         trial.launch(0, x, DECK, speedX[shot], speedZ[shot], 0, 0);
         int time = 0;
         int standing;
         do {
            // Each round lets the pins down so far lie full length and knock what they reach.
            time += 1000;
            trial.step(time);
            standing = trial.activeMask();
            int n = 0;
            for(int i = 0; i < 10; ++i) {
               if((layout & ~standing & 1 << i) != 0) {
                  this.xs[n] = rackX[i];
                  this.zs[n] = rackZ[i];
                  this.ids[n++] = (byte)i;
               }
            }

            trial.reportFallingPins(this.xs, this.zs, this.ids, n);
         } while(trial.activeMask() != standing);

         if(trial.knockedCount() > bestCount) {
            bestCount = trial.knockedCount();
            best = shot;
         }
      }

      return best;
   }
}
