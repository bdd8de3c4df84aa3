package unnamed;

import com.nttdocomo.ui.Graphics;

/**
 * Stage picker for the mode held in variant. The chosen index is saved and handed on to the next
 * scene.
 */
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
   private int variant;
   private int scrollOffset;
   private int slideOffset;
   private int waitFrames;
   private CyclicIndex selector;

   public SummaryScreen(SceneStack var1) {
      super(var1);
      this.context.setDisplaySize(240, 240);
   }

   public final void reset() {
      super.reset();
      ResourceLoader var1 = this.context.getResources();
      // The extra image and the extra animation pair exist only for variant 2. Every use of them
      // checks variant == 2 first.
      this.variant = this.level.getStage();
      this.backgroundImage = var1.loadImage("i", 1, 0);
      this.frameImage = var1.loadImage("i", 2, 0);
      this.digitImages = new ImageResource[3];

      for(int var2 = 0; var2 < this.digitImages.length; ++var2) {
         this.digitImages[var2] = var1.loadImage("i", 3, var2);
      }

      this.cursorImage = var1.loadImage("c", 0, 0);
      this.valueImage = var1.loadImage("e", 4, 0);
      this.leftAnimation = new AnimationPlayer(this.context, "cg0", "cs0", 37);
      this.rightAnimation = new AnimationPlayer(this.context, "eg4", "es4", DEFAULTS[4]);
      if (this.variant == 2) {
         this.extraImage = var1.loadImage("c", 1, 0);
         this.extraLeftAnimation = new AnimationPlayer(this.context, "cg0", "cs0", 37);
         this.extraRightAnimation = new AnimationPlayer(this.context, "eg4", "es4", DEFAULTS[4]);
      } else {
         this.extraLeftAnimation = null;
         this.extraRightAnimation = null;
      }

      this.textPainter = var1.loadText("m");
      this.scrollOffset = -20;
      this.waitFrames = 0;
      this.slideOffset = 0;
      // Cycles over nextUpgrade(variant) entries, starting at the saved slot.
      this.selector = new CyclicIndex(this.level.nextUpgrade(this.variant));
      this.selector.setIndex(this.level.getSlot(this.variant));
   }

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
         for(int var1 = 0; var1 < this.digitImages.length; ++var1) {
            this.digitImages[var1].release();
            this.digitImages[var1] = null;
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

   public final void update(int var1, int var2, int var3) {
      super.update(var1, var2, var3);
      Mover var4 = this.context.getMover();
      switch(this.currentState) {
      case 0:
         this.setSoftLabels(4, 0);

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

         // Variant 2 slides the mover out (135 to 240) if it is showing. Other variants slide it
         // in if it is hidden.
         var4.sendInput(0);
         if (!var4.isActive()) {
            if (this.variant != 2) {
               var4.moveTo(240, 252, 135, 252, true);
            }
         } else if (this.variant == 2) {
            var4.moveTo(135, 252, 240, 252, false);
         }

         this.context.getEffects().setMode(0);
         this.input.requestSlot(0);
         this.setNextState(1, true);
      case 1:
         // Pressing previous sets slideOffset to -2, which recovers by 1 per frame and nudges the
         // upper arrow up. Pressing next sets waitFrames to 2, which nudges the lower arrow down
         // through 77 + waitFrames.
         if (this.slideOffset < 0) {
            ++this.slideOffset;
         }

         if (this.waitFrames > 0) {
            --this.waitFrames;
         }

         // In variant 2 the animations hold still while the mover is active.
         if (this.variant != 2 || !var4.isActive()) {
            this.advanceAnimation();
         }

         // The index goes to setTimer, which ResultScreen reads back as its stage. The slot is
         // saved only in state 3, so backing out with input 21 leaves the saved slot unchanged.
         if (var1 == 20) {
            this.input.queueSlot(9);
            this.level.setTimer(this.selector.getIndex());
            this.setNextState(2, true);
         } else if (var1 == 17) {
            this.input.queueSlot(11);
            this.selector.previous();
            this.slideOffset = -2;
         } else if (var1 == 19) {
            this.input.queueSlot(11);
            this.selector.next();
            this.waitFrames = 2;
         } else if (var1 == 21) {
            this.input.queueSlot(10);
            this.parent.pop();
            var4.snapToTarget();
         }

         if (this.variant != 2 && var4.getPhase() == 2) {
            var4.setMessage(this.textPainter.getLine(7));
         }
         break;
      case 2:
         this.setSoftLabels(0, 0);
         this.context.getEffects().setMode(3);
         this.setNextState(3, true);
      case 3:
         this.advanceAnimation();
         if (this.context.getEffects().getMode() == 1) {
            this.input.reset();
            this.level.setSlot(this.variant, this.selector.getIndex());
            this.level.saveSettings();
            this.parent.clearAll();
            this.parent.push(5);
         }
      }
   }

   private void advanceAnimation() {
      this.leftAnimation.stepFrame();
      this.rightAnimation.stepFrame();
      if (this.variant == 2) {
         this.extraLeftAnimation.stepFrame();
         this.extraRightAnimation.stepFrame();
      }

      this.scrollOffset += 8;
      // Wraps at 560 rather than 480 because in variant 2 the first pair is drawn 100 px left of
      // the scroll position.
      if (this.scrollOffset > 560) {
         this.scrollOffset = -20;
      }
   }

   public final void draw(Graphics var1, Painter var2) {
      // variant must be 0..2 to index this array.
      int[] var3 = new int[]{46, 47, 48};
      int var4 = this.selector.getIndex();
      Drawing.drawFrame(var1, var2, this.context, this.backgroundImage, this.frameImage, var3[this.variant]);
      Painter.setColor(var1, 16777215);
      var2.fillRect(var1, 0, 63, super.delay, 12);
      var2.drawImageFlipped(
         var1,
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
      // Shown 1-based.
      Drawing.drawNumber(var1, var2, this.context, this.frameImage, 73, var4 + 1, 2, 95, 75, 1);
      var2.drawImageFlipped(
         var1, this.frameImage.getImage(), this.level.getMapByte(70, 0), this.level.getMapByte(70, 1), this.level.getMapByte(70, 2), this.level.getMapByte(70, 3), 0, 105, 40 + this.slideOffset, 0
      );
      var2.drawImageFlipped(
         var1, this.frameImage.getImage(), this.level.getMapByte(71, 0), this.level.getMapByte(71, 1), this.level.getMapByte(71, 2), this.level.getMapByte(71, 3), 0, 105, 77 + this.waitFrames, 0
      );
      int var5;
      int var6;
      // The variant 1 panel has no first row, so it is 14 px shorter (42 vs 56).
      if (this.variant == 1) {
         var5 = 45;
         var6 = 42;
      } else {
         var5 = 38;
         var6 = 56;
      }

      short var7 = 130;
      short var8 = 74;
      int var9 = this.level.getX(this.variant, var4);
      int var10 = this.level.getY(this.variant, var4);
      int var11 = this.level.getW(this.variant, var4);
      int var12 = var9 + var10 + var11;
      this.drawDetailPanel(var1, var2, var7, var5, var6, var8, var9, var10, var11);
      Painter.setColor(var1, 16777215);
      var2.fillRect(var1, 0, 97, super.delay, 16);
      Painter.setColor(var1, 6016248);
      var2.drawLine(var1, 0, 113, super.delay, 113);
      int var13 = this.level.getH(this.variant, var4);
      Drawing.drawLapTime(var1, var2, this.context, this.frameImage, 3, false, -10, 100, var13, 0, var13 >= 1);
      Drawing.drawLapTime(var1, var2, this.context, this.frameImage, 4, false, 136, 100, var12, 0, true);
      // lookup(..., 0) selects one of the three digitImages. lookup(..., 1) selects a 64-px-high
      // strip within it.
      var2.drawImageFlipped(
         var1,
         this.digitImages[StageController.lookup(this.variant, var4, 0)].getImage(),
         0,
         64 * StageController.lookup(this.variant, var4, 1),
         240,
         64,
         0,
         0,
         117,
         0
      );
      var5 = super.limit - this.level.getMapByte(40, 3) + 2;
      this.leftAnimation.drawAt(var1, var2, this.cursorImage, this.scrollOffset - (this.variant == 2 ? 100 : 0), var5);
      this.rightAnimation.drawAt(var1, var2, this.valueImage, this.scrollOffset - (this.variant == 2 ? 100 : 0), var5);
      if (this.variant == 2) {
         this.extraLeftAnimation.drawAt(var1, var2, this.extraImage, this.scrollOffset, var5);
         this.extraRightAnimation.drawAt(var1, var2, this.valueImage, this.scrollOffset, var5);
         // Until hasBit is set, variant 2 also shows the default targets at y 144. These are the
         // same tables ResultScreen ranks against.
         if (!this.level.hasBit(var4)) {
            var5 = 144;
            this.drawDetailPanel(
               var1, var2, var7, var5, var6, 75, StageTables.rewardValues[var4], StageTables.delayValues[var4], StageTables.weightValues[var4]
            );
         }
      }
   }

   /**
    * The header sprite sits 8 px above the box and rows are 14 px apart. The first row is skipped
    * in variant 1.
    */
   private void drawDetailPanel(Graphics var1, Painter var2, int var3, int var4, int var5, int var6, int var7, int var8, int var9) {
      Drawing.drawFramedRect(var1, var2, 130, var4, 114, var5);
      var2.drawImageFlipped(
         var1,
         this.frameImage.getImage(),
         this.level.getMapByte(var6, 0),
         this.level.getMapByte(var6, 1),
         this.level.getMapByte(var6, 2),
         this.level.getMapByte(var6, 3),
         0,
         130,
         var4 - 8,
         0
      );
      var4 += 8;
      if (this.variant != 1) {
         Drawing.drawLapTime(var1, var2, this.context, this.frameImage, 0, false, 136, var4, 0, var7, true);
         var4 += 14;
      }

      Drawing.drawLapTime(var1, var2, this.context, this.frameImage, 1, false, 136, var4, 0, var8, true);
      var4 += 14;
      Drawing.drawLapTime(var1, var2, this.context, this.frameImage, 2, false, 136, var4, var9, 0, true);
   }
}
