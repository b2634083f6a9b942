/*
 * Drives the whole application on one full-screen canvas: run loads the resources, the stored
 * settings, saves and high scores and the texts, then builds the menus. After that, key presses go
 * to the running TourGame or to currentScreen, and menu commands arrive in handleCommand, which
 * starts, resumes and ends games and switches screens through setScreen. paint picks what to draw
 * from screenState: the logo, the splash image, the game, or the current Menu under a sliding
 * title panel. Static fields such as itemSlots, texts, currentScreen, names and menuEntries are
 * shared with the static helpers itemHeight and drawItem, which read currentScreen.flags to decide
 * how a slot is drawn. Settings, saved games and high scores live in record 1 of the "op" store
 * and player names in record 1 of the "pl" store, both written through writeRecord; loadText must
 * have filled texts before createScreen builds any screen.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor only records the MIDlet, the display and a random seed; resources, texts, saved
 * state and menus all come from run, so no menu can be shown until run has passed through them.
 */
public final class MainCanvas
    extends FullCanvas
    implements Runnable
{
    /**
     * Set by the constructor to the most recently created canvas.
     */
    public static MainCanvas instance = null;

    // Four player slots: [0] prefix text index, [1] name text index, [2] value, [3] selected flag, [4] choice index
    public static final byte[][] itemSlots = new byte[4][5];
    /**
     * One-element array, so the number chosen on the name entry screen can travel as a MenuItem
     * data object the same way a player slot does; itemHeight gives it height 30 because its
     * length is 1. keyPressed keeps it within 1..levelCount + 1, and handleCommand stores it minus
     * one as the new name's value.
     */
    public static final byte[] selectedCount = new byte[1];

    /**
     * Focused row on the player slot screen, 0..3; keyPressed moves it and moves the focus flag
     * (slot byte 3) with it through setItemText.
     */
    private static byte slotIndex;
    /**
     * Choices a player slot cycles through, built by buildMenuIndex: value >> 8 is the kind (0
     * saved name, 1 unlocked level, 2 nobody) and value & 0xff the index into names or levelNames.
     * Example: 257 means level 1.
     */
    private static int[] menuEntries;
    /**
     * Player names and their one-byte values, parallel arrays of equal length; loadNames fills
     * them, addName grows both by one and saveNames writes them to the "pl" store.
     */
    private static String[] names;
    private static byte[] values;
    /**
     * Packed player descriptions handed to TourGame.start together with a count; only the first
     * count entries matter. handleCommand builds each as slot + (kind << 8) + (value << 16).
     */
    private static final int[] playerSpecs = new int[4];
    /**
     * Set by paint from the title images: 1 once a pending image has replaced images[1], 3 while
     * the panel still slides out; paint also treats 2 as a slide-in step.
     */
    private static byte screenTransitionState = 0;

    public static String[] texts;
    public static GMIDlet midlet;
    public static TourGame game;

    public final Display display;

    private MenuItem loadItem;
    private MenuItem saveItem;

    /**
     * Backing text of the name entry field; the field edits this buffer, and handleCommand case 27
     * reads it and then empties it.
     */
    private final StringBuffer nameBuffer = new StringBuffer(7);

    /**
     * Horizontal position of the title images; paint moves it by slideStep or by 8 each frame
     * during a transition and swaps the title images once it reaches 0 or less.
     */
    public int slideOffset = 96;
    /**
     * Vertical position of images[0]; kept at least 8 while sliding out and at most 4 while
     * sliding in.
     */
    public int slideTarget = 104;
    public int slideStep = 8;

    public MenuItem defaultBack;
    private MenuItem nextLevelItem;
    private MenuItem playItem;
    private MenuItem clearItem;
    private MenuItem confirmResetItem;
    private MenuItem soundChoice;
    private MenuItem backLink;
    private MenuItem challengeChoice;

    /**
     * Stay -1 until run has read the language list; languageCount then holds how many codes at the
     * front of languageCodes have a text file, and languageIndex picks one of them and is saved
     * with the settings.
     */
    public static int languageCount = -1;
    public static int languageIndex = -1;
    public static String[] languageCodes;

    /**
     * Five scrambled save blobs: index 0 is written automatically after a passed level, indexes
     * 1..4 are the slots the player picks on the save list. A null entry is an empty slot and is
     * stored with length 0.
     */
    private byte[][] savedData = new byte[5][];

    public Menu mainMenu;
    public Menu startMenu;
    private Menu languageMenu;
    public static Menu currentScreen;
    private Menu loadMenu;
    private Menu saveMenu;

    // -4 splash image, -3 logo screen, -2 menus, -1 menus before the title slide, 1 in game, 2 back from game
    private int screenState = -2;

    public static int challenges;

    private Image splashImage;

    private int loadStage = 0;

    private String playerName;
    private String playerTitle;

    public static int gameMode;

    private boolean vibrateOn;

    public String notes = "";

    public static String[] levelNames;
    public static String[] hintTexts;
    public static String[] labels;
    public static String[] descriptions;
    public static String[] messages;
    public static String[] buttonTexts;
    public static String[] menuTexts;

    public static Random random;

    /**
     * Five best scores in descending order, with a parallel name array; 0 marks an unused row, and
     * createScoreScreen stops at the first one.
     */
    private long[] highScores;
    private String[] highScoreNames;

    /**
     * Score and time captured in showScreen when a game ends.
     */
    private long lastScore;
    private long lastTickTime;

    private Menu previousScreen;

    private static int currentSaveMode;

    /**
     * Selectable items of the load or save list, indexed by save slot; handleCommand finds the
     * chosen slot by comparing item identity against this array, and setScreen drops it when any
     * other screen is shown.
     */
    private MenuItem[] choiceItems;

    public static Sprite loadingBar;

    public static int selectedRow = 0;

    /**
     * Set when the canvas is hidden outside a game; it stops run from starting the title sound,
     * and the next menu command away from startMenu resumes sound and clears it.
     */
    public boolean pendingHide;

    /**
     * Highest unlocked level index, stored as a single byte; run sets it to 0 when the stored
     * state can't be read, and showScreen raises it as levels are passed.
     */
    public int maxLevel = -1;

    public static boolean inGame;
    public static int score;

    public boolean canContinue;

    /**
     * Collects the three keys that follow '#' while codeMode is set.
     */
    private StringBuffer keyBuffer = new StringBuffer(3);
    private boolean codeMode;

    /**
     * Pages of the help text built by showTextScreen, each a Vector of MenuItems that keyPressed
     * swaps into the screen; pageIndex is the page shown.
     */
    private Vector[] pageLists;
    private int pageIndex = 0;

    /**
     * Guards the one-time loadNames call on the first showing of mainMenu.
     */
    private boolean menuLoaded;

    public static int levelCount;
    public static int currentLevel;
    public static byte difficulty;

    public Image logoImage;
    public Image tileImage;

    /**
     * Only records the MIDlet, the display and a time-seeded Random; everything else waits for
     * run.
     */
    public MainCanvas(GMIDlet m) {
        midlet = m;
        display = Display.getDisplay(m);
        
        playerTitle = "";
        playerName  = "";
        random = new Random(System.currentTimeMillis());
        
        instance = this;
    }

    /**
     * Row height for byte-array menu data: arrays longer than one byte (the five-byte player
     * slots) take 32 pixels, the one-byte selectedCount takes 30.
     */
    public static final int itemHeight(Object item, MenuItem parent) {
        if (((byte[]) item).length > 1) {
            return 32;
        }
        return 30;
    }

    /**
     * Removes 30 pixels from a screen height; drawItem subtracts a further 30 + 12 to get the free
     * height for the player boxes.
     */
    public static final int adjustHeight(int height, Menu parent) {
        height -= 30;
        return height;
    }

    /**
     * Draws one byte-array item in the style chosen by the first matching bit of
     * currentScreen.flags, tested in the order 0x400, 0x20, 8, 0x40, 0x10; with none of them set
     * nothing is drawn. The meaning of the slot bytes differs by style and is given at each
     * branch.
     */
    public static final void drawItem(int x, int y, int font, Object data, MenuItem item) {
        byte[] slot = (byte[]) data;

        if (currentScreen == null) {
            return;
        }

        // Player slot screen: slot[3] is the focus flag, slot[2] the value, slot[4] the position
        // in menuEntries, and slot[1] and slot[0] index the two text lines.
        if ((currentScreen.flags & 0x400) != 0) {
            // player slot with name, value and choice arrows
            int boxWidth = currentScreen.width;
            byte selected = slot[3];
            
            if (selected != 0) {
                GMIDlet.graphics.setColor(0x484848);
            } else {
                GMIDlet.graphics.setColor(0x303030);
            }
            
            GMIDlet.graphics.fillRect(x - 2, y - 2, boxWidth - 10, 31);
            
            int textX = 54;
            // The value is drawn shifted by one, so the nobody value -1 gives 0; anything still
            // negative is raised to 0. Example: a level choice stored as 3 is drawn with 4.
            byte icon = (byte) (slot[2] + 1);
            byte choice = slot[4];
            
            if (icon < 0) {
                icon = 0;
            }
            
            GMIDlet.drawSprite(15, x + 16, y, 1, 12, 0, icon);
            
            // Arrows appear only on the focused slot and only where keyPressed can still move:
            // left above position 0, right below the last menuEntries position.
            if (selected != 0) {
                if (choice > 0) {
                    GMIDlet.drawText(2, "{", x + 2, y + 10, 20);
                }
                if (choice < menuEntries.length - 1) {
                    GMIDlet.drawText(2, "}", boxWidth - 22, y + 10, 20);
                }
            }
            
            // texts[slot[1]] goes on the top line and texts[slot[0]] 14 pixels below; with the
            // slots set up by run these are texts 52+i and 48+i, the prefix and name that
            // setItemText writes.
            GMIDlet.drawText(font, texts[slot[1]], x + textX, y, 20);
            GMIDlet.drawText(font, texts[slot[0]], x + textX, y + 14, 20);
        } else if ((currentScreen.flags & 0x20) != 0) {
            // Count picker on the name entry screen: the data is selectedCount, and its one byte
            // is drawn inside a 40 by 32 box.
            byte count = slot[0];
            
            GMIDlet.graphics.setColor(0x404040);
            GMIDlet.graphics.fillRect(x - 20, y - 2, 40, 32);
            
            if (item.color == Menu.SELECTED) {
                GMIDlet.graphics.setColor(Menu.SELECTED);
                GMIDlet.graphics.drawRect(x - 20, y - 2, 40, 32);
                
                // The arrows mirror keyPressed's limits: left while the count is above 1, right
                // while it is at most levelCount.
                if (count > 1) {
                    GMIDlet.drawText(2, "{", x - 20 - 10, y + 10, 20);
                }
                if (count <= levelCount) {
                    GMIDlet.drawText(2, "}", x + 20 + 8, y + 10, 20);
                }
            }
            
            GMIDlet.drawSprite(15, x - 10, y, 1, 12, 0, count);
        } else if ((currentScreen.flags & 8) != 0) {
            // Level unlock screen: draws currentLevel + 2, or 1 when the last level is reached
            // with the first row chosen, the same case in which showScreen puts the following
            // level name into texts[47].
            int icon = currentLevel + 2;
            
            GMIDlet.graphics.setColor(0x404040);
            GMIDlet.graphics.fillRoundRect(x - 20, y - 2, 40, 32, 3, 3);
            
            if (currentLevel == levelCount - 1 && selectedRow == 0) {
                icon = 1;
            }
            
            GMIDlet.drawSprite(15, x - 10, y, 1, 12, 0, icon);
        } else if ((currentScreen.flags & 0x40) != 0) {
            // Game loading screen: slot[0] + 1 is the number of players and slot[3] this player's
            // row. available is the height left after adjustHeight, the title and the bar.
            int available = adjustHeight(currentScreen.height, currentScreen) - 30 - 12;
            byte icon = (byte) (slot[2] + 1);
            byte count = (byte) (slot[0] + 1);
            byte row = slot[3];
            
            if (count > 0) {
                // Spreads count boxes of 32 pixels evenly with count + 1 equal gaps. Example:
                // available 200 and two players give (200 - 64) / 3 = 45, so row 0 sits 45 below y
                // and row 1 at 90.
                int offsetY = (available - count * 32) / (count + 1) * (row + 1);
                int boxX = x - 60;
                int screenX = GMIDlet.graphics.getTranslateX() + boxX;
                
                // Widens the clip so the boxes may reach outside the item's own area.
                GMIDlet.graphics.setClip(-512, -512, 1024, 1024);
                
                GMIDlet.graphics.setColor(0x303030);
                // The dark bar is as wide as the screen minus twice the on-screen left edge of the
                // box, plus 10; the lighter 40-pixel square drawn next holds the player's icon.
                GMIDlet.graphics.fillRect(boxX, y + offsetY, currentScreen.width - (screenX << 1) + 10, 32);

                // Fill the rectangle for the option label.
                GMIDlet.graphics.setColor(0x484848);
                GMIDlet.graphics.fillRect(boxX, y + offsetY, 40, 32);
                
                GMIDlet.drawSprite(15, x - 50, y + offsetY + 2, 1, 12, 0, icon);
                GMIDlet.drawText(font, texts[slot[1]], x - 10, y + offsetY + 8, 20);
            } else {
                int width = currentScreen.width;
                // Cancels the vertical translation so the text is placed from the screen top, 36
                // pixels down.
                int textY = -GMIDlet.graphics.getTranslateY();
                int lineHeight = GMIDlet.lineHeight(3);
                
                textY += 36;
                
                String[] splits = Menu.wrapLines(menuTexts[slot[2]], width - 8, 3);
                
                for (int i = 0; i < splits.length; i ++) {
                    GMIDlet.drawText(3, splits[i], 0, textY + i * lineHeight, 17);
                }
            }
        } else if ((currentScreen.flags & 0x10) != 0) {
            // Two-choice screen: two fixed boxes 60 pixels left and right of x, labelled names[0]
            // and names[1], with selectedRow (0 or 1) outlined; the data bytes are not read here.
            int offsetY = (adjustHeight(currentScreen.height, currentScreen) - 30 - 12 - 32) / 2 - 14;
            
            for (int i = 0; i < 2; i ++) {
                GMIDlet.graphics.setClip(-512, -512, 1024, 1024);
                
                GMIDlet.graphics.setColor(0x484848);
                
                int icon;
                int boxX;
                
                if (i == 0) {
                    icon = 11;
                    boxX = x - 60;
                } else {
                    icon = 1;
                    boxX = x + 60 - 40;
                }
                
                GMIDlet.graphics.fillRect(boxX, y + offsetY, 40, 32);
                GMIDlet.graphics.setColor(0x303030);
                GMIDlet.graphics.fillRect(boxX, y + offsetY + 28 + 4, 40, 32);
                GMIDlet.drawSprite(15, boxX + 10, y + offsetY + 2, 1, 12, 0, icon);
                
                if (i == selectedRow) {
                    GMIDlet.graphics.setColor(Menu.SELECTED);
                    GMIDlet.graphics.drawRect(boxX, y + offsetY, 40, 31);
                }
                
                GMIDlet.drawText(0, names[i], boxX + 20, y + offsetY + 28 + 12, 17);
            }
        }
    }

    /**
     * Writes a slot's name into texts[48 + slot] and its prefix into texts[52 + slot], stores
     * value cut to a byte in slot byte 2, and always sets byte 3 from flags. With text null only
     * byte 3 changes, which keyPressed uses to move the focus. Example: slot 2 fills texts[50] and
     * texts[54].
     */
    public static final void setItemText(int slot, String prefix, String text, int value, int flags) {
        if (text != null) {
            texts[48 + slot] = text;
            texts[52 + slot] = prefix;
            
            itemSlots[slot][2] = (byte) value;
        }
        
        itemSlots[slot][3] = (byte) flags;
    }

    /**
     * Draws one frame chosen by screenState: -3 the logo, 1 the game, -4 the splash image,
     * otherwise the current menu with its title panel.
     */
    public final void paint(Graphics g) {
        GMIDlet.graphics = g;
        
        int width = getWidth();
        int height = getHeight();

        // Starts from an untranslated, full-screen clip whatever the previous drawing left behind.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
        
        if (screenState == -3) {
            drawSplash();
        } else if (screenState == 1) {
            game.paint();
        } else if (screenState == -4) {
            if (splashImage != null) {
                g.setColor(0xffffff);
                g.fillRect(0, 0, width, height);
                GMIDlet.drawImage(splashImage, width >> 1, height >> 1, 3);
            }
        } else if (currentScreen != null) {
            g.setColor(0x000000);
            g.fillRect(0, 0, width, height);
            
            // The title panel is drawn only when images[1] exists; titleY places it below
            // images[0] when that one is loaded.
            if (GMIDlet.images[1] != null) {
                int titleY = 4;
                
                if (GMIDlet.images[0] != null) {
                    titleY += GMIDlet.imageHeight(0);
                }
                
                // a pending title image replaces the current one once the slide is done
                if (GMIDlet.images[2] != null && mainMenu != null) {
                    // Once the slide has reached 0 the pending images[2] becomes images[1]; a
                    // screenState of -1 turns into 2 at that moment.
                    if (slideOffset <= 0) {
                        if (screenState == -1) {
                            screenState = 2;
                        }
                        
                        GMIDlet.images[1] = null;
                        GMIDlet.images[1] = GMIDlet.images[2];
                        GMIDlet.images[2] = null;
                        screenTransitionState = 1;
                    } else {
                        // State 3 makes the block below slide the panel out by 8 pixels per frame.
                        screenTransitionState = 3;
                    }
                }
                
                // Skipped for screens with flag 0x200, the text pages; state 1 draws the settled
                // panel and leaves the block before the shade and slide steps.
                titlePanel: {
                    if ((currentScreen.flags & 0x200) == 0) {
                        switch (screenTransitionState) {
                            case 1:
                                GMIDlet.drawImage(1, 0, titleY, 20);
                                
                                g.setColor(0x303030);
                                g.fillRect(width - 96, 0, 90, height);
                                
                                break titlePanel;
                            
                            // State 2 slides in by slideStep per frame, stopping at 0 for the
                            // title images and at 4 for the top image.
                            case 2:
                                slideOffset += slideStep;
                                slideTarget += slideStep;
                                
                                if (slideOffset > 0) slideOffset = 0;
                                if (slideTarget > 4) slideTarget = 4;
                                
                                break;
                            
                            default:
                                break;
                        }
                        
                        // The panel grows lighter the further the images have slid left:
                        // slideOffset 0 gives 48 (the settled grey 0x303030), -40 gives 68, and
                        // the starting 96 gives 0, black.
                        int shade = 48 - (slideOffset >> 1);
                        g.setColor(shade, shade, shade);
                        g.fillRect(width - 96, 0, 90, height);
                        
                        if (screenTransitionState == 3) {
                            slideOffset -= 8;
                            slideTarget -= slideStep;
                            if (slideTarget < 8) slideTarget = 8;
                        }
                        
                        GMIDlet.drawImage(1, slideOffset, titleY, 24);
                        GMIDlet.drawImage(2, slideOffset, titleY, 20);
                    }
                }
                
                // images[0] is centred horizontally at height slideTarget unless the screen sets
                // flag 0x1000.
                if (GMIDlet.images[0] != null && (currentScreen.flags & 0x1000) == 0) {
                    GMIDlet.drawImage(0, getWidth() >> 1, slideTarget, 17);
                }
            }

            // Menus are built 10 pixels narrower than the screen, so a 5-pixel shift centres them.
            g.translate(5 - g.getTranslateX(), 0);
            
            currentScreen.paint(g);

            // The loading bar is placed 28 pixels above the bottom, with the current vertical
            // translation cancelled.
            if ((currentScreen.flags & 0x40) != 0) {
                loadingBar.draw(0, getHeight() - 28 - g.getTranslateY());
            }
        }
        
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Resumes the game only when the canvas returns while the game view was showing.
     */
    public final void showNotify() {
        if (screenState == 1 && game != null) {
            game.resume();
        }
    }

    /**
     * In a game the game pauses and startMenu is shown, so the player comes back to the in-game
     * menu; elsewhere pendingHide records the hide for handleCommand.
     */
    public final void hideNotify() {
        if (screenState == 1 && game != null) {
            game.pause();
            setScreen(startMenu);
            repaint();
        } else {
            pendingHide = true;
        }
        
        // stopping the sound must not forget which one was playing
        int sound = GMIDlet.currentSound;
        
        GMIDlet.stopSound();
        
        GMIDlet.currentSound = sound;
    }

    /**
     * Builds a text page from one section of the current language file. The file is a sequence of
     * sections, each a short count followed by that many strings in writeUTF form (a short length,
     * then the bytes), so earlier sections are skipped by reading each length. Any exception, such
     * as a missing file, leaves the current screen unchanged.
     */
    private final void showTextScreen(int section, Menu caller) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
            
            Menu screen = createScreen(6, caller);
            
            // 0x200 keeps paint's title panel and createScreen's automatic layout away; section 8
            // later adds 0x800, which makes keyPressed turn pages.
            screen.flags = 0x1280;
            // The visible height runs from the text origin to 6 pixels above the bottom.
            screen.viewHeight = screen.height - screen.originY - 6;
            screen.leftCommand = new MenuItem(3, 14, caller);
            
            // skip the sections before the requested one
            for (int i = 0; i < section; i++) {
                short count = stream.readShort();
                for (int j = 0; j < count; j++) {
                    stream.skipBytes(stream.readShort());
                }
            }
            
            int lines = stream.readShort();
            
            while (lines-- > 0) {
                screen.addItem(2, stream.readUTF(), 0);
            }
            
            if (section == 8) {
                screen.flags = 0x1A80;
            }
            
            stream.close();
            
            // Section 9 ends with texts[25] and the version from the MIDlet-Version property.
            if (section == 9) {
                screen.addItem(2, texts[25] + ": " + midlet.getAppProperty("MIDlet-Version"), 0);
            }
            
            screen.layout();
            
            // The help page is cut into pages of the items that fit the view, and left and right
            // turn them.
            if (section == 8) {
                // Fills pages greedily: a new page starts when the next line would pass viewHeight
                // and the current page isn't empty, so a line taller than the view still gets a
                // page of its own. Example: viewHeight 100 and lines of 40, 40 and 40 give pages
                // [40, 40] and [40].
                Vector pages = new Vector();
                Vector page = new Vector();
                int used = 0;
                
                for (int i = 0; i < screen.items.size(); i++) {
                    MenuItem line = (MenuItem) screen.items.elementAt(i);
                    
                    if (used + line.height > screen.viewHeight && page.size() > 0) {
                        pages.addElement(page);
                        page = new Vector();
                        used = 0;
                    }
                    
                    page.addElement(line);
                    used += line.height;
                }
                
                pages.addElement(page);
                pageLists = new Vector[pages.size()];
                pages.copyInto(pageLists);
                pageIndex = 0;
                
                // Shows the first page; hasNext is set only when more pages follow.
                screen.items = pageLists[0];
                screen.hasPrev = false;
                screen.hasNext = pageLists.length > 1;
                screen.layout();
            }
            
            setScreen(screen);
        } catch (Exception e) {
        }
    }

    /**
     * Reads record 1 of the "pl" store: a byte count, then a UTF name and a byte value per entry.
     * If the store can't be opened or the data is short or malformed, the store is deleted and two
     * default entries from levelNames[9] and levelNames[10] with values 10 and 0 are kept and
     * written back, so levelNames must already be loaded.
     */
    public final void loadNames() {
        DataInputStream dataInputStream = null;
        RecordStore recordStore = null;
        boolean empty = false;

        try {
            recordStore = RecordStore.openRecordStore("pl", false);
            // An open failure leaves dataInputStream null, so the first read below throws and the
            // defaults are used.
            dataInputStream = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
        } catch(Exception exception) {
            empty = true;
        } finally {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch(RecordStoreException rex) {}
            }

            if (empty) {
                try {
                    RecordStore.deleteRecordStore("pl");
                } catch(RecordStoreException rex) {}
            }
        }      
      
        // empty is reused to track the parse phase.
        empty = false;
        
        try {
            // The count is a signed byte; a stored value above 127 reads as negative and the array
            // creation throws, which also leads to the defaults.
            byte count = dataInputStream.readByte();
            
            names  = new String[count];
            values = new byte[count];

            for (int i = 0; i < count; i ++) {
            	names[i] = dataInputStream.readUTF();
            	values[i] = dataInputStream.readByte();
            }
        } catch (Exception e) {
            empty = true;
        } finally {
            if (empty) {
                // no saved names, create the default ones.
                names = new String[2];
                     
                names[0] = levelNames[9];
                names[1] = levelNames[10];
            
                values = new byte[2];
                    
                values[0] = 10;
                values[1] = 0;
            }
            
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (IOException e) {
                }
            }
            
            if (empty) {
                saveNames();
            }
        }
    }
    
    /**
     * Writes names and values in the layout loadNames reads; writeByte keeps only the low eight
     * bits of the length and of each value.
     */
    public final void saveNames() {
        int len = names.length;
     
        try {
            ByteArrayOutputStream  buffer = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(buffer);

            out.writeByte(len);

            for (int i = 0; i < len; i++) {
                out.writeUTF(names[i]);
                out.writeByte(values[i]);
            }
    
            buffer.close();
            out.close();
    
            writeRecord("pl", buffer.toByteArray());
        } catch (IOException e) {}
    }
    
    /**
     * Appends one name and value by copying both arrays into ones longer by one; menuEntries isn't
     * touched, so callers rebuild it with buildMenuIndex.
     */
    private final void addName(String name, byte type) {
        int len = values.length;
                
        String[] dstNames = new String[len + 1];
        byte[]   dstValues  = new byte[len + 1];
    
        System.arraycopy(names, 0, dstNames, 0, len);
        System.arraycopy(values, 0, dstValues, 0, len);

        dstNames[len] = name;
        dstValues[len] = type;

        names = dstNames;
        values = dstValues;
    }

    /* Saves the settings, the saved games and the high scores. */
    public final void saveState() {
        // Writes, in this order: options, player name, title, vibrate flag, notes, language index,
        // maxLevel, the scramble key and shift, the five saves, then five score and name pairs.
        // run reads the "op" record in the same order, so both must change together.
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(buffer);
           
            out.writeByte(GMIDlet.options);
            
            out.writeUTF(playerName);
            out.writeUTF(playerTitle);
            out.writeBoolean(vibrateOn);
            out.writeUTF(notes);
            
            out.writeByte(languageIndex);
            out.writeByte(maxLevel);

            // the saved games are scrambled with a random key and rotation
            int xorKey = 1 + Math.abs(random.nextInt() % 253);
            // The key ends up in 1..253 and the shift in 1..7, because the remainders lie in
            // 0..252 and 0..6 after Math.abs.
            int xorShift = 1 + Math.abs(random.nextInt() % 7);
            
            out.writeByte(xorKey);
            out.writeByte(xorShift);
            
            // Saves go from index 4 down to 0, each as a short length followed by its bytes from
            // last to first, with 0 for an empty slot. Key and shift keep advancing across all
            // saves, so the reader must walk in the same order.
            for (int i = savedData.length - 1; i >= 0; --i) {
                byte[] save = savedData[i];
                
                if (save != null) {
                    out.writeShort(save.length);
                    
                    for (int j = save.length - 1; j >= 0; --j) {
                        out.writeByte(scramble(xorKey, xorShift, save[j]));
                        
                        // The key wraps as a byte and the shift cycles through 0..7; the reader
                        // keeps its key in a byte as well, so both sides step through the same
                        // sequence. Example: key 127 steps to -128, whose low byte 0x80 is what
                        // both sides XOR with.
                        xorKey = (byte) (xorKey + 1);
                        xorShift = (byte) ((xorShift + 1) % 8);
                    }
                } else {
                    out.writeShort(0);
                }
            }
            
            // A null name is written as an empty string and comes back as one.
            for (int i = 0; i < 5; i ++) {
                out.writeLong(highScores[i]);
                if (highScoreNames[i] != null) {
                    out.writeUTF(highScoreNames[i]);
                } else {
                    out.writeUTF("");
                }
            }
            
            buffer.close();
            out.close();

            writeRecord("op", buffer.toByteArray());
        } catch (IOException e) { }
    }
    
    /**
     * Keeps a store as a single record: an empty store gets its first record added, otherwise
     * record 1 is overwritten. Any failure deletes the whole store.
     */
    public final void writeRecord(String fileName, byte[] data) {
        RecordStore store  = null;
        
        boolean failed = false;
        
        try {
            store = RecordStore.openRecordStore(fileName, true);
            
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            failed = true;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
                
                if (failed) {
                    RecordStore.deleteRecordStore(fileName);
                }
            } catch (RecordStoreException e) { }
        }
    }

    /**
     * Called when a game ends, with its result screen. A passed level advances currentLevel, fills
     * autosave slot 0, and may chain an unlock or closing screen in front of screen; in campaign
     * mode (gameMode 1) high scores are recorded. The chain is then shown, the game destroyed and
     * the win or loss sound played. A null screen just leads back to mainMenu, and game must be
     * non-null.
     */
    public final void showScreen(Menu screen, Menu caller, boolean scorePassed, int mode) {
        boolean modified = false;
        
        GMIDlet.stopSound();
        
       	// canContinue keeps the game's own verdict; from here on level 0 always counts as passed.
       	this.canContinue = scorePassed;
       	
        if (currentLevel == 0) {
            scorePassed = true;
        }
        
        if (screen == null) {
            screen = mainMenu;
        } else if (inGame && scorePassed) {
            currentLevel ++;
        
            // With levels left, the result screen offers the next level and saving, and the
            // current game state is kept in autosave slot 0.
            if (currentLevel < levelCount) {
                screen.rightCommand = nextLevelItem;
                screen.leftCommand = saveItem;
            
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
            
                try {
                    TourGame.save(out);
                    savedData[0] = buffer.toByteArray();
                } catch (IOException e) {
                } finally {
	                try {
	                    out.close();
	                } catch (IOException e) {}
                }
                
                modified = true;
                
                screen.owner = this;
            } else {
                // After the last level only a set with a single level also offers playItem.
                screen.rightCommand = defaultBack;
            
                if (levelCount == 1) {
                    screen.leftCommand = playItem;
                    screen.owner = this;
                }
            }

            // Reaching a level index not unlocked before raises maxLevel, saves, and puts an
            // unlock screen in front whose right command leads on to the result screen.
            if (currentLevel > maxLevel && currentLevel < levelCount) {
                maxLevel = currentLevel;
            
                saveState();
                
                // the next level was unlocked
                Menu unlockScreen = createScreen(7, null);

                unlockScreen.addItem(2, texts[44], 0);

                MenuItem levelLabel = new MenuItem(1, 47, null);
            
                texts[47] = levelNames[currentLevel];
            
                // The last level with row 0 chosen names the entry after it instead.
                if (currentLevel == levelCount - 1 && selectedRow == 0) {
                    texts[47] = levelNames[currentLevel + 1];  
                }
        
                levelLabel.y = 12;
            
                unlockScreen.add(levelLabel);
            
                unlockScreen.flags |= 8;
                unlockScreen.add(new MenuItem(11, 0, itemSlots[0]));
            
                unlockScreen.rightCommand = new MenuItem(3, 0, screen);
                unlockScreen.layout();
            
                screen = unlockScreen;
            }
        } else if (inGame && !scorePassed) {
            // A lost game offers only the way back.
            screen.rightCommand = defaultBack;
            screen.leftCommand = null;
        } else if (mode == 3) {
            screen.rightCommand = defaultBack;
            screen.leftCommand = null;
        } else {
            screen.rightCommand = defaultBack;
            screen.leftCommand = playItem;
        }
        
        // After the final level a closing screen with a picture item is put in front, leading on
        // to the result screen; it can't coincide with the unlock screen, which needs currentLevel
        // below levelCount.
        if (inGame && scorePassed && currentLevel == levelCount) {
            // all levels were finished
            Menu closingScreen = createScreen(7, null);
        
            closingScreen.addItem(2, menuTexts[5], 0);
        
            MenuItem picture = new MenuItem(4, null, new byte[] {35, 17});
            
            picture.y = 8;
        
            closingScreen.add(picture);
            closingScreen.rightCommand = new MenuItem(3, 0, screen);
            closingScreen.layout();
            
            screen = closingScreen;
        }
        
        screen.owner = this;
        
        if (inGame) {
            lastScore = score;
            lastTickTime = System.currentTimeMillis();
            
            // In campaign mode a score counts when the game is lost or the last level is done;
            // insertScore returns a rank of 0 or more when it entered the table. One saveState
            // then covers both the autosave and the table.
            if (gameMode == 1 && (!scorePassed || scorePassed && currentLevel == levelCount) && insertScore(lastScore) >= 0) {
                modified = true;
            }
            
            if (modified) {
                saveState();
            }
        }
        
        setScreen(screen);
        
        // The game is dropped only after the next screen is set, so setScreen still sees
        // screenState 1 and turns it into 2.
        game.destroy();
        game = null;
        
        GMIDlet.playSound(scorePassed ? 2 : 3);
    }

    // Leaves the logo screen once it was shown for two seconds.
    private boolean isReady(long startTimestamp) {
        // Polled between loading steps: after two seconds on the logo (state -3) it moves to the
        // menu state, frees the logo images and paints once, answering false; it answers true only
        // when already in state -2.
        long elapsed = System.currentTimeMillis() - startTimestamp;
        
        if (screenState == -3 && elapsed > 2000L) {
            screenState = -2;
            clearSplash();
            repaint();
            serviceRepaints();
            return false;
        }
        
        if (screenState == -2) {
            return true;
        }
        
        return false;
    }

    /**
     * Performs the whole start-up in order: show the logo; read the frames, the "/l" resource, the
     * font and the sprites while stepping the loading bar; then restore the "op" record, list the
     * usable languages, load the texts, build mainMenu and startMenu and show the first menu.
     * IOExceptions in the resource part are swallowed and the state part still runs. Only
     * loadStage 0, its initial value, enters this work.
     */
    public final void run() {
    	long startTimestamp = System.currentTimeMillis();
        
    	if (loadStage == 0) {
            try {
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                } else {
                    repaint();
                }
                
                // The logo images are read before the state switch so the first repaint shows
                // them.
                loadSplash();
                
                screenState = -3;
            	
                repaint();
                serviceRepaints();

                try {
                    // The splash image is optional; a missing resource is ignored.
                    DataInputStream di = new DataInputStream(getClass().getResourceAsStream("/br"));
                    splashImage = GMIDlet.loadImage(di, -1);
                    di.close();
                } catch (Exception e) {
                    // splash image is not mandatory.
                }
                
            	Menu.display = display;
                Menu.canvas  = this;
                
                DataInputStream di = new DataInputStream(getClass().getResourceAsStream("/fr"));
                
                GMIDlet.loadFrames(di);
                
                di.close();
                
                // The "/l" stream stays open through most of the loading below and is read
                // strictly in order: a skipped short, the key codes, default options, a
                // configuration byte, then images, level data and resources.
                di = new DataInputStream(getClass().getResourceAsStream("/l"));
                
                di.readShort();
                di.readFully(GMIDlet.keyCodes);
                
                byte defaultOptions = di.readByte();
            
                GMIDlet.configure(di.readByte(), defaultOptions);
                
                isReady(startTimestamp);
                
                DataInputStream loadingBarFile = new DataInputStream(getClass().getResourceAsStream("/lb")); // Loading progress bar
                
                loadingBar = new Sprite();
                
                loadingBar.load(loadingBarFile);
                
                loadingBar.animationMode = 1;
                loadingBar.reset();
                
                loadingBar.x = 0;
                loadingBar.y = 0;
                
                loadingBarFile.close();
                
                int stage = 0;    
                
                // paint's title panel uses images 0 to 2, so they are loaded before the first menu
                // screen appears.
                GMIDlet.loadImage(di, stage ++);
                GMIDlet.loadImage(di, stage ++);
                GMIDlet.loadImage(di, stage ++);
                
                splashImage = null;
                
                // A bare Menu holding only the loading bar, 30 pixels above the bottom, serves as
                // the loading screen.
                Menu loadingScreen = new Menu(getWidth() - 10, getHeight(), -1, -1);
                
                loadingScreen.originX = (getWidth() - 10) / 2;
                loadingScreen.originY = 0;
                
                MenuItem barItem = new MenuItem(6, null, loadingBar);
                
                barItem.y = getHeight() - 30;
                
                loadingScreen.add(barItem);
                loadingScreen.layout();
                
                if (display.getCurrent() != this) {
                    display.setCurrent(this);
                }
                
                setScreen(loadingScreen);
                
                // Short pause so the loading screen gets painted before the long image loop.
                try { Thread.sleep(50L); } catch (InterruptedException ie) {}
                
                while (stage < GMIDlet.imageCount) {
                    GMIDlet.loadImage(di, stage ++);
                    
                    // Steps 0..9 track image loading as stage * 9 / imageCount. Example: 20 images
                    // with stage 10 give step 4. Later phases set fixed steps.
                    loadingBar.setStep(0, stage * 9 / GMIDlet.imageCount);
                    
                    repaint();
                }
                
                isReady(startTimestamp);
                
                levelCount = di.readByte();
                
                // Index into Sprite.all of the sprite Menu.cursor is built from once all sprites
                // are loaded.
                byte cursorSpriteId = di.readByte();
                
                TourGame.levelMap = new byte[di.readShort()];
                
                di.readFully(TourGame.levelMap);
                
                int total = di.readShort();
                
                // these entries are not used
                while (--total >= 0) {
                    di.readByte();
                }
                
                loadingBar.setStep(0, 10);
                repaint();
                
                GMIDlet.loadResources(di);
                
                di.close();
	            
                GMIDlet.loadFont(new DataInputStream(getClass().getResourceAsStream("/font")));
	            
                loadingBar.setStep(0, 11);
                repaint();
	                
                isReady(startTimestamp);
	            
                di = new DataInputStream(getClass().getResourceAsStream("/spr"));
	            
                short spriteCount = di.readShort();
	
                // Sprite.init runs before the loop so Sprite.all can take spriteCount entries.
                Sprite.init(spriteCount);
	            
                for (int i = 0; i < spriteCount; i++) {
                    Sprite spr = new Sprite();
	                
                    spr.load(di);
	                
                    spr.index = i;
	                
                    Sprite.all[i] = spr;
                    repaint();
                }
	            
                di.close();
            
                loadingBar.setStep(0, 15);
                repaint();
	            
                Menu.cursor = new Sprite(Sprite.all[cursorSpriteId]);
                
                Menu.cursor.reset();
                Menu.cursor.restart();
                Menu.cursor.update(0, false);
	           
                isReady(startTimestamp);
	        
                Menu.display = display;
                Menu.canvas  = this;
                
                loadingBar.finish();
            } catch (IOException e) { 
            }
            
        	// Restores what saveState wrote to record 1 of "op". If the record can't be opened the
        	// store is deleted and stored stays null.
        	DataInputStream stored = null;
            RecordStore store  = null;
            
            boolean empty = false;
            
            try {
                store = RecordStore.openRecordStore("op", false);
                // A missing store leaves stored null, so the reads below fail and fall back to
                // defaults. The store is then deleted.
                stored = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            } catch (Exception e) {
                empty = true;
            } finally {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (RecordStoreException e) {
                    }
                }  
                if (empty) {
                    try {
                        RecordStore.deleteRecordStore("op");
                    } catch (RecordStoreException e) { }
                }
            }
            
            // Fresh arrays, so a failed read below leaves zero scores and null names.
            highScores = new long[5];
            highScoreNames  = new String[5];
            
            try {
                // Fields come in saveState's order. Anything read before a failure keeps its
                // value; on failure the scores are cleared and maxLevel set to 0.
                GMIDlet.options = stored.readByte();
                playerName  = stored.readUTF();
                playerTitle = stored.readUTF();
                vibrateOn   = stored.readBoolean();
                notes       = stored.readUTF();
                
                languageIndex = stored.readByte();
                
                maxLevel      = stored.readByte();
                
                // Key and shift are kept in bytes and advance exactly as in saveState, ++xorKey
                // wrapping at the byte limit.
                byte xorKey = stored.readByte();
                byte xorShift = stored.readByte();
                
                for (int i = savedData.length - 1; i >= 0; --i) {
                    short count = stored.readShort();
                    
                    byte[] save = null;
                    
                    // A length of 0, or a negative one, leaves the slot null.
                    if (count > 0) {
                        save = new byte[count];
                        
                        // Bytes were written last to first, so they are filled back the same way,
                        // each restored by unscramble with the key and shift the writer used for
                        // it.
                        for (int j = save.length - 1; j >= 0; --j) {
                            save[j] = (byte) unscramble(xorKey, xorShift, stored.readByte());
                            
                            ++xorKey;
                            xorShift = (byte) ((xorShift + 1) % 8);
                        }
                    }
                    
                    savedData[i] = save;
                }
                
                for (int i = 0; i < 5; i++) {
                    highScores[i] = stored.readLong();
                    highScoreNames[i]  = stored.readUTF();
                }
            } catch (Exception e) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = 0L;
                    highScoreNames[i]  = null;
                }
                
                maxLevel = 0;
            } finally {
            	if (stored != null) {
	                try {
	                    stored.close();
	                } catch (IOException e) { }
	            }
            }
            
            // challenges mirrors setting 16; handleCommand case 28 updates both together.
            challenges = GMIDlet.getSetting(16);
            
            // Every slot starts with the placeholder texts 48..55.
            for (int i = 0; i < 4; i ++) {
                byte[] slot = itemSlots[i];
                
                // Byte 0 points at text 48+i and byte 1 at text 52+i, the name and prefix entries
                // setItemText writes; byte 3 marks slot 0 as focused.
                slot[0] = (byte) (48 + i);
                slot[1] = (byte) (52 + i);
                slot[2] = 0;
                slot[3] = 0;
                if (i == 0) {
                    slot[3] = 1;
                }
            }
            
            DataInputStream langStream = new DataInputStream(getClass().getResourceAsStream("/lang"));
            
            try {
                // First read all language identifiers.
                languageCodes = GMIDlet.readStrings(langStream);
                languageCount = 0;
                
                // keep only the languages whose text file exists
                for (int i = 0; i < languageCodes.length; i++) {
                    try {
                        // getResourceAsStream yields null for a missing file, and closing a
                        // DataInputStream around null throws, so that code is dropped.
                        new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[i] + ".txt")).close();
                        System.gc(); 
                    } catch (Exception e) {
                        languageCodes[i] = null;
                        continue;
                    }
                    
                    // Kept codes move to the front in order, so every index below languageCount is
                    // usable; entries past it are left as they were.
                    languageCodes[languageCount++] = languageCodes[i];
                    
                    isReady(startTimestamp);
                }
                
                langStream.close();
            } catch (Exception e) {// ok, no language codes.
            }
            
            boolean detectLocale = false;
            
            // With no saved language, the first code that starts the device's microedition.locale
            // value is chosen, else index 0, and the language menu is offered when there is a
            // choice.
            if (languageIndex < 0) {
                String locale = System.getProperty("microedition.locale");
                if (locale == null) {
                    languageIndex = 0;
                } else {
                    languageIndex = 0;
                    while (languageIndex < languageCount && !locale.startsWith(languageCodes[languageIndex])) {
                        languageIndex++;
                    }
                    if (languageIndex >= languageCount) {
                        languageIndex = 0;
                    }
                }
                detectLocale = true;
            }
            
            // The texts must be present before createScreen builds the menus below.
            loadText();
            
            loadingBar.setStep(0, 11);
            repaint();
            
            Sprite.clipMax = getWidth();
            
            // mainMenu comes first: creating it also creates the shared command items
            // (defaultBack, playItem, nextLevelItem and others) that later screens and showScreen
            // use.
            mainMenu = createScreen(1, null);
            startMenu = createScreen(2, mainMenu);
            
            loadingBar.setStep(0, 12);
            repaint();

            int[] offOnIds = {22, 21};

            // Shared choice items for the settings screen: four labels for the sound setting and
            // the two ids in offOnIds for the other one. Their command fields select handleCommand
            // cases 13 and 28, which store settings 3 and 16.
            soundChoice = new MenuItem(0, new int[] {22, 33, 34, 35}, null);
            
            soundChoice.command = 13;
            soundChoice.extra = 18;
            
            challengeChoice = new MenuItem(0, offOnIds, null);
            
            challengeChoice.command = 28;
            challengeChoice.extra = 57;
            
            loadingBar.setStep(0, 13);
            repaint();
            
            // Leaves the logo state if isReady hasn't done so already.
            if (screenState == -3) {
                screenState = -2;
            }
            
            if (detectLocale && languageCount > 1) {
                languageMenu = createScreen(3, null);
                setScreen(languageMenu);
            } else {
                setScreen(mainMenu);
            }
            
            // Plays sound 0 when it exists, else sound 6, unless the canvas was hidden during
            // loading.
            if (GMIDlet.sounds[0] != null) {
                if (!pendingHide) {
                    GMIDlet.playSound(0);
                }
            } else if (!pendingHide) {
                GMIDlet.playSound(6);
            }
        }
    }

    /**
     * Builds the screen for screenType 1..14; any other value returns null. Screens without flag
     * 0x200 get their owner and layout at the end, while text pages (types 6, 7 and those built on
     * 7) are laid out by their callers.
     */
    public Menu createScreen(int screenType, Menu caller) {
        Menu result = null;
        
        switch (screenType) {
            case 1: {
                // main menu
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                
                result.scrollable = true;
                result.flags = 0x100;
                
                result.add(new MenuItem(0, 4, 1));
                result.add(new MenuItem(0, 3, 2));
                result.add(new MenuItem(0, 7, 3));
                result.add(new MenuItem(0, 8, 4));
                result.add(new MenuItem(0, 1, 5));

                // Shared command items kept in fields; they exist only after the main menu has
                // been built once.
                defaultBack = new MenuItem(0, 2, 17);
                playItem = new MenuItem(0, 38, 8);
                nextLevelItem = new MenuItem(0, 6, 24);
                backLink = new MenuItem(3, 14, 16);
                backLink.target = result;
                loadItem = new MenuItem(0, 26, 11);
                saveItem = new MenuItem(0, 27, 12);
                
                result.setColumns(2);
                break;
            }
            case 2:
                // in-game menu
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                result.scrollable = true;
                
                result.add(new MenuItem(0, 17, 6));
                result.add(new MenuItem(0, 38, 8));
                result.add(new MenuItem(0, 3, 2));
                result.add(new MenuItem(0, 7, 3));
                result.add(new MenuItem(0, 13, 29));
                break;
            case 3:
                // language selection
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                result.scrollable = true;
                result.flags |= 0x2000;

                // The language entry appears only when there is more than one usable language,
                // placed a quarter of the way down.
                if (languageCount > 1) {
                    MenuItem langItem = createLanguageChoice(15);
                    langItem.setValue(languageIndex);
                    langItem.y = result.height >> 2;
                    result.add(langItem);
                }

                result.leftCommand = new MenuItem(3, 0, 16);
                result.leftCommand.target = mainMenu;
                break;
            case 4:
                // settings
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                result.flags |= 0x2000;
                result.scrollable = true;
            
                // soundChoice and challengeChoice are single shared items, so their values are
                // refreshed from the settings each time this screen is built.
                soundChoice.setValue(GMIDlet.getSetting(3));
                result.add(soundChoice);
                challengeChoice.setValue(GMIDlet.getSetting(16));
                result.add(challengeChoice);
                
                // Changing language is offered only while no game exists.
                if (game == null && languageCount > 1) {
                    MenuItem langItem = createLanguageChoice(15);
                    langItem.setValue(languageIndex);
                    result.add(langItem);
                }
                
                result.leftCommand = backLink;
                // backLink is a single shared item, so each settings screen points it back at its
                // own caller.
                backLink.target = caller;
                break;
            case 5:
                // game mode selection
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                result.scrollable = true;
                // Bit 0x100 makes setScreen lay this screen out in two columns.
                result.flags = 0x100 + screenType;
                
                // The flags come to 0x105; the added 5 sets none of the bits drawItem and
                // keyPressed test (8, 0x10, 0x20, 0x40, 0x400, 0x800).
                result.add(new MenuItem(0, 40, 19));
                result.add(new MenuItem(0, 41, 20));
                result.add(new MenuItem(0, 42, 25));
                result.add(new MenuItem(0, 28, 22));
                result.add(new MenuItem(0, 26, 23));
                
                result.leftCommand = new MenuItem(3, 14, mainMenu);
                break;
            case 6:
                // plain text page
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                // 0x200 keeps the title panel and the automatic layout away, and 0x1000 hides
                // images[0].
                result.flags = 0x1200;
                result.originX = 5;
                result.originY = 20;
                result.titleAlign = 20;
                result.owner = this;
                break;
            case 7:
                // centered text page
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                result.flags = 0x1200;
                // Centred text origin at half the menu width; the shift binds looser than the
                // minus, so this is (getWidth() - 10) / 2.
                result.originX = getWidth() - 10 >> 1;
                result.originY = 20;
                result.titleAlign = 17;
                result.owner = this;
                break;
            // Custom game setup: flags 0x1600 add 0x400, the player slot style in drawItem and
            // keyPressed. It holds a centred title, the four slots, then help lines.
            case 8: {
                // player slots for a custom game
                int maxWidth = getWidth() - 10;
                
                String[] splits = Menu.wrapLines(menuTexts[1], maxWidth, 3);
                
                result = new Menu(maxWidth, getHeight(), -1, -1);
                
                result.flags = 0x1600;
                result.originX = 5;
                result.originY = 20;
                result.titleAlign = 20;
                result.owner = this;
                
                MenuItem label = new MenuItem(1, null, texts[42]);
                
                label.font = 0;
                // (maxWidth - text width) >> 1 centres the title; for example 166 and 60 give 53.
                label.x = maxWidth - GMIDlet.textWidth(0, texts[42]) >> 1;
                
                result.add(label); 
                
                for (int i = 0; i < 4; i ++) {
                    result.add(new MenuItem(11, 0, itemSlots[i]));
                }
                
                // With two or more wrapped lines the first two are replaced by menuTexts[7] and
                // menuTexts[8]; any further lines keep the wrapped text.
                if (splits.length > 1) {
                	splits[0] = menuTexts[7];
                	splits[1] = menuTexts[8];
                }
                
                for (int i = 0; i < splits.length; i ++) {
                    label = new MenuItem(1, null, splits[i]);
                    label.font = 3;
                    // Centred within a width 10 pixels smaller: (maxWidth - 10 - text width) >> 1.
                    label.x = maxWidth - 10 - GMIDlet.textWidth(3, splits[i]) >> 1;
                    result.add(label);
                }
                
                result.rightCommand = new MenuItem(0, 6, 21);
                result.leftCommand = new MenuItem(0, 14, 17);
                
                result.layout();
                break;
            }
            // Name entry: flag 0x20 turns on the count picker in drawItem and keyPressed; the text
            // field edits nameBuffer, the count starts at 1, and the right command carries command
            // 27, which stores the name.
            case 9: {
                // new player name entry
                result = createScreen(7, caller);
                result.flags |= 0x20;
                result.add(new MenuItem(1, null, menuTexts[2]));
                result.add(new MenuItem(1, null, menuTexts[3]));
                result.addItem(10, nameBuffer, 0);
                result.add(new MenuItem(1, null, ""));
                result.add(new MenuItem(1, null, menuTexts[4]));
                
                selectedCount[0] = 1;
                
                result.add(new MenuItem(11, 0, selectedCount));
                
                result.scrollable = true;
                result.rightCommand = new MenuItem(3, 0, caller);
                result.rightCommand.command = 27;
                result.leftCommand = new MenuItem(3, 14, caller);
                break;
            }
            // Types 10, 11 and 12 are game loading screens (flag 0x40): a title and one slot per
            // player, with the shared loading bar reset for paint to draw. Type 10 shows slots 0
            // and 1, type 11 slots 0 and 3.
            case 10:
                result = createScreen(7, caller);
                result.flags |= 0x40;
                result.scrollable = true;
                
                result.add(new MenuItem(1, null, texts[41]));
                result.add(new MenuItem(11, 0, itemSlots[0]));
                result.add(new MenuItem(11, 0, itemSlots[1]));
                
                loadingBar.restart();
                loadingBar.setStep(0, 0);
                break;
            case 11:
                result = createScreen(7, caller);
                result.flags |= 0x40;
                result.scrollable = true;
                
                result.add(new MenuItem(1, null, texts[40]));
                result.add(new MenuItem(11, 0, itemSlots[0]));
                result.add(new MenuItem(11, 0, itemSlots[3]));
                
                loadingBar.restart();
                loadingBar.setStep(0, 0);
                break;
            case 12: {
                result = createScreen(7, caller);
                result.flags |= 0x40;
                result.scrollable = true;
                
                result.add(new MenuItem(1, null, texts[42]));
                
                // The row count comes from byte 0 of slot 0, which handleCommand case 21 sets to
                // the number of players minus one.
                int rows = itemSlots[0][0] + 1;
                
                for (int i = 0; i < rows; i ++) {
                	result.add(new MenuItem(11, 0, itemSlots[i]));
                }
                
                loadingBar.restart();
                loadingBar.setStep(0, 0);
                break;
            }
            // Two-choice screen (flag 0x10); keyPressed moves selectedRow between 0 and 1.
            case 13:
                result = createScreen(7, caller);
                result.flags |= 0x10;
                
                result.add(new MenuItem(1, null, texts[63]));
                result.add(new MenuItem(11, 0, itemSlots[0]));
                
                result.rightCommand = new MenuItem(0, 6, 24);
                result.leftCommand = new MenuItem(0, 14, 17);
                
                result.layout();
                break;
            case 14: {
                // quit confirmation
                String[] splits = Menu.wrapLines(texts[64], 82, 0);
                
                result = new Menu(getWidth() - 10, getHeight(), -1, -1);
                
                // getWidth() - 56 is the centre of the 90-pixel panel paint draws from getWidth()
                // - 96, less the 5-pixel shift; lines wrapped to 82 pixels fit inside it.
                result.originX = getWidth() - 96 + 45 - 5;
                result.titleAlign = 17;
                
                for (int i = 0; i < splits.length; i++) {
                    result.add(new MenuItem(1, null, splits[i]));
                }
                
                result.rightCommand = new MenuItem(0, 23, 7);
                result.leftCommand = new MenuItem(3, 24, caller);
                break;
            }
            default:
                break;
        }

        if (result != null && (result.flags & 0x200) == 0) {
            result.owner = this;
            result.layout();
	    }
        
        return result;
    }

    /**
     * Builds the language choice for command 15 with one entry per usable language, each using
     * text 12; other commands give null.
     */
    private MenuItem createLanguageChoice(int command) {
        MenuItem item = null;
        
        switch (command) {
            case 15: {
                int[] textIds = new int[languageCount];
                
                for (int i = 0; i < languageCount; i++) {
                    textIds[i] = 12;
                }
                
                item = new MenuItem(0, textIds, null);
                item.command = command;
                item.extra = 11;
                break;
            }
            default:
                break;
        }
        
        return item;
    }

    /**
     * Plain decimal text, used for the score rows.
     */
    public static final String formatLong(long v) {
    	return Long.toString(v);
    }
            
    /**
     * Handles the key code sequence first, then routes the key: into the game, or to the current
     * screen with extra handling for paged text (0x800), the count picker (0x20), player slots
     * (0x400) and the two-choice screen (0x10). 52, 54, 50 and 56 are the number keys 4, 6, 2 and
     * 8, accepted next to the configured keyCodes entries.
     */
    public final void keyPressed(int action) {
        // '#' followed by a three key code
        if (codeMode) {
            // Each key code is stored as a character, so the codes compare against strings of
            // digits and '*'. After three keys "57*" deletes the "op" store and "58*" the "pl"
            // store; the three keys are consumed here.
            keyBuffer.append((char) action);
            
            if (keyBuffer.length() == 3) {
                String code = keyBuffer.toString();
                
                if (!code.equals("56*") || game == null) {
                    if (code.equals("57*")) {
                        deleteRecord(0);
                    } else if (code.equals("58*")) {
                        deleteRecord(1);
                    }
                }
                
                keyBuffer.setLength(0);
                
                codeMode = false;
                return;
            }
        } else if (action == 35) {
            codeMode = true;
        }
        
        if (screenState == 1) {
            // keyCodes[11] pauses the game and shows startMenu, laid out again first.
            if (action == GMIDlet.keyCodes[11]) {
                game.pause();
                
                startMenu.layout();
                
                setScreen(startMenu);
                
                Thread.yield();
                
                GMIDlet.stopSound();
            } else {
                game.keyPressed(action);
            }
        } else if (currentScreen != null) {
            boolean doRepaint = false;
            
            // Help pages: keyCodes[10] or 6 goes forward, keyCodes[9] or 4 back; other keys go to
            // the screen. Example with three pages: page 0 has only hasNext, page 1 both flags,
            // page 2 only hasPrev.
            if ((currentScreen.flags & 0x800) != 0) {
                if (action != GMIDlet.keyCodes[10] && action != GMIDlet.keyCodes[9] && action != 52 && action != 54) {
                    currentScreen.keyPressed(action);
                } else {
                    if (action != GMIDlet.keyCodes[10] && action != 54) {
                        if (currentScreen.hasPrev) {
                            currentScreen.hasNext = true;
                            
                            // pageIndex drops only while hasPrev is set, so it stays at 0 or
                            // above; likewise it rises only while hasNext is set, stopping at the
                            // last page.
                            if (-- pageIndex == 0) {
                                currentScreen.hasPrev = false;
                            } else {
                                currentScreen.hasPrev = true;
                            }
                        }
                    } else if (currentScreen.hasNext) {
                        currentScreen.hasPrev = true;
                        
                        if (++ pageIndex == pageLists.length - 1) {
                            currentScreen.hasNext = false;
                        } else {
                            currentScreen.hasNext = true;
                        }
                    }
                    
                    // The screen is given the current page list even when no move happened.
                    currentScreen.items = pageLists[pageIndex];
                    currentScreen.layout();
                    
                    doRepaint = true;
                }
            } else if ((currentScreen.flags & 0x20) != 0) {
                // Left and right change selectedCount within 1..levelCount + 1 only while the
                // count item has focus.
                if (currentScreen.selectedItem != null && currentScreen.selectedItem.type == 11) {
                    if (action != GMIDlet.keyCodes[10] && action != 54) {
                        if (action != GMIDlet.keyCodes[9] && action != 52) {
                            currentScreen.keyPressed(action);
                        } else if (selectedCount[0] > 1) {
                            selectedCount[0]--;
                        }
                    } else if (selectedCount[0] <= levelCount) {
                        selectedCount[0]++;
                    }
                } else {
                    currentScreen.keyPressed(action);
                }
            } else if ((currentScreen.flags & 0x400) != 0) {
                byte oldSlot = slotIndex;
                
                // Up (keyCodes[7] or 2) and down (keyCodes[8] or 8) move the focus within slots
                // 0..3; keyCodes[3] is swallowed, and every other key, left and right included,
                // also goes to the screen.
                if (action != GMIDlet.keyCodes[7] && action != GMIDlet.keyCodes[8] && action != 50 && action != 56) {
                    if (action != GMIDlet.keyCodes[3]) {
                        currentScreen.keyPressed(action);
                    }
                } else if (action != GMIDlet.keyCodes[7] && action != 50) {
                    if (slotIndex < 3) {
                        slotIndex ++;
                        doRepaint = true;
                    }
                } else if (slotIndex > 0) {
                    slotIndex --;
                    doRepaint = true;
                }
                
                // Clears the old slot's focus flag and sets the new one's.
                if (doRepaint) {
                    setItemText(oldSlot, null, null, 0, 0);
                    setItemText(slotIndex, null, null, 0, 1);
                }
                
                // Left and right step slot byte 4 through menuEntries and rewrite the slot from
                // the new entry.
                if (action == GMIDlet.keyCodes[10] || action == GMIDlet.keyCodes[9] || action == 52 || action == 54) {
                    int position = itemSlots[slotIndex][4];
                    
                    byte selected = itemSlots[slotIndex][3];
                    
                    if ((action == GMIDlet.keyCodes[10] || action == 54) && position < menuEntries.length - 1) {
                        ++ position;
                        doRepaint = true;
                    }
                    
                    if ((action == GMIDlet.keyCodes[9] || action == 52) && position > 0) {
                        -- position;
                        doRepaint = true;
                    }
                    
                    if (doRepaint) {
                        int entry = menuEntries[position];
                        
                        // Example: entry 257 is kind 1, level 1, so the slot gets levelNames[1]
                        // with value 2; entry 512 is the nobody choice with value -1.
                        int type = entry >> 8;
                        int text = entry & 0xff;
                        
                        switch (type) {
                            case 0: 
                                setItemText(slotIndex, texts[45], names[text], values[text], selected);
                                break;
                            case 1:
                                setItemText(slotIndex, texts[46], levelNames[text], text + 1, selected);
                                break;
                            case 2:
                                setItemText(slotIndex, " ", texts[20], -1, selected);
                                break;
                            default:
                                break;
                        }
                        
                        itemSlots[slotIndex][4] = (byte) position;
                    }
                }
                
                // '*' (42) opens name entry through command 26.
                if (action == 42) {
                    handleCommand(new MenuItem(3, 0, 26), currentScreen);
                }
            } else if ((currentScreen.flags & 0x10) != 0) {
                if (action != GMIDlet.keyCodes[10] && action != 54) {
                    if (action != GMIDlet.keyCodes[9] && action != 52) {
                        currentScreen.keyPressed(action);
                    } else if (selectedRow > 0) {
                        selectedRow --;
                        doRepaint = true;
                    }
                } else if (selectedRow < 1) {
                    selectedRow ++;
                    doRepaint = true;
                }
            } else {
                currentScreen.keyPressed(action);
            }
            
            if (doRepaint) {
                repaint();
            }
        }
    }

    /**
     * Key releases matter only in the game view.
     */
    public final void keyReleased(int action) {
        if (screenState == 1) {
            game.keyReleased(action);
        }
    }

    // Builds the choices of a player slot: nobody, the saved names and the unlocked levels.
    private final int buildMenuIndex(boolean force) {
        // force resets every slot to nobody at position 0, with slot 0 focused.
        if (force) {
            for (int i = 0; i < 4; i ++) {
            	byte[] slot = itemSlots[i];
                
            	slot[0] = (byte) (48 + i);
                slot[1] = (byte) (52 + i);
            	
                setItemText(i, " ", texts[20], -1, i == 0 ? 1 : 0);
                
                slot[4] = 0;
            }
            
            slotIndex = 0;
        }
        
        // Layout: one nobody entry (512), one entry per name (its index), then one per unlocked
        // level (256 + level). Example: two names and maxLevel 1 give [512, 0, 1, 256, 257] and
        // the method returns 2, the last name's position, or 0 when there are no names.
        menuEntries = new int[1 + names.length + (maxLevel + 1)];
        
        menuEntries[0] = 512;
        
        int j = 1;
        
        for (int i = 0; i < names.length; i++, j++) {
            menuEntries[j] = i;
        }
        
        int lastName = j - 1;
        int levels = maxLevel + 1;
        
        for (int i = 0; i < levels; i++, j++) {
            menuEntries[j] = 256 + i;
        }
        
        return lastName;
    }

    /**
     * Runs a menu command by item.command, then, if the item came from the load or save list,
     * restores or writes the chosen save; after a load it calls itself once more with
     * nextLevelItem.
     */
    public final void handleCommand(MenuItem item, Menu caller) {
        // The first command after a hide, away from startMenu and outside a game, brings the sound
        // back.
        if (pendingHide && currentScreen != null && currentScreen != startMenu && game == null) {
            GMIDlet.resumeSound();
            pendingHide = false;
        }
        
        if (item == null) {
            return;
        }
	    
        switch (item.command) {
            case 1:
                setScreen(createScreen(5, caller));
                break;
            case 2:
                setScreen(createScreen(4, caller));
                break;
            case 3:
                showTextScreen(8, caller);
                break;
            case 4:
                showTextScreen(9, caller);
                break;
            case 5:
            	midlet.quit();
            	break;
            // A null screen makes setScreen return to the running game.
            case 6:
                setScreen(null);
            	GMIDlet.playSound(1);
                break;
            // Giving up drops the game and returns to the main menu; game must exist.
            case 7:
                // give up
                setScreen(mainMenu);
                
                game.destroy();
                game = null;

                inGame = false;

                GMIDlet.playSound(0);
                break;
            case 8: {
                int mode = 1;
                int count = 1;
            
                // With a paused game this resumes it; otherwise a new one-player game starts
                // behind the loading screen with slots 0 and 3.
                if (game != null) {
                    game.prepareResume();
                    setScreen(null);
                    break;
                }
                
                Menu gameScreen = createScreen(11, currentScreen);
                gameScreen.layout();
                setScreen(gameScreen);
                
                // Yields so the loading screen can be painted before the game starts loading.
                Thread.yield();
            
                game = new TourGame(this);
                game.start(getWidth(), getHeight(), currentLevel, difficulty, playerSpecs, count, mode);
                game.launch();
                break;
            }
            case 9: {
                // reset high scores?
                Menu confirmScreen = new Menu(getWidth() - 10, getHeight(), -1, -1);
                // originX is set again below; the later value, the panel centre, wins.
                confirmScreen.originX = confirmScreen.width / 2;
                confirmScreen.titleAlign = 17;
                
                String[] splits = Menu.wrapLines(texts[30], 82, 0);
                
                confirmScreen.originX = getWidth() - 96 + 45 - 5;
                confirmScreen.titleAlign = 17;

                for (int i = 0; i < splits.length; i++) {
                    confirmScreen.add(new MenuItem(1, null, splits[i]));
                }
                
                // The confirm item is created once and reused on later visits.
                if (confirmResetItem == null) {
                    confirmResetItem = new MenuItem(0, 23, 10);
                }

                confirmScreen.rightCommand = confirmResetItem;
                confirmScreen.leftCommand = new MenuItem(3, 24, caller);
                
                confirmScreen.owner = this;
                confirmScreen.layout();
                setScreen(confirmScreen);
                break;
            }
            // Replaces the table with empty arrays, saves, and shows the empty score screen.
            case 10: {
            	highScores = new long[5];
            	highScoreNames  = new String[5];
                                
                lastScore = 0L;
                
                saveState();
                
                Menu screen = createScoreScreen(-1, -1);
                
                screen.rightCommand = new MenuItem(3, 0, mainMenu);
                screen.leftCommand = null;
            	
                setScreen(screen);
                break;
            }
            // Load (11 and 23) and save (12) lists are kept in fields so the second half of this
            // method knows where a selection came from.
            case 11:
            case 23:
                loadMenu = createSlotList(true, caller);
                setScreen(loadMenu);
                break;
            case 12:
                saveMenu = createSlotList(false, caller);
                setScreen(saveMenu);
                break;
            case 13:
                GMIDlet.setSetting(3, item.intValue());
                break;
            // Reloads every text section for the chosen language and lets the current screen
            // refresh itself.
            case 15:
                if (languageCount > 1) {
                    languageIndex = item.intValue();
                    loadText();
                    currentScreen.onShow();
                }
                break;
            case 16:
                saveState();
                break;
            case 17:
                setScreen(mainMenu);
                break;
            case 19: {
                // Always 1 here, since only command 19 reaches this case.
                int mode = item.command - 18;
                int count = 1;
                
                selectedRow = 0;
                playerSpecs[0] = 0;
                texts[48] = names[0];
                inGame = false;
                
                // On the loading screen (flag 0x40) byte 0 is the player count minus one and byte
                // 3 the row, so slot 0 shows as the only player, labelled texts[52].
                byte[] slot = itemSlots[0];
                
                texts[52] = names[0];
                slot[0] = 0;
                slot[1] = 52;
                slot[2] = values[selectedRow];
                slot[3] = 0;
                
                // Slot 3, the second row of screen 11, gets byte 0 of -1, which drawItem shows as
                // wrapped menuTexts[6].
                if (item.command == 19) {
                    byte[] opponent = itemSlots[3];
                    opponent[0] = -1;
                    opponent[2] = 6;
                }
                
                try {
                    TourGame.load(null);
                } catch (IOException e) {
                }
                
                // difficulty is set to 0 after the screen is built and before the game starts.
                Menu gameScreen = createScreen(11, currentScreen);
                difficulty = 0;
                gameScreen.layout();
                setScreen(gameScreen);
                
                Thread.yield();
                
                game = new TourGame(this);
                game.start(getWidth(), getHeight(), currentLevel, difficulty, playerSpecs, count, mode);
                game.launch();
                break;
            }
            // Campaign start: resets level, score, row and difficulty and shows the two-choice
            // screen.
            case 20: {
                gameMode = 1;
                currentLevel = 0;
                score = 0;
                selectedRow = 0;
                difficulty = 0;
                
                Menu screen = createScreen(13, currentScreen);
                screen.layout();
                setScreen(screen);
                break;
            }
            case 21: {
                if (game != null) {
                    game.destroy();
                    game = null;
                    
                    Thread.yield();  // Give the background thread a chance to finish.
                    System.gc();
                    Thread.yield();
                }
                
                // Custom game from the four player slots, with mode 3.
                int count = 0;
                int mode = item.command - 18;
                
                difficulty = 0;
                
                // Collect the specification of every slot that holds a player.
                for (int slot = 0; slot < 4; slot++) {
                    byte[] src = itemSlots[slot];
                    // Kind of the slot's current choice: 0 name, 1 level, 2 nobody.
                    int type = menuEntries[src[4]] >> 8;
                    byte value = src[2];
                    
                    if (type < 2) {
                    	// Packs one player: the slot number in the low byte, the kind (0 name, 1
                    	// level) from bit 8 and the value from bit 16. Example: slot 2 holding a
                    	// level with value 3 gives 2 + 256 + 196608 = 196866. Slots on "nobody"
                    	// are left out, so count stays within 0..4, the size of playerSpecs.
                    	playerSpecs[count] = (type << 8) + (value << 16) + slot;
                        count++;
                    }
				}
                
                // With every slot on nobody no game starts.
                if (count == 0) {
                    break;
                }
                
                // Move the used slots to the front.
                int index = 0;
                
                // Used slots are packed into rows 0..count-1: each gets count - 1 in byte 0 and
                // its row in byte 3, and its name is copied to texts[52 + row]. Example: with
                // slots 0 and 2 used they become rows 0 and 1, and slot 2's bytes and name move to
                // slot 1.
                for (int slot = 0; slot < 4; slot++) {
                    byte[] src = itemSlots[slot];
                    
                    if (menuEntries[src[4]] >> 8 < 2) {
                        itemSlots[slot][0] = (byte) (count - 1);
                        itemSlots[slot][3] = (byte) index;
                        
                        if (index < slot) {
                            itemSlots[index][0] = itemSlots[slot][0];
                            itemSlots[index][2] = itemSlots[slot][2];
                            itemSlots[index][3] = itemSlots[slot][3];
                        }
                        
                        texts[52 + index] = texts[48 + slot];
                        
                        index++;
                    }
                }
                
                Menu gameScreen = createScreen(12, currentScreen);
                gameScreen.layout();
                setScreen(gameScreen);
                
                Thread.yield();
                
                game = new TourGame(this);
                game.start(getWidth(), getHeight(), currentLevel, difficulty, playerSpecs, count, mode);
                game.launch();
                break;
            }
            // Scores: the right command clears the table when there is at least one score,
            // otherwise it is removed.
            case 22: {
            	Menu screen = createScoreScreen(-1, -1);
            	
                screen.rightCommand = new MenuItem(3, 0, caller);
                
            	if (highScores[0] == 0L) {
                    screen.rightCommand = null;
                } else {
                    clearItem = new MenuItem(0, 29, 9);
                    screen.rightCommand = clearItem;
                }
            	
                screen.leftCommand = new MenuItem(3, 14, caller);
                
                screen.layout();
                setScreen(screen);
                break;
            }
            case 24: {
                // next campaign level
                gameMode = 1;
                
                if (game != null) {
                    game.destroy();
                    game = null;
                    Thread.yield();
                    System.gc();
                    Thread.yield();
                }
                
                playerSpecs[0] = 0;
                texts[48] = names[0];
                inGame = true;
                
                int count = 2;
                
                // Packs slot 1, kind level (256) and value currentLevel + 1. Example: currentLevel
                // 2 gives 257 + 196608 = 196865.
                playerSpecs[1] = 257 + (currentLevel + 1 << 16);
                texts[49] = levelNames[currentLevel];
                
                int mode = 2;
                
                Menu gameScreen = createScreen(10, currentScreen);
                
                byte[] player = itemSlots[0];
                
                // The chosen row supplies the player's name and value; slots 0 and 1 form two rows
                // (byte 0 = 1) on the loading screen.
                texts[48] = playerName = names[selectedRow];
                player[0] = 0;
                player[1] = 48;
                player[2] = values[selectedRow];
                player[3] = 0;
                
                if (count > 1) {
                    player[0] = 1;
                    
                    byte[] opponent = itemSlots[1];
                    
                    texts[49] = levelNames[currentLevel];
                    opponent[0] = 1;
                    opponent[1] = 49;
                    opponent[2] = (byte) (currentLevel + 1);
                    opponent[3] = 1;
                    
                    // Level index 9 with row 0 shows levelNames[10] with value 0.
                    if (currentLevel == 9 && selectedRow == 0) {
                        texts[49] = levelNames[10];
                        opponent[2] = 0;
                    }
                }
                
                gameScreen.layout();
                setScreen(gameScreen);
                
                Thread.yield();
                
                game = new TourGame(this);
                game.start(getWidth(), getHeight(), currentLevel, difficulty, playerSpecs, count, mode);
                game.launch();
                break;
            }
            case 25:
                // Resets the slots and rebuilds menuEntries before the setup screen reads them.
                buildMenuIndex(true);
                setScreen(createScreen(8, caller));
                break;
            case 26: {
                Menu screen = createScreen(9, caller);
                screen.layout();
                setScreen(screen);
                break;
            }
            case 27: {
                // add the entered player name
                String name = nameBuffer.toString();
                
                // An empty name is ignored.
                if (name != null && name.length() > 0) {
                    addName(nameBuffer.toString(), (byte) (selectedCount[0] - 1));
                    saveNames();
                    
                    // level choices move one place down after the new name
                    for (int i = 0; i < 4; i++) {
                        // The new name enters menuEntries before the level entries, so slots on a
                        // level move their position one forward to keep the same level.
                        if (itemSlots[i][2] > 0) {
                            byte choice = itemSlots[i][4];
                            
                            if (menuEntries[choice] >> 8 == 1) {
                                itemSlots[i][4]++;
                            }
                        }
                    }
                    
                    // Rebuilds without reset; lastName is the new name's position, which the
                    // focused slot takes over.
                    int lastName = buildMenuIndex(false);
                    
                    nameBuffer.setLength(0);
                    
                    int index = menuEntries[lastName] & 0xff;
                    
                    setItemText(slotIndex, texts[45], names[index], values[index], 1);
                    
                    itemSlots[slotIndex][4] = (byte) lastName;
                }
                break;
            }
            case 28:
                GMIDlet.setSetting(16, item.intValue());
                challenges = GMIDlet.getSetting(16);
                break;
            case 29: {
                Menu screen = createScreen(14, caller);
                screen.layout();
                setScreen(screen);
                break;
            }
            default:
                break;
        }
        
        // A selection on the load list other than a back item (type 3) restores that save; the
        // slot is the index of the item in choiceItems.
        if (loadMenu != null && caller == loadMenu && item.type != 3) {
            int slot;
            
            for (slot = 0; item != choiceItems[slot]; slot++) {
            }
            
            if (item != null) {
                // gameMode is read before TourGame.load, and reloadLevelTexts reloads the level
                // texts only if the value differs afterwards.
                int previousMode = gameMode;
                
                // A failed load is only printed, and the method carries on.
                DataInputStream data = new DataInputStream(new ByteArrayInputStream(savedData[slot]));
                
                try {
                    TourGame.load(data);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        data.close();
                    } catch (IOException e) { }
                }
                
                inGame = true;
                
                reloadLevelTexts(previousMode);
                
                // Continues as if nextLevelItem had been picked, starting the loaded level.
                handleCommand(nextLevelItem, caller);
            }
        } else if (saveMenu != null && caller == saveMenu && item.type != 3) {
            int slot;
            
            for (slot = 0; item != choiceItems[slot]; slot++) {
            }
            
            if (item != null) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(buffer);
                
                try {
                    TourGame.save(out);
                    
                    savedData[0] = null;
                    savedData[slot] = buffer.toByteArray();
                } catch (IOException e) {
                } finally {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
                
                saveState();
                
                Menu screen = caller.leftCommand.target;
                
                screen.leftCommand = defaultBack;
                setScreen(screen);
            }
        }
    }
    
    /**
     * Reloads the level texts only when gameMode differs from previousMode. levelNames and hintTexts
     * are cleared first and stay null if reading fails.
     */
    private void reloadLevelTexts(int previousMode) {
        // The stream comes from openLevelStream(-1): the language file after its first section in
        // gameMode 1, otherwise record 2 of the "le" store; a null stream throws and leaves
        // levelNames and hintTexts null.
        if (gameMode != previousMode) {
            levelNames = null;
            hintTexts = null;
            
            try {
                DataInputStream stream = openLevelStream(-1);
                
                levelNames = GMIDlet.readStrings(stream);
                messages = GMIDlet.readStrings(stream);
                labels = GMIDlet.readStrings(stream);
                descriptions = GMIDlet.readStrings(stream);
                hintTexts = GMIDlet.readStrings(stream);
                buttonTexts = GMIDlet.readStrings(stream);
                menuTexts = GMIDlet.readStrings(stream);
                
                stream.close();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Makes screen current, or with null returns to the running game. The first showing of
     * mainMenu loads the player names.
     */
    public final void setScreen(Menu screen) {
        if (currentScreen != null && (currentScreen.flags & 0x800) != 0 && (currentScreen.flags & 0x800) == 0) {
            GMIDlet.images[7] = null;
        }
    	
        if (screen != null && screen == mainMenu && !menuLoaded) {
        	menuLoaded = true;
            loadNames();
        }
        
        if (previousScreen == currentScreen) {
        	previousScreen = null;
        }
        
        // choiceItems is kept only while a load or save list is shown.
        if (screen != loadMenu && screen != saveMenu) {
        	choiceItems = null;
        }
        
        if (screen != null) {	
            currentScreen = screen;
            
            // Leaving the game view (state 1) marks state 2, so paint and keyPressed switch to
            // menus.
            if (screenState == 1) {
                screenState = 2;
            }
            
            currentScreen.onShow();
            
            // Menus get an almost unlimited sprite clip; the game clips sprites to the screen
            // width.
            Sprite.clipMin = -1073741823;
            Sprite.clipMax = Integer.MAX_VALUE;
            
            if (currentScreen != loadMenu) {
                loadMenu = null;
            } else if (currentScreen != saveMenu) {
                saveMenu = null;
            }
            
            // Screens with flag 0x100, the main menu and mode selection, get two columns.
            if ((currentScreen.flags & 0x100) != 0) {
                currentScreen.setColumns(2);
            }
            
            repaint();
            serviceRepaints();
        } else {
            // back to the game
            Menu.active = null;
            
            // game must exist here; Menu.active is cleared before the game resumes.
            screenState = 1;
            
            Sprite.clipMin = 0;
            Sprite.clipMax = getWidth();
            
            game.resume();
        }
    }

    /**
     * Inserts score with the current playerName and returns its rank 0..4, or -1 when it didn't
     * enter (score 0, or not above the fifth entry while that row is used). The walk carries each
     * displaced score and name down, so lower entries shift and the fifth drops off; an equal
     * score doesn't displace. Example: [50, 30, 20, 0, 0] with 40 gives [50, 40, 30, 20, 0] and
     * rank 1.
     */
    public final int insertScore(long score) {
        int minIndex = Integer.MAX_VALUE;
        
        if (score > 0L && (score > highScores[4] || highScores[4] == 0L)) {
            String name = this.playerName;
            
            for (int i = 0; i < 5; i ++) {
                if (score > highScores[i]) {
                    long v = highScores[i];
                    highScores[i] = score;
                    score = v;
                    
                    String other = highScoreNames[i];
                    highScoreNames[i] = name;
                    name = other;
                    
                    minIndex = Math.min(i, minIndex);
                }
            }
        }
        
        return minIndex == Integer.MAX_VALUE ? -1 : minIndex;
    }
    
    public final Menu createScoreScreen(int rank, int title) {
        Menu result = new Menu(getWidth() - 10, getHeight(), title, -1);
        
        result.viewHeight = 110;
        
        // An empty table shows texts[5] wrapped to the panel; otherwise there is one row per used
        // score, stopping at the first 0.
        if (highScores[0] == 0L) {
            String[] splits = Menu.wrapLines(texts[5], 82, 0);
            
            result.originX = getWidth() - 96 + 45 - 5;
            result.titleAlign = 17;
            
            for (int i = 0; i < splits.length; i++) {
                result.add(new MenuItem(1, null, splits[i]));
            }
        } else {
            int line_width = 72;
            
            result.flags |= 0x2000;
            result.originX = getWidth() - 20 - line_width;
            
            for (int i = 0; i < 5 && highScores[i] != 0L; i ++) {
                String name = highScoreNames[i];
                
                // Each row is its number, then the name (empty when null) and the score.
                MenuItem item = new MenuItem(7, (i + 1) + ": ", (name != null ? name : "") + " " + formatLong(highScores[i]), line_width);
                item.font = 0;
                
                result.add(item);
            }
        }
        
        result.layout();
        
        result.owner = this;
        
        return result;
    }

    /**
     * Lists saves: loading shows every filled slot 0..4, saving shows slots 1..4 with empty ones
     * as free entries. Unreadable saves are removed from savedData. Only selectable rows are
     * stored in choiceItems, which handleCommand matches by identity.
     */
    public final Menu createSlotList(boolean loading, Menu caller) {
        Menu list = new Menu(getWidth() - 10, getHeight(), -1, -1);
        
        list.scrollable = true;
        list.flags |= 0x2000;
        list.viewHeight = 110;
        
        try {
            choiceItems = new MenuItem[5];
            
            int found = 0;
            
            for (int i = 0; i < 5; i++) {
                if (savedData[i] != null && (loading || i > 0)) {
                    String[] info = new String[2];
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedData[i]));
                    int mode;
                    
                    try {
                        // readInfo fills the two info strings and returns the save's mode.
                        mode = TourGame.readInfo(stream, info);
                    } catch (IOException e) {
                        savedData[i] = null;
                        
                        if (!loading && i > 0) {
                            choiceItems[i] = list.addTextItem(0, 20, null);
                        }
                        continue;
                    } finally {
                        stream.close();
                    }
                    
                    found++;
                    
                    // only saves of a matching mode can be loaded
                    if (!loading || mode == currentSaveMode || mode == 1) {
                        // When loading, only saves whose mode equals currentSaveMode or is 1 are
                        // selectable, the others appear as plain rows. Slot 0 is labelled
                        // texts[39] with its first info line moved second.
                        if (i == 0) {
                            info[1] = info[0];
                            info[0] = texts[39];
                        }
                        
                        choiceItems[i] = list.addItem(8, info, 0);
                        continue;
                    }
                    
                    list.addItem(2, info, 0);
                } else if (!loading && i > 0) {
                    choiceItems[i] = list.addTextItem(0, 20, null);
                }
            }
            
            // With nothing found a single message row is shown.
            if (loading && found == 0) {
                list.addTextItem(1, 20, null);
            }
            
            list.leftCommand = new MenuItem(3, 14, caller);
            
            ((MenuItem) list.items.elementAt(0)).y = 1;
        } catch (IOException e) {
        }
        
        // leftCommand is null only when an IOException cut the build short; then a right command
        // leads back.
        if (list.leftCommand == null) {
            list.rightCommand = new MenuItem(3, 0, caller);
        }
        
        list.layout();
        list.owner = this;
        
        return list;
    }
    
    /**
     * Scrambles one save byte: XOR with the key, then rotate the low eight bits right by shift
     * (0..7). Example: key 3, shift 1 and byte 0x10 give 0x13, which rotates to 0x89.
     * unscramble undoes it when given the same key and shift.
     */
    public static final int scramble(int key, int shift, int value) {
        // The masks let negative byte inputs and keys work: (0xff & v) >> shift drops the sign
        // bits before shifting right, v << 8 - shift moves the low bits up, and the outer mask
        // keeps eight bits. Shift 0 leaves v unchanged.
        int v = value ^ key;
        return 0xff & ((0xff & v) >> shift | v << 8 - shift);
    }
    
    /**
     * Inverse of scramble: rotate left by shift, then XOR with the key. Only the low eight
     * bits of the result count, so callers cast it to a byte. Example: key 3, shift 1 and byte
     * 0x89 give 0x13, then 0x10.
     */
    public static final int unscramble(int key, int shift, int value) {
        // & binds tighter than ^, so the key is XORed after masking; a negative key sets bits
        // above the low eight, which the caller's byte cast drops.
        return 0xff & ((0xff & value) >> 8 - shift | value << shift) ^ key;
    }
    
    /**
     * Positive store numbers delete "pl", 0 and below delete "op"; a missing store is ignored,
     * since its exception is a RecordStoreException.
     */
    public static final void deleteRecord(int store) {
        if (store > 0) {
            try {
                RecordStore.deleteRecordStore("pl");
            } catch (RecordStoreException e) { }        
        } else {
            try {
                RecordStore.deleteRecordStore("op");
            } catch (RecordStoreException e) { }        
        }
    }
    
    /**
     * In gameMode 1 data comes from resources: level 0 or above opens "/l" plus the level number,
     * a negative level opens the language text file past its first section. Otherwise it reads the
     * "le" store, record 3 + level for a level (level 0 gives record 3) and record 2 for texts; on
     * failure it returns null, and when the store opened but the record failed, the store is
     * deleted.
     */
    public static final DataInputStream openLevelStream(int level) throws IOException {
        if (gameMode == 1) {
            if (level >= 0) {
                return new DataInputStream(midlet.getClass().getResourceAsStream("/l" + level));
            }
            
            DataInputStream levelStream = new DataInputStream(midlet.getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
            
            // skip the general texts
            for (int i = 0; i < 1; i++) {
                short count = levelStream.readShort();
                
                for (int j = 0; j < count; j++) {
                    levelStream.skipBytes(levelStream.readShort());
                }
            }
            
            // The seven sections reloadLevelTexts reads follow here, in loadText's order without the
            // first one.
            return levelStream;
        }
        
        boolean empty = false;
        RecordStore store  = null;
        
        try {
            store = RecordStore.openRecordStore("le", false);
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(level >= 0 ? 3 + level : 2)));
        } catch (Exception e) {
            empty = true;
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                    if (empty) {
                        RecordStore.deleteRecordStore("le");
                    }
                } catch (RecordStoreException e) {}                
            }
        }
    }
    
    /**
     * Reads eight string sections in a fixed order: texts, levelNames, messages, labels,
     * descriptions, hintTexts, buttonTexts, menuTexts. Each field is cleared right before its
     * read, so a failure leaves that one null and the later ones unchanged; the method then
     * retries once with language 0, and a failure there stops.
     */
    private final synchronized void loadText() {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/text__" + languageCodes[languageIndex] + ".txt"));
            
            /* Read the various sections of generic and static texts. */
            texts = null;
            texts = GMIDlet.readStrings(stream);
            
            levelNames = null;
            levelNames = GMIDlet.readStrings(stream);
            
            messages = null;
            messages = GMIDlet.readStrings(stream);
            
            labels = null;
            labels = GMIDlet.readStrings(stream);
            
            descriptions = null;
            descriptions = GMIDlet.readStrings(stream);
            
            hintTexts = null;
            hintTexts = GMIDlet.readStrings(stream);
            
            buttonTexts = null;
            buttonTexts = GMIDlet.readStrings(stream);
            
            menuTexts = null;
            menuTexts = GMIDlet.readStrings(stream);
            
            stream.close();
        } catch (Exception e) {
            // fall back to the first language
        	if (languageIndex != 0) {
                languageIndex = 0;
            	loadText();
            }
        }
    }
    
    /**
     * Paints white, then, when both images are loaded, centres the logo and lays rows of tiles
     * along the top and bottom edges, each row starting at x 0 and repeating every tile width
     * until it passes the right edge.
     */
    public final void drawSplash() {
    	int width = getWidth();
    	int height = getHeight();
    	
    	GMIDlet.graphics.setColor(255, 255, 255);
    	GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
    	
    	if (logoImage != null && tileImage != null) {
            GMIDlet.graphics.setClip(0, 0, width, height);

            int imageWidth = logoImage.getWidth();
            int imageHeight = logoImage.getHeight();

            GMIDlet.graphics.drawImage(logoImage, width - imageWidth >> 1, height - imageHeight >> 1, 20);
        
            imageWidth = tileImage.getWidth();
            imageHeight = tileImage.getHeight();
        
            // tile rows along the top and the bottom edge
            int y = 0;
        
            for (int x = 0; x < width; x += imageWidth) {
                GMIDlet.graphics.drawImage(tileImage, x, y, 20);
            }
        
            y = height - imageHeight;
        
            for (int x = 0; x < width; x += imageWidth) {
                GMIDlet.graphics.drawImage(tileImage, x, y, 20);
            }
    	}
    }

    /**
     * Drops the logo images once the logo phase is over.
     */
    public final void clearSplash() {
        logoImage = null;
        tileImage = null;
	}
    
    /**
     * Reads the logo and then the tile image from the same stream; any failure leaves the rest
     * null, and drawSplash then shows only white.
     */
    public final void loadSplash() {
        try {
            DataInputStream logoStream = new DataInputStream(getClass().getResourceAsStream("/lm"));
            
            logoImage = GMIDlet.loadImage(logoStream, -1);
            tileImage = GMIDlet.loadImage(logoStream, -1);
            logoStream.close();
        } catch (Exception e) {
        }
    }
}
