/*
 * Lays out, paints and drives one menu screen of MenuItems on the shared canvas. onShow makes the
 * menu the static active one and calls layout, which measures each item from its type and font,
 * stacks the items into rows, gives each its top offset and settles the selection. paint keeps the
 * selection in view, clips to the view band, draws every item through paintItem and then the
 * soft-key labels. keyPressed moves the selection, scrolls a text page, edits a text entry or
 * calls choose, which hands the item to the owner and then opens a link's target. layout must run
 * before paint or keys, because selectedItem, top, height and contentHeight come only from it;
 * every item type except 6 also needs GMIDlet's fonts loaded before it is measured.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * A screen of MenuItems. Items are stacked from originY, anchored at originX by titleAlign, and
 * scroll within viewHeight. The owner gets handleCommand for a chosen item and for the soft keys;
 * a link (type 3) then shows its target. Flags read here: 0x80 a text page (up and down scroll
 * it), 0x2000 a list (items left-aligned in the panel).
 */
public final class Menu {
   public static Display display;
   public static MainCanvas canvas;
   public static Sprite cursor;
   public static Menu active;
   /**
    * Also serves as the selection marker: paint sets each item's color to this or NORMAL, and
    * paintItem and drawLine test color == SELECTED to draw the cursor, the underline and the
    * highlights.
    */
   static final int SELECTED = 0xCB4C15;
   private static final int NORMAL = 0xFFFFFF;
   public Vector items = new Vector();
   public int width;
   public int height;
   public int titleId;
   /**
    * The four -1 fields mean unset: left and align fall back to defaults, and layout fills in
    * originY as 40 and viewHeight as the height below it less 20.
    */
   public int originX = -1;
   public int originY = -1;
   public int titleAlign = -1;
   public int viewHeight = -1;
   public int flags;
   public boolean scrollable;
   public boolean hasNext;
   public boolean hasPrev;
   public MenuItem leftCommand;
   public MenuItem rightCommand;
   public MenuItem selectedItem;
   public MainCanvas owner;
   private int columns = 1;
   /**
    * Index of the selected item, -1 when nothing is selectable.
    */
   private int selected;
   /**
    * Pixel offset of the content inside the view, from 0 up to contentHeight - viewHeight.
    */
   private int scrollY;
   private int contentHeight;
   /**
    * The last multi-tap key and its time, so a repeat within a second steps the letter instead of
    * adding one.
    */
   private int lastKey;
   private long lastKeyTime;

   /**
    * selection is the index of the item selected first; -1 takes the first selectable one.
    */
   public Menu(int width, int height, int titleId, int selection) {
      this.width = width;
      this.height = height;
      this.titleId = titleId;
      this.selected = selection;
   }

   public void add(MenuItem item) {
      this.items.addElement(item);
   }

   public MenuItem addItem(int type, Object data, int font) {
      MenuItem item = new MenuItem(type, (Object)null, data);
      item.font = font;
      this.add(item);
      return item;
   }

   public MenuItem addTextItem(int type, int textId, Menu target) {
      MenuItem item = new MenuItem(type, textId, target);
      this.add(item);
      return item;
   }

   /**
    * Relays out at once, because the row breaks and item tops depend on the column count.
    */
   public void setColumns(int columns) {
      this.columns = columns;
      this.layout();
   }

   public void onShow() {
      active = this;
      this.layout();
   }

   private int left() {
      // With width 176 and no originX this gives 130, or 90 for a list (0x2000).
      return this.originX >= 0 ? this.originX : (this.flags & 0x2000) != 0 ? this.width - 86 : this.width - 46;
   }

   private int align(MenuItem item) {
      // 20 is TOP|LEFT and 17 is TOP|HCENTER in Graphics anchor bits; an item's own anchor beats
      // the menu's titleAlign.
      return item.anchor >= 0 ? item.anchor : this.titleAlign >= 0 ? this.titleAlign : (this.flags & 0x2000) != 0 ? 20 : 17;
   }

   /**
    * Wraps the texts and places the items, row by row when there are two columns.
    */
   public void layout() {
      // Flag 0x200 wraps at nearly the full width; with 2 columns and width 176 the limit is 84;
      // otherwise it is 86 pixels.
      int wrapWidth = (this.flags & 0x200) != 0 ? this.width - 10 : this.columns > 1 ? this.width / this.columns - 4 : 86;
      int y = 0;
      int rowHeight = 0;
      for(int i = 0; i < this.items.size(); ++i) {
         MenuItem item = (MenuItem)this.items.elementAt(i);
         // Fonts are not loaded yet while the loading screen is laid out.
         int line = item.type == 6 ? 0 : GMIDlet.lineHeight(item.font);
         switch(item.type) {
         case 2:
            item.lines = wrapLines(item.data instanceof String[] ? join((String[])item.data) : item.getText(), wrapWidth, item.font);
            item.height = item.lines.length * line;
            break;
         case 0:
            // A choice takes two lines, its label and its value, matching paintItem.
            item.height = item.isChoice() ? line * 2 : line * wrapLines(item.getText(), wrapWidth, item.font).length;
            break;
         case 4:
            item.height = GMIDlet.imageHeight(((byte[])item.data)[0]);
            break;
         case 6:
            item.height = 12;
            break;
         case 8:
            item.height = line * 2 + 2;
            break;
         case 10:
            item.height = line + 4;
            break;
         case 11:
            item.height = MainCanvas.itemHeight(item.data, item);
            break;
         default:
            item.height = line;
         }

         // A new row begins every columns items, and y moves down by the tallest item of the row
         // before, counting its y gap and 2 pixels. With 2 columns, items 0 and 1 share top 0 and
         // item 2 starts below the taller of them.
         if(i % this.columns == 0) {
            y += rowHeight;
            rowHeight = 0;
         }

         item.top = y + item.y;
         rowHeight = Math.max(rowHeight, item.height + item.y + 2);
      }

      // The last row is added here, since the loop only adds a row when the next one starts.
      this.contentHeight = y + rowHeight;
      if(this.originY < 0) {
         this.originY = 40;
      }

      if(this.viewHeight < 0) {
         this.viewHeight = this.height - this.originY - 20;
      }

      // A selection that is out of range or on an unselectable item is replaced by the first
      // selectable one, found by stepping forward from -1; when none exists, step returns -1 and
      // selectedItem becomes null.
      if(this.selected < 0 || this.selected >= this.items.size() || !this.item(this.selected).isSelectable()) {
         this.selected = this.step(-1, 1);
      }

      this.selectedItem = this.selected >= 0 ? this.item(this.selected) : null;
   }

   private static String join(String[] lines) {
      // Only the first two strings are used, joined with a break so that wrapLines splits there.
      return lines[0] + "\n" + lines[1];
   }

   private MenuItem item(int index) {
      return (MenuItem)this.items.elementAt(index);
   }

   /**
    * The next selectable index from 'from' in steps of by, or 'from' when there is none.
    */
   private int step(int from, int by) {
      // by is ±columns for up and down, so in a grid this skips a whole row at a time and keeps
      // going past unselectable items. Example: selected 1, by -2 gives i = -1, so 1 is returned
      // and the selection stays.
      for(int i = from + by; i >= 0 && i < this.items.size(); i += by) {
         if(this.item(i).isSelectable()) {
            return i;
         }
      }

      return from;
   }

   public void paint(Graphics g) {
      if(this.titleId >= 0) {
         GMIDlet.drawText(1, MainCanvas.texts[this.titleId], this.width >> 1, 2, 17);
      }

      int middle = this.originY + (this.viewHeight >> 1);
      if(this.hasPrev) {
         GMIDlet.drawText(2, "{", 0, middle, 20);
      }

      if(this.hasNext) {
         GMIDlet.drawText(2, "}", this.width - 6, middle, 20);
      }

      // Keeps the selection in view.
      if(this.selectedItem != null && (this.flags & 0x80) == 0) {
         int top = this.selectedItem.top;
         if(top < this.scrollY) {
            this.scrollY = top;
         } else if(top + this.selectedItem.height > this.scrollY + this.viewHeight) {
            this.scrollY = top + this.selectedItem.height - this.viewHeight;
         }
      }

      // The clip starts at -translateX so that it reaches the screen's left edge under any
      // horizontal translation; the next translate puts content y 0 at originY - scrollY.
      g.setClip(-g.getTranslateX(), this.originY, g.getTranslateX() + this.width + 10, this.viewHeight);
      g.translate(0, this.originY - this.scrollY);
      int x0 = this.left();
      for(int i = 0; i < this.items.size(); ++i) {
         MenuItem item = this.item(i);
         int x = item.x != 0 ? item.x : x0;
         // Columns share the whole width.
         if(this.columns > 1) {
            // Centres of equal columns: with 2 columns and width 176, column 0 is at x 44 and
            // column 1 at x 132.
            x = (2 * (i % this.columns) + 1) * this.width / (2 * this.columns);
         }

         item.color = item == this.selectedItem ? SELECTED : NORMAL;
         this.paintItem(g, item, x, item.top);
      }

      // The soft keys' labels go over the items, on a dark strip.
      g.translate(0, this.scrollY - this.originY);
      g.setClip(-g.getTranslateX(), 0, g.getTranslateX() + this.width + 10, this.height);
      int bottom = this.height - 2;
      for(int i = 0; i < 2; ++i) {
         MenuItem command = i == 0 ? this.leftCommand : this.rightCommand;
         if(command != null) {
            String label = command.getText();
            int labelWidth = GMIDlet.textWidth(0, label);
            int x = i == 0 ? 0 : this.width - labelWidth;
            g.setColor(0);
            // Anchor 36 is BOTTOM|LEFT, so the label's bottom sits 2 pixels above the screen's
            // bottom on a black box a little larger than it.
            g.fillRect(x - 2, bottom - GMIDlet.lineHeight(0), labelWidth + 4, GMIDlet.lineHeight(0) + 2);
            GMIDlet.drawText(0, label, x, bottom, 36);
         }
      }

      // Paints follow one another while the title slides in.
      if(GMIDlet.images[2] != null) {
         canvas.repaint();
      }
   }

   private void paintItem(Graphics g, MenuItem item, int x, int y) {
      int anchor = this.align(item);
      int line = item.type == 6 ? 0 : GMIDlet.lineHeight(item.font);
      String text = item.getText();
      switch(item.type) {
      case 0:
      case 1:
      case 3:
         if(item.isChoice()) {
            // The choice's label goes on the first line and its value, between braces, on the
            // second.
            GMIDlet.drawText(item.font, MainCanvas.texts[item.extra], x, y, anchor);
            y += line;
            text = "{ " + text + " }";
         }

         if(item.color == SELECTED && cursor != null) {
            // HCENTER (bit 1) centres the text on x, so its left edge is half its width to the
            // left; the cursor goes 6 pixels before that at mid-line and advances a frame on each
            // paint.
            int textLeft = (anchor & 1) != 0 ? x - (GMIDlet.textWidth(item.font, text) >> 1) : x;
            cursor.draw(textLeft - 6, y + (line >> 1));
            cursor.advance();
         }

         this.drawLine(g, item, text == null ? "" : text, x, y, anchor);
         break;
      case 2:
         for(int i = 0; i < item.lines.length; ++i) {
            GMIDlet.drawText(item.font, item.lines[i], x, y + i * line, anchor);
         }
         break;
      case 4: {
         byte[] cell = (byte[])item.data;
         // data[0] is the image index and data[1] its anchor.
         GMIDlet.drawImage(cell[0], x, y, cell[1]);
         break;
      }
      case 6: {
         Sprite sprite = (Sprite)item.data;
         sprite.draw(x - ((anchor & 1) != 0 ? sprite.frameWidth() >> 1 : 0), y);
         break;
      }
      case 7:
         GMIDlet.drawText(item.font, item.text, x, y, 20);
         // Anchor 24 is TOP|RIGHT, so the right part ends at x + width.
         GMIDlet.drawText(item.font, item.right, x + item.width, y, 24);
         break;
      case 8: {
         String[] lines = (String[])item.data;
         if(item.color == SELECTED) {
            g.setColor(0x484848);
            g.fillRect(x - 2, y, this.width - x, line * 2 + 2);
         }

         GMIDlet.drawText(item.font, lines[0], x, y, 20);
         GMIDlet.drawText(item.font, lines[1], x, y + line, 20);
         break;
      }
      case 10: {
         // The box is seven M widths plus 6 pixels, and a selected entry shows '_' after its text
         // as a caret.
         int boxWidth = GMIDlet.textWidth(item.font, "MMMMMMM") + 6;
         int left = (anchor & 1) != 0 ? x - (boxWidth >> 1) : x;
         g.setColor(item.color);
         g.drawRect(left, y, boxWidth, line + 2);
         GMIDlet.drawText(item.font, item.data.toString() + (item.color == SELECTED ? "_" : ""), left + 3, y + 1, 20);
         break;
      }
      case 11:
         MainCanvas.drawItem(x, y, item.font, item.data, item);
         break;
      default:
         break;
      }
   }

   private void drawLine(Graphics g, MenuItem item, String text, int x, int y, int anchor) {
      GMIDlet.drawText(item.font, text, x, y, anchor);
      if(item.color == SELECTED) {
         int textWidth = GMIDlet.textWidth(item.font, text);
         // Anchor bit 8 is RIGHT: the underline then runs left from x over the text's width.
         int left = (anchor & 1) != 0 ? x - (textWidth >> 1) : (anchor & 8) != 0 ? x - textWidth : x;
         g.setColor(SELECTED);
         g.drawLine(left, y + GMIDlet.lineHeight(item.font), left + textWidth, y + GMIDlet.lineHeight(item.font));
      }
   }

   public void keyPressed(int key) {
      byte[] keys = GMIDlet.keyCodes;
      MenuItem item = this.selectedItem;
      // The soft keys are tested first, so they work even on a text entry.
      if(key == keys[0]) {
         this.choose(this.leftCommand);
      } else if(key == keys[1]) {
         this.choose(this.rightCommand);
      } else if(item != null && item.type == 10 && (key == 42 || key >= 48 && key <= 57)) {
         this.type((StringBuffer)item.data, key);
      } else if(key == keys[3] || key == 53) {
         this.choose(item);
      } else if(key == keys[7] || key == 50 || key == keys[8] || key == 56) {
         int by = key == keys[7] || key == 50 ? -1 : 1;
         if((this.flags & 0x80) != 0) {
            int line = GMIDlet.lineHeight(0);
            // Example: contentHeight 300 and viewHeight 148 cap scrollY at 152; content shorter
            // than the view makes the cap negative, and the max keeps it at 0.
            this.scrollY = Math.max(0, Math.min(this.scrollY + by * line, this.contentHeight - this.viewHeight));
         } else {
            this.select(this.step(this.selected, by * this.columns));
         }
      } else if(key == keys[9] || key == 52 || key == keys[10] || key == 54) {
         int by = key == keys[9] || key == 52 ? -1 : 1;
         if(item != null && item.isChoice()) {
            // The value stays within the choice's texts, so at either end the key does nothing; a
            // change is passed to the owner at once through choose.
            int value = item.intValue() + by;
            if(value >= 0 && value < item.textIds.length) {
               item.setValue(value);
               this.choose(item);
            }
         } else if(this.columns > 1) {
            this.select(this.step(this.selected, by));
         }
      }

      // Repaints after every key, handled or not.
      if(canvas != null) {
         canvas.repaint();
      }
   }

   private void select(int index) {
      this.selected = index;
      this.selectedItem = index >= 0 ? this.item(index) : null;
   }

   private void choose(MenuItem item) {
      if(item == null) {
         return;
      }

      // The owner sees every choice, links included, before the link opens its target.
      if(this.owner != null) {
         this.owner.handleCommand(item, this);
      }

      if(item.type == 3 && item.target != null) {
         canvas.setScreen(item.target);
      }
   }

   /**
    * Multi-tap: a digit key pressed again within a second steps its letter, another key or a
    * pause accepts it; 0 gives a space, '*' deletes, and the buffer holds at most its capacity.
    */
   private void type(StringBuffer buffer, int key) {
      long now = System.currentTimeMillis();
      if(key == 42) {
         if(buffer.length() > 0) {
            buffer.setLength(buffer.length() - 1);
         }

         this.lastKey = 0;
         return;
      }

      // Digit 0 gives a space, 1 gives nothing, and 2 to 9 map to LETTERS[key - 50].
      String letters = key == 48 ? " " : key == 49 ? "" : LETTERS[key - 50];
      if(letters.length() == 0) {
         return;
      }

      // Example: '2' twice within a second turns "A" into "B", a third press gives "C" and a
      // fourth wraps to "A"; a repeated '0' stays one space. Cycling replaces the last letter, so
      // it still works on a full buffer.
      if(key == this.lastKey && now - this.lastKeyTime < 1000L && buffer.length() > 0) {
         char last = buffer.charAt(buffer.length() - 1);
         buffer.setCharAt(buffer.length() - 1, letters.charAt((letters.indexOf(last) + 1) % letters.length()));
      } else if(buffer.length() < buffer.capacity()) {
         buffer.append(letters.charAt(0));
      }

      this.lastKey = key;
      this.lastKeyTime = now;
   }

   private static final String[] LETTERS = {"ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};

   /**
    * Splits text at spaces and line breaks into lines no wider than width.
    */
   public static String[] wrapLines(String text, int width, int font) {
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      int start = 0;
      // Each word ends at a space or a line break; a word wider than width stays whole on its own
      // line, and repeated spaces leave empty words that add spaces.
      while(start <= text.length()) {
         int end = start;
         while(end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
            ++end;
         }

         String word = text.substring(start, end);
         // Example: "AB CD" where only "AB" fits gives "AB" here and "CD" at the end.
         if(line.length() > 0 && GMIDlet.textWidth(font, line + " " + word) > width) {
            lines.addElement(line.toString());
            line.setLength(0);
         } else if(line.length() > 0) {
            line.append(' ');
         }

         line.append(word);
         if(end < text.length() && text.charAt(end) == '\n') {
            lines.addElement(line.toString());
            line.setLength(0);
         }

         start = end + 1;
      }

      // Empty text still gives one empty line, so callers always get at least one.
      if(line.length() > 0 || lines.size() == 0) {
         lines.addElement(line.toString());
      }

      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }
}
