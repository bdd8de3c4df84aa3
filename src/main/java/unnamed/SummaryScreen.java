/*
 * Lets the player pick a stage for one mode and shows its stored record. update runs four states:
 * 0 blocks until the animations load, places the mover and falls into 1; 1 moves the selector on
 * keys 17 and 19, backs out on 21, and on 20 stores the choice and moves to 2. State 2 starts a
 * fade and falls into 3, which waits for it, saves the slot and replaces the stack with scene 5.
 * draw rebuilds every panel each frame from the selected index, and variant 2 adds a second
 * animation pair and, until the stage bit is set, a panel of table targets.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

public final class SummaryScreen extends BaseScene implements StageTables, ParamDefaults {
   private ImageResource backgroundImage;
   private ImageResource frameImage;
   private ImageResource[] digitImages;
   private ImageResource cursorImage;
   private ImageResource extraImage;
   private ImageResource valueImage;
   private AnimationPlayer leftAnimation;
   private AnimationPlayer rightAnimation;
   private AnimationPlayer extraLeftAnimation;
   private AnimationPlayer extraRightAnimation;
   private TextData textPainter;
   /**
    * Mode from level.getStage(); it also indexes the three title rows in draw, so it must be 0 to
    * 2.
    */
   private int variant;
   /**
    * Horizontal position of the animations, reset to -20 and wrapped past 560.
    */
   private int scrollOffset;
   /**
    * Set to -2 on key 17 and counted back up to 0, shifting the sprite from map row 70.
    */
   private int slideOffset;
   /**
    * Set to 2 on key 19 and counted back down to 0, shifting the sprite from map row 71.
    */
   private int waitFrames;
   /**
    * Ranges over nextUpgrade(variant) entries and starts at the slot saved for this mode.
    */
   private CyclicIndex selector;

   public SummaryScreen(SceneStack parent) {
      super(parent);
      this.context.setDisplaySize(240, 240);
   }

   public final void reset() {
      super.reset();
      ResourceLoader resources = this.context.getResources();
      this.variant = this.level.getStage();
      this.backgroundImage = resources.loadImage("i", 1, 0);
      this.frameImage = resources.loadImage("i", 2, 0);
      this.digitImages = new ImageResource[3];

      for(int i = 0; i < this.digitImages.length; ++i) {
         this.digitImages[i] = resources.loadImage("i", 3, i);
      }

      this.cursorImage = resources.loadImage("c", 0, 0);
      this.valueImage = resources.loadImage("e", 4, 0);
      this.leftAnimation = new AnimationPlayer(this.context, "cg0", "cs0", 37);
      this.rightAnimation = new AnimationPlayer(this.context, "eg4", "es4", DEFAULTS[4]);
      // Only variant 2 loads the extra image and second animation pair; other variants leave the
      // extra animations null and never touch them.
      if (this.variant == 2) {
         this.extraImage = resources.loadImage("c", 1, 0);
         this.extraLeftAnimation = new AnimationPlayer(this.context, "cg0", "cs0", 37);
         this.extraRightAnimation = new AnimationPlayer(this.context, "eg4", "es4", DEFAULTS[4]);
      } else {
         this.extraLeftAnimation = null;
         this.extraRightAnimation = null;
      }

      this.textPainter = resources.loadText("m");
      this.scrollOffset = -20;
      this.waitFrames = 0;
      this.slideOffset = 0;
      this.selector = new CyclicIndex(this.level.nextUpgrade(this.variant));
      this.selector.setIndex(this.level.getSlot(this.variant));
   }

   /**
    * Releases and nulls each resource; the null checks cover the extra ones that only variant 2
    * loads.
    */
   public final void dispose() {
      super.dispose();
      if (this.backgroundImage != null) {
         this.backgroundImage.release();
         this.backgroundImage = null;
      }

      if (this.frameImage != null) {
         this.frameImage.release();
         this.frameImage = null;
      }

      if (this.digitImages != null) {
         for(int i = 0; i < this.digitImages.length; ++i) {
            this.digitImages[i].release();
            this.digitImages[i] = null;
         }

         this.digitImages = null;
      }

      if (this.cursorImage != null) {
         this.cursorImage.release();
         this.cursorImage = null;
      }

      if (this.valueImage != null) {
         this.valueImage.release();
         this.valueImage = null;
      }

      if (this.extraImage != null) {
         this.extraImage.release();
         this.extraImage = null;
      }

      if (this.leftAnimation != null) {
         this.leftAnimation.release();
         this.leftAnimation = null;
      }

      if (this.rightAnimation != null) {
         this.rightAnimation.release();
         this.rightAnimation = null;
      }

      if (this.extraLeftAnimation != null) {
         this.extraLeftAnimation.release();
         this.extraLeftAnimation = null;
      }

      if (this.extraRightAnimation != null) {
         this.extraRightAnimation.release();
         this.extraRightAnimation = null;
      }

      if (this.textPainter != null) {
         this.textPainter.release();
         this.textPainter = null;
      }

      this.selector = null;
   }

   /**
    * State 0 falls into 1 and state 2 into 3, so each setup runs in the same frame as the state it
    * leads into.
    */
   public final void update(int key, int released, int held) {
      super.update(key, released, held);
      Mover mover = this.context.getMover();
      switch(this.currentState) {
      case 0:
         this.setSoftLabels(4, 0);

         // Spins until each animation has loaded, stalling this frame.
         while(!this.leftAnimation.advanceLoad()) {
         }

         while(!this.rightAnimation.advanceLoad()) {
         }

         this.leftAnimation.playTrack(13, false);
         this.rightAnimation.playTrack(4, false);
         if (this.variant == 2) {
            while(!this.extraLeftAnimation.advanceLoad()) {
            }

            while(!this.extraRightAnimation.advanceLoad()) {
            }

            this.extraLeftAnimation.playTrack(13, false);
            this.extraRightAnimation.playTrack(4, false);
         }

         // An inactive mover slides in from 240 to 135 unless in variant 2, while an active one in
         // variant 2 slides back out to 240.
         mover.sendInput(0);
         if (!mover.isActive()) {
            if (this.variant != 2) {
               mover.moveTo(240, 252, 135, 252, true);
            }
         } else if (this.variant == 2) {
            mover.moveTo(135, 252, 240, 252, false);
         }

         this.context.getEffects().setMode(0);
         this.input.requestSlot(0);
         this.setNextState(1, true);
      case 1:
         // Both sprite offsets ease back to rest by one step a frame.
         if (this.slideOffset < 0) {
            ++this.slideOffset;
         }

         if (this.waitFrames > 0) {
            --this.waitFrames;
         }

         // In variant 2 the animations hold still while the mover is active.
         if (this.variant != 2 || !mover.isActive()) {
            this.advanceAnimation();
         }

         // Key 20 passes the selected index to level.setTimer; ResultScreen reads its stage from
         // getTimer. Key 21 pops this scene and snaps the mover.
         if (key == 20) {
            this.input.queueSlot(9);
            this.level.setTimer(this.selector.getIndex());
            this.setNextState(2, true);
         } else if (key == 17) {
            this.input.queueSlot(11);
            this.selector.previous();
            this.slideOffset = -2;
         } else if (key == 19) {
            this.input.queueSlot(11);
            this.selector.next();
            this.waitFrames = 2;
         } else if (key == 21) {
            this.input.queueSlot(10);
            this.parent.pop();
            mover.snapToTarget();
         }

         if (this.variant != 2 && mover.getPhase() == 2) {
            mover.setMessage(this.textPainter.getLine(7));
         }
         break;
      case 2:
         this.setSoftLabels(0, 0);
         this.context.getEffects().setMode(3);
         this.setNextState(3, true);
      case 3:
         this.advanceAnimation();
         // Waits for effect mode 1, then saves the chosen slot for this mode and replaces the
         // stack with scene 5.
         if (this.context.getEffects().getMode() == 1) {
            this.input.reset();
            this.level.setSlot(this.variant, this.selector.getIndex());
            this.level.saveSettings();
            this.parent.clearAll();
            this.parent.push(5);
         }
      }
   }

   /**
    * Variant 2 also steps its second pair; the scroll wraps past 560, leaving room for the main
    * pair drawn 100 pixels further left.
    */
   private void advanceAnimation() {
      this.leftAnimation.stepFrame();
      this.rightAnimation.stepFrame();
      if (this.variant == 2) {
         this.extraLeftAnimation.stepFrame();
         this.extraRightAnimation.stepFrame();
      }

      this.scrollOffset += 8;
      if (this.scrollOffset > 560) {
         this.scrollOffset = -20;
      }
   }

   public final void draw(Graphics g, Painter painter) {
      int[] titleRows = new int[]{46, 47, 48};
      int stage = this.selector.getIndex();
      Drawing.drawFrame(g, painter, this.context, this.backgroundImage, this.frameImage, titleRows[this.variant]);
      Painter.setColor(g, 16777215);
      painter.fillRect(g, 0, 63, super.delay, 12);
      painter.drawImageFlipped(
         g,
         this.frameImage.getImage(),
         this.level.getMapByte(72, 0),
         this.level.getMapByte(72, 1),
         this.level.getMapByte(72, 2),
         this.level.getMapByte(72, 3),
         0,
         3,
         75,
         1
      );
      // Stage number shown 1-based, e.g. index 0 shows 1.
      Drawing.drawNumber(g, painter, this.context, this.frameImage, 73, stage + 1, 2, 95, 75, 1);
      painter.drawImageFlipped(
         g, this.frameImage.getImage(), this.level.getMapByte(70, 0), this.level.getMapByte(70, 1), this.level.getMapByte(70, 2), this.level.getMapByte(70, 3), 0, 105, 40 + this.slideOffset, 0
      );
      painter.drawImageFlipped(
         g, this.frameImage.getImage(), this.level.getMapByte(71, 0), this.level.getMapByte(71, 1), this.level.getMapByte(71, 2), this.level.getMapByte(71, 3), 0, 105, 77 + this.waitFrames, 0
      );
      int y;
      int panelHeight;
      // Variant 1 has no reward row, so its panel is 14 shorter and sits 7 lower.
      if (this.variant == 1) {
         y = 45;
         panelHeight = 42;
      } else {
         y = 38;
         panelHeight = 56;
      }

      short panelX = 130;
      short headerRow = 74;
      int rewardValue = this.level.getX(this.variant, stage);
      int delayValue = this.level.getY(this.variant, stage);
      int weightValue = this.level.getW(this.variant, stage);
      // Total is the sum of the stored X, Y and W, the same sum ResultScreen uses as its
      // threshold.
      int total = rewardValue + delayValue + weightValue;
      this.drawDetailPanel(g, painter, panelX, y, panelHeight, headerRow, rewardValue, delayValue, weightValue);
      Painter.setColor(g, 16777215);
      painter.fillRect(g, 0, 97, super.delay, 16);
      Painter.setColor(g, 6016248);
      painter.drawLine(g, 0, 113, super.delay, 113);
      int rank = this.level.getH(this.variant, stage);
      // The rank value is shown only once a rank of 1 or more is stored.
      Drawing.drawLapTime(g, painter, this.context, this.frameImage, 3, false, -10, 100, rank, 0, rank >= 1);
      Drawing.drawLapTime(g, painter, this.context, this.frameImage, 4, false, 136, 100, total, 0, true);
      // lookup key 0 picks one of the three images loaded in reset and key 1 picks a 64-pixel-high
      // band of it, drawn 240 wide at y 117.
      painter.drawImageFlipped(
         g,
         this.digitImages[StageController.lookup(this.variant, stage, 0)].getImage(),
         0,
         64 * StageController.lookup(this.variant, stage, 1),
         240,
         64,
         0,
         0,
         117,
         0
      );
      y = super.limit - this.level.getMapByte(40, 3) + 2;
      // Variant 2 draws the main pair 100 pixels left of the extra pair.
      this.leftAnimation.drawAt(g, painter, this.cursorImage, this.scrollOffset - (this.variant == 2 ? 100 : 0), y);
      this.rightAnimation.drawAt(g, painter, this.valueImage, this.scrollOffset - (this.variant == 2 ? 100 : 0), y);
      if (this.variant == 2) {
         this.extraLeftAnimation.drawAt(g, painter, this.extraImage, this.scrollOffset, y);
         this.extraRightAnimation.drawAt(g, painter, this.valueImage, this.scrollOffset, y);
         // Until the stage bit is set, variant 2 also shows the table targets in a second panel at
         // y 144.
         if (!this.level.hasBit(stage)) {
            y = 144;
            this.drawDetailPanel(
               g, painter, panelX, y, panelHeight, 75, StageTables.rewardValues[stage], StageTables.delayValues[stage], StageTables.weightValues[stage]
            );
         }
      }
   }

   /**
    * Draws a framed box at y with its header sprite 8 above, then rows 14 apart: reward (skipped
    * for variant 1), delay, then weight.
    */
   private void drawDetailPanel(Graphics g, Painter painter, int x, int y, int height, int headerRow, int rewardValue, int delayValue, int weightValue) {
      Drawing.drawFramedRect(g, painter, 130, y, 114, height);
      painter.drawImageFlipped(
         g,
         this.frameImage.getImage(),
         this.level.getMapByte(headerRow, 0),
         this.level.getMapByte(headerRow, 1),
         this.level.getMapByte(headerRow, 2),
         this.level.getMapByte(headerRow, 3),
         0,
         130,
         y - 8,
         0
      );
      y += 8;
      if (this.variant != 1) {
         Drawing.drawLapTime(g, painter, this.context, this.frameImage, 0, false, 136, y, 0, rewardValue, true);
         y += 14;
      }

      Drawing.drawLapTime(g, painter, this.context, this.frameImage, 1, false, 136, y, 0, delayValue, true);
      y += 14;
      Drawing.drawLapTime(g, painter, this.context, this.frameImage, 2, false, 136, y, weightValue, 0, true);
   }
}
