import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * The tour, from the MIDlet's start. To keep them short, the tests bowl the first nine
 * frames (and the tenth's first ball) of a level at once through Player.addRoll, and the
 * player's last ball meets no pins; the computer's turn is played for real in its own test.
 */
public class TourTest {
   @After
   public void end() {
      new PracticeTest().end();
   }

   /** Starts the tour with bowler 0 or 1 at the level given and waits for its first intro page. */
   static void intro(int bowler, int level) {
      Phone.start(true);
      Phone.press(Phone.SOFT_LEFT);
      Phone.choose(4);
      Phone.choose(41);
      Phone.press(bowler == 0 ? Phone.LEFT : Phone.RIGHT);
      MainCanvas.currentLevel = level;
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForState(0, 10000);
      Phone.waitFor(() -> Phone.game("lines") != null, 2000);
   }

   /** Starts the tour as intro does; returns the intro pages turned. */
   static int tour(int bowler, int level) {
      intro(bowler, level);
      int pages = 0;
      while(Phone.gameInt("state") == 0 && pages < 9) {
         Object page = Phone.game("lines");
         Phone.press(Phone.FIRE);
         Phone.waitFor(() -> Phone.game("lines") != page, 2000);
         ++pages;
      }

      Phone.waitForState(1, 2000);
      return pages;
   }

   static Player player(int i) {
      return ((Player[])Phone.game("players"))[i];
   }

   static void roll(int i, int... pins) {
      for(int k = 0; k < pins.length; ++k) {
         player(i).addRoll(pins[k], 0);
      }
   }

   /** Takes away the pins for the player's next ball, bowls it and waits for the table. */
   static void bowlAtNoPins() {
      ((Physics)Phone.game("physics")).setMask(0);
      PracticeTest.bowl();
      Phone.waitForState(8, 20000);
   }

   /**
    * Ends the level: the player's first nine frames knock down the pins given with their first
    * balls and none with the second, the tenth's first ball the pins of tenth and its second
    * none; the computer's balls are given. Returns the first line of the closing text.
    */
   static String finish(int pins, int tenth, int... computer) {
      for(int f = 0; f < 9; ++f) {
         roll(0, pins < 10 ? new int[] {pins, 0} : new int[] {pins});
      }

      roll(0, tenth);
      roll(1, computer);
      bowlAtNoPins();
      assertTrue(player(0).isFinished() && player(1).isFinished());
      Phone.press(Phone.FIRE);
      Phone.waitForState(13, 2000);
      String text = ((String[])Phone.game("lines"))[0];
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> MainCanvas.game == null, 5000);
      return text;
   }

   static MenuItem item(int i) {
      return (MenuItem)MainCanvas.currentScreen.items.elementAt(i);
   }

   @Test
   public void wonLevelUnlocksTheNextSavesAndGoesOn() {
      assertEquals("four intro pages with challenges on", 4, tour(1, 0));
      String bowler = MainCanvas.texts[48];
      assertTrue(MainCanvas.buttonTexts[0].startsWith(finish(10, 0, new int[20])));
      assertEquals(MainCanvas.levelNames[1], MainCanvas.texts[47]);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(MainCanvas.texts[58], item(0).getText());
      assertEquals(bowler, item(2).getText());
      assertEquals("240", item(2).right);
      assertEquals(240, MainCanvas.score);
      assertEquals(MainCanvas.texts[27], MainCanvas.currentScreen.leftCommand.getText());

      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForState(0, 10000);
      assertEquals(1, Phone.gameInt("levelIndex"));
      assertEquals(MainCanvas.levelNames[1], MainCanvas.texts[49]);
      Phone.press(Phone.SOFT_LEFT);
      GameMenuTest.pick(13);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.choose(4);
      Phone.choose(26);
      String[] autosave = (String[])item(0).data;
      assertEquals(MainCanvas.texts[39], autosave[0]);
      assertEquals(MainCanvas.levelNames[1], autosave[1]);
   }

   @Test
   public void introWhoseLastPagesAreEmptyEndsOnFire() {
      intro(0, 0);
      Object first = Phone.game("lines");
      for(int page = 1; page < 4; ++page) {
         MainCanvas.descriptions[page] = "";
      }

      // The first fire finds no page left to show, the second starts the match.
      Phone.press(Phone.FIRE);
      Phone.sleep(300);
      assertSame(first, Phone.game("lines"));
      Phone.press(Phone.FIRE);
      Phone.waitForState(1, 2000);
   }

   @Test
   public void lostLevelEntersTheTotalUnderTheBowlersName() {
      tour(1, 1);
      String bowler = MainCanvas.texts[48];
      String text = finish(3, 3, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
      assertTrue(MainCanvas.buttonTexts[3].startsWith(text));
      assertEquals(MainCanvas.texts[59], item(0).getText());
      assertEquals(30, MainCanvas.score);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.choose(4);
      Phone.choose(28);
      assertEquals(bowler + " 30", item(0).right);
   }

   @Test
   public void onLevelFiveNinetyPercentPassesWithABonus() {
      tour(0, 5);
      assertTrue("challenges on", MainCanvas.challenges != 0);
      // 90 against 100: the level is lost but passed, with five bonuses of 30.
      finish(9, 9, 9, 1, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0, 9, 0);
      assertEquals(MainCanvas.levelNames[6], MainCanvas.texts[47]);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(MainCanvas.texts[59], item(0).getText());
      assertEquals("150", item(4).right);
      assertEquals(240, MainCanvas.score);
      assertEquals(6, MainCanvas.currentLevel);
   }

   @Test
   public void computerBowlerPlaysItsFrameByItself() {
      tour(0, 0);
      roll(0, 0);
      bowlAtNoPins();
      String remark = ((String[])Phone.game("lines"))[0];
      assertTrue(remark, MainCanvas.messages[0].startsWith(remark) || MainCanvas.messages[1].startsWith(remark)
            || MainCanvas.messages[2].startsWith(remark));
      // The score table: right scrolls the frames a column on, left back.
      Phone.sleep(200);
      Phone.press(Phone.RIGHT);
      Phone.waitFor(() -> Phone.gameInt("scrollX") == 26, 2000);
      Phone.press(Phone.LEFT);
      Phone.waitFor(() -> Phone.gameInt("scrollX") == 0, 2000);
      Phone.press(Phone.FIRE);
      Phone.waitFor(() -> Phone.gameInt("turn") == 1, 2000);
      Phone.waitFor(() -> player(1).frame() == 1 && Phone.gameInt("state") == 8, 30000);
      assertEquals(0, player(0).score());
   }
}
