/*
 * Drives the MIDlet through simulated key presses to the custom-match slot screen and checks four
 * things: a match between filled slots, a new name stored in a slot that survives a restart, a
 * failed name write that leaves the settings store in place, and multi-tap name entry. Every test
 * begins with openSlots, and type turns a key string into presses and pauses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The custom match and new players, from the MIDlet's start.
 */
public class CustomTest {
   /**
    * Every test reaches the slot screen this way. fresh goes to Phone.start, and the restart in
    * the second test passes false so that it opens over what the first run stored.
    */
   private static void openSlots(boolean fresh) {
      Phone.start(fresh);
      Phone.press(Phone.SOFT_LEFT);
      Phone.choose(4);
      Phone.choose(42);
   }

   /**
    * A space sleeps 1100 ms instead of pressing a key, so the next press of the same key starts a
    * new letter instead of stepping the last one.
    */
   private static void type(String keys) {
      for(int i = 0; i < keys.length(); ++i) {
         if(keys.charAt(i) == ' ') {
            Phone.sleep(1100);
         } else {
            Phone.press(keys.charAt(i));
         }
      }
   }

   @Test
   public void matchOfTheUsedSlotsShowsEveryScoreAndTheLeaders() {
      openSlots(true);
      Menu slots = MainCanvas.currentScreen;
      // With no slot filled yet, the right soft key keeps the slot screen and starts no game.
      Phone.press(Phone.SOFT_RIGHT);
      assertSame(slots, MainCanvas.currentScreen);
      assertNull(MainCanvas.game);

      // nobody, the two tour bowlers, then the first level's computer bowler
      Phone.press(Phone.RIGHT, 3);
      Phone.press(Phone.DOWN, 2);
      Phone.press(Phone.RIGHT, 3);
      assertEquals(MainCanvas.levelNames[0], MainCanvas.texts[50]);
      Phone.press(Phone.SOFT_RIGHT);
      // Pressing FIRE whenever a game exists pushes the match through its prompts until the game
      // is gone, for up to 400000 ms.
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            if(MainCanvas.game != null) {
               Phone.press(Phone.FIRE);
            }

            return MainCanvas.game == null;
         }
      }, 400000);

      Menu result = MainCanvas.currentScreen;
      int best = -1;
      // Items 2 and 3 are expected to be the two bowlers' lines, both named levelNames[0], with
      // scores in right. best keeps the higher of the two.
      for(int i = 2; i < 4; ++i) {
         MenuItem line = (MenuItem)result.items.elementAt(i);
         assertEquals(MainCanvas.levelNames[0], line.text);
         best = Math.max(best, Integer.parseInt(line.right));
      }

      assertTrue(best > 0);
      String winner = ((MenuItem)result.items.lastElement()).getText();
      assertTrue(winner.endsWith(" " + MainCanvas.texts[61]));
      // A tie is expected exactly when the last line names more than one leader, joined by ", ".
      boolean tie = ((MenuItem)result.items.elementAt(2)).right.equals(((MenuItem)result.items.elementAt(3)).right);
      assertEquals(tie, winner.indexOf(", ") > 0);
   }

   @Test
   public void newPlayerIsStoredInTheChosenSlotAndHoldsAfterRestart() {
      openSlots(true);
      Menu slots = MainCanvas.currentScreen;
      Phone.press(Phone.DOWN);
      Phone.press('*');
      Phone.press(Phone.SOFT_RIGHT);
      assertSame(slots, MainCanvas.currentScreen);
      assertEquals(MainCanvas.texts[20], MainCanvas.texts[49]);

      Phone.press('*');
      // "22 2" is two presses of 2, a pause, then one press, giving the "BA" checked below.
      type("22 2");
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.SOFT_RIGHT);
      assertSame(slots, MainCanvas.currentScreen);
      assertEquals("BA", MainCanvas.texts[49]);
      assertEquals(2, MainCanvas.itemSlots[1][2] + 1);

      // Opening without fresh shows the name read back from storage.
      openSlots(false);
      Phone.press(Phone.RIGHT, 3);
      assertEquals("BA", MainCanvas.texts[48]);
   }

   @Test
   public void failedNameWriteKeepsTheSettingsStore() {
      openSlots(true);
      java.io.File names = null;
      // Finds the emulator's names store, pl.rs. If several suites hold one, the last one listed
      // is used.
      java.io.File[] suites = new java.io.File(System.getProperty("user.home"), ".microemulator").listFiles();
      for(int i = 0; i < suites.length; ++i) {
         if(new java.io.File(suites[i], "pl.rs").exists()) {
            names = new java.io.File(suites[i], "pl.rs");
         }
      }

      // A folder in the names store's place makes its next write fail, as a full storage would.
      java.io.File settings = new java.io.File(names.getParentFile(), "op.rs");
      // The check makes sure op.rs exists and that the swap worked before the write is tried.
      assertTrue(settings.exists() && names.delete() && names.mkdir());
      Phone.press('*');
      type("2");
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals("A", MainCanvas.texts[48]);
      assertTrue("the settings store stays", settings.exists());
   }

   @Test
   public void multiTapStepsLettersAndPausesAccept() {
      openSlots(true);
      Phone.press('*');
      StringBuffer name = (StringBuffer)MainCanvas.currentScreen.selectedItem.data;
      // Traced through the assertion: "2222" ends on A, "7" gives P, "0" a space and "3" D, so the
      // name is "AP D". The '*' below deletes one character.
      type("2222 7 0 3");
      assertEquals("AP D", name.toString());
      Phone.press('*');
      assertEquals("AP ", name.toString());
      // Seven more letters after "AP " would make ten, but the name stays at seven characters.
      type("2 3 4 5 6 7 8");
      assertEquals(7, name.length());
   }
}
