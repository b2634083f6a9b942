/**
 * The ball and the ten pins of one lane. Lane units are about a millimetre (25.54 to the inch):
 * the lane is 1060 wide, x runs from edge 230 through the centre 760 to edge 1290, and z is the
 * distance from the foul line, the ball starting at -1000 and the pin deck running 17400 to 19200.
 * Times are the game's milliseconds. Launch velocities are lane units per 500 ms, so 4000 is 8
 * units per ms (about 18 mph). The ball skids, then rolls and its spin bends its path; it hits pins
 * by distance and is deflected by each; the falling pins are moved by the drawing code, which
 * reports them back through reportFallingPins so they can knock their neighbours.
 */
public final class Physics {
   /** Pin centres, bit i = pin i: rows 0 / 1-2 / 3-5 / 6-9, left to right, 12 inches apart. */
   static final short[] RACK_X = new short[10];
   static final short[] RACK_Z = new short[10];
   private static final int CENTRE = 760;
   private static final int HALF_WIDTH = 530;
   private static final int DECK_START = 17400;
   private static final int DECK_END = 19200;
   /** The head pin stands 60 feet from the foul line. */
   private static final int HEAD_Z = 18390;
   /** Half the pin spacing in a row (6 in) and the depth between rows (10.39 in). */
   private static final int PIN_DX = 153;
   private static final int ROW_DZ = 265;
   /** Radii of the 8.5 in ball and of a pin at its widest (4.77 in), and their contact distance. */
   private static final int BALL_R = 109;
   private static final int PIN_R = 61;
   private static final int CONTACT = BALL_R + PIN_R;
   /** A gutter ball runs this far outside the lane edge. */
   private static final int GUTTER = 118;
   /** Pin height (15 in), and the fall direction of each pin type over 100, as drawn. */
   private static final int PIN_HEIGHT = 383;
   private static final byte[] FALL_X = {93, 29, 0, -29, -93};
   private static final byte[] FALL_Z = {37, 96, 100, 96, 37};
   /** Share of the normal speed the pin takes, and the ball loses, in a collision: masses 7.0 and
    * 1.6 kg, restitution 0.7. */
   private static final float PIN_GAIN = 1.7f * 7.0f / 8.6f;
   private static final float BALL_LOSS = 1.7f * 1.6f / 8.6f;
   /** Rolling deceleration, units per ms per ms. */
   private static final float FRICTION = 0.00015f;
   /** Path bend of a rolling ball per spin point per lane unit travelled. */
   private static final float HOOK = 2.0e-7f;
   /** Normal impact speeds (units per ms) below which a pin only wobbles, and a pin speed below
    * which it falls where it stands; the pin speed that makes scale 64. */
   private static final float TOUCH = 1.0f;
   private static final float STILL = 3.0f;
   private static final float FULL = 11.0f;
   private static final int FALL_MS = 400;
   private static final int WOBBLE_MS = 480;
   /**
    * Kind of the last collision since launch, -1 for none: 0 the ball touched a pin that stays
    * standing (it wobbles), 1 the ball knocked a pin down, 2 a falling pin knocked down a standing
    * pin (found through reportFallingPins). 2 after a ball means its last collision was pin
    * against pin: the last thing knocked over was knocked by another pin, not by the ball.
    */
   public int lastEvent = -1;
   private float x;
   private float z;
   private float vx;
   private float vz;
   private int spin;
   private int spinY;
   private float skidEnd;
   private boolean moving;
   private boolean rolling;
   private boolean spinning;
   private boolean gutter;
   private int mode = 2;
   private int stepMs = 1;
   private int spread;
   private int lastTime;
   private int active = 1023;
   private int launchMask = 1023;
   private int hit;
   private int still;
   private int touched;
   private int[] phase = new int[10];
   private byte[] types = new byte[10];
   private byte[] scales = new byte[10];

   static {
      int pin = 0;
      for(int row = 0; row < 4; ++row) {
         for(int i = 0; i <= row; ++i) {
            RACK_X[pin] = (short)(CENTRE + (2 * i - row) * PIN_DX);
            RACK_Z[pin] = (short)(HEAD_Z + row * ROW_DZ);
            ++pin;
         }
      }
   }

   /**
    * Racks all ten pins and stops the ball.
    */
   public void reset() {
      this.setMask(1023);
      this.moving = false;
   }

   /**
    * Stands exactly the pins in mask; the next knockedCount counts from them.
    */
   public void setMask(int mask) {
      this.active = mask & 1023;
      this.launchMask = this.active;
      this.hit = 0;
      this.still = 0;
      this.touched = 0;
   }

   /**
    * Mode 2 rolls the ball down the lane in sub-steps of 8 * stepMs ms and tests no pins; mode 1 is
    * the pin deck, in sub-steps of stepMs ms with the pins tested. step() turns to mode 1 by itself
    * once the ball reaches the deck.
    */
   public void setMode(int mode, int stepMs) {
      this.mode = mode;
      this.stepMs = stepMs < 1 ? 1 : stepMs;
   }

   /**
    * true makes the ball roll, and its spin bend its path, from the launch on; false (the game's
    * choice) lets it skid first, for 6000 lane units plus its launch speed.
    */
   public void setSpinning(boolean on) {
      this.spinning = on;
   }

   /**
    * Random spread of the collision deflections, 0..100: each collision's direction turns by up to
    * spread / 4 degrees either way. Callers make it smaller for faster balls and higher force.
    */
   public void setSpread(int spread) {
      this.spread = spread < 0 ? 0 : spread > 100 ? 100 : spread;
   }

   /**
    * Starts the ball at (x, z) with velocity (vx, vz) in units per 500 ms. spin bends a rolling
    * ball's path toward larger x when positive; spinY adds forward (positive) or back spin.
    */
   public void launch(int time, int x, int z, int vx, int vz, int spin, int spinY) {
      this.x = x;
      this.z = z;
      this.vx = vx / 500.0f;
      this.vz = vz / 500.0f;
      this.spin = spin;
      this.spinY = spinY;
      this.skidEnd = 6000 + vz;
      this.rolling = this.spinning;
      this.gutter = false;
      this.moving = true;
      this.lastTime = time;
      this.setMask(this.active);
      this.lastEvent = -1;
   }

   /**
    * Moves the ball over the milliseconds since the last step and ends the wobbles that are over.
    */
   public void step(int time) {
      while(this.moving && time - this.lastTime > 0) {
         int h = this.mode == 1 ? this.stepMs : this.stepMs * 8;
         if(h > time - this.lastTime) {
            h = time - this.lastTime;
         }

         this.lastTime += h;
         this.advance(h);
      }

      this.lastTime = time;
      for(int i = 0; i < 10; ++i) {
         if((this.hit & 1 << i) != 0 && time - this.phase[i] >= WOBBLE_MS) {
            this.hit &= ~(1 << i);
         }
      }
   }

   private void advance(int h) {
      float speed = (float)Math.sqrt(this.vx * this.vx + this.vz * this.vz);
      float slow = speed > 0.0f ? FRICTION * h / speed : 1.0f;
      if(slow >= 1.0f) {
         this.moving = false;
         return;
      }

      this.vx -= this.vx * slow;
      this.vz -= this.vz * slow;
      if(!this.gutter) {
         if(this.z >= this.skidEnd) {
            this.rolling = true;
         }

         // Spin changes the slope of the path per unit travelled, whatever the speed.
         if(this.rolling) {
            float bend = HOOK * this.vz * this.vz * h;
            this.vx += this.spin * bend;
            this.vz += this.spinY * bend;
         }
      }

      this.x += this.vx * h;
      this.z += this.vz * h;
      if(!this.gutter && (this.x < CENTRE - HALF_WIDTH || this.x > CENTRE + HALF_WIDTH)) {
         this.gutter = true;
         this.x = this.x < CENTRE ? CENTRE - HALF_WIDTH - GUTTER : CENTRE + HALF_WIDTH + GUTTER;
         this.vx = 0.0f;
      }

      if(this.mode != 1 && this.z >= DECK_START) {
         this.mode = 1;
      }

      if(this.mode == 1 && !this.gutter) {
         this.collide(this.lastTime);
      }

      if(this.z > DECK_END + BALL_R || this.vz <= 0.05f) {
         this.moving = false;
      }
   }

   /**
    * Hits each standing pin the ball reaches, once per ball: the pin takes the normal part of the
    * ball's velocity and the ball is deflected by the reaction.
    */
   private void collide(int time) {
      for(int i = 0; i < 10; ++i) {
         int bit = 1 << i;
         float dx = RACK_X[i] - this.x;
         float dz = RACK_Z[i] - this.z;
         float d2 = dx * dx + dz * dz;
         if((this.active & bit) == 0 || (this.touched & bit) != 0 || d2 >= CONTACT * CONTACT) {
            continue;
         }

         float d = (float)Math.sqrt(d2);
         float nx = dx / d;
         float nz = dz / d;
         if(this.spread > 0) {
            double angle = (Rng.nextInt(2 * this.spread + 1) - this.spread) * Math.PI / 720.0;
            float c = (float)Math.cos(angle);
            float s = (float)Math.sin(angle);
            float rx = nx * c - nz * s;
            nz = nx * s + nz * c;
            nx = rx;
         }

         float u = this.vx * nx + this.vz * nz;
         if(u <= 0.0f) {
            continue;
         }

         this.touched |= bit;
         this.vx -= BALL_LOSS * u * nx;
         this.vz -= BALL_LOSS * u * nz;
         this.phase[i] = time;
         if(u < TOUCH) {
            this.hit |= bit;
            this.lastEvent = 0;
         } else {
            float pinSpeed = PIN_GAIN * u;
            this.knock(i, time, nx, (int)(pinSpeed * 64.0f / FULL), pinSpeed < STILL);
            this.lastEvent = 1;
         }
      }
   }

   /**
    * Knocks pin i down at time, pushed along x by nx (its type from the side it is hit on).
    */
   private void knock(int i, int time, float nx, int scale, boolean inPlace) {
      int bit = 1 << i;
      this.active &= ~bit;
      this.hit &= ~bit;
      this.phase[i] = time;
      this.types[i] = (byte)(nx > 0.6f ? 0 : nx > 0.2f ? 1 : nx >= -0.2f ? 2 : nx >= -0.6f ? 3 : 4);
      this.scales[i] = (byte)(scale < 8 ? 8 : scale > 127 ? 127 : scale);
      if(inPlace) {
         this.still |= bit;
      }
   }

   /**
    * Takes where the n falling pins ids[k] are now (xs, ys in lane units, as posX and posY). A
    * falling pin lies over in its type's direction, its top reaching up to its 15 in height from
    * that point as its fall goes on; each standing pin it reaches is knocked down, with three
    * quarters of its scale.
    */
   public void reportFallingPins(int[] xs, int[] ys, byte[] ids, int n) {
      for(int k = 0; k < n; ++k) {
         int from = ids[k];
         if((this.active & 1 << from) != 0) {
            continue;
         }

         int elapsed = this.lastTime - this.phase[from];
         int reach = PIN_HEIGHT * (elapsed < FALL_MS ? elapsed : FALL_MS) / FALL_MS;
         int type = this.types[from];
         int dirX = FALL_X[type];
         int dirZ = FALL_Z[type];
         for(int i = 0; i < 10; ++i) {
            int dx = RACK_X[i] - xs[k];
            int dz = RACK_Z[i] - ys[k];
            // Distance from pin i to the fallen pin's axis, from its base to its top.
            int along = (dx * dirX + dz * dirZ) / 100;
            along = along < 0 ? 0 : along > reach ? reach : along;
            int ox = dx - along * dirX / 100;
            int oz = dz - along * dirZ / 100;
            if((this.active & 1 << i) != 0 && ox * ox + oz * oz < 4 * PIN_R * PIN_R) {
               float d = (float)Math.sqrt(dx * dx + dz * dz);
               int scale = this.scales[from] * 3 / 4;
               this.knock(i, this.lastTime, d > 0.0f ? dx / d : 0.0f, scale, scale < 16);
               this.lastEvent = 2;
            }
         }
      }
   }

   /**
    * 0 all still, 1 ball rolling, 2 ball rolling with its spin showing, 3 ball past the pins (or
    * stopped) while pins still fall or wobble.
    */
   public int status() {
      if(this.moving) {
         return this.rolling && !this.gutter && (this.spin != 0 || this.spinY != 0) ? 2 : 1;
      }

      if(this.hit != 0) {
         return 3;
      }

      int fell = this.launchMask & ~this.active;
      for(int i = 0; i < 10; ++i) {
         if((fell & 1 << i) != 0 && this.lastTime - this.phase[i] < FALL_MS) {
            return 3;
         }
      }

      return 0;
   }

   public int ballX() {
      return (int)this.x;
   }

   public int ballDistance() {
      return (int)this.z;
   }

   /**
    * Ball speed in lane units per ms, 16.16 fixed point (8 units per ms is 524288).
    */
   public int speed() {
      return (int)(Math.sqrt(this.vx * this.vx + this.vz * this.vz) * 65536.0);
   }

   /** Pins knocked down since the launch (or the last setMask). */
   public int knockedCount() {
      int fell = this.launchMask & ~this.active;
      int count = 0;
      for(; fell != 0; fell &= fell - 1) {
         ++count;
      }

      return count;
   }

   /** Standing pins, bit i = pin i. */
   public int activeMask() {
      return this.active;
   }

   /** The standing pins as the layout ShotTable picks for: the same bits as activeMask. */
   public int pinLayout() {
      return this.active;
   }

   /** Pins the ball touched that still stand and wobble. */
   public int hitMask() {
      return this.hit;
   }

   /** Knocked pins that fall where they stand, without scatter. */
   public int staticMask() {
      return this.still;
   }

   /** Pin x positions (shared, not to be changed). */
   public short[] posX() {
      return RACK_X;
   }

   /** Pin distances (shared, not to be changed). */
   public short[] posY() {
      return RACK_Z;
   }

   /** Per pin, the time it started to fall or wobble. */
   public int[] pinPhases() {
      return this.phase;
   }

   /** Per knocked pin, its fall direction 0..4 from the side it was hit on: 0 on its left (it falls
    * to the right), 2 from the front, 4 on its right. */
   public byte[] pinTypes() {
      return this.types;
   }

   /** Per knocked pin, its scatter scale over 64, from the impact. */
   public byte[] pinScales() {
      return this.scales;
   }
}
