import java.io.File;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless host, with its record stores in
 * files under user.home so that a second start reads what the first wrote, and the suite's
 * descriptor from the build, and presses keys on
 * MainCanvas.instance as the phone would.
 */
public final class Phone {
   public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

   public interface Condition {
      boolean holds();
   }

   /**
    * Starts the MIDlet; fresh deletes the stored records first. Returns once a menu is shown.
    */
   public static MainCanvas start(boolean fresh) {
      if(fresh) {
         // The emulator keeps the stores it has opened, so they are deleted through it too.
         delete(new File(System.getProperty("user.home"), ".microemulator"));
         String[] stores = MainCanvas.instance != null ? javax.microedition.rms.RecordStore.listRecordStores() : null;
         for(int i = 0; stores != null && i < stores.length; ++i) {
            MainCanvas.deleteRecord("pl".equals(stores[i]) ? 1 : 0);
         }
      }

      // A phone starts with fresh statics; this is the one a start reads before it sets it.
      MainCanvas.languageIndex = -1;
      final MainCanvas old = MainCanvas.instance;
      org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "GMIDlet", "--propertiesjad", "target/bowling.jad"});
      waitFor(new Condition() {
         public boolean holds() {
            MainCanvas canvas = MainCanvas.instance;
            return canvas != old && canvas != null && canvas.mainMenu != null && MainCanvas.currentScreen != null
                  && (MainCanvas.currentScreen == canvas.mainMenu || MainCanvas.currentScreen.leftCommand != null);
         }
      }, 20000);
      return MainCanvas.instance;
   }

   private static void delete(File file) {
      File[] files = file.listFiles();
      for(int i = 0; files != null && i < files.length; ++i) {
         delete(files[i]);
      }

      file.delete();
   }

   /**
    * Presses and releases a key, with time for the game thread to see both.
    */
   public static void press(int key) {
      MainCanvas.instance.keyPressed(key);
      sleep(MainCanvas.game != null ? 150 : 30);
      MainCanvas.instance.keyReleased(key);
      sleep(MainCanvas.game != null ? 150 : 30);
   }

   public static void press(int key, int times) {
      for(int i = 0; i < times; ++i) {
         press(key);
      }
   }

   public static void waitFor(Condition condition, long ms) {
      long end = System.currentTimeMillis() + ms;
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }

         sleep(20);
      }
   }

   /**
    * Moves to the item of the current screen that shows texts[textId], down the list or, in two
    * columns, along it, and chooses it.
    */
   public static void choose(int textId) {
      Menu screen = MainCanvas.currentScreen;
      String text = MainCanvas.texts[textId];
      for(int pass = 0; pass < 2 && screen.selectedItem.getText() != text; ++pass) {
         press(UP, screen.items.size());
         press(LEFT, screen.items.size());
         for(int i = 0; i < screen.items.size() && screen.selectedItem.getText() != text; ++i) {
            press(pass == 0 ? DOWN : RIGHT);
         }
      }

      if(screen.selectedItem.getText() != text) {
         throw new AssertionError("no item " + text);
      }

      press(FIRE);
   }

   /**
    * A field of the running match (static ones too), read by reflection: TourGame keeps its
    * state machine private.
    */
   public static Object game(String field) {
      try {
         java.lang.reflect.Field f = TourGame.class.getDeclaredField(field);
         f.setAccessible(true);
         return f.get(MainCanvas.game);
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   public static int gameInt(String field) {
      return ((Number)game(field)).intValue();
   }

   /** Waits until the match is on screen (no menu active) in the state given (TourGame.update). */
   public static void waitForState(final int state, long ms) {
      waitFor(new Condition() {
         public boolean holds() {
            return MainCanvas.game != null && Menu.active == null && gameInt("state") == state;
         }
      }, ms);
   }

   public static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
      }
   }
}
