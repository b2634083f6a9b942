import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. It starts the one MainCanvas and holds what every screen shares: the images, the
 * fonts, the sounds, the key codes and the settings byte.
 */
public final class GMIDlet extends MIDlet {
   public static Graphics graphics;
   public static Image[] images = new Image[72];
   public static int imageCount;
   /**
    * [0] left soft, [1] right soft, [3] select, [7] up, [8] down, [9] left, [10] right, [11] pause.
    */
   public static byte[] keyCodes = new byte[12];
   /**
    * Settings bits: 0-1 the sound level 0..3, 4 the challenges switch.
    */
   public static int options;
   public static byte[][] sounds = new byte[14][];
   public static int currentSound = -1;
   private static String[] soundTypes = new String[14];
   private static Player[] players = new Player[14];
   private static Player music;
   private static Font[] fonts;
   private static int[] colors;
   private MainCanvas canvas;

   protected void startApp() {
      // A second start after a pause only shows the canvas again.
      if(this.canvas == null) {
         this.canvas = new MainCanvas(this);
         new Thread(this.canvas).start();
      } else {
         this.canvas.display.setCurrent(this.canvas);
      }
   }

   /**
    * A pause hides the canvas: the match pauses and the sound stops.
    */
   protected void pauseApp() {
      this.canvas.hideNotify();
   }

   protected void destroyApp(boolean unconditional) {
      stopSound();
   }

   public void quit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }

   /**
    * count is the number of images '/l' holds, and defaults the settings byte used until the
    * saved one is read.
    */
   public static void configure(byte count, byte defaults) {
      imageCount = count;
      options = defaults;
   }

   /**
    * One image: an int length and the PNG bytes; a length of 0 is an empty slot. index -1 only
    * returns the image.
    */
   public static Image loadImage(DataInputStream in, int index) throws IOException {
      int length = in.readInt();
      Image image = null;
      if(length > 0) {
         byte[] data = new byte[length];
         in.readFully(data);
         image = Image.createImage(data, 0, length);
      }

      if(index >= 0) {
         images[index] = image;
      }

      return image;
   }

   /**
    * Sprite sheets: a short count of slot numbers, each followed by its frame set.
    */
   public static void loadFrames(DataInputStream in) throws IOException {
      for(int count = in.readShort(); count > 0; --count) {
         readFrames(in, in.readByte());
      }
   }

   public static void readFrames(DataInputStream in, int slot) throws IOException {
      readFrames(in, slot, 0);
   }

   /**
    * A frame set is a short count of images; the one at frame goes into slot.
    */
   public static void readFrames(DataInputStream in, int slot, int frame) throws IOException {
      int count = in.readShort();
      for(int i = 0; i < count; ++i) {
         Image image = loadImage(in, -1);
         if(i == frame) {
            images[slot] = image;
         }
      }
   }

   /**
    * The tail of '/l': the difficulty table (a short count of bytes), then a byte count of sounds,
    * each a content type and an int-prefixed body.
    */
   public static void loadResources(DataInputStream in) throws IOException {
      TourGame.difficultyTable = new byte[in.readShort()];
      in.readFully(TourGame.difficultyTable);
      int count = in.readByte();
      for(int i = 0; i < count; ++i) {
         soundTypes[i] = in.readUTF();
         sounds[i] = new byte[in.readInt()];
         in.readFully(sounds[i]);
      }
   }

   /**
    * Per font number: face, style, size and an int colour.
    */
   public static void loadFont(DataInputStream in) throws IOException {
      int count = in.readByte();
      fonts = new Font[count];
      colors = new int[count];
      for(int i = 0; i < count; ++i) {
         fonts[i] = Font.getFont(in.readByte(), in.readByte(), in.readByte());
         colors[i] = in.readInt();
      }

      in.close();
   }

   /**
    * Readies a player for every sound before a match, so effects start without delay.
    */
   public static void loadAll() {
      for(int i = 0; i < sounds.length; ++i) {
         if(players[i] == null) {
            players[i] = createPlayer(i);
         }
      }
   }

   public static String[] readStrings(DataInputStream in) throws IOException {
      String[] strings = new String[in.readShort()];
      for(int i = 0; i < strings.length; ++i) {
         strings[i] = in.readUTF();
      }

      return strings;
   }

   /**
    * mask picks bits of options; the value is shifted down to its lowest bit.
    */
   public static int getSetting(int mask) {
      return (options & mask) / (mask & -mask);
   }

   public static void setSetting(int mask, int value) {
      options = options & ~mask | value * (mask & -mask) & mask;
      if(mask == 3 && currentSound >= 0) {
         playSound(currentSound);
      }
   }

   private static Player createPlayer(int index) {
      try {
         if(sounds[index] != null) {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[index]), soundTypes[index]);
            player.prefetch();
            return player;
         }
      } catch (Exception e) {
         // no audio device: the sound stays silent
      }

      return null;
   }

   private static void start(Player player, int loops) {
      int level = getSetting(3);
      if(player == null || level == 0) {
         return;
      }

      try {
         player.setLoopCount(loops);
         VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
         if(volume != null) {
            volume.setLevel(level * 100 / 3);
         }

         player.start();
      } catch (Exception e) {
      }
   }

   /**
    * Music: loops until stopped, and is remembered in currentSound for resumeSound.
    */
   public static void playSound(int index) {
      stopSound();
      currentSound = index;
      music = createPlayer(index);
      start(music, -1);
   }

   public static void playSfx(int index) {
      Player player = players[index];
      if(player == null) {
         player = players[index] = createPlayer(index);
      }

      try {
         if(player != null) {
            player.stop();
            player.setMediaTime(0L);
         }
      } catch (Exception e) {
      }

      start(player, 1);
   }

   public static void stopSound() {
      currentSound = -1;
      if(music != null) {
         music.close();
         music = null;
      }
   }

   public static void resumeSound() {
      if(currentSound >= 0 && music == null) {
         playSound(currentSound);
      }
   }

   public static void drawText(int font, String text, int x, int y, int anchor) {
      graphics.setFont(fonts[font]);
      graphics.setColor(colors[font]);
      graphics.drawString(text, x, y, anchor);
   }

   public static int textWidth(int font, String text) {
      return fonts[font].stringWidth(text);
   }

   public static int lineHeight(int font) {
      return fonts[font].getHeight();
   }

   public static int imageWidth(int index) {
      return images[index].getWidth();
   }

   public static int imageHeight(int index) {
      return images[index].getHeight();
   }

   public static void drawImage(Image image, int x, int y, int anchor) {
      graphics.drawImage(image, x, y, anchor);
   }

   public static void drawImage(int index, int x, int y, int anchor) {
      if(images[index] != null) {
         graphics.drawImage(images[index], x, y, anchor);
      }
   }

   public static void drawRegion(int index, int x, int y, int sx, int sy, int width, int height, int transform) {
      drawImagePart(images[index], x, y, sx, sy, width, height, transform);
   }

   public static void drawImagePart(Image image, int x, int y, int sx, int sy, int width, int height, int transform) {
      if(width > 0 && height > 0) {
         graphics.drawRegion(image, sx, sy, width, height, transform, x, y, 20);
      }
   }

   /**
    * One cell of an image cut into cols x rows equal cells.
    */
   public static void drawSprite(int index, int x, int y, int cols, int rows, int col, int row) {
      Image image = images[index];
      drawCell(image, x, y, image.getWidth(), image.getHeight(), cols, rows, col, row);
   }

   public static void drawCell(Image image, int x, int y, int width, int height, int cols, int rows, int col, int row) {
      int cellWidth = width / cols;
      int cellHeight = height / rows;
      drawImagePart(image, x, y, col * cellWidth, row * cellHeight, cellWidth, cellHeight, 0);
   }

   public static void drawValue(int index, int value, int digits, int x, int y, int gap, boolean zeros) {
      Image image = images[index];
      drawNumber(image, value, digits, x, y, gap, zeros, image.getWidth(), image.getHeight());
   }

   /**
    * A number from a strip of the digits 0-9, right-aligned at x, gap pixels between digits, at
    * most digits long; zeros pads it with leading zeros to that length.
    */
   public static void drawNumber(Image image, int value, int digits, int x, int y, int gap, boolean zeros, int width, int height) {
      int cellWidth = width / 10;
      for(int i = 0; i < digits && (i == 0 || value > 0 || zeros); ++i) {
         x -= cellWidth;
         drawCell(image, x, y, width, height, 10, 1, value % 10, 0);
         x -= gap;
         value /= 10;
      }
   }
}
