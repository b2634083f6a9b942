import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Saving after a won tour level and loading it after a restart, from the MIDlet's start.
 */
public class SaveLoadTest {
   private static void openLoadList() {
      Phone.choose(4);
      Phone.choose(26);
   }

   private static byte[][] saves(MainCanvas canvas) throws Exception {
      java.lang.reflect.Field field = MainCanvas.class.getDeclaredField("savedData");
      field.setAccessible(true);
      return (byte[][])field.get(canvas);
   }

   @Test
   public void wonLevelIsAutosavedThenSavedToASlotAndLoadedAfterRestart() throws Exception {
      MainCanvas canvas = Phone.start(true);
      Phone.press(Phone.SOFT_LEFT);
      Phone.choose(4);
      Phone.choose(41);
      Phone.press(Phone.SOFT_RIGHT);
      // Fire plays every ball and turns every text; the first level is always passed.
      Phone.waitFor(new Phone.Condition() {
         public boolean holds() {
            if(MainCanvas.game != null) {
               Phone.press(Phone.FIRE);
            }

            return MainCanvas.game == null;
         }
      }, 400000);
      assertEquals(1, MainCanvas.currentLevel);
      assertEquals(1, canvas.maxLevel);
      assertEquals(MainCanvas.levelNames[1], MainCanvas.texts[47]);
      int score = MainCanvas.score;
      assertNotNull(saves(canvas)[0]);

      Phone.press(Phone.SOFT_RIGHT);
      Menu results = MainCanvas.currentScreen;
      assertEquals(MainCanvas.texts[27], results.leftCommand.getText());
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(4, MainCanvas.currentScreen.items.size());
      Phone.press(Phone.FIRE);
      assertSame(results, MainCanvas.currentScreen);
      assertSame(canvas.defaultBack, results.leftCommand);
      assertNull(saves(canvas)[0]);
      assertNotNull(saves(canvas)[1]);

      canvas = Phone.start(false);
      openLoadList();
      Menu list = MainCanvas.currentScreen;
      assertEquals(1, list.items.size());
      String[] info = (String[])list.selectedItem.data;
      assertEquals(MainCanvas.levelNames[1], info[0]);
      MainCanvas.currentLevel = 0;
      MainCanvas.score = -1;
      Phone.press(Phone.FIRE);
      assertNotNull(MainCanvas.game);
      assertEquals(1, MainCanvas.currentLevel);
      assertEquals(score, MainCanvas.score);
      assertEquals(1, MainCanvas.gameMode);
   }

   @Test
   public void noSavesShowsTheEmptyText() {
      Phone.start(true);
      Phone.press(Phone.SOFT_LEFT);
      openLoadList();
      assertEquals(1, MainCanvas.currentScreen.items.size());
      assertEquals(MainCanvas.texts[20], ((MenuItem)MainCanvas.currentScreen.items.elementAt(0)).getText());
   }
}
