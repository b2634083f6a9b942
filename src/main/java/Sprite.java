import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An animated picture: cells cut from sheet images (one sheet per variant), and animations as
 * lists of cells. advance steps the animation, looping unless animationMode is 1 (play once and
 * hold the last step). Every draw is clipped to clipMin..clipMax horizontally.
 */
public final class Sprite {
   public static Sprite[] all;
   public static int clipMin = -1073741823;
   public static int clipMax = Integer.MAX_VALUE;
   /**
    * Per cell: x, y, width and height in the sheet, and the anchor point inside the cell.
    */
   public short[][] cells;
   public byte[][] animations;
   public byte[] sheets;
   public int variant;
   /**
    * 255 and above draw opaque, below 255 translucent.
    */
   public int alpha = 255;
   public int frame;
   /**
    * Offset added to every draw.
    */
   public int x;
   public int y;
   public int index = -1;
   public int animationMode;
   private int animation;
   private int step;
   private int clock;
   private boolean finished;

   public static void init(int count) {
      all = new Sprite[count];
   }

   public Sprite() {
   }

   /**
    * One of all; load takes its cells and animations.
    */
   public Sprite(int id) {
      this.index = id;
   }

   public Sprite(Sprite source) {
      this.index = source.index;
      this.load();
      this.variant = source.variant;
      this.animationMode = source.animationMode;
   }

   public void load() {
      Sprite source = all[this.index];
      this.cells = source.cells;
      this.animations = source.animations;
      this.sheets = source.sheets;
   }

   /**
    * A byte count of sheet slots, a short count of cells (six shorts each), a byte count of
    * animations (a byte length and that many cell numbers each).
    */
   public void load(DataInputStream in) throws IOException {
      this.sheets = new byte[in.readByte()];
      in.readFully(this.sheets);
      this.cells = new short[in.readShort()][6];
      for(int i = 0; i < this.cells.length; ++i) {
         for(int j = 0; j < 6; ++j) {
            this.cells[i][j] = in.readShort();
         }
      }

      this.animations = new byte[in.readByte()][];
      for(int i = 0; i < this.animations.length; ++i) {
         this.animations[i] = new byte[in.readByte()];
         in.readFully(this.animations[i]);
      }
   }

   /**
    * Animation 0 from its start.
    */
   public void init() {
      this.animation = 0;
      this.restart();
   }

   public void reset() {
      this.step = 0;
      this.clock = 0;
      this.show();
   }

   /**
    * Back to the start, and a finished play-once animation plays again.
    */
   public void restart() {
      this.finished = false;
      this.reset();
   }

   /**
    * Restarts the animation clock that update counts.
    */
   public void rewind() {
      this.clock = 0;
   }

   /**
    * Moves the animation on by elapsed ms, a step per 100 ms, and shows the step; force shows it
    * even when a play-once animation has finished.
    */
   public void update(int elapsed, boolean force) {
      if(this.finished && !force) {
         return;
      }

      for(this.clock += elapsed; this.clock >= 100; this.clock -= 100) {
         this.advance();
      }

      this.show();
   }

   public void advance() {
      if(this.animations == null || this.animation >= this.animations.length) {
         return;
      }

      if(++this.step >= this.animations[this.animation].length) {
         if(this.animationMode == 1) {
            this.finish();
            return;
         }

         this.step = 0;
      }

      this.show();
   }

   public void setLooping(boolean looping) {
      this.animationMode = looping ? 0 : 1;
   }

   /**
    * keepStep goes on from the current step instead of the first.
    */
   public void setAnim(int animation, boolean keepStep) {
      this.animation = animation;
      this.finished = false;
      if(!keepStep) {
         this.step = 0;
      }

      this.show();
   }

   /**
    * The loading bar's progress: step of an animation, up to its last.
    */
   public void setStep(int animation, int step) {
      this.animation = animation;
      this.step = Math.min(step, this.animations[animation].length - 1);
      this.show();
   }

   public void finish() {
      this.step = this.animations[this.animation].length - 1;
      this.finished = true;
      this.show();
   }

   private void show() {
      if(this.animations != null && this.animation < this.animations.length) {
         byte[] steps = this.animations[this.animation];
         this.frame = steps[Math.min(this.step, steps.length - 1)];
      }
   }

   public int frameWidth() {
      return this.cells[this.frame][2];
   }

   public void draw(int x, int y) {
      short[] cell = this.cells[this.frame];
      Image sheet = GMIDlet.images[this.sheets[Math.min(this.variant, this.sheets.length - 1)]];
      int left = x + this.x - cell[4];
      int top = y + this.y - cell[5];
      int from = Math.max(left, clipMin);
      int to = Math.min(left + cell[2], clipMax);
      if(sheet == null || from >= to) {
         return;
      }

      int width = to - from;
      int height = cell[3];
      if(this.alpha >= 255) {
         GMIDlet.drawImagePart(sheet, from, top, cell[0] + from - left, cell[1], width, height, 0);
      } else {
         int[] argb = new int[width * height];
         sheet.getRGB(argb, 0, width, cell[0] + from - left, cell[1], width, height);
         for(int i = 0; i < argb.length; ++i) {
            argb[i] = ((argb[i] >>> 24) * this.alpha / 255) << 24 | argb[i] & 0xffffff;
         }

         GMIDlet.graphics.drawRGB(argb, 0, width, from, top, width, height, true);
      }
   }
}
