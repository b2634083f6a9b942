/**
 * One entry of a Menu. Types: 0 command or choice, 1 label, 2 text, 3 link, 4 image cell, 6
 * sprite, 7 two-part line, 8 two-line entry, 10 text entry, 11 slot drawn by MainCanvas.drawItem.
 */
public final class MenuItem {
   public int type;
   public int x;
   /**
    * Extra space above the item.
    */
   public int y;
   public int font = 0;
   /**
    * -1 takes the menu's titleAlign.
    */
   public int anchor = -1;
   public int color;
   public int command;
   /**
    * Text id of a choice's label.
    */
   public int extra = -1;
   public Menu target;
   public Object data;
   public int height;
   int top;
   int textId = -1;
   int[] textIds;
   String text;
   String right;
   int width;
   int value;
   String[] lines;

   public MenuItem(int type, int textId, int command) {
      this.type = type;
      this.textId = textId;
      this.command = command;
   }

   /**
    * data is the link target when it is a Menu.
    */
   public MenuItem(int type, int textId, Object data) {
      this(type, (Object)null, data);
      this.textId = textId;
   }

   /**
    * label is a String or the text ids of a choice; data is a Menu target, a String text, or the
    * item's own data (sprite, image cell, slot, buffer, two lines).
    */
   public MenuItem(int type, Object label, Object data) {
      this.type = type;
      if(label instanceof int[]) {
         this.textIds = (int[])label;
      } else {
         this.text = (String)label;
      }

      if(data instanceof Menu) {
         this.target = (Menu)data;
      } else if(data instanceof String) {
         this.text = (String)data;
      } else {
         this.data = data;
      }
   }

   public MenuItem(int type, String left, String right, int width) {
      this.type = type;
      this.text = left;
      this.right = right;
      this.width = width;
   }

   public void setValue(int value) {
      this.value = value;
   }

   public int intValue() {
      return this.value;
   }

   public boolean isChoice() {
      return this.textIds != null;
   }

   /**
    * Types 0, 3, 8, 10 and 11 can be selected.
    */
   public boolean isSelectable() {
      return this.type == 0 || this.type == 3 || this.type == 8 || this.type == 10 || this.type == 11;
   }

   public String getText() {
      if(this.textIds != null) {
         return MainCanvas.texts[this.textIds[this.value]];
      }

      return this.textId >= 0 && this.data == null ? MainCanvas.texts[this.textId] : this.text;
   }
}
