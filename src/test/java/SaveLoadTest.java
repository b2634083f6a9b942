/*
 * Wins tour level 1 through the TourTest helpers and saves from the results menu. Slot contents
 * are read from MainCanvas's private savedData. After a non-fresh restart it checks that the load
 * list shows the save and that loading restores level, score and row. The practice teardown ends
 * any match left running.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/**
 * Saving after a won tour level and loading it after a restart, from the MIDlet's start; the
 * level is won as TourTest wins it.
 */
public class SaveLoadTest {
   private static void openLoadList() {
      Phone.choose(4);
      Phone.choose(26);
   }

   private static byte[][] saves(MainCanvas canvas) throws Exception {
      // savedData is private, so it is read by reflection.
      java.lang.reflect.Field field = MainCanvas.class.getDeclaredField("savedData");
      field.setAccessible(true);
      return (byte[][])field.get(canvas);
   }

   @After
   public void end() {
      new PracticeTest().end();
   }

   @Test
   public void savedLevelReadsBackAfterRestartAndGoesOnWithItsScoreAndBowler() throws Exception {
      TourTest.tour(1, 0);
      TourTest.finish(10, 0, new int[20]);
      MainCanvas canvas = MainCanvas.instance;
      int score = MainCanvas.score;
      assertNotNull(saves(canvas)[0]);

      // Right opens the results and left a four-item menu. Fire must return to the results with
      // defaultBack as left command, slot 0 emptied and slot 1 filled.
      Phone.press(Phone.SOFT_RIGHT);
      Menu results = MainCanvas.currentScreen;
      Phone.press(Phone.SOFT_LEFT);
      assertEquals(4, MainCanvas.currentScreen.items.size());
      Phone.press(Phone.FIRE);
      assertSame(results, MainCanvas.currentScreen);
      assertSame(canvas.defaultBack, results.leftCommand);
      assertNull(saves(canvas)[0]);
      assertNotNull(saves(canvas)[1]);

      Phone.start(false);
      openLoadList();
      Menu list = MainCanvas.currentScreen;
      assertEquals(1, list.items.size());
      assertEquals(MainCanvas.levelNames[1], ((String[])list.selectedItem.data)[0]);
      // These statics get wrong values first, so the asserts after fire prove that loading set
      // them.
      MainCanvas.currentLevel = 0;
      MainCanvas.score = -1;
      MainCanvas.selectedRow = 0;
      Phone.press(Phone.FIRE);
      assertNotNull(MainCanvas.game);
      assertEquals(1, MainCanvas.currentLevel);
      assertEquals(score, MainCanvas.score);
      assertEquals(1, MainCanvas.selectedRow);
      assertEquals(MainCanvas.levelNames[10], MainCanvas.texts[48]);
   }

   @Test
   public void noSavesShowsTheEmptyText() {
      Phone.start(true);
      Phone.press(Phone.SOFT_LEFT);
      openLoadList();
      // With the stores wiped, the load list holds a single item showing texts[20].
      assertEquals(1, MainCanvas.currentScreen.items.size());
      assertEquals(MainCanvas.texts[20], ((MenuItem)MainCanvas.currentScreen.items.elementAt(0)).getText());
   }
}
