/*
 * Works as a frame-by-frame state machine in update. State 0 blocks until both animations load and
 * starts a fade, and states 2 to 6 reveal one score row each on a frame countdown. State 7 sends
 * the rank to the mover and slides it in, and state 10 pages through messageIds and, on the last
 * one, saves any record and checks unlocks. States 11 to 14 show each queued event line, and state
 * 15 or 17 replaces the scene stack. draw shows each row only once currentState has reached that
 * row's state.
 */
package unnamed;

import com.nttdocomo.ui.Graphics;

import java.util.Vector;

/**
 * Scene that scores a finished stage, ranks it 1..4, stores an improved record and queues unlock
 * messages. reset works out every figure once. update then reveals the figures row by row,
 * and draw reads the same fields.
 */
public final class ResultScreen extends BaseScene implements StageTables, ParamDefaults {
   private ImageResource rankImage;
   private ImageResource levelImage;
   private ImageResource scoreImage;
   private ImageResource bonusImage;
   private AnimationPlayer leftAnimation;
   private AnimationPlayer rightAnimation;
   private TextData labelPainter;
   /**
    * Horizontal draw position shared by both animations.
    */
   private int scrollOffset;
   /**
    * Mode from level.getStage(); 0, 1 and 2 pick the score tables, rank rule and message base.
    */
   private int gameMode;
   /**
    * From level.getTimer(); the index into every per-stage table and stored record.
    */
   private int stage;
   /**
    * Frames left before the current score row gives way to the next; counted down at the end of
    * each update.
    */
   private int waitFrames;
   private int baseScore;
   private int itemBonus;
   private int fullBonus;
   private int clearBonus;
   private int totalScore;
   private int rank;
   /**
    * Sum of the stored X, Y and W for this mode and stage, the record total this result is
    * measured against.
    */
   private int threshold;
   /**
    * Mode 2 row targets, compared with base score, item plus full bonus, and clear bonus.
    */
   private int targetA;
   private int targetB;
   private int targetC;
   /**
    * countMaxed() sampled in reset, before this result can store anything; state 15 requires it
    * not to be 20.
    */
   private int lastKey;
   private int currentIndex;
   /**
    * Next eventIds entry for state 11 to show.
    */
   private int resultIndex;
   /**
    * False only in mode 2 once hasBit(stage) is set; then targets come from the stored record,
    * rank is fixed at 4 and draw hides the rank row.
    */
   private boolean useDefaultTargets;
   /**
    * Set when this result unlocks stage 1 or 2; state 15 then skips pushing scene 4.
    */
   private boolean extraUnlocked;
   /**
    * Rank message ids, shown one at a time by the mover from state 9.
    */
   private Vector messageIds;
   /**
    * Ids of unlock and record events found on confirm, shown by states 11 to 14.
    */
   private Vector eventIds;

   public ResultScreen(SceneStack parent) {
      super(parent);
      this.context.setDisplaySize(240, 240);
   }

   /**
    * Works out every figure that update and draw read; storing the record waits until state 10.
    */
   public final void reset() {
      super.reset();
      this.context.setDebugMode(true);
      ResourceLoader resources = this.context.getResources();
      this.rankImage = resources.loadImage("i", 1, 0);
      this.levelImage = resources.loadImage("i", 2, 0);
      this.scoreImage = resources.loadImage("c", 0, 0);
      this.bonusImage = resources.loadImage("e", 4, 0);
      this.leftAnimation = new AnimationPlayer(this.context, "cg0", "cs0", 37);
      this.rightAnimation = new AnimationPlayer(this.context, "eg4", "es4", DEFAULTS[4]);
      this.labelPainter = resources.loadText("r");
      this.scrollOffset = -20;
      this.gameMode = this.level.getStage();
      this.stage = this.level.getTimer();
      this.waitFrames = 0;
      int mode = this.gameMode;
      int stageIndex = this.stage;
      int selectedMode = mode;
      int tableValue = 0;
      // Mode 1 has no entry here, so tableValue stays 0 and baseScore comes out 0 unless toSeconds
      // returns a negative.
      switch(selectedMode) {
      case 0:
         tableValue = priceValues[stageIndex];
         break;
      case 2:
         tableValue = costValues[stageIndex];
      }

      // A positive remainder is cut down to whole hundreds, e.g. 12345 gives 12000 + 300 = 12300;
      // zero or less scores 0.
      int remainder = tableValue - Drawing.toSeconds(this.level.getRetries());
      if (remainder > 0) {
         this.baseScore = remainder / 1000 * 1000;
         this.baseScore += remainder % 1000 / 100 * 100;
      } else {
         this.baseScore = 0;
      }

      // 200 per speed level, e.g. level 3 gives 600; isPaused adds a flat 2000 on top.
      this.itemBonus = this.level.getSpeedLevel() * 200;
      this.fullBonus = this.level.isPaused() ? 2000 : 0;
      this.clearBonus = this.level.getCombo();
      this.totalScore = this.baseScore + this.itemBonus + this.fullBonus + this.clearBonus;
      mode = this.gameMode;
      stageIndex = this.stage;
      selectedMode = mode;
      tableValue = 0;
      // This lookup gives the rank target; for mode 2 it is the sum of the three table row
      // targets.
      switch(selectedMode) {
      case 0:
         tableValue = timeLimits[stageIndex];
         break;
      case 1:
         tableValue = healthValues[stageIndex];
         break;
      case 2:
         tableValue = rewardValues[stageIndex] + delayValues[stageIndex] + weightValues[stageIndex];
      }

      int rankTarget = tableValue;
      this.useDefaultTargets = true;
      int messageId;
      // Mode 2 counts rows that strictly beat their targets, reusing messageId as the counter.
      if (this.gameMode == 2) {
         messageId = 0;
         // A set bit switches the targets to the stored record values.
         if (this.level.hasBit(this.stage)) {
            this.useDefaultTargets = false;
         }

         this.targetA = this.useDefaultTargets ? rewardValues[this.stage] : this.level.getX(2, this.stage);
         this.targetB = this.useDefaultTargets ? delayValues[this.stage] : this.level.getY(2, this.stage);
         this.targetC = this.useDefaultTargets ? weightValues[this.stage] : this.level.getW(2, this.stage);
         if (this.baseScore > this.targetA) {
            ++messageId;
         }

         if (this.itemBonus + this.fullBonus > this.targetB) {
            ++messageId;
         }

         if (this.clearBonus > this.targetC) {
            ++messageId;
         }

         // All three rows beaten, or any result against stored targets, is rank 4; otherwise two
         // beaten is 3, one is 2, none is 1.
         if (messageId != 3 && this.useDefaultTargets) {
            if (messageId == 2) {
               this.rank = 3;
            } else if (messageId == 1) {
               this.rank = 2;
            } else {
               this.rank = 1;
            }
         } else {
            this.rank = 4;
         }
      } else if (this.totalScore >= rankTarget) {
         this.rank = 4;
      } else if (this.totalScore >= rankTarget - 2000) {
         this.rank = 3;
      } else if (this.totalScore >= rankTarget - 4000) {
         this.rank = 2;
      } else {
         this.rank = 1;
      }

      this.threshold = this.level.getX(this.gameMode, this.stage)
         + this.level.getY(this.gameMode, this.stage)
         + this.level.getW(this.gameMode, this.stage);
      this.currentIndex = 0;
      this.resultIndex = 0;
      this.messageIds = new Vector();
      this.eventIds = new Vector();
      // Message id is a base of 0, 5 or 10 for the mode plus a rank offset of 0..3. It becomes
      // base + 4 when the stored rank is already 4 and this total beats the stored sum. Mode 2 at
      // rank 4 uses 16 for stage 4 and 15 when hasBit is already set. That bit is read here before
      // update can set it.
      messageId = this.gameMode == 0 ? 0 : (this.gameMode == 1 ? 5 : 10);
      if (this.rank == 4) {
         if (this.level.getH(this.gameMode, this.stage) == 4 && this.threshold < this.totalScore) {
            messageId += 4;
         } else if (this.gameMode == 2) {
            if (this.stage == 4) {
               messageId = 16;
            } else if (this.level.hasBit(this.stage)) {
               messageId = 15;
            } else {
               messageId += 3;
            }
         } else {
            messageId += 3;
         }
      } else if (this.rank == 3) {
         messageId += 2;
      } else if (this.rank == 2) {
         messageId++;
      }

      this.messageIds.addElement(new Integer(messageId));
      if (this.rank < 4) {
         if (this.gameMode == 0) {
            this.messageIds.addElement(new Integer(17 + this.stage));
         } else if (this.gameMode == 1) {
            this.messageIds.addElement(new Integer(28 + this.stage));
         }
      }

      this.lastKey = this.level.countMaxed();
      this.extraUnlocked = false;
   }

   /**
    * Releases each resource that was loaded and nulls its field, so a second call finds nothing
    * left to release here.
    */
   public final void dispose() {
      super.dispose();
      this.messageIds = null;
      if (this.rankImage != null) {
         this.rankImage.release();
         this.rankImage = null;
      }

      if (this.levelImage != null) {
         this.levelImage.release();
         this.levelImage = null;
      }

      if (this.scoreImage != null) {
         this.scoreImage.release();
         this.scoreImage = null;
      }

      if (this.bonusImage != null) {
         this.bonusImage.release();
         this.bonusImage = null;
      }

      if (this.leftAnimation != null) {
         this.leftAnimation.release();
         this.leftAnimation = null;
      }

      if (this.rightAnimation != null) {
         this.rightAnimation.release();
         this.rightAnimation = null;
      }

      if (this.labelPainter != null) {
         this.labelPainter.release();
         this.labelPainter = null;
      }
   }

   /**
    * Cases without break fall through, so the setup states 0, 7, 9, 11, 13 and 16 also run the
    * waiting state after them in the same frame.
    */
   public final void update(int key, int released, int held) {
      super.update(key, released, held);
      Mover mover = this.context.getMover();
      DialogBox messageBox = this.context.getMessageBox();
      switch(this.currentState) {
      case 0:
         this.setSoftLabels(0, 0);

         // Spins on advanceLoad, so this frame does not finish until both animations have loaded.
         while(!this.leftAnimation.advanceLoad()) {
         }

         while(!this.rightAnimation.advanceLoad()) {
         }

         this.leftAnimation.playTrack(13, false);
         this.rightAnimation.playTrack(4, false);
         this.context.getEffects().setMode(2);
         this.setNextState(1, true);
      case 1:
         // Waits for the effect mode set in state 0 to come back to 0.
         if (this.context.getEffects().getMode() == 0) {
            this.waitFrames = 10;
            // Mode 1 has no base-score row, so it starts at state 3.
            if (this.gameMode == 1) {
               this.setNextState(3, true);
            } else {
               this.setNextState(2, true);
            }
         }
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
         // Each row state waits out waitFrames, then moves on and queues slot 11; the wait after
         // state 6 is 17 frames, the rest 10. Mode 2 goes from 4 to 6 because it has no separate
         // full-bonus row.
         if (this.waitFrames == 0) {
            if (this.currentState == 6) {
               this.waitFrames = 17;
            } else {
               this.waitFrames = 10;
               this.input.queueSlot(11);
            }

            if (this.gameMode == 2 && this.currentState == 4) {
               this.setNextState(this.currentState + 2, true);
            } else {
               this.setNextState(this.currentState + 1, true);
            }
         }

         // Key 20 skips the remaining reveal and goes to state 7.
         if (key == 20) {
            this.setNextState(7, true);
         }
         break;
      case 7:
         // Mover input 4 is kept for mode 2 stage 4 at rank 4; otherwise ranks 4, 3, 2 and 1 send
         // 2, 1, 0 and 3.
         if (this.gameMode == 2 && this.stage == 4 && this.rank == 4) {
            mover.sendInput(4);
         } else if (this.rank == 4) {
            mover.sendInput(2);
         } else if (this.rank == 3) {
            mover.sendInput(1);
         } else if (this.rank == 2) {
            mover.sendInput(0);
         } else {
            mover.sendInput(3);
         }

         mover.moveTo(240, 252, 135, 252, true);
         this.setNextState(8, true);
      case 8:
         // Waits for the mover to reach phase 2 after the slide started in state 7.
         if (mover.getPhase() == 2) {
            this.setNextState(9, true);
         }
         break;
      case 9:
         this.input.requestSlot(8);
         this.setNextState(10, true);
      case 10:
         this.advanceAnimation();
         // Key 20 moves to the next message; on the last one the record and unlock checks run
         // once, then the state leaves 10.
         if (key == 20) {
            this.input.queueSlot(9);
            if (this.currentIndex != this.messageIds.size() - 1) {
               ++this.currentIndex;
            } else {
               // Stores the result when the rank is at least the stored rank and the total beats
               // the stored sum, or the rank alone is higher; e.g. stored rank 3 with sum 9000 is
               // replaced by rank 3 and 9500 but not by rank 2 and 12000.
               if (this.threshold < this.totalScore && this.rank >= this.level.getH(this.gameMode, this.stage)
                  || this.rank > this.level.getH(this.gameMode, this.stage)) {
                  this.level.setRect(this.gameMode, this.stage, this.baseScore, this.itemBonus + this.fullBonus, this.clearBonus, this.rank);
                  // Mode 2 rank 4 queues event 33 and sets the stage bit, so later results here
                  // use the stored targets.
                  if (this.gameMode == 2 && this.rank == 4) {
                     this.eventIds.addElement(new Integer(33));
                     this.level.setBit(this.stage);
                     this.level.getRecording().saveLog(2, this.stage);
                  }

                  // Sampled before setFlag so a rise caused by this result is caught below.
                  int upgradeBefore = this.level.nextUpgrade(this.gameMode);
                  boolean setsFlag = false;
                  // Mode 0 sets the flag at any rank; modes 1 and 2 need rank 3 or 4.
                  switch(this.gameMode) {
                  case 0:
                     setsFlag = true;
                     break;
                  case 1:
                     if (this.rank >= 3) {
                        setsFlag = true;
                     }
                     break;
                  case 2:
                     if (this.rank >= 3) {
                        setsFlag = true;
                     }
                  }

                  if (setsFlag) {
                     this.level.setFlag(this.gameMode, this.stage);
                  }

                  // A rise queues event 34 and moves the saved slot to the next stage.
                  if (upgradeBefore < this.level.nextUpgrade(this.gameMode)) {
                     this.eventIds.addElement(new Integer(34));
                     this.level.setSlot(this.gameMode, this.stage + 1);
                     this.level.saveSettings();
                  }

                  this.level.saveProgress();
               }

               // At most one unlock per result: stage 1 when not yet cleared and five mode-0 flags
               // are set, else stage 2 when countMaxed is 12 or more.
               boolean unlocked = false;
               if (!this.level.isStageOneCleared() && this.level.countFlags(0) == 5) {
                  unlocked = true;
               }

               if (unlocked) {
                  this.eventIds.addElement(new Integer(35));
                  this.level.setStageOneCleared(true);
                  this.level.saveProgress();
                  this.level.setStage(1);
                  this.extraUnlocked = true;
               } else {
                  unlocked = false;
                  if (!this.level.isStageTwoCleared() && this.level.countMaxed() >= 12) {
                     unlocked = true;
                  }

                  if (unlocked) {
                     this.eventIds.addElement(new Integer(36));
                     this.level.setStageTwoCleared(true);
                     this.level.saveProgress();
                     this.level.setStage(2);
                     this.extraUnlocked = true;
                  }
               }

               // Queued events go through states 11 to 14; otherwise straight to 15.
               if (this.eventIds.size() > 0) {
                  this.setNextState(11, true);
               } else {
                  this.setNextState(15, true);
               }
            }
         }
         break;
      case 11:
         // resultIndex moves past the shown event before the box is waited on, so state 14 can
         // compare it with the event count.
         messageBox.showText(this.labelPainter.getLine((Integer)this.eventIds.elementAt(this.resultIndex)));
         ++this.resultIndex;
         this.setNextState(12, true);
      case 12:
         this.advanceAnimation();
         if (messageBox.getPhase() == 0) {
            this.setNextState(13, true);
         }
         break;
      case 13:
         this.input.reset();
         this.input.requestSlot(7);
         this.setNextState(14, true);
      case 14:
         this.advanceAnimation();
         if (key == 20) {
            this.input.queueSlot(9);
            messageBox.hide();
            // After the last event go to 15, else back to 11 for the next.
            if (this.eventIds.size() == this.resultIndex) {
               this.setNextState(15, true);
            } else {
               this.setNextState(11, true);
            }
         }
         break;
      case 15:
         // Only when countMaxed became 20 during this result and hasEnoughFlags holds does it take
         // the 16, 17 exit to scene 9; otherwise scene 3 replaces the stack, with scene 4 above it
         // unless an extra stage was unlocked.
         if (this.level.hasEnoughFlags() && this.lastKey != 20 && this.level.countMaxed() == 20) {
            this.setNextState(16, true);
         } else {
            this.parent.clearAll();
            this.parent.push(3);
            if (!this.extraUnlocked) {
               this.parent.push(4);
            }
         }
         break;
      case 16:
         this.context.getEffects().setMode(3);
         mover.moveTo(135, 252, 240, 252, false);
         this.setNextState(17, true);
      case 17:
         this.advanceAnimation();
         if (this.context.getEffects().getMode() == 1) {
            this.input.reset();
            this.parent.clearAll();
            this.parent.push(9);
         }
      }

      // States 9 to 15 refresh the mover text from the current message each frame.
      if (this.currentState >= 9 && this.currentState < 16) {
         mover.setMessage(this.labelPainter.getLine((Integer)this.messageIds.elementAt(this.currentIndex)));
      }

      if (this.waitFrames > 0) {
         --this.waitFrames;
      }
   }

   /**
    * Steps both animations and scrolls them 8 pixels a frame from -20, wrapping back once past
    * 480.
    */
   private void advanceAnimation() {
      this.leftAnimation.stepFrame();
      this.rightAnimation.stepFrame();
      this.scrollOffset += 8;
      if (this.scrollOffset > 480) {
         this.scrollOffset = -20;
      }
   }

   /**
    * Row visibility follows currentState: base score from 3, item from 4, full bonus from 5, clear
    * from 6, rank and total from 9.
    */
   public final void draw(Graphics g, Painter painter) {
      Drawing.drawFrame(g, painter, this.context, this.rankImage, this.levelImage, 49);
      byte boxTop = 43;
      // Mode 2 widens the box to super.delay + 8 for the target columns; mode 1 is 14 shorter for
      // its missing row.
      Drawing.drawFramedRect(g, painter, -4, boxTop, this.gameMode == 2 ? super.delay + 8 : 177, this.gameMode == 1 ? 56 : 70);
      int rowY = boxTop + 8;
      // Mode 2 draws two header sprites and pushes the rows down 14.
      if (this.gameMode == 2) {
         painter.drawImageFlipped(
            g,
            this.rankImage.getImage(),
            this.level.getMapByte(43, 0),
            this.level.getMapByte(43, 1),
            this.level.getMapByte(43, 2),
            this.level.getMapByte(43, 3),
            0,
            84,
            41,
            4
         );
         painter.drawImageFlipped(
            g,
            this.rankImage.getImage(),
            this.level.getMapByte(44, 0),
            this.level.getMapByte(44, 1),
            this.level.getMapByte(44, 2),
            this.level.getMapByte(44, 3),
            0,
            134,
            41,
            4
         );
         rowY += 14;
      }

      if (this.gameMode != 1) {
         Drawing.drawLapTime(
            g, painter, this.context, this.levelImage, 0, this.gameMode != 2, 4, rowY, this.level.getRetries(), this.baseScore, this.currentState >= 3
         );
         if (this.gameMode == 2 && this.currentState >= 3) {
            Drawing.drawNumber(g, painter, this.context, this.levelImage, 57, this.targetA, -1, 154, rowY + 1, 2);
            this.drawRankRow(g, painter, this.baseScore, this.targetA, 198, rowY);
         }

         rowY += 14;
      }

      // Mode 2 shows item plus full bonus here, the same sum compared with targetB.
      Drawing.drawLapTime(
         g,
         painter,
         this.context,
         this.levelImage,
         1,
         this.gameMode != 2,
         4,
         rowY,
         this.level.getSpeedLevel(),
         this.gameMode == 2 ? this.itemBonus + this.fullBonus : this.itemBonus,
         this.currentState >= 4
      );
      if (this.gameMode == 2 && this.currentState >= 4) {
         Drawing.drawNumber(g, painter, this.context, this.levelImage, 57, this.targetB, -1, 154, rowY + 1, 2);
         this.drawRankRow(g, painter, this.itemBonus + this.fullBonus, this.targetB, 198, rowY);
      }

      rowY += 14;
      if (this.gameMode != 2) {
         Drawing.drawLapTime(g, painter, this.context, this.levelImage, 5, true, 4, rowY, this.fullBonus, 0, this.currentState >= 5);
         rowY += 14;
      }

      Drawing.drawLapTime(g, painter, this.context, this.levelImage, 2, this.gameMode != 2, 4, rowY, this.clearBonus, 0, this.currentState >= 6);
      if (this.gameMode == 2 && this.currentState >= 6) {
         Drawing.drawNumber(g, painter, this.context, this.levelImage, 57, this.targetC, -1, 154, rowY + 1, 2);
         this.drawRankRow(g, painter, this.clearBonus, this.targetC, 198, rowY);
      }

      byte panelGap = 12;
      rowY += 12;
      int panelWidth = this.gameMode == 2 ? super.delay : 173;
      // The panel is 13 shorter when the rank row is hidden.
      int panelHeight = this.useDefaultTargets ? 32 : 19;
      Painter.setColor(g, 16777215);
      painter.fillRect(g, 0, rowY + 8, panelWidth, panelHeight);
      int lineEnd = this.gameMode == 2 ? super.delay : 172;
      Painter.setColor(g, 6016248);
      painter.drawLine(g, 0, rowY + 8 + panelHeight, lineEnd, rowY + 8 + panelHeight);
      rowY += panelGap;
      if (this.useDefaultTargets) {
         Drawing.drawLapTime(g, painter, this.context, this.levelImage, 3, true, 4, rowY, this.rank, 0, this.currentState >= 9);
         rowY += 14;
      }

      Drawing.drawLapTime(g, painter, this.context, this.levelImage, 4, true, 4, rowY, this.totalScore, 0, this.currentState >= 9);
      this.leftAnimation.drawAt(g, painter, this.scoreImage, this.scrollOffset, super.limit - this.level.getMapByte(40, 3) + 2);
      this.rightAnimation.drawAt(g, painter, this.bonusImage, this.scrollOffset, super.limit - this.level.getMapByte(40, 3) + 2);
   }

   /**
    * Picks sprite 76 when value beats target, 78 on a tie and 77 below, then draws it with the
    * four map bytes of that sprite id.
    */
   private void drawRankRow(Graphics g, Painter painter, int value, int target, int x, int y) {
      int spriteId = 77;
      if (value > target) {
         spriteId = 76;
      } else if (value == target) {
         spriteId = 78;
      }

      painter.drawImageFlipped(
         g,
         this.levelImage.getImage(),
         this.level.getMapByte(spriteId, 0),
         this.level.getMapByte(spriteId, 1),
         this.level.getMapByte(spriteId, 2),
         this.level.getMapByte(spriteId, 3),
         0,
         x,
         y,
         4
      );
   }
}
