import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Practice, from the MIDlet's start; then the rules the match rests on: one press of fire
 * stops one sweep and moves one state, the difficulty sets the sweeps, the pin editor's moves.
 */
public class PracticeTest {
   static void practice() {
      Phone.start(true);
      Phone.press(Phone.SOFT_LEFT);
      Phone.choose(4);
      Phone.choose(40);
      Phone.waitForState(1, 10000);
   }

   static Physics physics() {
      return (Physics)Phone.game("physics");
   }

   /** Aim as the sweep passes the middle, so the ball goes at the head pin; power; spin. */
   static void bowl() {
      Phone.waitFor(() -> Math.abs(Phone.gameInt("aimSweep")) < 40000, 3000);
      Phone.press(Phone.FIRE);
      Phone.waitForState(2, 1000);
      Phone.sleep(400);
      Phone.press(Phone.FIRE);
      Phone.press(Phone.FIRE);
   }

   /** Waits for the wipe (state 15), which practice enters straight, past the result animation. */
   static void waitForWipe(long ms) {
      Phone.waitFor(() -> {
         int state = Phone.gameInt("state");
         assertNotEquals("practice skips the result animation", 10, state);
         return state == 15;
      }, ms);
   }

   /** Ends the match a test left running, whose thread would hold up the next one's. */
   @After
   public void end() {
      if(MainCanvas.game != null) {
         MainCanvas.game.destroy();
      }

      Phone.waitFor(() -> TourGame.current == null, 5000);
   }

   @Test
   public void practiceBowlsScoresAndRacksTheChosenPinsAgain() {
      practice();
      int aim = Phone.gameInt("aimSweep");
      Phone.sleep(200);
      assertNotEquals("the aim sweeps", aim, Phone.gameInt("aimSweep"));
      bowl();
      Phone.waitForState(4, 1000);
      int distance = physics().ballDistance();
      Phone.waitFor(() -> physics().ballDistance() > distance, 1000);
      Phone.waitForState(5, 10000);
      waitForWipe(10000);
      int knocked = physics().knockedCount();
      assertTrue("pins fell", knocked > 0);
      Phone.waitForState(1, 5000);
      assertEquals("the ball is scored", knocked, Phone.gameInt("rowSum"));
      assertEquals("the pins stand again", 1023, physics().activeMask());

      MainCanvas.instance.keyPressed(Phone.LEFT);
      Phone.sleep(300);
      MainCanvas.instance.keyReleased(Phone.LEFT);
      int left = Phone.gameInt("aimX");
      assertTrue(left < 0);
      Phone.press(Phone.RIGHT);
      assertTrue(Phone.gameInt("aimX") > left);

      Phone.press('*');
      Phone.waitForState(16, 1000);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      assertEquals(1021, physics().activeMask());
      Phone.press('*');
      Phone.waitForState(1, 1000);
      bowl();
      waitForWipe(15000);
      Phone.waitForState(1, 5000);
      assertEquals("the editor's choice holds", 1021, physics().activeMask());

      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForState(12, 1000);
      int sweep = Phone.gameInt("aimSpeed");
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.FIRE);
      Phone.waitForState(1, 1000);
      assertEquals(1, Phone.gameInt("difficulty"));
      assertNotEquals(sweep, Phone.gameInt("aimSpeed"));
   }

   @Test
   public void onePressOfFireStopsOneSweepAndMovesOneState() {
      practice();
      String[] sweeps = {"aimSweep", "power", "spinAngle"};
      for(int state = 1; state <= 3; ++state) {
         MainCanvas.instance.keyPressed(Phone.FIRE);
         Phone.waitFor(() -> (Boolean)Phone.game("waiting"), 1000);
         int value = Phone.gameInt(sweeps[state - 1]);
         // Held, fire acts once (its bit clears after 100 ms): the next state, not the one after.
         Phone.sleep(400);
         assertEquals(state + 1, Phone.gameInt("state"));
         assertEquals("the sweep stopped at the press", value, Phone.gameInt(sweeps[state - 1]));
         MainCanvas.instance.keyReleased(Phone.FIRE);
         Phone.sleep(150);
         assertEquals(state + 1, Phone.gameInt("state"));
      }
   }

   @Test
   public void eachDifficultySetsTheSweeps() {
      practice();
      for(int d = 0; d <= 5; ++d) {
         Phone.press(Phone.SOFT_RIGHT);
         Phone.waitForState(12, 1000);
         Phone.press(Phone.RIGHT, d == 0 ? 0 : 1);
         Phone.press(Phone.FIRE);
         Phone.waitForState(1, 1000);
         // Aim, force and spin -2..2 (Rookie to Pro) set the aim, power and spin sweeps; after Pro
         // comes Rookie.
         assertEquals(d % 5, Phone.gameInt("difficulty"));
         assertEquals(1200 - d % 5 * 100, Phone.gameInt("aimSpeed"));
         assertEquals(3200 + d % 5 * 400, Phone.gameInt("powerSpeed"));
         assertEquals(96 + d % 5 * 12, Phone.gameInt("spinSpeed"));
      }
   }

   @Test
   public void pinEditorCursorFollowsTheRack() {
      practice();
      Phone.press('*');
      Phone.waitForState(16, 1000);
      int[] keys = {Phone.LEFT, Phone.RIGHT, Phone.UP, Phone.UP, Phone.UP, Phone.UP, Phone.DOWN, Phone.DOWN, Phone.DOWN,
            Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.UP, Phone.DOWN};
      int[] pins = {9, 0, 1, 3, 6, 6, 3, 1, 0, 0, 1, 2, 4, 2};
      for(int i = 0; i < keys.length; ++i) {
         Phone.press(keys[i]);
         assertEquals("key " + i, pins[i], Phone.gameInt("pinCursor"));
      }

      // A held key moves one step.
      MainCanvas.instance.keyPressed(Phone.LEFT);
      Phone.sleep(400);
      MainCanvas.instance.keyReleased(Phone.LEFT);
      Phone.sleep(100);
      assertEquals(1, Phone.gameInt("pinCursor"));
      Phone.press(Phone.FIRE);
      assertEquals(1021, physics().activeMask());
      Phone.press(Phone.FIRE);
      assertEquals(1023, physics().activeMask());
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForState(1, 1000);
   }
}
