import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Scoring, marks and splits of Player. Pins are bit i = pin i, rows 0 / 1-2 / 3-5 / 6-9.
 */
public class PlayerTest {
   private final Player player = new Player();
   /** Pins down so far on the current rack, for building the standing mask. */
   private int down;

   /** Rolls knocked pins, taking them in pin order so the standing pins never split. */
   private void roll(int knocked) {
      this.down += knocked;
      this.player.addRoll(knocked, 0x3ff >> this.down << this.down);
      if(this.down == 10 || this.player.pending() == 0) {
         this.down = 0;
      }
   }

   private void rolls(int count, int knocked) {
      for(int i = 0; i < count; ++i) {
         this.roll(knocked);
      }
   }

   private byte[] marks(int from, int to) {
      byte[] marks = new byte[to - from];
      System.arraycopy(this.player.record(), from, marks, 0, marks.length);
      return marks;
   }

   @Test
   public void perfectGameIs300() {
      this.rolls(12, 10);
      assertTrue(this.player.isFinished());
      assertEquals(300, this.player.score());
      assertEquals(30, this.player.scores()[0]);
      assertEquals(3, this.player.frameTypes()[8]);
      // A strike marks its own slot; the frame's second slot stays unplayed.
      assertArrayEquals(new byte[] {3, -1, 3, -1}, this.marks(0, 4));
      assertArrayEquals(new byte[] {3, 3, 3}, this.marks(18, 21));
   }

   @Test
   public void allSparesWithFiveIs150() {
      this.rolls(21, 5);
      assertTrue(this.player.isFinished());
      assertEquals(150, this.player.score());
      assertEquals(15, this.player.scores()[4]);
      assertEquals(2, this.player.frameTypes()[0]);
      assertArrayEquals(new byte[] {0, 2, 0, 2}, this.marks(0, 4));
      assertArrayEquals(new byte[] {0, 2, 0}, this.marks(18, 21));
   }

   @Test
   public void openFramesAddTheirPins() {
      this.roll(3);
      assertEquals(0, this.player.frame());
      assertEquals(1, this.player.pending());
      this.roll(4);
      this.roll(0);
      this.roll(9);
      this.roll(9);
      this.roll(0);
      // Ten on a second ball after a miss is a spare, not a strike.
      this.roll(0);
      this.roll(10);
      this.rolls(12, 2);
      assertTrue(this.player.isFinished());
      assertEquals(7 + 9 + 9 + 12 + 24, this.player.score());
      assertEquals(0, this.player.frameTypes()[1]);
      assertEquals(2, this.player.frameTypes()[3]);
      assertArrayEquals(new byte[] {0, 0, 4, 0, 0, 4, 4, 2}, this.marks(0, 8));
      assertEquals(9, this.player.counts()[3]);
   }

   @Test
   public void tenthFrameBalls() {
      // Strike, strike, strike, with a strike in the ninth frame taking two of them.
      this.rolls(16, 0);
      this.roll(10);
      this.rolls(3, 10);
      assertTrue(this.player.isFinished());
      assertEquals(30, this.player.scores()[8]);
      assertEquals(30, this.player.scores()[9]);
      assertEquals(60, this.player.score());
      assertArrayEquals(new byte[] {3, 3, 3}, this.marks(18, 21));

      // A spare with its bonus ball, and the ninth frame's spare taking one ball.
      this.player.reset();
      this.rolls(16, 0);
      this.rolls(2, 5);
      this.roll(7);
      assertEquals(1, this.player.pending());
      this.roll(3);
      assertEquals(2, this.player.pending());
      this.roll(10);
      assertEquals(17, this.player.scores()[8]);
      assertEquals(20, this.player.scores()[9]);
      assertEquals(37, this.player.score());
      assertArrayEquals(new byte[] {0, 2, 3}, this.marks(18, 21));

      // A strike, then a miss and a spare on the new rack.
      this.player.reset();
      this.rolls(18, 0);
      this.roll(10);
      this.roll(0);
      this.roll(10);
      assertEquals(20, this.player.score());
      assertArrayEquals(new byte[] {3, 4, 2}, this.marks(18, 21));

      // Open: no third ball.
      this.player.reset();
      this.rolls(18, 1);
      this.roll(7);
      this.roll(2);
      assertTrue(this.player.isFinished());
      assertEquals(27, this.player.score());
      assertArrayEquals(new byte[] {0, 0, -1}, this.marks(18, 21));
   }

   @Test
   public void splits() {
      // 7-10: pins 6 and 9 left, marked as a split's count.
      this.player.addRoll(8, 1 << 6 | 1 << 9);
      assertEquals(1, this.player.record()[0]);
      this.player.addRoll(0, 1 << 6 | 1 << 9);
      assertEquals(4, this.player.record()[1]);
      // 4-6 with the head pin down: pins 3 and 5, 5 gone between them.
      assertTrue(this.player.isSplit(2, 1 << 3 | 1 << 5));
      // 2-7 with 4 down, and 7-8-10.
      assertTrue(this.player.isSplit(2, 1 << 1 | 1 << 6));
      assertTrue(this.player.isSplit(3, 1 << 6 | 1 << 7 | 1 << 9));
   }

   @Test
   public void notSplits() {
      // The head pin standing with 7 and 10.
      assertFalse(this.player.isSplit(3, 1 | 1 << 6 | 1 << 9));
      // Adjacent pins: 5-6, 9-10, 2-4-5, 1-pin leave.
      assertFalse(this.player.isSplit(2, 1 << 4 | 1 << 5));
      assertFalse(this.player.isSplit(2, 1 << 8 | 1 << 9));
      assertFalse(this.player.isSplit(3, 1 << 1 | 1 << 3 | 1 << 4));
      assertFalse(this.player.isSplit(1, 1 << 9));
      this.player.addRoll(8, 1 << 8 | 1 << 9);
      assertEquals(0, this.player.record()[0]);
   }
}
