/*
 * Runs one bowling match on a MIDP canvas. A game thread started by launch loads the level's
 * sprites, backgrounds and LCD animations, then calls update and asks the canvas to repaint about
 * every 50 ms. Both update and paint switch on the integer state, which steps through aiming,
 * power, spin, the ball's approach, the pin view driven by Physics, a result animation, a wipe,
 * scoring in Player, a remark and the score table, before nextTurn hands over to the next player.
 * Key events mostly set bits in input for the update methods to read, though the soft keys and key
 * 42 also switch state directly. The static load, save and readInfo methods keep MainCanvas
 * progress fields in one short record.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TourGame implements Runnable {
   /**
    * Scatter of each falling pin in screen pixels, packed as dx << 16 | dy. -1 means no scatter
    * has been rolled yet for this ball. Every reset point refills all ten entries with -1, and
    * drawPhysicsView fills an entry the first time that pin's fall is drawn.
    */
   private static int[] pinOffsets;
   /**
    * Automatic-ball accuracy, compared with 0-99 rolls in fireAutomaticBall. loadLevelData indexes
    * it by levelIndex, and mode 3 automatic slots index it by characterId - 1.
    */
   private static byte[] accuracies;
   /**
    * Per-slot display names and character sprites. There are four entries, so a game has at most
    * four players.
    */
   private static String[] names = new String[4];
   private static Sprite[] sprites = new Sprite[4];
   /**
    * Scratch buffers for the lane positions of pins caught mid-fall in one paint. There is one
    * entry per pin, and they are passed to physics.reportFallingPins together with the count
    * actually filled.
    */
   private static int[] hitXs = new int[10];
   private static int[] hitYs = new int[10];
   private static byte[] hitIds = new byte[10];
   /**
    * Deck pin frames cycled every 80 ms for a pin that was hit but is not falling. Adding the pin
    * index to the step puts neighbouring pins out of step.
    */
   private static final byte[] wobbleFrames = {0, 26, 26, 0, 28, 28};
   /**
    * Editor cursor moves. Entries 0-9 give the pin reached by up from pins 0-9, entries 10-19 the
    * pin reached by down, and -1 leaves the cursor where it is. For example, up from pin 0 goes to
    * pin 1 and down from pin 3 goes to pin 1.
    */
   private static final byte[] pinCursorMap = {1, 3, 4, 6, 7, 8, -1, -1, -1, -1, -1, 0, 0, 1, 2, 2, 3, 4, 5, 5};
   /**
    * Base sideways and upward drift in pixels of a falling pin, indexed by its type 0-4 from
    * physics.pinTypes. drawPhysicsView adds Rng.next() % 6 and scales the sum by ball speed and
    * pin scale.
    */
   private static final byte[] scatterX = {10, 4, 0, -4, -10};
   private static final byte[] scatterY = {3, 10, 14, 10, 3};
   /**
    * Pixels subtracted from the target marker's y, indexed by the absolute sweep offset in pixels.
    * The value falls from 17 at the centre to 0 at the outer entries, and launchBall uses the same
    * entry times 128 as extra forward depth. With w 176 the largest index reached is 66.
    */
   private static final byte[] heightTable = {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16, 16, 16, 16, 16, 16, 16, 16, 15, 15,
         15, 15, 15, 15, 15, 14, 14, 14, 14, 13, 13, 13, 13, 12, 12, 12, 12, 11, 11, 11, 11, 10, 10, 10, 10, 9, 9, 9,
         8, 8, 7, 7, 6, 6, 5, 5, 4, 3, 3, 2, 1, 1, 0, 0, 0, 0, 0, 0};
   /**
    * Reused corner arrays for the three translucent bands drawn by drawPanel.
    */
   private static int[] polyX = new int[4];
   private static int[] polyY = new int[4];
   /**
    * Image sizes read once the background images have loaded. The right halves are mirrored copies
    * of the left, so sheetWidth is also the x where the right halves begin.
    */
   private static int sheetWidth;
   private static int sheetHeight;
   private static int deckWidth;
   private static int deckHeight;
   private static int trackWidth;
   private static int trackHeight;
   private static int capWidth;
   private static int capHeight;
   private static int hillHeight;
   private static int bannerWidth;
   private static int barHeight;
   private static int gaugeWidth;
   private static int spinOffset;
   private static int restingBallFrame;
   private static int backdropHeight;
   private static int slotHeight;
   /**
    * Background set. The mode 2 level record sets it, or loadLevelData sets it by mode; that
    * method reads image 8 with the plain value and then adds 1 to name the '/tr' and '/bg' files.
    */
   private static int bgIndex;
   /**
    * Three bytes per difficulty: aim, force and spin. loadDifficulty, launchBall,
    * fireAutomaticBall and drawDifficulty all read it at difficulty * 3 plus 0 to 2.
    */
   public static byte[] difficultyTable;
   public static byte[] levelMap;
   private static boolean hitPlayed;
   private static boolean rollPlayed;
   private static boolean cheerPlayed;
   private static boolean missPlayed;
   private static boolean winPlayed;
   private static boolean lossPlayed;
   private boolean extraFlag;
   /**
    * LCD animations loaded by loadFrameSet, indexed by the ids in the eight lists below. Each
    * array ends in a word that packs frameWords << 16 | header count.
    */
   private static int[][] anims;
   /**
    * Lists of animation ids for each kind of ball outcome, read from '/tour'.
    * updateResultAnimation picks one id at random from the list that fits the ball just played.
    */
   private static byte[] missAnims;
   private static byte[] countAnims;
   private static byte[] spareAnims;
   private static byte[] strikeAnims;
   private static byte[] doubleAnims;
   private static byte[] tripleAnims;
   private static byte[] splitAnims;
   private static byte[] bonusAnims;
   /**
    * Animation currently drawn by drawLcd. It starts with the header words, one per step, followed
    * by frameWords words per frame.
    */
   private int[] frameData;
   /**
    * List to play after a bonus animation has looped once, or null when nothing is queued.
    */
   private byte[] nextAnims;
   /**
    * Size and depth of the last '/lcd' file read. After loading, only frameWords, derived from
    * them, is used.
    */
   private int lcdWidth;
   private int lcdHeight;
   private byte bpp;
   private int animFrames;
   private int frameWords;
   private String levelName;
   private byte accuracy;
   /**
    * Set by run once loading is done and cleared when its loop exits, so it is non-null only while
    * a game loop is live.
    */
   public static TourGame current;
   private static Thread thread;
   /**
    * Set by run after loading and cleared on exit. A new game's run sleeps in 200 ms steps while
    * it is still true, so two loops never overlap.
    */
   private static boolean running;
   private static MainCanvas canvas;
   private boolean isPaused;
   public int mode;
   /**
    * Screen state. 0 intro, 1 aim, 2 power, 3 spin, 4 approach, 5 pin view, 6 pins settling, 7
    * record ball, 8 score table, 9 automatic shot, 10 result LCD, 11 remark, 12 difficulty, 13
    * closing text, 14 result screen, 15 wipe, 16 pin editor; -1 paints black.
    */
   private int state;
   /**
    * State to return to when the difficulty screen (12) or the pin editor (16) closes.
    */
   private int returnState;
   private int w;
   private int h;
   private int input;
   /**
    * Origin for now(). resume moves it forward by the paused time, so game time carries on from
    * where it stopped.
    */
   private long startTime;
   private long pauseStart;
   /**
    * time is ms since startTime, taken on each loop pass. dt is the gap since the previous pass,
    * and every per-ms speed is multiplied by it.
    */
   private int prevTime;
   private int time;
   private int dt;
   /**
    * Paint counter. Sprites advance on even paints, and the rolling-ball frame cycles from
    * launchFrame.
    */
   private int frameCount;
   private int launchFrame;
   /**
    * Physics active mask taken at launch. drawPhysicsView draws only pins whose bit is set here.
    */
   private int frozenMask;
   /**
    * Counts full background paints. Setting it to 0 makes drawBackground redraw the whole scene on
    * the next two paints; after that, paint redraws only the bands that change.
    */
   private byte redraws;
   /**
    * Panel paints done for the current overlay. Panels are redrawn until it reaches 2, or 3 for
    * the intro.
    */
   private byte introStep;
   private int animTick;
   /**
    * Pins still animating in the last drawPhysicsView. updateLanding and updateDrop wait for it to
    * be 0.
    */
   private byte activeCount;
   private int ballScreenX;
   private int ballScreenY;
   /**
    * How far the aiming ball sits below the screen bottom. 32 hides it, and 0 puts it at the
    * bottom edge.
    */
   private int dropY;
   /**
    * Slide-in offsets in pixels: the power bar starts 30 to the right, and the spin gauge halves
    * start 88 apart from the centre.
    */
   private int barOffset;
   private int gaugeOffset;
   /**
    * LCD drop in pixels, 0 to 96. lcdSettled counts the updates spent at 96.
    */
   private int lcdSlide;
   private int lcdSettled;
   /**
    * Width of each black bar of the wipe, 0 to 10 pixels.
    */
   private int wipeWidth;
   private Physics physics;
   private static Player[] players;
   private int playerCount;
   private int turn;
   /**
    * Bits 16-23 of the current slot's spec, used to index accuracies and choose mode 3 sprites.
    */
   private int characterId;
   /**
    * Current player's total, shown by drawPinRow and refreshed after each ball and each turn
    * change.
    */
   private int rowSum;
   private int[] playerSpecs;
   private ShotTable shotTable;
   /**
    * Sum of the current player's frame scores, refreshed by sumScores after every turn check.
    */
   private int frameSum;
   /**
    * Pin mask chosen in the editor. 1023 has all ten low bits set, so every pin stands.
    */
   public int selectedMask = 1023;
   private byte levelIndex;
   /**
    * 0 makes the next score-table paint recompute scrollX and scrollY so the latest frame and
    * current player are in view. It stops counting at 2.
    */
   private byte hintStep;
   /**
    * Score-table scrolling. scrollX is in pixels over 26-pixel frame columns and scrollY in
    * 40-pixel player rows. scrollDir carries a horizontal scroll to a column edge, and scrollLock
    * allows one row step per press.
    */
   private byte scrollDir;
   private int scrollX;
   private int scrollLock;
   private int scrollY;
   /**
    * Bowler sprite x. It resets to 176 for each new turn and slides left to 148.
    */
   private int bowlerX;
   /**
    * Frame the current player was in when the last ball was recorded. nextTurn compares it with
    * the player's frame after scoring.
    */
   private int lastFrame;
   private int remarkFrame;
   private byte finishedCount;
   /**
    * Set to 230 when state 11 is entered, so the remark is chosen only once per ball.
    */
   private int remarkCounter;
   /**
    * Challenge bonuses this game, each worth 30 points. They are shown in the result screen and
    * added to MainCanvas.score.
    */
   private int bonusCount;
   /**
    * Error added once to the next automatic ball's first roll. Set by checkChallenge on levels 1
    * and 8.
    */
   private int extraError;
   /**
    * Active difficulty row, clamped to 0-5 on entry and cycled 0-4 on the difficulty screen.
    */
   private byte difficulty;
   private byte pinCursor;
   /**
    * won is the game result from checkWin, which can pass at 90% on level 5. playerWon is true
    * only when player 0 strictly outscored player 1.
    */
   private boolean won;
   private boolean playerWon;
   /**
    * Difficulty per slot. Mode 2 also writes the opponent's level or fallback value into entry 1.
    */
   private static int[] difficulties;
   private byte opponentDifficulty;
   private byte fallbackDifficulty;
   /**
    * Text of the current overlay: intro pages, difficulty labels, remark, editor help or closing
    * text. null means none.
    */
   private String[] lines;
   /**
    * pageUntil is the time the intro page expires. linePage is the intro page number, 2 and 3
    * showing a character, or -1 when no pages are left.
    */
   private int pageUntil;
   private byte linePage;
   /**
    * Key codes acting as left and right soft keys, and the x positions of their icons, swapped
    * when keyCodes[0] differs from keyCodes[11].
    */
   private byte softKeyLeft;
   private byte softKeyRight;
   private int leftX;
   private int rightX;
   private int baseline;
   private Sprite pinSprite;
   private Sprite deckPinSprite;
   private Sprite slotSprite;
   private Sprite editorSprite;
   private Sprite ballSprite;
   private Sprite bannerSprite;
   private Sprite lcdSprite;
   /**
    * Shared by all input screens. A fire press sets waiting and waitUntil = time + 100, and the
    * screen acts once the fire bit is gone: on release, or when the update clears it after 100 ms.
    * keyHeld makes a held direction key act only once.
    */
   private boolean waiting;
   private boolean keyHeld;
   private int waitUntil;
   /**
    * Sweep direction, +1 or -1, shared by the aim sweep and the spin sweep.
    */
   private int dir;
   /**
    * Per-ms rates set by loadDifficulty from the difficulty row.
    */
   private int aimSpeed;
   private int powerSpeed;
   private int spinSpeed;
   /**
    * Ball start offset within ±419840, moved by left and right at 300 per ms.
    */
   private int aimX;
   /**
    * Target sweep within ±419840, moving by itself at aimSpeed per ms.
    */
   private int aimSweep;
   /**
    * Launch power, 2048000 to 6144000 while state 2 runs. Between balls it holds -419840, and
    * updateAiming sets 2048000 before it is used.
    */
   private int power;
   /**
    * Spin within ±49152, swept in state 3. It is -49152 between balls and set to 0 when the spin
    * state begins.
    */
   private int spinAngle;

   /**
    * Keeps the canvas in the static field used by all instances, and creates the physics model and
    * shot table once per game object.
    */
   public TourGame(MainCanvas owner) {
      canvas = owner;
      this.physics = new Physics();
      this.shotTable = new ShotTable();
   }

   /**
    * Restarts the level with the same players. It clears scores, aim and per-ball flags, reloads
    * difficulty from difficulties[0] and picks the opening state for the mode. loadLevelData must
    * have run first, because ballSprite and sprites[] are used.
    */
   public void prepareResume() {
      this.physics.reset();

      // Only the slots in use are cleared. Names, slot specs and playerCount stay as start set
      // them.
      for(int i = 0; i < this.playerCount; ++i) {
         players[i].reset();
      }

      for(int i = 0; i < 10; ++i) {
         pinOffsets[i] = -1;
      }

      this.bonusCount = 0;
      this.turn = 0;
      this.bowlerX = 176;
      this.aimX = 0;
      this.aimSweep = 0;
      this.dir = 1;
      this.spinAngle = -49152;
      // Same between-ball values that recordBall sets. The aim and power states put in the real
      // starting values when they begin.
      this.power = -419840;
      this.frameSum = 0;
      this.remarkFrame = -1;
      this.lastFrame = 0;
      this.bonusCount = 0;
      this.extraError = 0;
      this.rowSum = 0;
      this.hintStep = 0;
      this.linePage = 0;
      this.lines = null;
      // Entry 0 keeps the first player's last choice from the difficulty screen, so a restart
      // keeps it.
      this.difficulty = (byte)difficulties[0];
      this.won = false;
      this.redraws = 0;
      if(this.difficulty < 0 || this.difficulty > 5) {
         this.difficulty = 0;
      }

      this.loadDifficulty();
      if(this.ballSprite != null) {
         this.ballSprite.variant = this.difficulty;
      }

      // Writes the level's opponent difficulty back, undoing a switch to fallbackDifficulty that
      // nextTurn may have made during the previous run.
      if(this.mode == 2 && this.opponentDifficulty > -1) {
         difficulties[1] = this.opponentDifficulty;
      }

      this.state = 0;
      hitPlayed = false;
      rollPlayed = false;
      winPlayed = false;
      lossPlayed = false;
      cheerPlayed = false;
      missPlayed = false;
      this.extraFlag = false;
      this.ballSprite.alpha = 255;
      // Mode 1 re-applies the editor mask. Modes 0 and 1 start aiming with the ball hidden, and
      // mode 2 stays in state 0 for the level intro.
      if(this.mode == 1) {
         this.dropY = 32;
         this.state = 1;
         this.physics.setMask(this.selectedMask);
      } else if(this.mode == 0) {
         this.dropY = 32;
         this.state = 1;
      } else if(this.mode == 3) {
         // playerSpecs per player: bits 16-23 hold the character id, and bits 8-11 are non-zero for
         // a slot whose balls are fired by fireAutomaticBall (state 9). The low byte is the name index
         // into texts, counted from 48.
         this.characterId = this.playerSpecs[this.turn] >> 16 & 0xff;
         // turn was reset to 0 above, so slot 0 is the current slot.
         if((this.playerSpecs[0] & 0xf00) != 0) {
            this.state = 9;
            // Accuracy used for automatic balls; characterId must be at least 1.
            this.accuracy = accuracies[this.characterId - 1];
         } else {
            this.dropY = 32;
            this.state = 1;
         }
      }

      // In the mode 2 intro both characters play anim 3. Otherwise only the first character is
      // reset to anim 0.
      if(this.mode == 2 && this.state == 0) {
         this.prepSprite(sprites[1], 3);
         sprites[1].advance();
         this.prepSprite(sprites[0], 3);
         sprites[0].advance();
      } else {
         this.prepSprite(sprites[0], 0);
         sprites[0].advance();
      }

      // A pending hide on the canvas is dropped, and then the start sound plays.
      if(canvas.pendingHide) {
         canvas.pendingHide = false;
      }

      GMIDlet.playSfx(1);
   }

   /**
    * Starts a game for count players. count is at most 4, because players, names and difficulties
    * hold four entries. Player objects are created once and reused.
    */
   public void start(int width, int height, int level, byte difficulty, int[] slots, int count, int mode) {
      // Gap in pixels between a soft key icon and the screen edge.
      int margin = 2;
      // pinOffsets is static, so it is created on the first start only.
      if(pinOffsets == null) {
         pinOffsets = new int[10];
      }

      this.playerCount = count;
      this.playerSpecs = slots;
      this.turn = 0;
      // players and difficulties are created together on the first start and reused by every later
      // game.
      if(players == null) {
         difficulties = new int[4];
         players = new Player[4];

         for(int i = 0; i < 4; ++i) {
            players[i] = new Player();
         }
      }

      for(int i = 0; i < this.playerCount; ++i) {
         players[i].reset();
         difficulties[i] = 0;
      }

      for(int i = 0; i < 10; ++i) {
         pinOffsets[i] = -1;
      }

      this.finishedCount = 0;
      this.w = width;
      this.h = height;
      this.bowlerX = 176;
      this.aimX = 0;
      this.aimSweep = 0;
      this.dir = 1;
      this.spinAngle = -49152;
      this.power = -419840;
      this.mode = mode;
      this.frameSum = 0;
      this.remarkFrame = -1;
      this.lastFrame = 0;
      this.bonusCount = 0;
      this.extraError = 0;
      this.hintStep = 0;
      this.difficulty = difficulty;
      this.won = false;
      this.rowSum = 0;
      this.redraws = 0;
      if(this.difficulty < 0 || this.difficulty > 5) {
         this.difficulty = 0;
      }

      // In mode 2 the chosen difficulty becomes player 0's entry. The opponent's entry comes from
      // the level record in loadLevelData.
      if(this.mode == 2) {
         difficulties[0] = this.difficulty;
      }

      this.loadDifficulty();
      this.levelIndex = (byte)level;
      this.state = 0;
      hitPlayed = false;
      rollPlayed = false;
      winPlayed = false;
      lossPlayed = false;
      cheerPlayed = false;
      missPlayed = false;
      this.extraFlag = false;
      // Image 6 holds three icons side by side, hence the division by 3. When keyCodes[0] equals
      // keyCodes[11], that key's icon goes at the left margin; otherwise the two key codes swap
      // sides.
      if(GMIDlet.keyCodes[0] == GMIDlet.keyCodes[11]) {
         this.softKeyLeft = GMIDlet.keyCodes[0];
         this.softKeyRight = GMIDlet.keyCodes[1];
         this.leftX = margin;
         this.rightX = this.w - margin - GMIDlet.imageWidth(6) / 3;
      } else {
         this.softKeyLeft = GMIDlet.keyCodes[1];
         this.softKeyRight = GMIDlet.keyCodes[0];
         this.leftX = this.w - margin - GMIDlet.imageWidth(6) / 3;
         this.rightX = margin;
      }

      // Soft key icons are drawn this far above the bottom edge.
      this.baseline = GMIDlet.imageHeight(6) + 1;

      for(int i = 0; i < this.playerCount; ++i) {
         // The low byte of each slot spec picks that player's name from texts, counted from 48.
         names[i] = MainCanvas.texts[48 + (slots[i] & 0xff)];
      }

      // Same opening states as prepareResume, except that mode 3's automatic accuracy is set later
      // in run, once loadLevelData has read accuracies.
      if(this.mode == 1) {
         this.dropY = 32;
         this.state = 1;
         this.physics.setMask(this.selectedMask);
      } else if(this.mode == 0) {
         this.dropY = 32;
         this.state = 1;
      } else if(this.mode == 3) {
         this.characterId = slots[this.turn] >> 16 & 0xff;
         if((slots[0] & 0xf00) != 0) {
            this.state = 9;
         } else {
            this.dropY = 32;
            this.state = 1;
         }
      }

   }

   /**
    * Loads '/tour': five sprite ids, accuracies, the anim count, eight short-prefixed lists of anim
    * ids, tagged options and, in mode 2, per-level records. It then loads backgrounds, ball images
    * and every anim the lists name. A failure inside the '/tour' block is printed and loading
    * continues with what was read.
    */
   public void loadLevelData() {
      // Ball image set number, used as '/ba' + ballSet. It stays 1 unless a mode 2 level record
      // replaces it.
      byte ballSet = 1;

      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/tour"));
         // Option values default to -1: no banner and no LCD sprite. spriteBase gets the mode's
         // offsets added later to form character sprite ids.
         byte bannerId = -1;
         byte titleId = -1;
         int spriteBase = -1;
         byte pinId = stream.readByte();
         byte slotId = stream.readByte();
         byte editorId = stream.readByte();
         byte ballId = stream.readByte();
         byte deckPinId = stream.readByte();
         int opponentSprite = 0;
         byte opponentDifficulty = -1;
         byte fallbackDifficulty = -1;
         short length = stream.readShort();
         // accuracies only grows, so a later game with a shorter table reuses the bigger array.
         if(accuracies == null || accuracies.length < length) {
            accuracies = new byte[length];
         }

         stream.readFully(accuracies);
         // This is the level's accuracy. For mode 3 automatic slots, run and nextTurn replace it
         // with the character's entry.
         this.accuracy = accuracies[this.levelIndex];
         byte animCount = stream.readByte();
         // Each array here is reallocated only when its size changes and is otherwise refilled in
         // place.
         if(anims == null || anims.length != animCount) {
            anims = new int[animCount][];
         }

         length = stream.readShort();
         if(missAnims == null || missAnims.length != length) {
            missAnims = new byte[length];
         }

         stream.readFully(missAnims);
         length = stream.readShort();
         if(countAnims == null || countAnims.length != length) {
            countAnims = new byte[length];
         }

         stream.readFully(countAnims);
         length = stream.readShort();
         if(spareAnims == null || spareAnims.length != length) {
            spareAnims = new byte[length];
         }

         stream.readFully(spareAnims);
         length = stream.readShort();
         if(strikeAnims == null || strikeAnims.length != length) {
            strikeAnims = new byte[length];
         }

         stream.readFully(strikeAnims);
         length = stream.readShort();
         if(doubleAnims == null || doubleAnims.length != length) {
            doubleAnims = new byte[length];
         }

         stream.readFully(doubleAnims);
         length = stream.readShort();
         if(tripleAnims == null || tripleAnims.length != length) {
            tripleAnims = new byte[length];
         }

         stream.readFully(tripleAnims);
         length = stream.readShort();
         if(splitAnims == null || splitAnims.length != length) {
            splitAnims = new byte[length];
         }

         stream.readFully(splitAnims);
         length = stream.readShort();
         if(bonusAnims == null || bonusAnims.length != length) {
            bonusAnims = new byte[length];
         }

         stream.readFully(bonusAnims);
         // Each option is a tag byte followed by one value byte for tags 0-2. An unknown tag
         // consumes only the tag byte.
         int optionCount = stream.readShort();

         while(optionCount > 0) {
            --optionCount;
            switch(stream.readByte()) {
            case 0:
               bannerId = stream.readByte();
               break;
            case 1:
               titleId = stream.readByte();
               break;
            case 2:
               spriteBase = stream.readByte();
               break;
            default:
               break;
            }
         }

         // The loading bar steps run from 1 to 15 across this method.
         MainCanvas.loadingBar.setStep(0, 1);
         if(this.mode == 2) {
            // A short is skipped, then records 0 through levelIndex are read in order and only the
            // last one survives. For level 2, three seven-byte records are read and the third is
            // kept.
            stream.readShort();

            for(int i = 0; i <= this.levelIndex; ++i) {
               bgIndex = stream.readByte();
               ballSet = stream.readByte();
               opponentSprite = stream.readByte();
               opponentDifficulty = stream.readByte();
               fallbackDifficulty = stream.readByte();
               stream.readShort();
            }

            this.levelName = MainCanvas.levelNames[this.levelIndex];
            // A value of -1 in the record keeps the previous opponent difficulty.
            if(opponentDifficulty > -1) {
               difficulties[1] = opponentDifficulty;
            }

            if(opponentDifficulty > -1) {
               this.opponentDifficulty = opponentDifficulty;
            }

            // Without a fallback in the record, the fallback is the opponent's own difficulty, so
            // nextTurn's switch changes nothing.
            if(fallbackDifficulty > -1) {
               this.fallbackDifficulty = fallbackDifficulty;
            } else {
               this.fallbackDifficulty = (byte)difficulties[1];
            }
         }

         stream.close();
         this.deckPinSprite = new Sprite(deckPinId);
         this.deckPinSprite.load();
         this.deckPinSprite.init();
         this.pinSprite = new Sprite(pinId);
         this.pinSprite.load();
         this.pinSprite.init();
         this.slotSprite = new Sprite(slotId);
         this.slotSprite.load();
         this.slotSprite.init();
         // The editor sprite exists only in mode 1, the only mode whose keys open state 16.
         if(this.mode == 1) {
            this.editorSprite = new Sprite(editorId);
            this.editorSprite.load();
            this.editorSprite.init();
         }

         this.ballSprite = new Sprite(ballId);
         this.ballSprite.load();
         this.ballSprite.init();
         // In mode 2 the ball image variant follows difficulty. Other modes set it when the
         // difficulty changes.
         if(this.mode == 2) {
            this.ballSprite.variant = this.difficulty;
         }

         MainCanvas.loadingBar.setStep(0, 2);
         // Row 0 of the menu, and mode 1 always, use the character sprites 10 ids further on.
         if(this.mode == 2 || this.mode == 0 || this.mode == 1) {
            if(MainCanvas.selectedRow == 0 || this.mode == 1) {
               spriteBase += 10;
            }

            sprites[0] = new Sprite(spriteBase);
            sprites[0].load();
            sprites[0].init();
         }

         if(this.mode == 2) {
            // With row 0 on level 9, the opponent sprite id is moved 10 ids back.
            if(MainCanvas.selectedRow == 0 && this.levelIndex == 9) {
               opponentSprite -= 10;
            }

            sprites[1] = new Sprite(opponentSprite);
            sprites[1].load();
            sprites[1].init();
         }

         // In mode 3 each slot's character id from bits 16-23 is added to spriteBase.
         if(this.mode == 3) {
            for(int i = 0; i < this.playerCount; ++i) {
               int spriteId = (this.playerSpecs[i] >> 16 & 0xff) + spriteBase;
               sprites[i] = new Sprite(spriteId);
               sprites[i].load();
               sprites[i].init();
            }
         }

         MainCanvas.loadingBar.setStep(0, 3);
         // restingBallFrame is the last ball frame. spinOffset is half the frame count, where the
         // frames used for status 2 begin.
         restingBallFrame = this.ballSprite.cells.length - 1;
         spinOffset = (this.ballSprite.cells.length - 1) / 2;
         // Banner and LCD sprites are created only when the options named them.
         if(bannerId > -1) {
            this.bannerSprite = new Sprite(bannerId);
            this.bannerSprite.load();
            this.bannerSprite.init();
            bannerWidth = this.bannerSprite.frameWidth();
         }

         if(titleId > -1) {
            this.lcdSprite = new Sprite(titleId);
            this.lcdSprite.load();
            this.lcdSprite.init();
         }
      } catch (Exception e) {
         System.out.println("Err:Game:readLevelData:wrong tour data. " + e);
      }

      try {
         // Modes 0, 1 and 3 use fixed background sets 1, 0 and 2. Mode 2 keeps the value from the
         // level record. Image 8 is cleared and then filled with that entry of '/v1l'.
         switch(this.mode) {
         case 0:
            bgIndex = 1;
            break;
         case 1:
            bgIndex = 0;
            break;
         case 3:
            bgIndex = 2;
            break;
         default:
            break;
         }

         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/v1l"));
         GMIDlet.images[8] = null;
         GMIDlet.readFrames(stream, 8, bgIndex);
         stream.close();
         MainCanvas.loadingBar.setStep(0, 4);
         // File sets are numbered one higher; for example, mode 3 reads '/v1l' entry 2 and then
         // '/tr3' and '/bg3'.
         ++bgIndex;
         stream = new DataInputStream(this.getClass().getResourceAsStream("/tr" + Integer.toString(bgIndex)));
         GMIDlet.readFrames(stream, 17);
         GMIDlet.readFrames(stream, 19);
         stream.close();
         stream = new DataInputStream(this.getClass().getResourceAsStream("/v2l"));
         GMIDlet.readFrames(stream, 10);
         GMIDlet.readFrames(stream, 21);
         stream.close();
         MainCanvas.loadingBar.setStep(0, 5);
         stream = new DataInputStream(this.getClass().getResourceAsStream("/bg" + Integer.toString(bgIndex)));
         GMIDlet.readFrames(stream, 34);
         stream.close();
         // Images 27 to 33 come from the ball set: power bar, fill, target marker and the two
         // halves of the spin gauge with their fills.
         stream = new DataInputStream(this.getClass().getResourceAsStream("/ba" + Integer.toString(ballSet)));
         GMIDlet.readFrames(stream, 27);
         GMIDlet.readFrames(stream, 28);
         GMIDlet.readFrames(stream, 29);
         GMIDlet.readFrames(stream, 30);
         GMIDlet.readFrames(stream, 31);
         GMIDlet.readFrames(stream, 32);
         GMIDlet.readFrames(stream, 33);
         stream.close();
         MainCanvas.loadingBar.setStep(0, 6);
         // Any failure in this block is swallowed, and sizes not reached keep their previous
         // values.
         sheetWidth = GMIDlet.imageWidth(8);
         sheetHeight = GMIDlet.imageHeight(8);
         deckWidth = GMIDlet.imageWidth(10);
         deckHeight = GMIDlet.imageHeight(10);
         trackWidth = GMIDlet.imageWidth(17);
         trackHeight = GMIDlet.imageHeight(17);
         capWidth = GMIDlet.imageWidth(19);
         capHeight = GMIDlet.imageHeight(19);
         hillHeight = GMIDlet.imageHeight(34);
         backdropHeight = GMIDlet.imageHeight(21);
         slotHeight = GMIDlet.imageHeight(37);
         barHeight = GMIDlet.imageHeight(27);
         gaugeWidth = GMIDlet.imageWidth(30);
      } catch (Exception e) {
      }

      // Each id in each list is loaded into anims[id], so an id listed twice is read twice.
      this.buildStripe();
      this.loadFrameSets(missAnims);
      MainCanvas.loadingBar.setStep(0, 7);
      this.loadFrameSets(countAnims);
      MainCanvas.loadingBar.setStep(0, 8);
      this.loadFrameSets(spareAnims);
      MainCanvas.loadingBar.setStep(0, 9);
      this.loadFrameSets(strikeAnims);
      MainCanvas.loadingBar.setStep(0, 10);
      this.loadFrameSets(doubleAnims);
      MainCanvas.loadingBar.setStep(0, 11);
      this.loadFrameSets(tripleAnims);
      this.loadFrameSets(splitAnims);
      MainCanvas.loadingBar.setStep(0, 12);
      this.loadFrameSets(bonusAnims);
      // Transform 2 is MIDP's TRANS_MIRROR, so these are horizontal mirrors of the left-hand
      // images. drawBackground draws each image at x 0 and its mirror at sheetWidth.
      GMIDlet.images[9] = Image.createImage(GMIDlet.images[8], 0, 0, sheetWidth, sheetHeight, 2);
      GMIDlet.images[11] = Image.createImage(GMIDlet.images[10], 0, 0, sheetWidth, deckHeight, 2);
      GMIDlet.images[18] = Image.createImage(GMIDlet.images[17], 0, 0, trackWidth, trackHeight, 2);
      GMIDlet.images[20] = Image.createImage(GMIDlet.images[19], 0, 0, capWidth, capHeight, 2);
      GMIDlet.images[22] = Image.createImage(GMIDlet.images[21], 0, 0, sheetWidth, backdropHeight, 2);
      MainCanvas.loadingBar.setStep(0, 15);
      // Same opening sprite choice as prepareResume; in mode 2, state is 0 at this point.
      if(this.mode == 2 && this.state == 0) {
         this.prepSprite(sprites[1], 3);
         sprites[1].advance();
         this.prepSprite(sprites[0], 3);
         sprites[0].advance();
      } else {
         this.prepSprite(sprites[0], 0);
         sprites[0].advance();
      }

   }

   private void loadFrameSets(byte[] ids) {
      if(ids != null) {
         for(int i = 0; i < ids.length; ++i) {
            byte id = ids[i];
            this.loadFrameSet("/lcd" + Integer.toString(id), id);
         }
      }

   }

   /**
    * Reads one '/lcd' frame set: an ignored int, a short width, a short height, a byte whose low 4
    * bits are bits per pixel, a byte frame count and a short header count. Then come the header
    * words and the packed frames. The array is stored under anims[slot], so slot must be below the
    * count read from '/tour'. This also leaves frameData, animFrames and frameWords set to this
    * set; updateResultAnimation selects them again before the LCD is drawn. A failure is
    * swallowed and leaves anims[slot] as it was.
    */
   private void loadFrameSet(String path, int slot) {
      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
         stream.readInt();
         this.lcdWidth = stream.readShort();
         this.lcdHeight = stream.readShort();
         this.bpp = (byte)(stream.readByte() & 15);
         int frames = stream.readByte();
         this.animFrames = stream.readShort();
         // Words per frame. For example, 64 x 16 at 1 bpp is 64*1*16/8/4 = 32, the number drawLcd
         // reads per frame.
         this.frameWords = this.lcdWidth * this.bpp * this.lcdHeight / 8 / 4;
         // For example, 10 header words and 4 frames of 32 words give 138 words, and the array has
         // 139 with the packed last word.
         int total = this.animFrames + this.frameWords * frames;
         this.frameData = new int[total + 1];

         for(int i = 0; i < total; ++i) {
            this.frameData[i] = stream.readInt();
         }

         // the last entry packs chunk size and header length
         this.frameData[total] = this.frameWords << 16 | this.animFrames;
         // The same array is also left in frameData. updateResultAnimation replaces it before
         // drawLcd uses it.
         anims[slot] = this.frameData;
         stream.close();
      } catch (Exception e) {
      }

   }

   /**
    * Builds a 16 x 256 image once. Row n shows the eight bits of n as 2-pixel cells, most
    * significant bit on the left, dark red for 0 and bright red for 1. drawLcd draws a byte
    * through the row equal to its value, so row 0 stays all dark.
    */
   private void buildStripe() {
      if(GMIDlet.images[36] == null) {
         int stripeWidth = 16;
         Image image = Image.createImage(stripeWidth, 256);
         Graphics g = image.getGraphics();
         // The clip is larger than the image, so no line is cut.
         g.setClip(0, 0, 32, 512);
         g.setColor(0);
         g.fillRect(0, 0, stripeWidth, 256);
         // Dark red columns mark the zero bits. Bright red dots drawn below overwrite the set
         // bits.
         g.setColor(0x400000);

         for(int i = 0; i < 8; ++i) {
            g.drawLine(i * 2, 0, i * 2, 256);
         }

         g.setColor(0xFF0000);

         // row n shows the bit pattern of n
         for(int row = 1; row < 256; ++row) {
            for(int bit = 0; bit < 8; ++bit) {
               if((row & 1 << bit) != 0) {
                  g.drawLine((7 - bit) * 2, row, (7 - bit) * 2, row);
               }
            }
         }

         GMIDlet.images[36] = image;
      }

   }

   /**
    * Mode 2 only. On level 5, when challenges is non-zero, at least 90% of the opponent's score
    * wins, and 90-99% also sets five bonuses; for example, 180 against 200 is 90%. Otherwise only
    * a strictly higher score wins. The player's score plus 30 per bonus is added to the running
    * total.
    */
   private boolean checkWin() {
      boolean result = false;
      this.playerWon = false;
      if(this.mode == 2) {
         int playerScore = players[0].score();
         int opponentScore = players[1].score();
         if(this.levelIndex == 5 && MainCanvas.challenges != 0) {
            // For example, 170 against 200 is 85% and fails, while 190 is 95% and wins with five
            // bonuses.
            int percent = playerScore * 100 / opponentScore;
            if(percent >= 90) {
               result = true;
            }

            if(percent >= 90 && percent < 100) {
               this.bonusCount = 5;
            }
         } else if(playerScore > opponentScore) {
            result = true;
         }

         if(playerScore > opponentScore) {
            this.playerWon = true;
         }

         // bonusCount may already hold bonuses from checkChallenge when this adds them.
         MainCanvas.score += playerScore + this.bonusCount * 30;
         MainCanvas.difficulty = (byte)difficulties[0];
      }

      return result;
   }

   public void showResult(boolean finished, boolean playerWon) {
      Menu screen = null;
      Menu secondScreen = null;
      // Mode 2 shows the win or loss title, each player's score, the bonus line when challenges is
      // non-zero, and the running total.
      if(this.mode == 2) {
         players[0].score();
         players[1].score();
         int width = canvas.getWidth() - 10;
         screen = canvas.createScreen(6, null);
         String title = playerWon ? MainCanvas.texts[58] : MainCanvas.texts[59];
         MenuItem titleItem = new MenuItem(1, null, title);
         // Subtraction binds tighter than the shift, so this centres the title. For example, width
         // 166 and text 60 give x 53.
         titleItem.x = width - GMIDlet.textWidth(0, title) >> 1;
         titleItem.anchor = 0;
         screen.add(titleItem);
         MenuItem spacer = new MenuItem(1, null, "");
         spacer.anchor = 0;
         screen.add(spacer);

         for(int i = 0; i < this.playerCount; ++i) {
            String name = MainCanvas.texts[48 + (this.playerSpecs[i] & 0xff)];
            MenuItem item = new MenuItem(7, name, Integer.toString(players[i].score()), width - 5 - 2);
            item.anchor = 0;
            screen.add(item);
         }

         // The bonus line, worth 30 points per bonus, appears only when challenges is non-zero.
         if(MainCanvas.challenges != 0) {
            String label = MainCanvas.texts[60];
            MenuItem item = new MenuItem(7, label, Integer.toString(this.bonusCount * 30), width - 5 - 2);
            item.anchor = 0;
            screen.add(item);
         }

         String label = MainCanvas.texts[37];
         MenuItem item = new MenuItem(7, label, Integer.toString(MainCanvas.score), width - 5 - 2);
         item.anchor = 0;
         screen.add(item);
         screen.layout();
      } else if(this.mode == 3) {
         int width = canvas.getWidth() - 10;
         screen = canvas.createScreen(6, null);
         String title = MainCanvas.texts[62];
         MenuItem titleItem = new MenuItem(1, null, title);
         titleItem.anchor = 0;
         titleItem.x = width - GMIDlet.textWidth(0, title) >> 1;
         screen.add(titleItem);
         MenuItem spacer = new MenuItem(1, null, " ");
         spacer.anchor = 0;
         screen.add(spacer);
         String leaders = null;
         int best = -1;

         // Ties append the name with a comma. For scores 150, 180, 180 by A, B and C, leaders ends
         // as "B, C".
         for(int i = 0; i < this.playerCount; ++i) {
            String name = MainCanvas.texts[48 + (this.playerSpecs[i] & 0xff)];
            int score = players[i].score();
            MenuItem item = new MenuItem(7, name, Integer.toString(score), width - 5 - 2);
            item.anchor = 0;
            screen.add(item);
            if(score > best) {
               best = score;
               leaders = name;
            } else if(score == best) {
               leaders = leaders + ", " + name;
            }
         }

         String winnerText = leaders + " ";
         MenuItem gap = new MenuItem(1, null, "");
         gap.anchor = 0;
         screen.add(gap);
         MenuItem winnerItem = new MenuItem(1, null, winnerText + MainCanvas.texts[61]);
         winnerItem.anchor = 0;
         screen.add(winnerItem);
         screen.layout();
      }

      // secondScreen is never set here, and in modes 0 and 1 screen is null too.
      canvas.showScreen(screen, secondScreen, finished, this.mode);
   }

   public void destroy() {
      // The run loop checks thread on each pass and exits once it is null.
      thread = null;
   }

   public void launch() {
      thread = new Thread(this);
      thread.start();
   }

   public void resume() {
      this.input = 0;
      this.isPaused = false;
      // The run loop keeps updating time while paused, so time - pauseStart is the pause length.
      // Moving startTime by that makes now() continue from where it stopped.
      if(this.pauseStart > 0L) {
         this.startTime += this.time - this.pauseStart;
         this.pauseStart = 0L;
      }

      this.time = this.now();
      // A first dt of about 10 ms keeps the first update after a pause from applying the whole
      // pause.
      this.prevTime = this.time - 10;
      // Zero counters force the next paints to redraw the full background and panels.
      this.frameCount = 0;
      this.redraws = 0;
      this.introStep = 0;
      this.lcdSettled = 0;
   }

   public void pause() {
      this.input = 0;
      this.hintStep = 0;
      this.isPaused = true;
      // Only the first pause of a series records its start.
      if(this.pauseStart == 0L) {
         this.pauseStart = this.time;
      }

   }

   /**
    * Game thread. It waits until a previous game's loop has cleared the static running flag, loads
    * everything, then paints once in state -1 (a black screen) before restoring the state. It runs
    * until destroy sets thread to null.
    */
   public void run() {
      try {
         // A previous game's run clears running only after its loop ends.
         while(running) {
            Thread.sleep(200L);
         }

         GMIDlet.loadAll();
         this.loadLevelData();
         // characterId is read from slot 0 in start, and accuracies now exists.
         if(this.mode == 3 && this.state == 9) {
            this.accuracy = accuracies[this.characterId - 1];
         }

         running = true;
         current = this;
         this.startTime = System.currentTimeMillis();
         this.prevTime = 0;
         // The state is held at -1 for one paint, so the first repaint clears the screen to black.
         int savedState = this.state;
         this.state = -1;
         System.gc();
         Thread.yield();
         if(!canvas.pendingHide) {
            GMIDlet.playSfx(1);
         }

         // Clears the canvas menu before the first synchronous repaint.
         canvas.setScreen(null);
         canvas.repaint();
         canvas.serviceRepaints();
         this.state = savedState;

         while(thread != null) {
            this.time = this.now();
            this.dt = this.time - this.prevTime;
            this.prevTime = this.time;
            // While paused, only time and dt advance, so resume can measure the pause.
            if(!this.isPaused) {
               this.update();
               canvas.repaint();
            }

            // Aims for 50 ms per pass. dt is the length of the last pass; for example, dt 30 gives
            // a 20 ms wait, and dt 50 or more just yields.
            int delay = 50 - this.dt;
            if(delay > 0) {
               synchronized(this) {
                  this.wait(delay);
               }
            } else {
               Thread.yield();
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      Thread.yield();
      running = false;
      current = null;
   }

   private int now() {
      return (int)(System.currentTimeMillis() - this.startTime);
   }

   public final void paint() {
      // A paused game draws nothing, so the pause overlay stays.
      if(!this.isPaused) {
         Graphics g = GMIDlet.graphics;
         ++this.frameCount;

         try {
            switch(this.state) {
            case 0:
            case 13:
               // The intro panel and background are drawn during the first three paints. After
               // that, only the text and sprite are redrawn over them.
               if(this.introStep < 3) {
                  this.drawBackground(g, 0);
               }

               this.drawIntro(g);
               this.drawSoftKeys(g, 0, 2);
               break;
            case 1:
               // After two full paints, only the bottom 116 rows are redrawn under the aimer.
               if(this.redraws < 2) {
                  this.drawBackground(g, 0);
                  this.drawPinRow(g);
               } else {
                  this.drawBackground(g, 116);
               }

               this.drawAimer(g);
               this.drawSprites(g);
               this.drawSoftKeys(g, 0, 1);
               if(this.wipeWidth > 0) {
                  this.drawWipe(g);
                  this.wipeWidth -= 2;
               }
               break;
            case 2:
               // The lower band is redrawn only while the ball is still moving up or down, or
               // during the first three paints.
               if(this.dropY != 32 || this.redraws < 3) {
                  this.drawBackground(g, 1);
                  if(this.redraws < 3) {
                     this.drawPinRow(g);
                  }
               }

               this.drawPowerBar(g);
               this.drawSprites(g);
               this.drawSoftKeys(g, 0, -1);
               break;
            case 3:
               // Background under the gauge is redrawn only while the halves are still sliding.
               if(this.gaugeOffset > 0 || this.redraws < 3) {
                  this.drawBackground(g, 60);
                  if(this.redraws < 3) {
                     this.drawPinRow(g);
                  }
               }

               this.drawSpinGauge(g);
               this.drawSprites(g);
               this.drawSoftKeys(g, 0, -1);
               break;
            // The ball moves across the whole view, so the full background is redrawn every paint.
            case 4:
               this.drawBackground(g, 0);
               if(this.redraws < 3) {
                  this.drawPinRow(g);
               }

               this.drawBallShot(g);
               this.drawSprites(g);
               this.drawSoftKeys(g, 0, -1);
               break;
            case 5:
            case 6:
               this.drawPhysicsView(g);
               this.drawSoftKeys(g, 0, -1);
               break;
            case 7:
            // Record and remark states last one update each and draw nothing, so the last frame
            // stays on screen.
            case 11:
               break;
            case 8:
               // The score table redraws its own cells each paint. The background is needed only
               // on the first two.
               if(this.redraws < 2) {
                  this.drawBackground(g, 0);
               }

               this.drawScoreTable(g);
               // drawScoreTable leaves a narrow clip, so the clip is widened for the soft keys.
               g.setClip(-512, -512, 1024, 1024);
               this.drawSoftKeys(g, 0, 2);
               if(this.wipeWidth > 0) {
                  this.drawWipe(g);
                  this.wipeWidth -= 2;
               }
               break;
            // Automatic shots show the full scene with no input overlay.
            case 9:
               this.drawBackground(g, 0);
               this.drawPinRow(g);
               this.drawSprites(g);
               this.drawSoftKeys(g, 0, -1);
               break;
            case 10: {
               // As lcdSlide grows to 96, the LCD moves down 96 pixels.
               int lcdY = this.h - 208 + this.lcdSlide - 32;
               // Once the LCD has settled for a few updates, the pin view under it is no longer
               // redrawn.
               if(this.lcdSettled > 2) {
                  this.drawLcd(g, 24, lcdY);
               } else {
                  this.drawPhysicsView(g);
                  this.drawLcd(g, 24, lcdY);
               }

               this.drawSoftKeys(g, 0, -1);
               break;
            }
            case 12:
               // Difficulty panel: background for the first two paints, then only the contents.
               if(this.introStep < 2) {
                  this.drawBackground(g, 0);
               }

               this.drawDifficulty(g);
               this.drawSoftKeys(g, 0, 2);
               break;
            case 15:
               this.drawWipe(g);
               break;
            case 16:
               if(this.introStep < 2) {
                  this.drawBackground(g, 0);
               }

               this.drawPinEditor(g);
               this.drawSoftKeys(g, 0, 2);
               break;
            // State -1 and any unknown state paint black.
            default:
               g.setColor(0);
               g.fillRect(0, 0, this.w, this.h);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   private int drawPanel(int x, int y, int width, int height) {
      // Shifting left and then arithmetically right by 3 leaves y unchanged for any y within
      // ±2^28.
      int top = y << 3 >> 3;
      DirectGraphics dg = DirectUtils.getDirectGraphics(GMIDlet.graphics);
      // One extra pixel keeps the polygons' right edge flush.
      ++width;
      polyX[0] = polyX[3] = x;
      polyX[1] = polyX[2] = x + width;
      polyY[0] = polyY[1] = 0;
      polyY[2] = polyY[3] = top;
      // The alpha is the top byte: about 25% black above and below the panel, and about 69% inside
      // it.
      dg.fillPolygon(polyX, 0, polyY, 0, 4, 0x40000000);
      polyY[0] = polyY[1] = top;
      polyY[2] = polyY[3] = top + height;
      dg.fillPolygon(polyX, 0, polyY, 0, 4, 0xB0000000);
      polyY[0] = polyY[1] = top + height;
      polyY[2] = polyY[3] = this.h;
      dg.fillPolygon(polyX, 0, polyY, 0, 4, 0x40000000);
      // Panel top decoration drawn at x * 8; callers pass x 0.
      GMIDlet.drawImage(14, x << 3, top, 20);
      GMIDlet.graphics.setColor(0);
      // Dark 2-pixel rule just inside the panel's bottom edge.
      GMIDlet.graphics.fillRect(x, top + height - 3, width, 2);
      return top;
   }

   private void drawSprites(Graphics g) {
      // Current bowler above the lane, with the right-hand slot images and banner redrawn over it,
      // so the partial background paints do not leave trails.
      int spriteY = this.h - 162;
      int slotY = this.h - sheetHeight - capHeight - 4 - 42;
      GMIDlet.drawImage(37, this.w - 52, slotY, 20);
      GMIDlet.drawImage(37, this.w - 52, slotY + slotHeight, 20);
      g.setClip(-500, -500, 1000, 1000);
      Sprite sprite = sprites[this.turn];
      sprite.draw(this.bowlerX, spriteY);
      // Sprite animation runs at half the paint rate.
      if((this.frameCount & 1) == 0) {
         sprite.advance();
      }

      slotY += 42;
      this.bannerSprite.frame = 0;
      this.bannerSprite.draw(this.w - bannerWidth, slotY);
   }

   private void drawPinRow(Graphics g) {
      int pinY = this.h - 134;
      int slotY = this.h - 180;
      int scoreY = this.h - 198;
      int nameY = this.h - 198;
      // For each pin, the pin image is drawn only while its bit is set, and the slot image uses
      // frame 2i + 1 when set and 2i when clear; every frame shares one position.
      int mask = this.physics.activeMask();

      for(int i = 9; i != -1; --i) {
         if((mask & 1 << i) != 0) {
            this.pinSprite.frame = i;
            this.pinSprite.draw(89, pinY);
            this.slotSprite.frame = (i << 1) + 1;
         } else {
            this.slotSprite.frame = i << 1;
         }

         this.slotSprite.draw(27, slotY);
      }

      Player player = players[this.turn];
      // Current total as three digits, then two 5 x 5 squares. The second square turns dark red
      // when pending() is 0, so it is lit only after the first ball of a frame.
      GMIDlet.drawValue(25, this.rowSum, 3, 26, scoreY, 1, false);
      g.setColor(0xFD6411);
      g.fillRect(34, scoreY, 5, 5);
      if(player.pending() == 0) {
         g.setColor(0x600000);
      }

      g.fillRect(42, scoreY, 5, 5);
      g.setColor(0xFD6411);
      g.fillRect(5, nameY + 8, 44, 7);
      // Name of the player whose turn it is, drawn on an orange strip.
      GMIDlet.drawText(2, names[this.turn], 26, nameY + 9, 17);
   }

   private void drawBackground(Graphics g, int rows) {
      int top = this.h - sheetHeight;
      // The first two paints after redraws is reset always draw the whole scene, unless a wipe is
      // running.
      if(this.redraws < 2 && this.wipeWidth == 0) {
         rows = 0;
         ++this.redraws;
      }

      // rows 0 draws the whole scene, rows 1 the lower 32 rows of the left half plus the right
      // half and its cap, and any other value the bottom rows lines of both halves.
      switch(rows) {
      case 0: {
         // The full scene is built upward from the bottom: lane sheet, black strip, caps, a
         // 4-pixel track strip, the hill, the rest of the track, slot images and banners, and
         // black above.
         GMIDlet.drawImage(8, 0, top, 20);
         GMIDlet.drawImage(9, sheetWidth, top, 20);
         int stripY = top - 21;
         g.setColor(0);
         g.fillRect(0, stripY, this.w, 21);
         int y = top - capHeight;
         GMIDlet.drawImage(19, 0, y, 20);
         GMIDlet.drawImage(20, this.w - capWidth, y, 20);
         y -= 4;
         GMIDlet.drawRegion(17, 0, y, 0, trackHeight - 4, trackWidth, 4, 0);
         GMIDlet.drawRegion(18, trackWidth, y, 0, trackHeight - 4, trackWidth, 4, 0);
         int slotY = y - 42;
         int hillY = y - hillHeight;
         GMIDlet.drawImage(34, sheetWidth, hillY, 17);
         int trackTop = hillY - (trackHeight - 4);
         GMIDlet.drawRegion(17, 0, trackTop, 0, 0, trackWidth, trackHeight - 4, 0);
         GMIDlet.drawRegion(18, trackWidth, trackTop, 0, 0, trackWidth, trackHeight - 4, 0);
         GMIDlet.drawImage(37, 2, slotY, 20);
         GMIDlet.drawImage(37, 2, slotY + slotHeight, 20);
         GMIDlet.drawImage(37, this.w - 52, slotY, 20);
         GMIDlet.drawImage(37, this.w - 52, slotY + slotHeight, 20);
         slotY += 42;
         this.bannerSprite.frame = 0;
         this.bannerSprite.draw(0, slotY);
         this.bannerSprite.draw(this.w - bannerWidth, slotY);
         if(trackTop > 0) {
            g.setColor(0);
            g.fillRect(0, 0, this.w, trackTop);
         }
         break;
      }
      case 1: {
         int offset = sheetHeight - 32;
         GMIDlet.drawRegion(8, 0, top + offset, 0, offset, sheetWidth, 32, 0);
         GMIDlet.drawImage(9, sheetWidth, top, 20);
         int capY = this.h - sheetHeight - capHeight;
         GMIDlet.drawImage(20, this.w - capWidth, capY, 20);
         break;
      }
      default: {
         // For example, rows 116 redraws from top + sheetHeight - 116 down to the bottom of the
         // sheet.
         int offset = sheetHeight - rows;
         GMIDlet.drawRegion(8, 0, top + offset, 0, offset, sheetWidth, rows, 0);
         GMIDlet.drawRegion(9, sheetWidth, top + offset, 0, offset, sheetWidth, rows, 0);
         break;
      }
      }

   }

   /**
    * Wipe effect: a black bar wipeWidth pixels wide at the start of every 8-pixel column, so at
    * 8 or more the screen is covered. columns rounds up to cover a partial last column; for
    * example, w 178 gives 23.
    */
   private void drawWipe(Graphics g) {
      g.setColor(0);
      // Columns round up. For example, w 176 gives 22, and w 178 gives 23.
      int columns = this.w / 8;
      if(this.w % 8 != 0) {
         ++columns;
      }

      g.setClip(0, 0, 500, 500);

      for(int i = 0; i < columns; ++i) {
         g.fillRect(i << 3, 0, this.wipeWidth, this.h);
      }

   }

   private void drawLcd(Graphics g, int x, int y) {
      Image stripe = GMIDlet.images[36];
      // The stripe image is 16 x 256: row n holds the pixel pattern for byte value n.
      int stripeWidth = stripe.getWidth();
      int stripeHeight = stripe.getHeight();
      int innerWidth = this.w - x * 2;
      if(this.frameData != null) {
         g.setColor(0);
         // Black frame 132 x 39, a little larger than the 128 x 32 LCD, with the LCD sprite
         // centred over it.
         g.fillRect(x - 2, y - 4, 132, 39);
         this.lcdSprite.draw((this.w >> 1) - 1, y + 16);
         int step = 16;
         int frames = this.animFrames;
         // Each header word lasts 80 ms. For example, animTick 500 with 4 header words gives step
         // 6 % 4 = 2.
         int index = this.animTick / 80 % this.animFrames;
         int header = this.frameData[index];
         // The top bit inverts every pixel of the frame, and bits 16-30 select the frame.
         int frame = (header & 0x7fff0000) >> 16;
         int invert = header & 0x80000000;
         int highByte = (header & 0xff00) >> 8;
         int lowByte = header & 0xff;
         if(invert != 0) {
            // An XOR with -1 flips all 32 bits of each word.
            invert = -1;
         }

         // Pixel data starts after the animFrames header words, with frameWords words per frame.
         int offset = frames + this.frameWords * frame;

         // each row is two 32-bit words, drawn 8 pixels at a time from the stripe image
         for(int row = 0; row < 32; ++row) {
            // Even words fill the left 64 pixels and odd words the right 64. Each pair forms one
            // display line two pixels high, so 32 words cover 16 lines.
            int column = (row & 1) << 6;
            int rowY = (row / 2 << 1) + y;
            int rowX = column + x;
            int bits = this.frameData[offset + row] ^ invert;
            // Each byte of the word is drawn as the stripe row equal to its value: 8 bits at 2
            // pixels each, 16 pixels per byte.
            GMIDlet.drawCell(stripe, rowX, rowY, stripeWidth, stripeHeight, 1, 256, 0, bits >> 24 & 0xff);
            rowX += step;
            GMIDlet.drawCell(stripe, rowX, rowY, stripeWidth, stripeHeight, 1, 256, 0, bits >> 16 & 0xff);
            rowX += step;
            GMIDlet.drawCell(stripe, rowX, rowY, stripeWidth, stripeHeight, 1, 256, 0, bits >> 8 & 0xff);
            GMIDlet.drawCell(stripe, rowX + step, rowY, stripeWidth, stripeHeight, 1, 256, 0, bits & 0xff);
         }
      }

   }

   private void prepSprite(Sprite sprite, int anim) {
      // Resets the sprite and loops the given animation from its start; the anim number is the
      // mood from compareScores or a fixed 0 or 3.
      sprite.init();
      sprite.rewind();
      sprite.setLooping(true);
      sprite.setAnim(anim, false);
   }

   private void drawSoftKeys(Graphics g, int left, int right) {
      // Clip is opened wide because earlier drawing may leave it narrow.
      g.setClip(-512, -512, 1024, 1024);
      GMIDlet.drawSprite(6, this.leftX, this.h - this.baseline, 3, 1, left, 0);
      // A negative right icon hides that key during shot states.
      if(right >= 0) {
         GMIDlet.drawSprite(6, this.rightX, this.h - this.baseline, 3, 1, right, 0);
      }

   }

   private void drawIntro(Graphics g) {
      int x = 0;
      int y = 24;
      // The panel is drawn for the first three paints after introStep is reset.
      if(this.introStep < 3) {
         this.drawPanel(x, y, this.w, 150);
         ++this.introStep;
      }

      int textY;
      // Pages 2 and 3 show a character and name above the text. Page 2 shows sprites[1] with
      // names[1], and page 3 shows sprites[0] with names[0].
      if(this.linePage > 1 && this.linePage < 4) {
         int index = 1 - (this.linePage - 2);
         Sprite sprite = sprites[index];
         sprite.draw(x + 24, y + 56);
         if((this.frameCount & 1) == 0) {
            sprite.advance();
         }

         if(index == 1) {
            GMIDlet.drawText(0, names[1], x + 48, y + 40, 36);
         } else {
            GMIDlet.drawText(0, names[0], x + 48, y + 40, 36);
         }

         textY = y + 32 + 40;
      } else {
         textY = y + 32;
      }

      if(this.lines == null) {
         return;
      }

      int lineHeight = GMIDlet.lineHeight(0);

      for(int i = 0; i < this.lines.length; ++i) {
         GMIDlet.drawText(0, this.lines[i], x + 6, textY, 36);
         textY += lineHeight;
      }

   }

   private void drawDifficulty(Graphics g) {
      int x = 0;
      int y = 24;
      int centerX = this.w >> 1;
      if(this.lines == null) {
         return;
      }

      if(this.introStep < 2) {
         this.drawPanel(x, y, this.w, 136);
         ++this.introStep;
      }

      GMIDlet.drawText(0, MainCanvas.labels[0], centerX, y + 32, 33);
      // Labels 4 and up name the difficulty rows.
      GMIDlet.drawText(0, MainCanvas.labels[this.difficulty + 4], centerX, y + 52, 33);
      this.ballSprite.frame = 27;
      this.ballSprite.alpha = 30;
      this.ballSprite.draw(centerX, y + 72);
      this.ballSprite.alpha = 65535;
      int labelWidth = 0;

      // The widest of the three labels sets where the bars start.
      for(int i = 0; i < 3; ++i) {
         int width = GMIDlet.textWidth(0, this.lines[i]);
         if(width > labelWidth) {
            labelWidth = width;
         }
      }

      Image image = GMIDlet.images[26];
      int imageWidth = image.getWidth();
      int half = imageWidth >> 1;
      int imageHeight = image.getHeight();
      // Centres the labels plus four bar cells. The subtraction is done before the shift.
      int textX = this.w - (x + (labelWidth + 8 + (half + 1) * 4)) >> 1;
      GMIDlet.drawText(0, this.lines[0], textX, y + 96, 36);
      GMIDlet.drawText(0, this.lines[1], textX, y + 112, 36);
      GMIDlet.drawText(0, this.lines[2], textX, y + 128, 36);
      int barX = textX + (labelWidth + 4);

      for(int row = 0; row < 3; ++row) {
         for(int col = 0; col < 4; ++col) {
            int frame;
            // Cells fill up to the row's table value plus 2. For example, a value of 1 lights
            // three of the four cells, and frame 1 draws the rest unlit.
            if(col < difficultyTable[this.difficulty * 3 + row] + 2) {
               frame = 0;
            } else {
               frame = 1;
            }

            GMIDlet.drawCell(image, barX + col * (half + 1), y + 82 + 16 * row, imageWidth, imageHeight, 2, 1, frame, 0);
         }
      }

      // '{' and '}' in font 2 sit on either side of the ball preview.
      GMIDlet.drawText(2, "{", centerX - (centerX >> 1) - 4, y + 72 - 10, 20);
      GMIDlet.drawText(2, "}", centerX + (centerX >> 1), y + 72 - 10, 20);
   }

   private void drawPinEditor(Graphics g) {
      int y = 24;
      int centerX = this.w >> 1;
      int boxY = y + 64;
      // Centres the 52 x 42 black box that holds the pin layout.
      int boxX = this.w - 52 >> 1;
      if(this.introStep < 2) {
         this.drawPanel(0, y, this.w, 128);
         ++this.introStep;
      }

      g.setColor(0);
      g.fillRect(boxX, boxY, 52, 42);
      int mask = this.physics.activeMask();

      // All ten pin overlays share one position: frame 2i+1 when pin i is set in the mask and 2i
      // when it is clear. The cursor overlay 20 + pinCursor goes on top.
      for(int i = 0; i < 10; ++i) {
         if((mask & 1 << i) != 0) {
            this.editorSprite.frame = (i << 1) + 1;
         } else {
            this.editorSprite.frame = i << 1;
         }

         this.editorSprite.draw(this.w >> 1, boxY + 17);
      }

      this.editorSprite.frame = 20 + this.pinCursor;
      this.editorSprite.draw(this.w >> 1, boxY + 17);
      boxY += 42;
      this.bannerSprite.frame = 0;
      this.bannerSprite.draw(boxX, boxY);
      if(this.lines == null) {
         return;
      }

      // Editor help is one or two wrapped lines, centred.
      if(this.lines.length == 1) {
         GMIDlet.drawText(0, this.lines[0], centerX, y + 40, 33);
      } else {
         GMIDlet.drawText(0, this.lines[0], centerX, y + 32, 33);
         GMIDlet.drawText(0, this.lines[1], centerX, y + 48, 33);
      }

   }

   private void drawScoreTable(Graphics g) {
      int x = 0;
      int top = 32;
      // Five 26-pixel frame columns are visible at a time. One player row, or two with more
      // players; more are reached by scrolling.
      int columns = 5;
      int lastShown = 4;
      int rows = 1;
      if(this.playerCount > 1) {
         rows = 2;
      }

      // Panel height is 40 per row plus a 40-pixel header, and 48 more when a remark bubble is
      // shown.
      int panelHeight = (rows + 1) * 40;
      if(this.lines != null) {
         panelHeight += 48;
      }

      // Moves the panel up when fewer than 20 pixels would remain. For example, h 208, two rows
      // and a bubble give height 168, so top becomes (208 - 168 - 20) >> 1 = 10.
      if(this.h - top - panelHeight < 20) {
         top = this.h - panelHeight - 20 >> 1 << 3 >> 3;
         if(top < 0) {
            top = 0;
         }
      }

      // Panel, bubble and arrows are drawn only in the first paints after a reset, and while a
      // wipe runs introStep does not advance.
      if(this.introStep < 2) {
         this.drawPanel(0, top, this.w, panelHeight);
         if(this.wipeWidth == 0) {
            ++this.introStep;
         }

         if(this.lines != null) {
            int lineHeight = GMIDlet.lineHeight(2);
            int bubbleY = top + panelHeight - 40;
            int bubbleX = 65;
            int bubbleTop = bubbleY - 4;
            int bubbleBottom = bubbleY - 4 + 35 - 1;
            GMIDlet.drawRegion(40, bubbleX - 12, bubbleY - 4, 0, 0, 12, 35, 0);
            GMIDlet.drawRegion(40, bubbleX + 80, bubbleY - 4, 12, 0, 10, 35, 0);
            g.setColor(0xFFFFFF);
            g.fillRect(bubbleX, bubbleTop, 80, 34);
            g.setColor(0);
            g.drawLine(bubbleX, bubbleTop, bubbleX + 80, bubbleTop);
            g.drawLine(bubbleX, bubbleBottom, bubbleX + 80, bubbleBottom);
            g.setColor(0xA0A0A0);
            g.drawLine(bubbleX, bubbleTop + 1, bubbleX + 80, bubbleTop + 1);
            g.drawLine(bubbleX, bubbleBottom - 1, bubbleX + 80, bubbleBottom - 1);
            // Centres the wrapped lines vertically inside the 35-pixel bubble.
            int textY = bubbleY + (35 - lineHeight * this.lines.length >> 1) + (lineHeight >> 1);

            for(int i = 0; i < this.lines.length; ++i) {
               int offset = (80 - GMIDlet.textWidth(2, this.lines[i])) / 2;
               GMIDlet.drawText(2, this.lines[i], bubbleX + offset, textY, 36);
               textY += lineHeight;
            }
         }

         // '{' and '}' mark horizontal scrolling, and with more than two players '[' and ']' mark
         // vertical scrolling.
         int arrowX = this.w - 8 - 3;
         int arrowY = top + (panelHeight >> 1) - 4;
         if(this.playerCount > 1) {
            arrowY = top + 64;
         }

         GMIDlet.drawText(2, "{", 8, arrowY, 20);
         GMIDlet.drawText(2, "}", arrowX, arrowY, 20);
         if(this.playerCount > 2) {
            arrowX -= 2;
            GMIDlet.drawText(2, "[", arrowX, top + 32, 20);
            GMIDlet.drawText(2, "]", arrowX, top + 96, 20);
         }
      }

      if(this.lines != null) {
         int bubbleX = 64;
         int bubbleY = top + panelHeight - 40;
         // The remark speaker is sprites[1], animated beside the bubble each paint.
         Sprite sprite = sprites[1];
         sprite.draw(42, bubbleY + 30);
         if((this.frameCount & 1) == 0) {
            sprite.advance();
         }

         GMIDlet.drawRegion(40, bubbleX - 12, bubbleY - 4, 0, 0, 11, 35, 0);
      }

      top += 24;
      // Runs once after hintStep is reset, scrolling so the furthest frame in play is the last
      // visible column.
      if(this.hintStep < 2) {
         ++this.hintStep;
         if(this.hintStep < 2) {
            for(int i = 0; i < this.playerCount; ++i) {
               Player player = players[i];
               // The frame shown is the current frame, or the previous one when pending() is 0 and
               // the new frame has no ball yet.
               int frame = player.frame() - (1 - player.pending());
               if(frame > 4 && frame > lastShown) {
                  lastShown = frame;
                  if(lastShown > 9) {
                     lastShown = 9;
                  }
               }
            }

            // For example, a latest frame of 7 gives scrollX 78, showing frames 3 to 7. With more
            // than two players, rows scroll so the current player is visible.
            this.scrollX = (lastShown - 4) * 26;
            this.scrollY = 0;
            if(this.turn > 1) {
               this.scrollY = (this.turn - 1) * 40;
            }
         }
      }

      int maxFrame = 0;
      // A partly scrolled row or column adds one more to draw.
      int firstRow = this.scrollY / 40;
      int rowOffset = this.scrollY - firstRow * 40;
      if(this.scrollY % 40 != 0) {
         ++rows;
      }

      Image digits = GMIDlet.images[4];
      Image marks = GMIDlet.images[5];
      int digitsWidth = digits.getWidth();
      int digitsHeight = digits.getHeight();

      for(int row = 0; row < rows; ++row) {
         int rowY = 8 + top + row * 40 - rowOffset;
         Player player = players[row + firstRow];
         byte[] record = player.record();
         int[] scores = player.scores();
         int[] counts = player.counts();
         int total = 0;
         int shownFrame = player.frame() - (1 - player.pending());
         if(shownFrame > 9) {
            shownFrame = 9;
         }

         if(shownFrame > maxFrame) {
            maxFrame = shownFrame;
         }

         int firstColumn = this.scrollX / 26;
         int columnOffset = this.scrollX - firstColumn * 26;
         if(this.scrollX % 26 != 0) {
            ++columns;
         }

         g.setClip(x + 24, top, 131, rows * 40 + 10);
         int font;
         // The current player's name uses font 1.
         if(row + firstRow == this.turn) {
            font = 1;
         } else {
            font = 0;
         }

         GMIDlet.drawText(font, names[row + firstRow], x + 24, rowY + 5, 20);

         // Scores of columns scrolled off the left are added first, so the running totals stay
         // right.
         for(int i = 0; i < firstColumn; ++i) {
            total += scores[i];
         }

         g.setColor(0);

         for(int i = 0; i < columns; ++i) {
            int frame = i + firstColumn;
            int cellX = x + 24 + i * 26 - columnOffset;
            g.setColor(0x737373);
            g.fillRect(cellX, rowY + 16, 26, 8);
            g.setColor(0);
            g.fillRect(cellX, rowY + 16 + 8, 26, 15);
            g.setColor(0xC1C1C1);
            g.drawRect(cellX, rowY + 16, 26, 23);
            g.drawLine(cellX, rowY + 24, cellX + 32, rowY + 24);
            // Frames 0-8 have two ball slots and the tenth frame has three, at x offsets 0, 9 and
            // 17.
            if(frame < 9) {
               g.drawLine(cellX + 13, rowY + 16, cellX + 13, rowY + 24);
            } else {
               g.drawLine(cellX + 9, rowY + 16, cellX + 9, rowY + 24);
               g.drawLine(cellX + 9 + 9, rowY + 16, cellX + 9 + 9, rowY + 24);
            }

            // Only frames up to the shown frame get marks and a running total.
            if(frame <= shownFrame) {
               total += scores[frame];
               if(frame < 9) {
                  int slot = frame << 1;
                  this.drawMarkSlot(marks, cellX + 1, rowY + 21, counts[slot], record[slot], digits);
                  ++slot;
                  this.drawMarkSlot(marks, cellX + 15, rowY + 21, counts[slot], record[slot], digits);
               } else {
                  int slot = frame << 1;
                  this.drawMarkSlot(marks, cellX, rowY + 21, counts[slot], record[slot], digits);
                  ++slot;
                  this.drawMarkSlot(marks, cellX + 9, rowY + 21, counts[slot], record[slot], digits);
                  ++slot;
                  this.drawMarkSlot(marks, cellX + 17, rowY + 21, counts[slot], record[slot], digits);
               }

               GMIDlet.drawNumber(digits, total, 3, cellX + 25, rowY + 28, 0, false, digitsWidth, digitsHeight);
            }
         }
      }

      // Header row with the frame numbers 1 to 10 over the same columns.
      int startColumn = this.scrollX / 26;
      int startOffset = this.scrollX - startColumn * 26;

      for(int i = 0; i < columns; ++i) {
         int frame = i + startColumn;
         g.setColor(0x737373);
         int cellX = x + 24 + i * 26 - startOffset;
         g.fillRect(cellX, top, 26, 8);
         g.setColor(0xC1C1C1);
         g.drawRect(cellX, top, 26, 8);
         this.drawFrameNumber(marks, cellX + 12, top + 2, frame + 1);
      }

   }

   private void drawFrameNumber(Image image, int x, int y, int number) {
      // Digit glyphs are 3 pixels wide at x = digit * 3, so 10 is drawn as glyph 1 followed by
      // glyph 0.
      switch(number) {
      case 10:
         GMIDlet.drawImagePart(image, x - 4, y, 3, 0, 3, 6, 0);
         GMIDlet.drawImagePart(image, x, y, 0, 0, 3, 6, 0);
         break;
      default:
         GMIDlet.drawImagePart(image, x, y, number * 3, 0, 3, 6, 0);
         break;
      }

   }

   private void drawMarkSlot(Image image, int x, int y, int count, byte type, Image digits) {
      // Types 0 and 1 draw the pin count as a digit glyph. Types 2 to 4 draw the 5-pixel symbols
      // at x 30, 35 and 40, and other types draw nothing.
      switch(type) {
      case 0:
      case 1:
         GMIDlet.drawImagePart(image, x + 4, y - 3, count * 3, 0, 3, 6, 0);
         break;
      case 2:
         GMIDlet.drawImagePart(image, x + 3, y - 3, 30, 0, 5, 6, 0);
         break;
      case 3:
         GMIDlet.drawImagePart(image, x + 3, y - 3, 35, 0, 5, 6, 0);
         break;
      case 4:
         GMIDlet.drawImagePart(image, x + 3, y - 3, 40, 0, 5, 6, 0);
         break;
      default:
         break;
      }

   }

   private void drawAimer(Graphics g) {
      // aimX spans ±419840, which maps to ±w/2 around the centre; for example, w 176 and aimX
      // 209920 give 44 + 88 = 132.
      int ballX = this.w * this.aimX / 839680 + (this.w >> 1);
      g.setColor(0xFF0000);
      // The sweep offset is three quarters of the ball scale. For example, w 176 and aimSweep
      // 419840 give 66 pixels right of centre.
      int offset = this.w * this.aimSweep / 839680 * 3 / 4;
      int index = offset > -1 ? offset : -offset;
      int targetY = this.h - 72 - heightTable[index];
      int targetX = offset + (this.w >> 1);
      // Mode 1 shows a guide from the ball through the target, extended by a quarter: * 32 >> 7
      // divides by 4. It is three dotted lines, amber at each side and white in the middle.
      if(this.mode == 1) {
         int dx = (targetX - ballX) * 32 >> 7;
         int dy = (targetY - this.h) * 32 >> 7;
         int endX = dx + targetX;
         int endY = dy + targetY;
         g.setStrokeStyle(1);
         g.setColor(0xF0B040);
         g.drawLine(ballX - 1, this.h, endX - 1, endY);
         g.drawLine(ballX + 1, this.h, endX + 1, endY);
         g.setColor(0xFFFFFF);
         g.drawLine(ballX, this.h, endX, endY);
         g.setStrokeStyle(0);
      }

      GMIDlet.drawImage(29, targetX, targetY, 17);
      this.ballSprite.frame = restingBallFrame;
      // The ball is drawn dropY pixels below the screen bottom, so it rises into view as dropY
      // falls to 0.
      this.ballSprite.draw(ballX, this.h + this.dropY);
   }

   private void drawPowerBar(Graphics g) {
      // Fill height grows linearly with power: 2048000 gives 0, 6144000 gives barHeight + 4, and
      // 4096000 about half that.
      int fill = (barHeight + 4) * (this.power - 2048000) / 4096000;
      int bottom = 32;
      // barOffset slides the bar in from 30 pixels right of its resting place.
      int barX = this.w - 30 + this.barOffset;
      int clipY = this.h - bottom - fill;
      int barY = this.h - bottom - barHeight;
      // The ball is shown only while it sinks out of view, after the aim was fixed.
      if(this.dropY < 32) {
         int ballX = this.w * this.aimX / 839680 + (this.w >> 1);
         this.ballSprite.frame = restingBallFrame;
         this.ballSprite.draw(ballX, this.h + this.dropY);
      }

      GMIDlet.drawImage(27, barX, barY, 20);
      // The clip shows the fill image from the fill line down over the empty bar.
      g.setClip(barX, clipY, 40, barHeight);
      GMIDlet.drawImage(28, barX, barY, 20);
   }

   private void drawSpinGauge(Graphics g) {
      // spinAngle ±49152 maps to ±gaugeWidth; for example, 24576 gives half the width. The
      // fill is drawn only once both halves have closed.
      int fill = gaugeWidth * 2 * this.spinAngle / 98304;
      int y = this.h - 60;
      int centerX = this.w >> 1;
      // The two gauge halves start gaugeOffset pixels apart and meet at the centre.
      GMIDlet.drawImage(30, centerX + this.gaugeOffset, y, 20);
      GMIDlet.drawImage(31, centerX - gaugeWidth - this.gaugeOffset, y, 20);
      if(this.gaugeOffset == 0) {
         // A positive spin fills right of centre and a negative spin fills left.
         if(fill > 0) {
            g.setClip(centerX, y, fill, 80);
         } else {
            g.setClip(centerX + fill, y, -fill, 80);
         }

         GMIDlet.drawImage(32, centerX, y, 20);
         GMIDlet.drawImage(33, centerX - gaugeWidth, y, 20);
      }

   }

   private void drawBallShot(Graphics g) {
      int status = this.physics.status();
      if(status != 0) {
         // Ball x is moved into the same 230-based frame used by the projection helpers.
         int ballX = this.physics.ballX() - 230;
         int distance = this.physics.ballDistance();
         this.computeTrack(ballX, distance);
         int size = distance / 1200;
         if(size > 14) {
            size = 14;
         }

         // Size steps every 1200 units of distance, up to 14, with four frames per size.
         // (frameCount - launchFrame & 6) >> 1 cycles 0..3, changing every second paint from the
         // launch.
         this.ballSprite.frame = size * 4 + ((this.frameCount - this.launchFrame & 6) >> 1);
         if(status == 2) {
            // Status 2 uses the second half of the ball frames.
            this.ballSprite.frame += spinOffset;
         }

         this.ballSprite.draw(this.ballScreenX, this.ballScreenY);
      }
   }

   private void drawPhysicsView(Graphics g) {
      int bottom = this.h;
      // Drawn every paint in states 5, 6 and 10: deck, ball at a fixed size, pins, then the
      // backdrop over the top.
      short[] xs = this.physics.posX();
      short[] ys = this.physics.posY();
      int activeMask = this.physics.activeMask();
      int hitMask = this.physics.hitMask();
      int staticMask = this.physics.staticMask();
      int[] phases = this.physics.pinPhases();
      byte[] types = this.physics.pinTypes();
      byte[] scales = this.physics.pinScales();
      // Scatter scale: speed >> 18 plus 1, so at least 1 for a non-negative speed.
      int speed = (this.physics.speed() >> 18) + 1;
      int hitCount = 0;
      int laneY = bottom - deckHeight;
      GMIDlet.drawImage(10, 0, laneY, 20);
      GMIDlet.drawImage(11, deckWidth, laneY, 20);
      if(this.physics.status() != 0) {
         int ballX = this.physics.ballX() - 230;
         int distance = this.physics.ballDistance();
         int screenX = this.screenXOf(ballX, distance);
         int screenY = this.screenYOf(ballX, distance);
         // At this depth the ball uses size 5 frames, 20 to 23, cycled from the launch.
         this.ballSprite.frame = 5 * 4 + ((this.frameCount - this.launchFrame & 6) >> 1);
         this.ballSprite.alpha = 254;
         this.ballSprite.draw(screenX, screenY);
      }

      this.activeCount = 0;

      // standing pins first, fallen ones on the second pass
      for(int pass = 0; pass < 2; ++pass) {
         for(int pin = xs.length - 1; pin >= 0; --pin) {
            int bit = 1 << pin;
            // Only pins in frozenMask are drawn. Pass 0 takes those whose activeMask bit is clear
            // and pass 1 those whose bit is set, and only pass 0 pins play the fall.
            if((this.frozenMask & bit) != 0 && (activeMask & bit) >> pin == pass) {
               boolean fallen = pass == 1;
               boolean hit = (hitMask & bit) != 0;
               int phase = phases[pin];
               int phaseEnd = phase + 400;
               byte type = types[pin];
               int pinX = xs[pin] - 230;
               short pinZ = ys[pin];
               int screenX = this.screenXOf(pinX, pinZ);
               int screenY = this.screenYOf(pinX, pinZ);
               int frame;
               // A fall lasts 400 ms after the pin's phase time. Afterwards the pin keeps its last
               // frame, 5 + type * 5, at its stored offset.
               if(!fallen && this.time > phaseEnd) {
                  frame = 5 + type * 5;
                  int offset = pinOffsets[pin];
                  screenX += (short)(offset >> 16 & 0xffff);
                  screenY -= (short)offset & 0x7fff;
               } else if(!fallen && this.time > phase) {
                  int elapsed = this.time - phase;
                  int duration = phaseEnd - phase;
                  // Fall frames step through five images per type. For example, type 1 at 200 ms
                  // of 400 gives 2 + 6 = 8.
                  frame = 5 * elapsed / duration + (1 + type * 5);
                  ++this.activeCount;
                  int offset = pinOffsets[pin];
                  short dy;
                  short dx;
                  // The offset is rolled once per pin per ball. Pins in staticMask stay in place;
                  // others get scatterX and scatterY plus a random 0-5 part, times speed and
                  // scale, >> 6.
                  if(offset == -1) {
                     if((staticMask & bit) != 0) {
                        dy = 0;
                        dx = 0;
                     } else {
                        byte scale = scales[pin];
                        // For example, type 2, random 3, speed 4 and scale 64 give dx (0 + 3) * 4
                        // * 64 >> 6 = 12 and dy 68.
                        dx = (short)((scatterX[type] + Rng.next() % 6) * speed * scale >> 6);
                        dy = (short)((scatterY[type] + Rng.next() % 6) * speed * scale >> 6);
                        if(dy < 0) {
                           dy = 0;
                        }
                     }

                     pinOffsets[pin] = dx << 16 | dy;
                  } else {
                     dx = (short)(offset >> 16 & 0xffff);
                     dy = (short)(offset & 0xffff);
                  }

                  // The pin moves linearly to its full offset over the 400 ms.
                  int moveX = dx * elapsed / duration;
                  int moveY = dy * elapsed / duration;
                  screenX += moveX;
                  screenY -= moveY;
                  // The moved screen point is mapped back to lane coordinates, so physics learns
                  // where falling pins are.
                  hitXs[hitCount] = this.laneXOf(screenX, screenY);
                  hitYs[hitCount] = this.laneZOf(screenX, screenY);
                  hitIds[hitCount] = (byte)pin;
                  ++hitCount;
               } else if(hit) {
                  // Hit but not falling: frames cycle every 80 ms. For example, pin 3 after 200 ms
                  // gives step 5, frame 28.
                  int step = pin + (this.time - phase) / 80;
                  frame = wobbleFrames[step % 6];
                  ++this.activeCount;
               } else {
                  frame = 0;
               }

               this.deckPinSprite.frame = frame;
               this.deckPinSprite.draw(screenX, screenY);
            }
         }
      }

      if(hitCount > 0) {
         this.physics.reportFallingPins(hitXs, hitYs, hitIds, hitCount);
      }

      // The backdrop is drawn after the pins so it covers anything above the deck, and the area
      // above it is filled flat.
      int backdropY = this.h - deckHeight - backdropHeight;
      GMIDlet.drawImage(21, 0, backdropY, 20);
      GMIDlet.drawImage(22, deckWidth, backdropY, 20);
      if(backdropY > 0) {
         g.setColor(0x6E8787);
         g.fillRect(0, 0, this.w, backdropY);
      }

   }

   private int screenXOf(int x, int z) {
      // Perspective mapping: lane width in pixels narrows from 150 at depth 0 to 114 at depth
      // 1800, and the lane shifts right by up to 18 pixels. For example, x 530 at z 17400 gives 75
      // + 14 = 89.
      int nearWidth = 150;
      int farWidth = 114;
      int depth = z - 17400;
      int range = 1800;
      int width = nearWidth + depth * (farWidth - nearWidth) / range;
      return depth * 36 / (2 * range) + width * x / 1060 + 14;
   }

   private int screenYOf(int x, int z) {
      // 1843200 is 1800 * 1024, so 1800 units of depth rise about 188 pixels. For example, z 19200
      // gives h - 188.
      int depth = (z - 17400) * 190 * 1017 / 1843200;
      return this.h - depth;
   }

   private int laneZOf(int x, int y) {
      // Inverts the vertical projection using 190 pixels per 1800 units.
      return (this.h - y) * 1800 / 190 + 17400;
   }

   private int laneXOf(int x, int y) {
      int narrowing = 36;
      int row = this.h - y;
      // Maps a screen point back across the narrowing lane and adds back the 230 that callers
      // subtract. For example, the screen centre gives 530 + 230 = 760.
      return (x - (this.w >> 1)) * 1060 / (150 - narrowing * row / 190) + 530 + 230;
   }

   private void computeTrack(int x, int distance) {
      // travel grows faster than distance near the start. For example, distance 9600 gives
      // remaining 86 and travel 9600 * 144 = 1382400.
      int remaining = 19200 - distance + 1500 >> 7;
      int travel = distance * (98 + remaining * remaining / 160);
      int scale = 2457600;
      // For that example, y is h - (95 + 12) = h - 107. The track width shrinks from 210 toward
      // -16 as travel reaches 2457600.
      this.ballScreenY = this.h - (170 * travel / scale + 12);
      int startWidth = 210;
      int width = startWidth + travel * (-16 - startWidth) / scale;
      this.ballScreenX = travel * 226 / (2 * scale) + width * x / 1060 - 16;
   }

   private void update() {
      // One pass per loop. Each state's method checks its own input or timers and sets the next
      // state; states 7, 11 and 14 act once and move on in the same call.
      switch(this.state) {
      case 0:
         this.waitThen(1, 1);
         break;
      case 1:
         this.slide();
         this.updateAiming();
         break;
      case 2:
         this.slide();
         this.updatePower();
         break;
      case 3:
         this.slide();
         this.updateSpin();
         break;
      case 4:
         this.slide();
         this.updateApproach();
         break;
      case 5:
         this.updateLanding();
         break;
      case 6:
         this.updateDrop();
         break;
      case 7:
         this.recordBall();
         break;
      case 8:
         this.updateScoreTable();
         break;
      case 9:
         this.fireAutomaticBall();
         break;
      case 10:
         this.updateResultAnimation();
         break;
      case 11:
         this.updateRemark();
         break;
      case 12:
         this.updateDifficulty();
         break;
      case 13:
         this.waitThen(14, 0);
         break;
      case 14:
         this.showResult(this.won, this.playerWon);
         break;
      case 15:
         this.updateWipe();
         break;
      case 16:
         this.updatePinEditor();
         break;
      default:
         break;
      }

   }

   /**
    * Shows the level's description pages (intro 1), or just waits, then moves to nextState on
    * fire. descriptions holds four pages per level, and the last page is skipped when challenges
    * is 0. A page's timeout is lines * 100 s, so in practice fire turns the pages; the state
    * changes only once linePage has reached the page count, or is -1 when only empty pages were
    * left.
    */
   private void waitThen(int nextState, int intro) {
      int pages = 4;
      if(MainCanvas.challenges == 0) {
         --pages;
      }

      if(!this.waiting) {
         if(intro == 1) {
            if(this.lines == null) {
               this.lines = Menu.wrapLines(MainCanvas.descriptions[this.levelIndex * 4], this.w - 8, 0);
               this.pageUntil = this.time + this.lines.length * 100000;
               this.linePage = 1;
               this.redraws = 0;
               this.introStep = 0;
            }

            // Pages turn only after pageUntil, which a fire release sets to the current time.
            if(this.time > this.pageUntil && this.linePage < pages && this.linePage > 0) {
               byte page = this.linePage;
               String text = MainCanvas.descriptions[this.levelIndex * 4 + page];
               byte nextPage = (byte)(page + 1);

               // skip empty description pages
               for(; (text == null || text.length() < 1) && nextPage < pages; text = MainCanvas.descriptions[this.levelIndex * 4 + nextPage], nextPage++) {
               }

               if(text != null && text.length() > 0) {
                  this.lines = Menu.wrapLines(text, this.w - 8, 0);
                  this.pageUntil = this.time + this.lines.length * 100000;
                  this.redraws = 0;
                  this.introStep = 0;
                  this.linePage = nextPage;
               } else {
                  this.linePage = -1;
               }
            }
         }

         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      if(this.waiting && (this.input & 1) == 0) {
         // While more intro pages remain, a fire release only expires the page so the next update
         // shows the next one. Otherwise the state advances.
         if(intro == 1 && this.linePage > 0 && this.linePage < pages) {
            this.pageUntil = this.time;
            this.waiting = false;
         } else {
            this.state = nextState;
            this.waiting = false;
            // Entering aim state starts with the ball hidden and the sweep centred.
            if(this.state == 1) {
               this.dropY = 32;
               this.dir = 1;
               this.aimSweep = 0;
               this.lines = null;
               this.redraws = 0;
            }

            // The first character returns to its idle animation, 0, for the new state.
            this.prepSprite(sprites[0], 0);
         }
      }

   }

   /**
    * Pin editor for mode 1. Left and right move the cursor over pins 0-9 with wrap, and up and
    * down follow pinCursorMap. Each key press moves one step, until all four keys are released.
    * Fire release toggles the cursor's pin in the physics mask and keeps the result in selectedMask for
    * later resets.
    */
   private void updatePinEditor() {
      if(!this.waiting) {
         // keyHeld clears only when all four direction keys are up.
         if((this.input & 2) == 0 && (this.input & 4) == 0 && (this.input & 8) == 0 && (this.input & 16) == 0) {
            this.keyHeld = false;
         }

         if(!this.keyHeld && (this.input & 2) != 0) {
            --this.pinCursor;
            if(this.pinCursor < 0) {
               this.pinCursor = 9;
            }

            this.keyHeld = true;
         }

         if(!this.keyHeld && (this.input & 4) != 0) {
            ++this.pinCursor;
            if(this.pinCursor > 9) {
               this.pinCursor = 0;
            }

            this.keyHeld = true;
         }

         if(!this.keyHeld && (this.input & 8) != 0) {
            // Entries 0-9 give the up moves, and -1 leaves the cursor unchanged.
            byte target = pinCursorMap[this.pinCursor];
            if(target != -1) {
               this.pinCursor = target;
            }

            this.keyHeld = true;
         }

         if(!this.keyHeld && (this.input & 16) != 0) {
            // Entries 10-19 give the down moves.
            byte target = pinCursorMap[10 + this.pinCursor];
            if(target != -1) {
               this.pinCursor = target;
            }

            this.keyHeld = true;
         }

         if(this.lines == null) {
            this.lines = Menu.wrapLines(MainCanvas.menuTexts[0], this.w - 16, 0);
         }
      }

      if((this.input & 1) != 0) {
         this.waiting = true;
      }

      // Each fire release toggles one pin. The editor stays open until the right soft key or key
      // 42 returns to returnState.
      if(this.waiting && (this.input & 1) == 0) {
         int mask = this.physics.activeMask();
         int newMask;
         if((mask & 1 << this.pinCursor) == 0) {
            newMask = mask | 1 << this.pinCursor;
         } else {
            newMask = mask & ~(1 << this.pinCursor);
         }

         this.physics.setMask(newMask);
         this.selectedMask = newMask;
         this.waiting = false;
      }

   }

   private void updateDifficulty() {
      if(!this.waiting) {
         boolean changed = false;
         // Left and right cycle the difficulty 0 to 4, one step per key press.
         if((this.input & 2) == 0 && (this.input & 4) == 0) {
            this.keyHeld = false;
         }

         if(!this.keyHeld && (this.input & 2) != 0) {
            --this.difficulty;
            if(this.difficulty < 0) {
               this.difficulty = 4;
            }

            changed = true;
            this.keyHeld = true;
         }

         if(!this.keyHeld && (this.input & 4) != 0) {
            ++this.difficulty;
            if(this.difficulty == 5) {
               this.difficulty = 0;
            }

            this.keyHeld = true;
            changed = true;
         }

         // A change is stored for the current slot and forces the panel to redraw.
         if(changed) {
            difficulties[this.turn] = this.difficulty;
            this.ballSprite.variant = this.difficulty;
            this.redraws = 0;
            this.introStep = 0;
         }

         if(this.lines == null || changed) {
            if(this.lines == null || this.lines.length < 3) {
               this.lines = new String[3];
            }

            for(int i = 0; i < 3; ++i) {
               // The three labels 1 to 3 each get ": " after them, and drawDifficulty draws their
               // bars.
               this.lines[i] = MainCanvas.labels[i + 1] + ": ";
            }
         }

         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      // Closing reloads the sweep speeds, so the new difficulty applies at once.
      if(this.waiting && (this.input & 1) == 0) {
         this.waiting = false;
         this.state = this.returnState;
         this.lines = null;
         this.loadDifficulty();
         this.redraws = 0;
         this.introStep = 0;
         System.gc();
         Thread.yield();
      }

   }

   /**
    * difficultyTable holds aim, force and spin, three bytes per difficulty. They set the aim sweep
    * speed (1000 minus 100 per aim point), the power rise (4000 plus 400 per force point) and the
    * spin sweep (120 plus 12 per spin point). For example, aim 2 gives aimSpeed 800. On level 7 in
    * mode 2, player 0's aim sweep is 1.5 times faster.
    */
   private void loadDifficulty() {
      byte aim = difficultyTable[this.difficulty * 3];
      byte force = difficultyTable[this.difficulty * 3 + 1];
      byte spin = difficultyTable[this.difficulty * 3 + 2];
      // Integer steps per point: for example, force 3 gives powerSpeed 4000 + 1200 = 5200, and
      // spin 5 gives spinSpeed 180.
      this.aimSpeed = 1000 - aim * 1000 / 10;
      this.powerSpeed = 4000 + force * 4000 / 10;
      this.spinSpeed = 120 + spin * 120 / 10;
      if(this.mode == 2 && this.levelIndex == 7 && this.turn == 0) {
         this.aimSpeed += this.aimSpeed / 2;
      }

   }

   /**
    * Set to 230 before state 11 is entered, and decremented here, so the remark is chosen once per
    * ball. In mode 2, on a ball not fired by fireAutomaticBall: a frame above 8 with pins down gets a
    * good-shot text, 3-8 with pins down gets none, and anything else gets a message. Each is one
    * of three per level, with the first as fallback when the pick is empty.
    */
   private void updateRemark() {
      if(this.remarkCounter == 230) {
         int knocked = this.physics.knockedCount();
         --this.remarkCounter;
         // Scores are read from player 0, the player in mode 2, at the frame just played.
         if(this.mode == 2 && (this.playerSpecs[this.turn] & 0xf00) == 0) {
            int[] scores = players[0].scores();
            if(scores[this.lastFrame] > 8 && knocked > 0) {
               this.remarkFrame = this.lastFrame;
               int index = Rng.nextInt(3) + this.levelIndex * 3;
               if(MainCanvas.hintTexts[index] == null || MainCanvas.hintTexts[index].length() < 1) {
                  index = this.levelIndex * 3;
               }

               this.lines = Menu.wrapLines(MainCanvas.hintTexts[index], 84, 2);
               this.prepSprite(sprites[1], 3);
               sprites[1].advance();
            } else if(scores[this.lastFrame] >= 3 && knocked != 0) {
               this.state = 8;
               this.introStep = 0;
               this.redraws = 0;
               this.lines = null;
            } else {
               this.remarkFrame = this.lastFrame;
               int index = Rng.nextInt(3) + this.levelIndex * 3;
               if(MainCanvas.messages[index] == null || MainCanvas.messages[index].length() < 1) {
                  index = this.levelIndex * 3;
               }

               this.lines = Menu.wrapLines(MainCanvas.messages[index], 84, 2);
               this.prepSprite(sprites[1], 3);
               sprites[1].advance();
            }
         } else {
            this.state = 8;
            this.introStep = 0;
            this.redraws = 0;
         }
      }

      // Every path ends in the score table. A remark left in lines is drawn there in a speech
      // bubble beside sprites[1].
      this.state = 8;
      this.introStep = 0;
   }

   private void slide() {
      // The bowler walks left 4 pixels per update, from 176 to 148 in seven updates.
      this.bowlerX -= 4;
      if(this.bowlerX < 148) {
         this.bowlerX = 148;
      }

   }

   private void updateAiming() {
      // Every input state follows this pattern: press, then act on release or 100 ms later.
      if(!this.waiting) {
         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         } else {
            // The ball rises into view 2 pixels per update.
            this.dropY -= 2;
            if(this.dropY < 0) {
               this.dropY = 0;
            }

            if((this.input & 2) != 0) {
               // For example, dt 50 moves aimX 15000, so the whole range takes about 56 updates.
               this.aimX -= this.dt * 300;
               if(this.aimX < -419840) {
                  this.aimX = -419840;
               }
            }

            if((this.input & 4) != 0) {
               this.aimX += this.dt * 300;
               if(this.aimX > 419840) {
                  this.aimX = 419840;
               }
            }

            // aimSweep sweeps between ±419840 at aimSpeed per ms, reversing at each end; aimSpeed
            // 1000 takes 840 ms per sweep.
            this.aimSweep += this.dt * this.aimSpeed * this.dir;
            if(this.aimSweep < -419840) {
               this.aimSweep = -419840;
               this.dir = 1;
            }

            if(this.aimSweep > 419840) {
               this.aimSweep = 419840;
               this.dir = -1;
            }
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      // Fixing the aim starts power at its lowest value with the bar sliding in.
      if(this.waiting && (this.input & 1) == 0) {
         this.redraws = 0;
         this.waiting = false;
         this.barOffset = 30;
         this.state = 2;
         this.dir = 1;
         this.power = 2048000;
      }

   }

   private void updatePower() {
      if(!this.waiting) {
         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         } else {
            // Power rises by powerSpeed per ms and wraps from the top back to the bottom;
            // powerSpeed 4000 takes 1024 ms per cycle.
            this.power += this.dt * this.powerSpeed;
            if(this.power > 6144000) {
               this.power = 2048000;
            }

            this.barOffset -= 4;
            if(this.barOffset < 0) {
               this.barOffset = 0;
            }

            // Meanwhile the aiming ball sinks back out of view.
            this.dropY += 2;
            if(this.dropY > 32) {
               this.dropY = 32;
            }
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      // Fixing the power starts the spin gauge with the halves 88 pixels apart and the spin
      // centred.
      if(this.waiting && (this.input & 1) == 0) {
         this.gaugeOffset = 88;
         this.state = 3;
         this.dir = 1;
         this.spinAngle = 0;
         this.waiting = false;
         this.redraws = 0;
      }

   }

   private void updateSpin() {
      if(!this.waiting) {
         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         } else {
            // Both halves close 11 pixels per update, from 88 to 0 in eight. The angle sweeps only
            // once they meet, between ±49152 at spinSpeed per ms; at 120 that is about 819 ms per
            // sweep.
            this.gaugeOffset -= 11;
            if(this.gaugeOffset < 0) {
               this.gaugeOffset = 0;
               this.spinAngle += this.dt * this.spinSpeed * this.dir;
               if(this.spinAngle < -49152) {
                  this.spinAngle = -49152;
                  this.dir = 1;
               }

               if(this.spinAngle > 49152) {
                  this.spinAngle = 49152;
                  this.dir = -1;
               }
            }
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      if(this.waiting && (this.input & 1) == 0) {
         this.waiting = false;
         this.state = 4;
         // The ball frame cycle starts from the next paint.
         this.launchFrame = this.frameCount + 1;
         this.launchBall();
      }

   }

   /**
    * Turns the aim into a launch. Start x is 760 (the lane centre) plus aimX / 1024, which is at
    * most ±410. The direction runs from the start toward the target, with depth 4800 plus
    * heightTable * 128. It is scaled to the speed power / 1024, range 2000-6000; for example,
    * power 4096000 gives 4000. Spin is spinAngle / 1024 (±48), raised by spinLevel tenths.
    */
   private void launchBall() {
      int startX = 760 + (this.aimX >> 10);
      int startZ = -1000;
      // Direction is from the ball's start toward the swept target, both in 1024ths.
      int dirX = this.aimSweep - this.aimX >> 10;
      int baseZ = 4800;
      int offset = this.w * this.aimSweep / 839680 * 3 / 4;
      int index = offset > -1 ? offset : -offset;
      int dirZ = baseZ + (heightTable[index] << 7);
      int length = Rng.hypot(dirX, dirZ);
      int speed = this.power >> 10;
      int velocityX = speed * dirX / length;
      int velocityZ = speed * dirZ / length;
      // weight is the force value times 10, taken out of the spread along with the speed share.
      int weight = difficultyTable[this.difficulty * 3 + 1] * 10;
      byte spinLevel = difficultyTable[this.difficulty * 3 + 2];
      int spin = this.spinAngle >> 10;
      int spinY = 0;
      int totalSpin = spin + spin * spinLevel / 10;
      // For example, velocityZ 4000 gives 66, so force 2 sets a spread of 120 - 66 - 20 = 34.
      int speedPercent = velocityZ * 100 / 6000;
      this.physics.setSpread(120 - speedPercent - weight);
      this.physics.setMode(2, 1);
      this.physics.setSpinning(false);
      this.physics.lastEvent = -1;
      // frozenMask is taken before launch, so drawPhysicsView draws exactly the pins standing at
      // this ball.
      this.frozenMask = this.physics.activeMask();
      this.physics.launch(this.now(), startX, startZ, velocityX, velocityZ, totalSpin, spinY);
   }

   /**
    * Plays an automatic ball from ShotTable for the current pin layout, with the slot's
    * accuracy. A 0-99 roll above accuracy adds 1.5 units of sideways speed per point, pushed
    * further in the ball's own direction. For example, accuracy 80 and a roll of 90 add 15. A
    * second roll above accuracy takes 15 units of forward speed per point. extraError adds to the
    * first roll once and is then cleared.
    */
   private void fireAutomaticBall() {
      // ShotTable picks a shot from the current pin layout, and the start and speeds are read from
      // its tables.
      int layout = this.physics.pinLayout();
      int shot = this.shotTable.pick(this.physics, layout);
      short startX = ShotTable.startX[shot];
      short startZ = ShotTable.startZ[shot];
      int velocityX = ShotTable.speedX[shot];
      int velocityZ = ShotTable.speedZ[shot];
      int spin = 0;
      int spinY = 0;
      // The mask with 0xffff keeps the roll non-negative, so the roll is 0-99.
      int error = (Rng.next() & 0xffff) % 100 - this.accuracy + this.extraError;
      this.extraError = 0;
      if(error > 0) {
         int drift = 150 * error / 100;
         if(velocityX < 0) {
            velocityX -= drift;
         } else {
            velocityX += drift;
         }
      }

      int slowdown = (Rng.next() & 0xffff) % 100 - this.accuracy;
      if(slowdown > 0) {
         velocityZ -= 1500 * slowdown / 100;
      }

      int weight = difficultyTable[this.difficulty * 3 + 1] * 10;
      // Lower accuracy raises speedPercent. For example, accuracy 70 takes 20 off it, which widens
      // the spread.
      int speedPercent = velocityZ * 100 / 6000 - (90 - this.accuracy);
      this.physics.setSpread(100 - speedPercent - weight);
      this.physics.lastEvent = -1;
      this.physics.setMode(2, 1);
      this.physics.setSpinning(false);
      this.frozenMask = this.physics.activeMask();
      this.physics.launch(this.now(), startX, startZ, velocityX, velocityZ, spin, spinY);
      this.state = 4;
      this.launchFrame = this.frameCount + 1;
   }

   private void updateApproach() {
      this.physics.step(this.time);
      // Past 17400 the ball reaches the pin deck. Physics changes mode and the pin view takes
      // over.
      if(this.physics.ballDistance() > 17400) {
         this.physics.setMode(1, 1);
         this.lcdSlide = 0;
         this.state = 5;
      }

      // The *Played flags make each sound play once. The per-ball ones are cleared in recordBall.
      if(!rollPlayed) {
         rollPlayed = true;
         GMIDlet.playSfx(8);
      }

   }

   private void updateLanding() {
      this.physics.step(this.time);
      int status = this.physics.status();
      // Status 3 waits in state 6 for the last pins. Status 0 ends the ball once no pin animates,
      // and mode 1 skips the result LCD and goes straight to the wipe.
      if(status == 3 && this.activeCount == 0) {
         this.lcdSlide = 0;
         this.state = 6;
      } else if(status == 0 && this.activeCount == 0) {
         if(this.mode != 1) {
            this.state = 10;
            this.lcdSettled = 0;
            this.animTick = 0;
         } else {
            this.wipeWidth = 0;
            this.state = 15;
         }
      } else if(!hitPlayed && this.physics.lastEvent != -1) {
         hitPlayed = true;
         GMIDlet.playSfx(7);
      }

   }

   private void recordBall() {
      Player player = players[this.turn];
      this.lastFrame = player.frame();
      // pending() before addRoll is the ball number within the frame.
      int ball = player.pending();
      int knocked = this.physics.knockedCount();
      int mask = this.physics.activeMask();
      this.ballSprite.alpha = 255;
      hitPlayed = false;
      rollPlayed = false;
      winPlayed = false;
      lossPlayed = false;
      cheerPlayed = false;
      missPlayed = false;
      this.extraFlag = false;
      // Scores are updated first. The checks below read the frame and ball after this roll.
      player.addRoll(knocked, mask);
      this.rowSum = player.score();
      this.aimX = 0;
      this.aimSweep = 0;
      this.dir = 1;
      this.spinAngle = -49152;
      this.power = -419840;
      this.activeCount = 0;

      for(int i = 0; i < 10; ++i) {
         pinOffsets[i] = -1;
      }

      // Pins are reset for a new rack: when the frame or the game ends, and in the tenth frame
      // after a mark of type 2 or 3 on the ball just played.
      if(!player.isFinished() && player.pending() != 0) {
         if(this.lastFrame == 9) {
            byte mark = player.record()[18 + ball];
            if(mark == 2 || mark == 3) {
               this.physics.reset();
            }
         }
      } else {
         this.physics.reset();
      }

      // Mode 1 never scores. It resets the player and mask and aims again.
      if(this.mode == 1) {
         player.reset();
         this.physics.setMask(this.selectedMask);
         this.frameSum = 0;
         this.dropY = 32;
         this.state = 1;
      } else if((this.playerSpecs[this.turn] & 0xf00) != 0 && player.pending() != 0 && !player.isFinished()) {
         this.state = 9;
      } else {
         this.scrollX = 0;
         this.remarkCounter = 230;
         this.state = 11;
      }

   }

   private void updateScoreTable() {
      if(!this.waiting) {
         int column = this.scrollX / 26;
         int row = this.scrollY / 40;
         // When the key is released mid-column, scrolling carries on 2 pixels per update until it
         // reaches a 26-pixel edge.
         if(this.scrollDir != 0 && this.scrollX % 26 != 0) {
            if((this.input & 2) == 0 && this.scrollX > 0 && this.scrollDir < 0) {
               this.scrollX -= 2;
            } else if((this.input & 4) == 0 && column < 5 && this.scrollDir > 0) {
               this.scrollX += 2;
            }
         } else {
            this.scrollDir = 0;
         }

         if((this.input & 2) != 0 && this.scrollX > 0) {
            this.scrollX -= 2;
            this.scrollDir = -1;
         } else if((this.input & 4) != 0 && column < 5) {
            this.scrollX += 2;
            this.scrollDir = 1;
         }

         // Rows step 40 pixels once per press. row < playerCount - 2 keeps two rows filled.
         if((this.input & 8) != 0 && this.scrollY > 0 && this.scrollLock == 0) {
            this.scrollY -= 40;
            this.scrollLock = -1;
            this.introStep = 0;
            this.redraws = 0;
         } else if((this.input & 16) != 0 && row < this.playerCount - 2 && this.scrollLock == 0) {
            this.scrollY += 40;
            this.scrollLock = 1;
            this.introStep = 0;
            this.redraws = 0;
         } else if((this.input & 8) == 0 && (this.input & 16) == 0) {
            this.scrollLock = 0;
         }

         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      // Leaving the table passes the turn. If the game did not end, the next ball is automatic or
      // aimed.
      if(this.waiting && (this.input & 1) == 0) {
         this.waiting = false;
         this.hintStep = 0;
         this.lines = null;
         this.redraws = 0;
         this.introStep = 0;
         this.nextTurn();
         if(this.state == 8) {
            if((this.playerSpecs[this.turn] & 0xf00) != 0) {
               this.state = 9;
            } else {
               this.dropY = 32;
               this.state = 1;
            }
         }
      }

   }

   private int compareScores() {
      // For a lone player, best stays -1 and worst 300, so the result is 1 for any own score up to
      // 272.
      int best = -1;
      int worst = 300;
      int own = 0;

      for(int i = 0; i < this.playerCount; ++i) {
         int score = players[i].score();
         if(this.turn == i) {
            own = score;
         } else {
            if(score > best) {
               best = score;
            }

            if(score < worst) {
               worst = score;
            }
         }
      }

      // Zero scores are treated as 1 to avoid dividing by zero.
      if(best == 0) {
         best = 1;
      }

      if(worst == 0) {
         worst = 1;
      }

      // 2 when the player leads the best other score by at least 10%, 1 when at most 90% of the
      // worst. For example, 120 against a best of 100 returns 2.
      if(own * 100 / best >= 110) {
         return 2;
      }

      if(own * 100 / worst <= 90) {
         return 1;
      }

      return 0;
   }

   /**
    * Keeps the turn while the player is still in the frame last played. Otherwise it moves to the
    * next player and loads their difficulty and, in mode 3, their automatic accuracy. Finished
    * players are skipped recursively and counted in finishedCount. Once all are counted the game ends:
    * mode 2 goes to the closing text (state 13), other modes to the result screen (state 14).
    */
   private void nextTurn() {
      Player player = players[this.turn];
      // addRoll did not move the player into a new frame, so the same player bowls again and only
      // the mood animation changes.
      if(player.frame() <= this.lastFrame && !player.isFinished()) {
         int mood = this.compareScores();
         this.prepSprite(sprites[this.turn], mood);
      } else {
         this.bowlerX = 176;
         ++this.turn;
         if(this.turn >= this.playerCount) {
            this.turn = 0;
         }

         this.rowSum = players[this.turn].score();
         this.characterId = this.playerSpecs[this.turn] >> 16 & 0xff;
         int mood = this.compareScores();
         this.prepSprite(sprites[this.turn], mood);
         // Mode 2: when the opponent's turn comes after frame 5 while it trails, its difficulty
         // switches to fallbackDifficulty.
         if(this.mode == 2 && this.turn == 1 && player.frame() > 5 && mood == 1) {
            difficulties[1] = this.fallbackDifficulty;
         }

         this.difficulty = (byte)difficulties[this.turn];
         this.ballSprite.variant = this.difficulty;
         this.loadDifficulty();
         if(this.mode == 3 && (this.playerSpecs[this.turn] & 0xf00) != 0) {
            this.accuracy = accuracies[this.characterId - 1];
         }

         // A finished player is skipped by recursing to the next slot. Once every slot has been
         // counted finished, the game ends.
         if(players[this.turn].isFinished()) {
            ++this.finishedCount;
            if(this.finishedCount < this.playerCount) {
               this.nextTurn();
            } else if(this.mode == 2) {
               this.won = this.checkWin();
               int result = this.playerWon ? 0 : 1;
               this.lines = Menu.wrapLines(MainCanvas.buttonTexts[this.levelIndex * 2 + result], this.w - 16, 0);
               this.linePage = 2;
               this.prepSprite(sprites[1], 3);
               sprites[1].advance();
               this.state = 13;
               if(this.playerWon) {
                  if(!winPlayed) {
                     winPlayed = true;
                     GMIDlet.playSfx(12);
                  }
               } else if(!lossPlayed) {
                  lossPlayed = true;
                  GMIDlet.playSfx(13);
               }
            } else {
               this.state = 14;
            }
         }
      }

      // frameSum follows whichever player now has the turn.
      this.sumScores();
   }

   private void sumScores() {
      int[] scores = players[this.turn].scores();
      this.frameSum = 0;

      for(int i = 0; i < scores.length; ++i) {
         this.frameSum += scores[i];
      }

   }

   private void updateDrop() {
      // The end is checked before stepping, so one more physics step runs in the update that
      // changes state.
      if(this.physics.status() == 0 && this.activeCount == 0) {
         if(this.mode != 1) {
            this.state = 10;
            this.lcdSettled = 0;
            this.animTick = 0;
         } else {
            this.wipeWidth = 0;
            this.redraws = 0;
            this.state = 15;
         }
      }

      this.physics.step(this.time);
   }

   /**
    * Plays one result animation in the LCD. The list is chosen on the first update only, while
    * lcdSlide is still 0 from the landing. The LCD moves 12 pixels per update up to 96. The
    * state ends on fire release or after one full loop; for example, 10 header entries at 80 ms
    * end after 800 ms.
    */
   private void updateResultAnimation() {
      int finished = 0;
      if(this.lcdSlide == 0) {
         Player player = players[this.turn];
         int ball = player.pending();
         int frame = player.frame();
         int knocked = this.physics.knockedCount();
         int[] scores = player.scores();
         byte mark = player.record()[frame * 2 + ball];
         // Pins left standing after this ball, passed to isSplit.
         int left = 10 - (scores[frame] + knocked);
         int previousBonus = this.bonusCount;
         if(this.mode == 2) {
            // Challenges are checked first, so a bonus earned on this ball makes bonusAnims play
            // ahead of the outcome animation.
            this.checkChallenge(knocked, ball);
         }

         byte[] list;
         // Chosen by pins this ball. No pins uses missAnims. Ten on the second ball of frames 0-8
         // uses spareAnims. Ten on the first ball uses strikeAnims, or doubleAnims after one earlier
         // frame of type 3, or tripleAnims after two. The tenth frame's later balls decide from
         // counts[18] and counts[19]. Any other count uses countAnims, or splitAnims for a
         // first-ball split, or spareAnims when the second ball completes the frame.
         switch(knocked) {
         case 0:
            list = missAnims;
            if(!missPlayed) {
               missPlayed = true;
               GMIDlet.playSfx(11);
            }
            break;
         case 10:
            if(ball == 1 && frame < 9) {
               list = spareAnims;
               break;
            }

            if(ball > 0 && frame == 9) {
               byte[] frameTypes = player.frameTypes();
               int[] counts = player.counts();
               list = strikeAnims;
               if(ball == 1) {
                  if(counts[18] == 10) {
                     list = doubleAnims;
                     if(frameTypes[frame - 1] == 3) {
                        list = tripleAnims;
                     }
                  }
                  break;
               }

               if(ball == 2 && counts[19] == 10) {
                  list = doubleAnims;
                  if(counts[18] == 10) {
                     list = tripleAnims;
                  }
               }
               break;
            }

            list = strikeAnims;
            if(frame > 0) {
               byte[] frameTypes = player.frameTypes();
               if(frameTypes[frame - 1] == 3) {
                  list = doubleAnims;
                  if(frame > 1 && frameTypes[frame - 2] == 3) {
                     list = tripleAnims;
                  }
               }
            }
            break;
         default:
            list = countAnims;
            if(ball == 0 && player.isSplit(left, this.physics.activeMask())) {
               list = splitAnims;
               break;
            }

            if(ball == 1) {
               int[] counts = player.counts();
               if(frame < 9) {
                  if(knocked + counts[frame * 2] > 9) {
                     list = spareAnims;
                  }
                  break;
               }

               if(counts[frame * 2] == 10) {
                  list = countAnims;
                  break;
               }

               if(counts[frame * 2] + knocked == 10) {
                  list = spareAnims;
               }
               break;
            }

            if(ball == 2) {
               int[] counts = player.counts();
               int slot = frame * 2;
               list = countAnims;
               if(counts[slot] == 10) {
                  if(counts[slot + 1] + knocked == 10) {
                     list = spareAnims;
                     break;
                  }

                  list = countAnims;
               }
            }
            break;
         }

         // Sound 9 plays for the lists used after ten pins, and 10 for spareAnims, once per ball.
         if(list != strikeAnims && list != doubleAnims && list != tripleAnims) {
            if(list == spareAnims && !cheerPlayed) {
               cheerPlayed = true;
               GMIDlet.playSfx(10);
            }
         } else if(!cheerPlayed) {
            cheerPlayed = true;
            GMIDlet.playSfx(9);
         }

         // a challenge bonus plays first, then the regular animation
         if(previousBonus < this.bonusCount) {
            this.nextAnims = list;
            list = bonusAnims;
         } else {
            this.nextAnims = null;
         }

         // One id from the list is chosen at random. Its last word gives the header count and
         // words per frame.
         int pick = Rng.nextInt(list.length);
         this.frameData = anims[list[pick]];
         int header = this.frameData[this.frameData.length - 1];
         this.animFrames = header & 0x7fff;
         this.frameWords = header >> 16 & 0x7fff;
      }

      if(!this.waiting) {
         this.lcdSlide += 12;
         if(this.lcdSlide > 96) {
            this.lcdSlide = 96;
            ++this.lcdSettled;
         }

         // finished is the number of full loops. For example, animTick 850 with 10 header words
         // gives 850 / 80 / 10 = 1.
         this.animTick += this.dt;
         finished = this.animTick / 80 / this.animFrames;
         // After the bonus loop the queued list starts from its first step, and the state does not
         // end here.
         if(this.nextAnims != null && finished > 0) {
            int pick = Rng.nextInt(this.nextAnims.length);
            this.frameData = anims[this.nextAnims[pick]];
            int header = this.frameData[this.frameData.length - 1];
            this.animFrames = header & 0x7fff;
            this.frameWords = header >> 16 & 0x7fff;
            this.animTick = 0;
            this.nextAnims = null;
            finished = 0;
         }

         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      // Ends on fire release or after one loop, then the wipe leads to recordBall.
      if(this.waiting && (this.input & 1) == 0 || finished > 0) {
         this.waiting = false;
         this.wipeWidth = 0;
         this.redraws = 0;
         this.state = 15;
      }

   }

   /**
    * Widens the wipe by 2 pixels per update until it reaches 10 (five updates), or stops early on
    * fire. Equality works because every entry sets wipeWidth to 0. The next screen then shrinks
    * it by 2 per paint.
    */
   private void updateWipe() {
      if(!this.waiting) {
         // wipeWidth starts at 0 on every entry, so it reaches exactly 10.
         this.wipeWidth += 2;
         if((this.input & 1) != 0) {
            this.waiting = true;
            this.waitUntil = this.time + 100;
         }
      } else if(this.time > this.waitUntil) {
         this.input &= ~1;
      }

      // The wipe is left full width, and the next screen's paints narrow it again.
      if(this.waiting && (this.input & 1) == 0 || this.wipeWidth == 10) {
         this.waiting = false;
         this.state = 7;
         this.redraws = 0;
         this.wipeWidth = 10;
      }

   }

   /**
    * Per-level challenges for balls not fired by fireAutomaticBall. Each bonus is worth 30 points.
    * Levels 1 and 8 instead set extraError, which adds to the next automatic ball's error roll.
    * Levels 2, 3, 4, 6 and 8 need challenges to be non-zero.
    */
   private void checkChallenge(int knocked, int ball) {
      // Automatic balls never earn or cost challenge effects.
      if((this.playerSpecs[this.turn] & 0xf00) != 0) {
         return;
      }

      switch(this.levelIndex) {
      case 1: {
         int limit = 24576;
         // Level 1: spin beyond half the range, ±24576, sets an extra error of 20 unless one is
         // already pending.
         if(this.spinAngle >= -limit && this.spinAngle <= limit || this.extraError != 0) {
            break;
         }

         this.extraError = 20;
         break;
      }
      case 2:
         if(MainCanvas.challenges == 0) {
            break;
         }

         // Level 2: a ball whose last physics event was 2 earns a bonus. The event is cleared
         // either way.
         if(this.physics.lastEvent == 2) {
            ++this.bonusCount;
         }

         this.physics.lastEvent = -1;
         break;
      case 3: {
         if(MainCanvas.challenges == 0) {
            break;
         }

         int previous = players[this.turn].scores()[this.lastFrame];
         // Level 3: more than seven pins in one ball earns a bonus.
         if(knocked > 7) {
            ++this.bonusCount;
         }
         break;
      }
      case 4: {
         if(MainCanvas.challenges == 0 || ball != 0) {
            break;
         }

         Player player = players[this.turn];
         int frame = player.frame();
         // Level 4: a first ball that leaves a split earns a bonus.
         if(player.isSplit(10 - (player.scores()[frame] + knocked), this.physics.activeMask())) {
            ++this.bonusCount;
         }
         break;
      }
      case 6:
         // Level 6: a bonus when pin bit 0 is still set in the active mask and some pins fell.
         if(MainCanvas.challenges == 0 || (this.physics.activeMask() & 1) == 0 || knocked <= 0) {
            break;
         }

         ++this.bonusCount;
         break;
      case 8:
         // Level 8: completing the frame to ten pins sets an extra error of 10 for the next
         // automatic ball.
         if(MainCanvas.challenges == 0 || players[this.turn].scores()[players[this.turn].frame()] + knocked != 10) {
            break;
         }

         this.extraError = 10;
         break;
      default:
         break;
      }

   }

   /**
    * Reads the nine-byte record save writes, in the same order. A null stream starts
    * everything at zero.
    */
   public static final void load(DataInputStream stream) throws IOException {
      if(stream == null) {
         // Without a record, progress starts at zero everywhere.
         MainCanvas.score = 0;
         MainCanvas.gameMode = 0;
         MainCanvas.currentLevel = 0;
         MainCanvas.difficulty = 0;
         MainCanvas.selectedRow = 0;
      } else {
         MainCanvas.gameMode = stream.readShort();
         MainCanvas.score = stream.readInt();
         MainCanvas.currentLevel = stream.readByte();
         MainCanvas.difficulty = stream.readByte();
         MainCanvas.selectedRow = stream.readByte();
      }

   }

   /**
    * The field order must match load and readInfo.
    */
   public static final void save(DataOutputStream stream) throws IOException {
      stream.writeShort(MainCanvas.gameMode);
      stream.writeInt(MainCanvas.score);
      stream.writeByte(MainCanvas.currentLevel);
      stream.writeByte(MainCanvas.difficulty);
      stream.writeByte(MainCanvas.selectedRow);
   }

   /**
    * Reads a save record without applying it. Returns the leading short. The byte after the
    * score indexes levelNames. The fifth field picks the next name when that byte is the last
    * level and the fifth field is 0, so levelNames needs levelCount + 1 entries.
    */
   public static final int readInfo(DataInputStream stream, String[] summary) throws IOException {
      short id = stream.readShort();
      long score = stream.readInt();
      byte level = stream.readByte();
      // The difficulty byte is skipped; the summary shows only level and score.
      stream.readByte();
      byte finished = stream.readByte();
      String name = MainCanvas.levelNames[level];
      if(level == MainCanvas.levelCount - 1 && finished == 0) {
         name = MainCanvas.levelNames[level + 1];
      }

      // summary needs at least two entries: the level name and the score line.
      summary[0] = name;
      summary[1] = MainCanvas.texts[32] + ": " + score;
      return id;
   }

   public void onSpriteEvent(Sprite sprite) {
   }

   public void keyPressed(int key) {
      if(this.isPaused) {
         return;
      }

      // Direction and fire keys just set input bits. The soft keys and key 42 also switch state
      // here.
      this.input |= this.keyMask(key);
      // The right soft key opens the difficulty screen while aiming, closes the pin editor, and
      // acts as fire on the intro, difficulty, closing and score screens.
      if(key == this.softKeyRight) {
         if(this.state == 1) {
            this.returnState = this.state;
            this.lines = null;
            this.introStep = 0;
            this.state = 12;
         } else if(this.state == 16) {
            this.redraws = 0;
            this.state = this.returnState;
            this.lines = null;
         } else if(this.state == 13 || this.state == 0 || this.state == 12 || this.state == 8) {
            this.input |= 1;
         }
      } else if(key == 42 && this.mode == 1) {
         if(this.state > 0 && this.state < 4) {
            this.returnState = this.state;
            this.lines = null;
            this.introStep = 0;
            this.state = 16;
         } else if(this.state == 16) {
            this.redraws = 0;
            this.state = this.returnState;
            this.lines = null;
         }
      }

   }

   public final void keyReleased(int key) {
      if(this.isPaused) {
         return;
      }

      this.input &= ~this.keyMask(key);
      // Releasing the soft key clears the fire bit it set, which completes the press and release
      // those screens wait for.
      if(key == this.softKeyRight && (this.state == 13 || this.state == 0 || this.state == 12 || this.state == 8)) {
         this.input &= ~1;
      }

   }

   // bits: 1 fire, 2 left, 4 right, 8 up, 16 down
   private int keyMask(int key) {
      // keyCodes[3] counts as fire. 52 and 55 are MIDP's keypad 4 and 7, 53 is 5, and 54 and 57
      // are 6 and 9; other keys are matched against keyCodes 7 to 10.
      if(key == GMIDlet.keyCodes[3]) {
         return 1;
      }

      switch(key) {
      case 52:
      case 55:
         return 2;
      case 53:
         return 1;
      case 54:
      case 57:
         return 4;
      default:
         if(key == GMIDlet.keyCodes[9]) {
            return 2;
         }

         if(key == GMIDlet.keyCodes[10]) {
            return 4;
         }

         if(key == GMIDlet.keyCodes[7]) {
            return 8;
         }

         if(key == GMIDlet.keyCodes[8]) {
            return 16;
         }

         return 0;
      }
   }
}
