/*
 * Drives the in-game menu and an interruption by key presses. pick moves the selection to a menu
 * item and fires it, and paused reads the game's isPaused field through Phone.game. After each
 * test, end reuses PracticeTest's cleanup.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

/**
 * The game menu and an interruption, each from the MIDlet's start.
 */
public class GameMenuTest {
   @After
   public void end() {
      new PracticeTest().end();
   }

   /** Moves the selection of the one-column screen shown to the item of texts[textId], and fires. */
   static void pick(int textId) {
      Menu menu = MainCanvas.currentScreen;
      int from = menu.items.indexOf(menu.selectedItem);
      int to = 0;
      // The texts are compared with != on purpose, so the item must hold the same String object as
      // texts[textId].
      while(((MenuItem)menu.items.elementAt(to)).getText() != MainCanvas.texts[textId]) {
         ++to;
      }

      // The difference in positions sets the number of presses, and its sign sets the direction.
      Phone.press(to > from ? Phone.DOWN : Phone.UP, Math.abs(to - from));
      Phone.press(Phone.FIRE);
   }

   static boolean paused() {
      return ((Boolean)Phone.game("isPaused")).booleanValue();
   }

   @Test
   public void gameMenuResumesRestartsShowsSettingsAndHelpAndQuits() {
      MainCanvas canvas = Phone.start(true);
      Phone.press(Phone.SOFT_LEFT);
      Phone.choose(4);
      Phone.choose(41);
      Phone.press(Phone.SOFT_RIGHT);
      Phone.waitForState(0, 10000);
      TourGame game = MainCanvas.game;
      String player = MainCanvas.texts[48];
      String opponent = MainCanvas.texts[49];
      // Presses FIRE up to six times while the state stays 0, to leave the opening pages.
      for(int page = 0; page < 6 && Phone.gameInt("state") == 0; ++page) {
         Phone.press(Phone.FIRE);
      }

      Phone.press(Phone.FIRE, 3);
      Phone.waitForState(4, 2000);
      Phone.press(Phone.SOFT_LEFT);
      assertSame(canvas.startMenu, MainCanvas.currentScreen);
      assertTrue(paused());
      Physics physics = (Physics)Phone.game("physics");
      // The same distance after a 300 ms sleep shows the ball is held while the game is paused.
      int distance = physics.ballDistance();
      Phone.sleep(300);
      assertEquals("the ball waits", distance, physics.ballDistance());
      pick(17);
      assertFalse(paused());
      Phone.waitForState(8, 15000);
      Player[] players = (Player[])Phone.game("players");
      // pending() is 1 once the first ball of frame 0 is counted.
      assertEquals("the ball was counted", 1, players[0].pending());

      Phone.press(Phone.SOFT_LEFT);
      pick(3);
      assertNotSame(canvas.startMenu, MainCanvas.currentScreen);
      Phone.press(Phone.SOFT_LEFT);
      assertSame(canvas.startMenu, MainCanvas.currentScreen);
      pick(7);
      assertTrue((MainCanvas.currentScreen.flags & 0x800) != 0);
      Phone.press(Phone.SOFT_LEFT);
      assertSame(canvas.startMenu, MainCanvas.currentScreen);

      pick(38);
      assertSame(game, MainCanvas.game);
      assertFalse(paused());
      Phone.waitForState(0, 1000);
      // The sum is zero only if the restart cleared both players' frames and the pending ball.
      assertEquals(0, players[0].pending() + players[0].frame() + players[1].frame());
      assertEquals(player, MainCanvas.texts[48]);
      assertEquals(opponent, MainCanvas.texts[49]);

      Phone.press(Phone.SOFT_LEFT);
      pick(13);
      // Quitting asks for confirmation, and texts[23] labels the right soft key that confirms it.
      assertEquals(MainCanvas.texts[23], MainCanvas.currentScreen.rightCommand.getText());
      Phone.press(Phone.SOFT_RIGHT);
      assertSame(canvas.mainMenu, MainCanvas.currentScreen);
      assertNull(MainCanvas.game);
   }

   @Test
   public void hidingTheMidletPausesTheMatchUntilResumed() {
      PracticeTest.practice();
      final MainCanvas canvas = MainCanvas.instance;
      // Showing another Form hides the canvas, which is expected to open the start menu and pause
      // the game.
      canvas.display.setCurrent(new Form("call"));
      Phone.waitFor(() -> MainCanvas.currentScreen == canvas.startMenu && paused(), 2000);
      canvas.display.setCurrent(canvas);
      Phone.waitFor(() -> canvas.isShown(), 2000);
      int aim = Phone.gameInt("aimSweep");
      Phone.sleep(300);
      assertEquals("the aim stays", aim, Phone.gameInt("aimSweep"));
      assertTrue(paused());
      assertSame(canvas.startMenu, MainCanvas.currentScreen);
      pick(17);
      // Resuming sets the aim sweep moving again within 1000 ms.
      Phone.waitFor(() -> Phone.gameInt("aimSweep") != aim, 1000);
   }
}
