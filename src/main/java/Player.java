/**
 * One bowler's ten frames of ten-pin scoring. Balls are kept per slot, frame * 2 + ball, with the
 * tenth frame in slots 18-20. The arrays handed out are the live ones: callers only read them.
 */
public class Player {
   /** Mark of a ball that knocked down some pins and left some standing. */
   private static final byte COUNT = 0;
   /** Mark of a first ball on a full rack that leaves a split. */
   private static final byte SPLIT = 1;
   /** Mark of a ball that knocks down the rest of the rack. */
   private static final byte SPARE = 2;
   /** Mark of a ball that knocks down a full rack. */
   private static final byte STRIKE = 3;
   /** Mark of a ball that knocks down no pins. */
   private static final byte MISS = 4;
   /** Mark of a slot not played: drawMarkSlot draws nothing for it. */
   private static final byte NONE = -1;

   /**
    * Pins touching each pin, bit i = pin i. Rows are 0 / 1-2 / 3-5 / 6-9; a pin touches its row
    * neighbours and the two pins diagonally in front of and behind it.
    */
   private static final short[] NEAR = {6, 29, 51, 210, 430, 788, 136, 344, 688, 288};

   private final int[] scores = new int[10];
   private final int[] counts = new int[21];
   private final byte[] record = new byte[21];
   private final byte[] frameTypes = new byte[10];
   /** Bonus balls each frame is still owed: 2 after a strike, 1 after a spare. */
   private final byte[] owed = new byte[10];
   private int frame;
   private int ball;
   /** Pins standing before the next ball; 10 means a full rack. */
   private int standing;

   public Player() {
      this.reset();
   }

   /** Clears all ten frames. */
   public void reset() {
      for(int i = 0; i < 10; ++i) {
         this.scores[i] = 0;
         this.frameTypes[i] = 0;
         this.owed[i] = 0;
      }

      for(int i = 0; i < 21; ++i) {
         this.counts[i] = 0;
         this.record[i] = NONE;
      }

      this.frame = 0;
      this.ball = 0;
      this.standing = 10;
   }

   /**
    * Records one ball: knocked is the pins it knocked down and mask the pins left standing (bit i
    * = pin i). Earlier strikes and spares take their bonus from it. Ignored once finished.
    */
   public void addRoll(int knocked, int mask) {
      if(this.frame > 9) {
         return;
      }

      if(knocked > this.standing) {
         knocked = this.standing;
      } else if(knocked < 0) {
         knocked = 0;
      }

      for(int i = this.frame - 2; i < this.frame; ++i) {
         if(i >= 0 && this.owed[i] > 0) {
            this.scores[i] += knocked;
            --this.owed[i];
         }
      }

      int slot = (this.frame << 1) + this.ball;
      // A full rack is a first ball, or a tenth-frame ball after a strike or spare: ten pins
      // standing after a miss are not one.
      boolean fullRack = this.ball == 0 || this.standing == 10 && this.record[slot - 1] >= SPARE
            && this.record[slot - 1] <= STRIKE;
      this.standing -= knocked;
      this.counts[slot] = knocked;
      this.scores[this.frame] += knocked;
      byte mark;
      if(this.standing == 0) {
         mark = fullRack ? STRIKE : SPARE;
      } else if(knocked == 0) {
         mark = MISS;
      } else if(fullRack && this.isSplit(this.standing, mask)) {
         mark = SPLIT;
      } else {
         mark = COUNT;
      }

      this.record[slot] = mark;
      if(this.frame < 9) {
         if(this.standing == 0) {
            this.frameTypes[this.frame] = mark;
            this.owed[this.frame] = (byte)(mark == STRIKE ? 2 : 1);
         }

         if(this.standing == 0 || this.ball == 1) {
            ++this.frame;
            this.ball = 0;
            this.standing = 10;
         } else {
            this.ball = 1;
         }
      } else {
         // The tenth frame racks again after a strike or spare, and gives a third ball when its
         // first two balls make ten or more.
         if(this.ball < 2 && this.standing == 0 && this.frameTypes[9] == 0) {
            this.frameTypes[9] = mark;
         }

         if(this.standing == 0) {
            this.standing = 10;
         }

         ++this.ball;
         if(this.ball == 3 || this.ball == 2 && this.counts[18] + this.counts[19] < 10) {
            this.frame = 10;
            this.ball = 0;
         }
      }
   }

   /** Frame of the next ball, 0-9; 10 once finished. */
   public int frame() {
      return this.frame;
   }

   /** Ball of the next roll within frame(): 0 first, 1 second, 2 the tenth frame's third. */
   public int pending() {
      return this.ball;
   }

   public boolean isFinished() {
      return this.frame > 9;
   }

   /** The total so far, bonuses included. */
   public int score() {
      int total = 0;
      for(int i = 0; i < 10; ++i) {
         total += this.scores[i];
      }

      return total;
   }

   /** Each frame's pins so far plus the bonus balls already counted for it. */
   public int[] scores() {
      return this.scores;
   }

   /** Pins knocked down by the ball in each slot. */
   public int[] counts() {
      return this.counts;
   }

   /**
    * Mark of each slot, as drawMarkSlot draws it: 0 a count, 1 a split's count, 2 a spare, 3 a
    * strike, 4 a miss, -1 a slot not played (drawn as nothing).
    */
   public byte[] record() {
      return this.record;
   }

   /** How each frame closed: 3 a strike, 2 a spare, 0 open or not finished. */
   public byte[] frameTypes() {
      return this.frameTypes;
   }

   /**
    * Whether the pins in mask (bit i = pin i) are a split after a first ball: the head pin down,
    * at least two pins left, and a gap somewhere between the standing pins. left is the count of
    * pins left standing.
    */
   public boolean isSplit(int left, int mask) {
      mask &= 0x3ff;
      if(left < 2 || (mask & 1) != 0 || mask == 0) {
         return false;
      }

      // Grows a group from the lowest standing pin through touching standing pins; a gap leaves
      // some standing pin out of it.
      int group = mask & -mask;
      int before;
      do {
         before = group;
         for(int i = 0; i < 10; ++i) {
            if((group & 1 << i) != 0) {
               group |= NEAR[i] & mask;
            }
         }
      } while(group != before);

      return group != mask;
   }
}
