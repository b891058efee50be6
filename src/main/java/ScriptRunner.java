/**
 * Holds bytecode scripts for actors and interprets them one step at a time. reset allocates the
 * shared code and offset tables, and loadScript appends entries from a resource and returns the
 * index of the first new one. Each instance then tracks one actor's position in that table through
 * state, rate and offset. execute runs opcodes from the current entry until one yields a sprite
 * frame, waits or ends the step, changing the ActorScript and GameScreen as it goes, then stores
 * where to resume. The interpreter registers are static, so all instances share them and they hold
 * meaning only inside one execute call.
 */
public final class ScriptRunner {
   /**
    * Number of bytes used in code, which is also the start offset given to the next loaded entry.
    */
   private static short codeLen;
   public static byte STATE_IDLE = 0;
   public static byte STATE_MOVE = 1;
   public static byte STATE_JUMP = 2;
   /**
    * All loaded script bytes, with entries packed back to back; offsets maps an entry index to its
    * start in this array.
    */
   private static byte[] code;
   private static short[] offsets;
   /**
    * Entries loaded so far, and the next free slot in offsets.
    */
   private static short entryCount;
   /**
    * Cleared by any opcode that ends the current step; execute keeps decoding while it stays true.
    */
   public static boolean looping;
   private static short frameIndex;
   private static short pc;
   private static short frameBase;
   private static short opcode;
   /**
    * Last value set by opcode 184 or 185; it is static and never reset by execute, so it carries
    * over between steps and between runners.
    */
   private static short operand;
   private static short hiByte;
   private static short loByte;
   /**
    * Base entry index added to state to find the script entry; setStateAndRate sets it from
    * ActorScript.scriptIds.
    */
   public byte rate;
   /**
    * Entry index relative to rate, so the same state numbers select different entries for
    * different bases.
    */
   public byte state;
   /**
    * Byte position inside the entry where the next step resumes; it is read back with & 255, so
    * positions up to 255 survive the byte storage.
    */
   public byte offset;
   public byte loopCount;
   /**
    * Return entry (relative to rate), position and loop count saved by opcode 181 and restored by
    * 182, with only one level kept; opcode 225 on another runner also writes the first two.
    */
   public byte savedFrame;
   public byte savedPos;
   public byte savedLoop;
   public boolean active = false;
   public boolean finished = false;

   /**
    * Nulling both arrays before System.gc lets the old tables be reclaimed before the new ones are
    * allocated. Capacity is 3800 code bytes and 180 entries, and loading past either throws
    * ArrayIndexOutOfBoundsException.
    */
   public static final void reset() {
      code = null;
      offsets = null;
      System.gc();
      code = new byte[3800];
      offsets = new short[180];
      codeLen = (short)0;
      entryCount = (short)0;
   }

   // Layout: entry count, then for each entry a length byte followed by that many code bytes.
   public static final byte loadScript(String name) {
      int total = 0;
      byte[] data = Display2.readResource(name);
      int index = 0;
      short pos = 1;
      // The count is a signed byte, so a header above 127 reads as negative and the loop loads
      // nothing.
      byte count = data[0];

      for(int entry = 0; entry < count; ++entry) {
         short lengthPos = pos++;
         // Length is read unsigned, from 0 to 255 bytes per entry.
         int length = data[lengthPos] & 255;
         // Each entry starts where the previous one ended in the shared code array.
         offsets[entryCount] = codeLen;

         for(int k = 0; k < length; ++k) {
            code[codeLen++] = data[pos++];
         }

         ++entryCount;
      }

      System.gc();
      // entryCount minus count is the index of the first entry this call added: with 12 entries
      // already loaded and a file of 5, entries 12 to 16 are filled and 12 is returned. The cast
      // to byte makes indexes above 127 come back negative.
      return (byte)(entryCount - count);
   }

   public ScriptRunner(int id) {
   }

   /**
    * The resume offset is reset only when the state changes, so requesting the current state again
    * continues where it left off.
    */
   public final void setState(byte newState) {
      this.active = true;
      if(this.state != newState) {
         this.state = newState;
         this.offset = 0;
      }

      this.finished = false;
   }

   /**
    * Unlike setState, this always restarts at offset 0 and replaces rate with the script id looked
    * up by scriptIndex.
    */
   public final void setStateAndRate(byte newState, byte scriptIndex) {
      this.state = newState;
      this.rate = (byte)ActorScript.scriptIds[scriptIndex];
      this.active = true;
      this.finished = false;
      this.offset = 0;
   }

   // Interprets opcodes until one yields a sprite frame or ends the step.
   public final void execute(ActorScript actor) {
      if(this.active && !this.finished) {
         looping = true;
         // Precedence makes this (state + rate) & 255, so state 3 with rate 40 selects entry 43.
         frameIndex = (short)(this.state + this.rate & 255);
         pc = (short)(this.offset & 255);
         frameBase = offsets[frameIndex];

         do {
            opcode = (short)(code[frameBase + pc++] & 255);
            // Opcodes 0 to 127 set the sprite directly and end the step.
            if((opcode & 128) == 0) {
               actor.sprite = opcode & 127;
               looping = false;
            } else if(opcode >= 128 && opcode <= 143) {
               actor.type = (byte)(opcode & 15);
            } else if(opcode >= 144 && opcode <= 159) {
               actor.subtype = (byte)(opcode & 15);
            } else {
               switch(opcode) {
               case 160:
                  actor.sprite = code[frameBase + pc++] & 255;
                  looping = false;
                  break;
               case 161:
                  // Reaches sprites 256 to 511, beyond the one-byte range of opcode 160.
                  actor.sprite = 256 + (code[frameBase + pc++] & 255);
                  looping = false;
                  break;
               case 162:
                  actor.type = code[frameBase + pc++];
                  break;
               case 163:
                  actor.subtype = code[frameBase + pc++];
                  break;
               case 164:
                  actor.rotate((byte)-1);
                  break;
               case 165:
                  actor.rotate((byte)1);
                  break;
               case 166:
                  actor.rotate((byte)-2);
                  break;
               case 168:
                  actor.direction = code[frameBase + pc++];
                  break;
               case 169:
                  // Relative jump: the signed operand is added while pc still points at the
                  // operand byte, so operand 5 at position 10 continues at 15, and negative values
                  // jump back.
                  pc = (short)(pc + code[frameBase + pc]);
                  break;
               case 170:
                  this.loopCount = code[frameBase + pc++];
                  break;
               case 171:
                  // Loads the loop counter from the low byte of the last operand value.
                  this.loopCount = (byte)(operand & 255);
                  break;
               case 172:
                  // When the counter is zero the offset byte is skipped and execution falls
                  // through; otherwise the counter drops by one and the relative jump is taken, so
                  // a counter of 3 takes the jump three times.
                  if(this.loopCount == 0) {
                     ++pc;
                  } else {
                     --this.loopCount;
                     pc = (short)(pc + code[frameBase + pc]);
                  }
                  break;
               // Bit 32 of flags is the condition bit tested by 175 to 178 and set by 213, 233 and
               // 234.
               case 173:
                  actor.flags &= -33;
                  break;
               case 174:
                  actor.flags |= 32;
                  break;
               // Wait opcodes step pc back onto themselves and end the step, so the same test
               // repeats on every call until the condition changes; 176, 212, 223, 224, 229 and
               // 252 work the same way.
               case 175:
                  if((actor.flags & 32) != 0) {
                     --pc;
                     looping = false;
                  }
                  break;
               case 176:
                  if((actor.flags & 32) == 0) {
                     --pc;
                     looping = false;
                  }
                  break;
               // Conditional relative jump, taken when bit 32 is set for 177 and clear for 178;
               // otherwise the offset byte is skipped.
               case 177:
                  if((actor.flags & 32) == 0) {
                     ++pc;
                  } else {
                     pc = (short)(pc + code[frameBase + pc]);
                  }
                  break;
               case 178:
                  if((actor.flags & 32) != 0) {
                     ++pc;
                  } else {
                     pc = (short)(pc + code[frameBase + pc]);
                  }
                  break;
               // Jumps to the start of another entry; the operand plus rate wraps within 0 to 255,
               // so operand 5 with rate 10 selects entry 15.
               case 179:
                  frameIndex = (short)((byte)(code[frameBase + pc] + this.rate) & 255);
                  pc = 0;
                  frameBase = offsets[frameIndex];
                  break;
               case 180:
                  frameIndex = (short)((byte)(code[frameBase + pc] + this.rate) & 255);
                  pc = (short)code[frameBase + pc];
                  frameBase = offsets[frameIndex];
                  break;
               // Subroutine call: saves the current entry relative to rate, the position just past
               // the operand and the loop count, then starts the target entry at 0. A second call
               // before 182 overwrites the single saved slot.
               case 181:
                  this.savedFrame = (byte)(frameIndex - this.rate);
                  frameIndex = (short)((byte)(code[frameBase + pc++] + this.rate) & 255);
                  this.savedPos = (byte)(pc & 255);
                  pc = 0;
                  this.savedLoop = this.loopCount;
                  frameBase = offsets[frameIndex];
                  break;
               // Returns to the entry and position saved by 181 and restores the loop counter.
               case 182:
                  frameIndex = (short)((byte)(this.savedFrame + this.rate) & 255);
                  pc = (short)(this.savedPos & 255);
                  this.loopCount = this.savedLoop;
                  frameBase = offsets[frameIndex];
                  break;
               // Ends the step without changing the sprite.
               case 183:
                  looping = false;
                  break;
               case 184:
                  operand = readShort();
                  break;
               // Java evaluates the two readShort calls left to right, so the first short in the
               // code is the first argument.
               case 185:
                  operand = (short)Display2.randomRange(readShort(), readShort());
                  break;
               // Opcodes 186 to 189 use the last operand and 190 to 193 read their amount inline;
               // the helpers below turn each amount by the actor's direction.
               case 186:
                  applyForwardTarget(actor, operand);
                  break;
               case 187:
                  applySideTarget(actor, operand);
                  break;
               case 188:
                  applyForwardVel(actor, operand);
                  break;
               case 189:
                  applySideVel(actor, operand);
                  break;
               case 190:
                  applyForwardTarget(actor, readShort());
                  break;
               case 191:
                  applySideTarget(actor, readShort());
                  break;
               case 192:
                  applyForwardVel(actor, readShort());
                  break;
               case 193:
                  applySideVel(actor, readShort());
                  break;
               case 194:
                  actor.yVel = 0;
                  actor.yTarget = 0;
                  actor.xVel = 0;
                  actor.xTarget = 0;
                  break;
               // The operand times 256 is written to the fine position; 197 and 198 add it instead
               // of replacing.
               case 195:
                  actor.xFine = operand << 8;
                  break;
               case 196:
                  actor.yFine = operand << 8;
                  break;
               case 197:
                  actor.xFine += operand << 8;
                  break;
               case 198:
                  actor.yFine += operand << 8;
                  break;
               case 199:
                  // The signed byte is halved by an arithmetic shift, so -3 becomes -2.
                  actor.heightOffset = (byte)(code[frameBase + pc++] >> 1);
                  break;
               case 200:
                  actor.flags |= 8192;
                  break;
               // Reads four signed bytes in order left, right, top, bottom, each halved.
               case 201:
                  actor.hitLeft = (byte)(code[frameBase + pc++] >> 1);
                  actor.hitRight = (byte)(code[frameBase + pc++] >> 1);
                  actor.hitTop = (byte)(code[frameBase + pc++] >> 1);
                  actor.hitBottom = (byte)(code[frameBase + pc++] >> 1);
                  break;
               case 202:
                  actor.nearPlayer = false;
                  break;
               case 203:
               case 205:
                  actor.nearPlayer = true;
                  break;
               // Resets the actor and returns at once, so the runner's state and offset are not
               // written back.
               case 206:
                  actor.reset();
                  return;
               case 207:
                  actor.flags &= -8193;
                  break;
               // Sets the global bit numbered by the next byte, so byte 3 sets the value 8; an int
               // shift uses only the low five bits of that number.
               case 208:
                  GameScreen.stateFlags |= 1 << (code[frameBase + pc++] & 255);
                  break;
               case 209:
                  GameScreen.stateFlags &= ~(1 << (code[frameBase + pc++] & 255));
                  break;
               // Jumps when the chosen global bit is set for 210 or clear for 211; the bit-number
               // byte is consumed before the offset byte is read.
               case 210:
                  if((GameScreen.stateFlags & 1 << (code[frameBase + pc++] & 255)) == 0) {
                     ++pc;
                  } else {
                     pc = (short)(pc + code[frameBase + pc]);
                  }
                  break;
               case 211:
                  if((GameScreen.stateFlags & 1 << (code[frameBase + pc++] & 255)) != 0) {
                     ++pc;
                  } else {
                     pc = (short)(pc + code[frameBase + pc]);
                  }
                  break;
               case 212:
                  if(actor.colliding) {
                     --pc;
                     looping = false;
                  }
                  break;
               // Sets bit 32 when a random value from 0 to 255 is at most the operand, so a larger
               // operand makes the bit more likely.
               case 213:
                  if(Display2.randomRange(0, 255) <= (code[frameBase + pc++] & 255)) {
                     actor.flags |= 32;
                  } else {
                     actor.flags &= -33;
                  }
                  break;
               case 214:
                  GameScreen.focusSprite = GameScreen.player;
                  break;
               case 215:
                  GameScreen.bubbleTimer = 32;
                  GameScreen.bubbleType = code[frameBase + pc++];
                  GameScreen.bubbleOwner = actor;
                  break;
               // Skips one operand byte without using it.
               case 216:
                  ++pc;
                  break;
               case 219:
                  GameScreen.focusSprite = actor;
                  break;
               // Opcodes 220 to 222 pass one to three operand bytes, read left to right, and pad
               // the rest with -1. performAction may stop this runner, in which case execute
               // returns without writing state or offset back.
               case 220:
                  actor.performAction(code[frameBase + pc++], (byte)-1, (byte)-1);
                  if(!this.active) {
                     return;
                  }
                  break;
               case 221:
                  actor.performAction(code[frameBase + pc++], code[frameBase + pc++], (byte)-1);
                  if(!this.active) {
                     return;
                  }
                  break;
               case 222:
                  actor.performAction(code[frameBase + pc++], code[frameBase + pc++], code[frameBase + pc++]);
                  if(!this.active) {
                     return;
                  }
                  break;
               case 223:
                  if((actor.flags & 8192) == 0) {
                     looping = false;
                     --pc;
                  }
                  break;
               case 224:
                  if((actor.flags & 8192) != 0) {
                     looping = false;
                     --pc;
                  }
                  break;
               // Switches the actor's main runner to the state in the operand, keeping its old
               // state and offset in that runner's saved fields; when this runner is the main one,
               // the operand byte is only skipped.
               case 225:
                  if(actor.animMain != this) {
                     actor.animMain.savedFrame = actor.animMain.state;
                     actor.animMain.savedPos = (byte)(actor.animMain.offset & 255);
                     actor.animMain.offset = 0;
                     actor.animMain.state = code[frameBase + pc++];
                     actor.animMain.finished = false;
                  } else {
                     ++pc;
                  }
                  break;
               case 226:
                  actor.flags |= readShort();
                  break;
               // Chooses a spawn target, clears flag bits 1024 and 2048 and sets the main runner
               // to state 0, then falls into 230 to set bit 512.
               case 227:
                  GameScreen.setSpawnTarget(actor, code[frameBase + pc++]);
                  actor.flags &= -3073;
                  actor.animMain.setState((byte)0);
                  // falls through
               case 230:
                  actor.flags |= 512;
                  break;
               // Differs from 227 in leaving bit 1024 set, since 1536 is 512 plus 1024.
               case 228:
                  GameScreen.setSpawnTarget(actor, code[frameBase + pc++]);
                  actor.animMain.setState((byte)0);
                  actor.flags &= -2049;
                  actor.flags |= 1536;
                  break;
               // Waits until bit 2048 is set; then, if bit 1024 is clear, puts the main runner
               // into state 15.
               case 229:
                  if((actor.flags & 2048) == 0) {
                     looping = false;
                     --pc;
                  } else {
                     if((actor.flags & 1024) == 0) {
                        actor.animMain.setState((byte)15);
                     }
                  }
                  break;
               case 231:
                  actor.flags &= -513;
                  break;
               // A value of 1024 gives 1024 / 8 >> 4 = 8; shorts of 0x8000 and above read as
               // negative.
               case 232:
                  actor.speed = readShort() / 8 >> 4;
                  break;
               case 233:
                  if(actor.canSee(GameScreen.player, 7)) {
                     actor.flags |= 32;
                  } else {
                     actor.flags &= -33;
                  }
                  break;
               case 234:
                  if(actor.hasLineOfSight(GameScreen.player)) {
                     actor.flags |= 32;
                  } else {
                     actor.flags &= -33;
                  }
                  break;
               case 235:
                  actor.flags |= 512;
                  // Manhattan distance below 16, such as 5 and 8 apart for 13, jitters the target
                  // by up to 24 on each axis around the player; farther away, the target is the
                  // player's own position.
                  if(Math.abs(GameScreen.player.x - actor.x) + Math.abs(GameScreen.player.y - actor.y) < 16) {
                     actor.targetX = GameScreen.player.x + Display2.randomRange(-24, 24);
                     actor.targetY = GameScreen.player.y + Display2.randomRange(-24, 24);
                  } else {
                     actor.targetX = GameScreen.player.x;
                     actor.targetY = GameScreen.player.y;
                  }
                  break;
               // Marks the overlay runner finished and saves the target; 237 undoes both.
               case 236:
                  actor.animOverlay.finished = true;
                  actor.savedTargetX = actor.targetX;
                  actor.savedTargetY = actor.targetY;
                  break;
               case 237:
                  actor.animOverlay.finished = false;
                  actor.targetX = actor.savedTargetX;
                  actor.targetY = actor.savedTargetY;
                  break;
               case 241:
                  GameScreen.pickNearbySpawn(actor);
                  actor.flags &= -2049;
                  actor.flags |= 1536;
                  break;
               case 242:
                  actor.faceActor(GameScreen.player);
                  break;
               case 243:
                  actor.health = code[frameBase + pc++];
                  break;
               // Tile coordinates are the actor position divided by 8 plus two signed offset
               // bytes, followed by two more bytes passed as read; 246 uses the same layout.
               case 245:
                  GameScreen.unblockArea(actor.x / 8 + code[frameBase + pc++], actor.y / 8 + code[frameBase + pc++], code[frameBase + pc++], code[frameBase + pc++]);
                  break;
               case 246:
                  GameScreen.blockArea(actor.x / 8 + code[frameBase + pc++], actor.y / 8 + code[frameBase + pc++], code[frameBase + pc++], code[frameBase + pc++]);
                  break;
               case 247:
                  actor.animMain.finished = true;
                  break;
               case 248:
                  actor.animMain.finished = false;
                  break;
               case 249:
                  actor.auxValue = (short)(code[frameBase + pc++] & 255);
                  break;
               case 250:
                  ++actor.auxValue;
                  break;
               // Starts the extra runner through script slot 2, then overrides its rate with this
               // runner's, so its state indexes this runner's entries.
               case 251:
                  actor.extraAnim.setStateAndRate(code[frameBase + pc++], (byte)2);
                  actor.extraAnim.rate = this.rate;
                  break;
               // Waits until the subtype equals the operand; pc moves back two bytes to cover both
               // the opcode and its operand.
               case 252:
                  if(actor.subtype != code[frameBase + pc++]) {
                     pc -= 2;
                     looping = false;
                  }
                  break;
               // Clears the flag bits given by the inline short, the reverse of 226.
               case 253:
                  actor.flags &= ~readShort();
                  break;
               case 254:
                  actor.param = code[frameBase + pc++];
                  break;
               case 255:
                  actor.groupId = code[frameBase + pc++];
               }
            }
         } while(looping);

         // Stores the entry relative to rate along with the resume position, so jumps made during
         // this step carry over to the next one.
         this.state = (byte)(frameIndex - this.rate);
         this.offset = (byte)(pc & 255);
      }
   }

   /**
    * Big-endian: bytes 0x01 and 0x2C give 300; it reads from and advances the shared pc.
    */
   private static short readShort() {
      hiByte = code[frameBase + pc++];
      loByte = code[frameBase + pc++];
      return (short)((hiByte & 255) << 8 | loByte & 255);
   }

   /**
    * execute does nothing after this until setState or setStateAndRate marks the runner active
    * again.
    */
   public final void stop() {
      this.active = false;
      this.state = 0;
      this.offset = 0;
   }

   /**
    * Halves the amount and writes it along the facing: direction 0 is negative y, 2 positive x, 4
    * positive y and 6 negative x. Other direction values change nothing, and the axis not written
    * keeps its old velocity.
    */
   private static void applyForwardVel(ActorScript actor, short amount) {
      amount = (short)(amount >> 1);
      switch(actor.direction) {
      case 0:
         actor.yVel = -amount;
         return;
      case 2:
         actor.xVel = amount;
         break;
      case 4:
         actor.yVel = amount;
         return;
      case 6:
         actor.xVel = -amount;
         return;
      }
   }

   /**
    * Like applyForwardVel, but perpendicular to the facing.
    */
   private static void applySideVel(ActorScript actor, short amount) {
      amount = (short)(amount >> 1);
      // Direction 0 gives positive x, 2 positive y, 4 negative x and 6 negative y.
      switch(actor.direction) {
      case 0:
         actor.xVel = amount;
         return;
      case 2:
         actor.yVel = amount;
         break;
      case 4:
         actor.xVel = -amount;
         return;
      case 6:
         actor.yVel = -amount;
         return;
      }
   }

   /**
    * Like applyForwardVel, but writes the target values instead of velocity.
    */
   private static void applyForwardTarget(ActorScript actor, short amount) {
      amount = (short)(amount >> 1);
      switch(actor.direction) {
      case 0:
         actor.yTarget = -amount;
         return;
      case 2:
         actor.xTarget = amount;
         break;
      case 4:
         actor.yTarget = amount;
         return;
      case 6:
         actor.xTarget = -amount;
         return;
      }
   }

   /**
    * Like applySideVel, but writes the target values instead of velocity.
    */
   private static void applySideTarget(ActorScript actor, short amount) {
      amount = (short)(amount >> 1);
      switch(actor.direction) {
      case 0:
         actor.xTarget = amount;
         return;
      case 2:
         actor.yTarget = amount;
         break;
      case 4:
         actor.xTarget = -amount;
         return;
      case 6:
         actor.yTarget = -amount;
         return;
      }
   }
}
