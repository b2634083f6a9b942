/*
 * Exercises Physics on its own, without the MIDlet. Each test sets the pins by reset or setMask
 * and launches the ball with a position, speeds and spin. It then calls step with an absolute time
 * that grows by 20 ms until status is 0. Pins are bit masks in which bit i is pin i, so 1023 means
 * all ten stand. Falling pins are fed back through reportFallingPins. Shots chosen by ShotTable
 * are played for each single-pin leave.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhysicsTest {
   /** Steps the ball from time 0 in 20 ms updates until all is still; returns the time. */
   private static int settle(Physics physics) {
      // step takes an absolute time, not a delta, so each call passes 20 more than the last. A
      // ball still moving at 20000 ends the loop and fails the assert.
      int time = 0;
      do {
         time += 20;
         physics.step(time);
      } while(physics.status() != 0 && time < 20000);

      assertTrue("still within 20 s", time < 20000);
      return time;
   }

   private static int standing(int mask) {
      int count = 0;
      for(int i = 0; i < 10; ++i) {
         // Counts the set bits among the low ten; for example, mask 1023 gives 10.
         count += mask >> i & 1;
      }

      return count;
   }

   @Test
   public void straightBallAtHeadPinKnocksPins() {
      Physics physics = new Physics();
      physics.reset();
      // A straight ball from x 760 with spread 0 must clear bit 0. knockedCount must equal the
      // pins missing from the mask, so 4 standing means 6 knocked.
      physics.setSpread(0);
      physics.launch(0, 760, -1000, 0, 4000, 0, 0);
      assertEquals(1, physics.status());
      settle(physics);
      assertEquals(0, physics.activeMask() & 1);
      assertTrue(physics.knockedCount() > 0);
      assertEquals(10 - standing(physics.activeMask()), physics.knockedCount());
      // Ball against pin only: 1 a knock, 0 a last touch that left a pin wobbling.
      assertTrue(physics.lastEvent == 0 || physics.lastEvent == 1);
   }

   @Test
   public void ballWideOfTheLaneIsAGutterBall() {
      Physics physics = new Physics();
      physics.reset();
      // Sideways speed 800 carries the ball past x 1290 and distance 19200 with no pin touched, so
      // lastEvent stays -1.
      physics.launch(0, 760, -1000, 800, 4000, 0, 0);
      settle(physics);
      assertTrue(physics.ballX() > 1290);
      assertTrue(physics.ballDistance() > 19200);
      assertEquals(0, physics.knockedCount());
      assertEquals(1023, physics.activeMask());
      assertEquals(0, physics.hitMask());
      assertEquals(-1, physics.lastEvent);
   }

   /** Where a ball with this spin reaches the deck; status 2 must show exactly when it spins. */
   private static int deckX(int spin) {
      // No pins and no spinning state, so only the spin argument differs between calls; the ball
      // is followed to distance 17400.
      Physics physics = new Physics();
      physics.setMask(0);
      physics.setSpinning(false);
      physics.launch(0, 760, -1000, 0, 4000, spin, 0);
      boolean shown = false;
      for(int time = 20; physics.ballDistance() <= 17400; time += 20) {
         physics.step(time);
         shown |= physics.status() == 2;
      }

      assertEquals(spin != 0, shown);
      return physics.ballX();
   }

   @Test
   public void spinChangesWhereTheBallReachesTheDeck() {
      int straight = deckX(0);
      // Without spin the ball keeps within 2 of x 760; spin 40 ends over 100 to the right, and
      // spin -40 over 100 to the left.
      assertTrue(Math.abs(straight - 760) < 2);
      assertTrue(deckX(40) > straight + 100);
      assertTrue(deckX(-40) < straight - 100);
   }

   @Test
   public void fallingPinReportedThroughDrawBallsKnocksItsNeighbour() {
      Physics physics = new Physics();
      // Pins 0 and 3 stand. The loop ends once status leaves 1, and by then the ball has taken pin
      // 0, leaving mask 8.
      physics.setMask(1 | 1 << 3);
      physics.setSpread(0);
      physics.launch(0, 760, -1000, 0, 4000, 0, 0);
      int time = 0;
      while(physics.status() == 1) {
         physics.step(time += 20);
      }

      assertEquals(1 << 3, physics.activeMask());
      short[] xs = physics.posX();
      short[] ys = physics.posY();
      int[] hitXs = new int[10];
      int[] hitYs = new int[10];
      byte[] hitIds = {0};
      // At its own spot the head pin reaches nothing.
      hitXs[0] = xs[0];
      hitYs[0] = ys[0];
      physics.reportFallingPins(hitXs, hitYs, hitIds, 1);
      assertEquals(1 << 3, physics.activeMask());
      // Thrown back beside pin 3, it knocks it.
      physics.step(time += 200);
      // Placed 60 right of and 100 behind pin 3, the falling pin knocks it. The mask empties, the
      // count becomes 2, lastEvent becomes 2, pin 3's phase is the current time, and status
      // becomes 3.
      hitXs[0] = xs[3] + 60;
      hitYs[0] = ys[3] - 100;
      physics.reportFallingPins(hitXs, hitYs, hitIds, 1);
      assertEquals(0, physics.activeMask());
      assertEquals(2, physics.knockedCount());
      assertEquals(2, physics.lastEvent);
      assertEquals(time, physics.pinPhases()[3]);
      assertEquals(3, physics.status());
      settle(physics);
   }

   @Test
   public void errorFreeComputerShotKnocksTheOneStandingPin() {
      ShotTable table = new ShotTable();
      for(int pin = 0; pin < 10; ++pin) {
         Physics physics = new Physics();
         physics.setMask(1 << pin);
         // For each single standing pin, pick chooses a shot from the layout. Played with spread 0
         // and no spin, that shot must knock exactly that pin.
         int shot = table.pick(physics, physics.pinLayout());
         physics.setSpread(0);
         physics.setMode(2, 1);
         physics.launch(0, ShotTable.startX[shot], ShotTable.startZ[shot], ShotTable.speedX[shot],
               ShotTable.speedZ[shot], 0, 0);
         settle(physics);
         assertEquals("pin " + pin, 0, physics.activeMask());
         assertEquals(1, physics.knockedCount());
      }
   }
}
