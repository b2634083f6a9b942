/*
 * Drives the MIDlet through Phone and checks the MainCanvas statics it leaves behind, such as
 * currentScreen, texts and languageIndex. Each test presses soft keys and arrows on
 * MainCanvas.instance. Those statics carry over from one start to the next within a test. A start
 * with fresh false therefore reads what an earlier start wrote to the file-backed record stores.
 * Items are found by comparing against the very string objects in texts, so a language change
 * alters what is shown but not the indices.
 */
import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Properties;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The menus, each from the MIDlet's start: start, main menu, help, about, settings, exit,
 * high scores, reset codes and sound; then the menu rules they rest on.
 */
public class MenuTest {
   /**
    * A fresh start opens the language screen first; the left soft key leaves it for the main menu,
    * where the callers begin.
    */
   private static MainCanvas startAtMenu() {
      MainCanvas canvas = Phone.start(true);
      Phone.press(Phone.SOFT_LEFT);
      assertSame(canvas.mainMenu, MainCanvas.currentScreen);
      return canvas;
   }

   private static java.util.List stores() {
      // listRecordStores gives null when there are no stores, so null becomes an empty list and
      // contains can be called directly.
      String[] names = RecordStore.listRecordStores();
      return java.util.Arrays.asList(names != null ? names : new String[0]);
   }

   private static String selected() {
      return MainCanvas.currentScreen.selectedItem.getText();
   }

   @Test
   public void firstStartAsksTheLanguageAndLaterStartsRememberIt() {
      MainCanvas canvas = Phone.start(true);
      assertNotSame(canvas.mainMenu, MainCanvas.currentScreen);
      // The first screen is not the main menu; its selected item carries command 15, and it
      // appears only after the loading bar has passed frame 13.
      assertEquals(15, MainCanvas.currentScreen.selectedItem.command);
      assertTrue(MainCanvas.loadingBar.frame >= 13);
      String english = MainCanvas.texts[4];
      // Right switches languageIndex from 0 to 1 at once and reloads texts, so slot 4 now holds a
      // different string.
      Phone.press(Phone.RIGHT);
      assertEquals(1, MainCanvas.languageIndex);
      assertNotEquals(english, MainCanvas.texts[4]);
      Phone.press(Phone.SOFT_LEFT);
      assertSame(canvas.mainMenu, MainCanvas.currentScreen);

      // Phone.start sets languageIndex to -1, so the 1 seen after this restart can only come from
      // the stored setting.
      canvas = Phone.start(false);
      assertSame(canvas.mainMenu, MainCanvas.currentScreen);
      assertEquals(1, MainCanvas.languageIndex);
   }

   @Test
   public void mainMenuMovesInTwoColumnsAndOpensItsScreens() {
      MainCanvas canvas = startAtMenu();
      String[] texts = MainCanvas.texts;
      assertEquals(texts[4], selected());
      // A walk of the two-column grid: texts[4], right to texts[3], down to texts[8], then left
      // and down to texts[1].
      Phone.press(Phone.RIGHT);
      assertEquals(texts[3], selected());
      Phone.press(Phone.DOWN);
      assertEquals(texts[8], selected());
      Phone.press(Phone.LEFT);
      Phone.press(Phone.DOWN);
      assertEquals(texts[1], selected());
      // texts[4] opens a five-item submenu that starts on texts[40].
      Phone.choose(4);
      assertEquals(5, MainCanvas.currentScreen.items.size());
      assertEquals(texts[40], selected());
      Phone.press(Phone.SOFT_LEFT);
      assertSame(canvas.mainMenu, MainCanvas.currentScreen);
   }

   @Test
   public void helpTurnsItsPagesAndScrolls() throws Exception {
      MainCanvas canvas = startAtMenu();
      Phone.choose(7);
      Menu help = MainCanvas.currentScreen;
      // The first page has only a next page. Right installs a new items vector, and '4' brings
      // back the very same first vector object.
      assertTrue(help.hasNext && !help.hasPrev);
      Object first = help.items;
      Phone.press(Phone.RIGHT);
      assertNotSame(first, help.items);
      assertTrue(help.hasPrev);
      Phone.press('4');
      assertSame(first, help.items);
      assertFalse(help.hasPrev);
      Phone.press(Phone.DOWN);
      // scrollY is private to Menu, so it is read by reflection; down must move it above 0.
      java.lang.reflect.Field scroll = Menu.class.getDeclaredField("scrollY");
      scroll.setAccessible(true);
      assertTrue(scroll.getInt(help) > 0);
      Phone.press(Phone.SOFT_LEFT);
      assertSame(canvas.mainMenu, MainCanvas.currentScreen);
   }

   @Test
   public void aboutEndsWithTheSuiteVersion() throws Exception {
      startAtMenu();
      Phone.choose(8);
      Properties jad = new Properties();
      // The version is read from the built descriptor rather than written in the test.
      jad.load(new FileInputStream("target/bowling.jad"));
      MenuItem last = (MenuItem)MainCanvas.currentScreen.items.lastElement();
      assertEquals(MainCanvas.texts[25] + ": " + jad.getProperty("MIDlet-Version"), last.getText());
   }

   @Test
   public void settingsChangeAtOnceAndHoldAfterRestart() {
      startAtMenu();
      // Right on row one makes setting 3 equal 3, left on row two sets challenges to 0, and right
      // on row three sets language 1. Each change applies before the screen is left, and all three
      // must come back after a non-fresh restart.
      Phone.choose(3);
      Phone.press(Phone.RIGHT);
      assertEquals(3, GMIDlet.getSetting(3));
      Phone.press(Phone.DOWN);
      Phone.press(Phone.LEFT);
      assertEquals(0, MainCanvas.challenges);
      Phone.press(Phone.DOWN);
      Phone.press(Phone.RIGHT);
      assertEquals(1, MainCanvas.languageIndex);
      Phone.press(Phone.SOFT_LEFT);

      MainCanvas canvas = Phone.start(false);
      assertSame(canvas.mainMenu, MainCanvas.currentScreen);
      assertEquals(3, GMIDlet.getSetting(3));
      assertEquals(0, MainCanvas.challenges);
      assertEquals(1, MainCanvas.languageIndex);
   }

   @Test
   public void exitEndsTheMidlet() {
      startAtMenu();
      // MIDletBridge has a context for the running MIDlet; choosing exit must remove it.
      assertNotNull(org.microemu.MIDletBridge.getMIDletContext(MainCanvas.midlet));
      Phone.choose(1);
      assertNull(org.microemu.MIDletBridge.getMIDletContext(MainCanvas.midlet));
   }

   @Test
   public void highScoresListThenClearAfterAsking() {
      MainCanvas canvas = startAtMenu();
      Phone.choose(4);
      // With no scores the list shows only the first line of texts[5] wrapped at width 82, and it
      // has no right command.
      Phone.choose(28);
      assertNull(MainCanvas.currentScreen.rightCommand);
      assertEquals(Menu.wrapLines(MainCanvas.texts[5], 82, 0)[0], ((MenuItem)MainCanvas.currentScreen.items.elementAt(0)).getText());
      Phone.press(Phone.SOFT_LEFT);

      canvas.insertScore(120);
      canvas.insertScore(150);
      Phone.choose(28);
      Menu scores = MainCanvas.currentScreen;
      assertEquals(2, scores.items.size());
      assertTrue(((MenuItem)scores.items.elementAt(0)).getText().startsWith("1: "));
      // The right soft key leaves the list for another screen. A second right press brings back
      // the empty list.
      Phone.press(Phone.SOFT_RIGHT);
      assertNotSame(scores, MainCanvas.currentScreen);
      Phone.press(Phone.SOFT_RIGHT);
      assertEquals(Menu.wrapLines(MainCanvas.texts[5], 82, 0)[0], ((MenuItem)MainCanvas.currentScreen.items.elementAt(0)).getText());
   }

   @Test
   public void resetCodesDeleteTheStores() throws Exception {
      startAtMenu();
      assertTrue(stores().contains("pl"));
      // The key code # 5 8 * deletes store "pl". The code # 5 7 * makes the next non-fresh start
      // miss the main menu.
      Phone.press('#');
      Phone.press('5');
      Phone.press('8');
      Phone.press('*');
      assertFalse(stores().contains("pl"));
      Phone.press('#');
      Phone.press('5');
      Phone.press('7');
      Phone.press('*');
      MainCanvas canvas = Phone.start(false);
      assertNotSame(canvas.mainMenu, MainCanvas.currentScreen);
   }

   @Test
   public void musicIsKeptWhileHiddenAndResumed() {
      MainCanvas canvas = startAtMenu();
      assertEquals(0, GMIDlet.currentSound);
      // hideNotify only sets pendingHide and leaves currentSound at 0. After showNotify, the next
      // menu choice clears the flag while currentSound stays 0.
      canvas.hideNotify();
      assertTrue(canvas.pendingHide);
      assertEquals(0, GMIDlet.currentSound);
      canvas.showNotify();
      Phone.choose(7);
      assertFalse(canvas.pendingHide);
      assertEquals(0, GMIDlet.currentSound);
   }

   @Test
   public void choicesStopAtTheirEndsAndTextWraps() throws Exception {
      startAtMenu();
      Phone.choose(3);
      // Pressing past either end stops at 0 or 3 instead of wrapping; the item's own value follows
      // the setting.
      Phone.press(Phone.LEFT, 4);
      assertEquals(0, GMIDlet.getSetting(3));
      assertEquals(0, MainCanvas.currentScreen.selectedItem.intValue());
      Phone.press(Phone.RIGHT, 5);
      assertEquals(3, GMIDlet.getSetting(3));

      // wrapLines breaks at a newline even when the text fits, and breaks at a space when the
      // width holds only "a".
      String[] lines = Menu.wrapLines("a b\nc", GMIDlet.textWidth(0, "a b"), 0);
      assertArrayEquals(new String[] {"a b", "c"}, lines);
      assertArrayEquals(new String[] {"a", "b"}, Menu.wrapLines("a b", GMIDlet.textWidth(0, "a"), 0));
   }
}
