/*
 * Runs the player actor: per-level stats, walking with tile and sprite collision, melee combos
 * with an element-driven weapon effect, taking damage with revives, pickups, trigger tiles and
 * placement on map entry. tick() is the per-frame entry. It dispatches on state; in the default
 * state it calls checkCollisions(), then either move() from the key bits or attack(). Shared data
 * lives in static Game arrays: stats bytes, mapObjects, tileMap and the actor slots 2 to 15.
 * Positions are 8.8 fixed point once respawn() has shifted them, so 256 equals one pixel. init()
 * must run before respawn(), which places the player and loads the weapon frames before the first
 * tick.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The other actors are always read from Game.actors[2] to Game.actors[15] and cast to Enemy, so
 * those slots must hold Enemy objects.
 */
public class Player2 extends Sprite {
   /**
    * Counts down once per accepted move() call; reaching 0 switches to run speed. init() and
    * standing still in tick() set it back to 8.
    */
   public int runDelay;
   /**
    * Swing index in the combo: 0 and 1 are normal swings, 2 is the critical swing, and 3 marks the
    * finished combo.
    */
   public int comboStep;
   public int maxHp;
   public int attack;
   public int defense;
   /**
    * 8.8 push velocity that move() adds while flag 128 is set; takeDamage() sets one axis to ±3072
    * (12 px).
    */
   public int knockbackX;
   public int knockbackY;
   /**
    * Effect sprite for the element attack. setupWeapon() loads its frames, attack() starts its
    * animation, and paintSprite() draws it; after releaseResources() it is null.
    */
   public Sprite weaponSprite = new Sprite();

   /**
    * Only the first two entries are read. actorFlags is replaced, not or-ed.
    */
   public void setQuad(int[] coords) {
      // With null coords the position is kept, but actorFlags is still set to 1.
      if (coords != null) {
         this.worldX = coords[0];
         this.worldY = coords[1];
      }

      this.actorFlags = 1;
   }

   public void releaseResources() {
      super.releaseResources();
      // Nulling the field makes a second call skip the release.
      if (this.weaponSprite != null) {
         this.weaponSprite.releaseAll();
         this.weaponSprite = null;
      }
   }

   public void init() {
      this.runDelay = 8;
      // Level comes from the unsigned byte stats[1], so stats must be loaded before init(); level
      // 1 gives nextLevelExp 600.
      this.actorFlags |= 1;
      this.state = 0;
      Game.nextLevelExp = expForLevel(Game.stats[1] & 255);
      this.updateStats();
   }

   public void refreshWeapon() {
      this.setupWeapon(false);
   }

   public void setupWeapon(boolean plain) {
      // Without an element the weapon uses frame set 4 and image set 4; plain=true keeps these and
      // ignores stats[15].
      int element = -1;
      int frameSet = 4;
      int imageSet = 4;
      if(!plain) {
         // stats[15] is the element that attack() also reads: 0 selects set 2, and 1 to 4 keep set
         // 4 but replace the frame with elementFrames 6, 7, 8 and 5.
         switch(Game.stats[15]) {
         case 0:
            frameSet = 2;
            imageSet = 2;
            break;
         case 1:
            element = 6;
            break;
         case 2:
            element = 7;
            break;
         case 3:
            element = 8;
            break;
         case 4:
            element = 5;
            break;
         default:
            break;
         }
      }

      this.weaponSprite.frame = Game.weaponFrames[frameSet];
      this.weaponSprite.spriteData = Game.weaponFrameData[frameSet];
      this.weaponSprite.sheetData = Game.weaponImageData[imageSet];
      if(element != -1) {
         this.weaponSprite.frame = Game.elementFrames[element];
      }

      this.weaponSprite.resetState(-65536);
      // ~3584 clears bits 512, 1024 and 2048, so any weapon effect still being drawn by
      // paintSprite() is stopped.
      this.actorFlags &= -3585;
   }

   public static int expForLevel(int level) {
      // Threshold grows quadratically: level 0 needs 200, 1 needs 600, 2 needs 1400, 3 needs 2600;
      // level 255 stays well inside int range.
      return level * (level + 1) * 200 + 200;
   }

   public int calcDamage(Enemy target, boolean critical) {
      // Passes the unsigned player level with this.attack and the target's level and defense; the
      // critical swing is chosen by the caller.
      return Game.rollDamage(Game.stats[1] & 255, this.attack, target.getLevel(), target.getDefense(), critical);
   }

   public void addExp(int amount) {
      // Bit 2 of gameFlags is set after every stat write in this class.
      Game.gameFlags |= 2;
      // Stat 5 holds accumulated experience; it is not reset on level-up.
      int exp = Game.getIntStat(5) + amount;
      Game.setIntStat(5, exp);
      // At most one level is gained per call even if the new total passes several thresholds; the
      // next call levels again.
      if(exp >= Game.nextLevelExp) {
         if((Game.stats[1] & 255) < 255) {
            Game.stats[1] = (byte)((Game.stats[1] & 255) + 1);
         }

         // Stat 9 gets the experience total at the moment of the level-up.
         Game.setIntStat(9, exp);
         Game.nextLevelExp = expForLevel(Game.stats[1] & 255);
         this.updateStats();
         this.state = 0;
         // ~1824 clears flags 32, 256, 512 and 1024, which ends an attack in progress along with
         // its combo and weapon effect.
         this.actorFlags &= -1825;
         // 512 in 8.8 puts the level-up effect 2 px below the player.
         Game.spawnFx(this.worldX, this.worldY + 512, 9, -1, 1028, 0, -1);
      }

   }

   public static int maxHpForLevel(int level) {
      // Level 1 gives 11 HP and level 10 gives 29.
      return 2 * level + 9;
   }

   public void updateStats() {
      int level = Game.stats[1] & 255;
      this.maxHp = maxHpForLevel(level);
      // Stat 2 is the current HP read by takeDamage(), so each init() and level-up refills HP to
      // the new maximum.
      Game.setShortStat(2, (short)this.maxHp);
      Game.gameFlags |= 2;
      // Rounded 1.2 per level plus 4 per stats[13]; level 5 with stats[13]=2 gives 1 + 64/10 + 8 =
      // 15.
      this.attack = 1 + (12 * level + 4) / 10 + 4 * (Game.stats[13] & 255);
      // Rounded 0.9 per level plus 6 per stats[14]; level 5 with stats[14]=1 gives 1 + 49/10 + 6 =
      // 11.
      this.defense = 1 + (9 * level + 4) / 10 + 6 * (Game.stats[14] & 255);
   }

   public void respawn() {
      int entrance;
      // A byte of -1 in stats[28] means no entrance id, and the loop then looks for the
      // class-0x8000 object with subtype 19 instead.
      if(Game.stats[28] != -1) {
         entrance = Game.stats[28] & 255;
      } else {
         entrance = -1;
      }

      int offset = 0;
      boolean found = false;
      int kind = 0;
      int index = -1;
      // Non-zero side means the map was entered across an edge: 1 top, 2 right, 3 bottom, 4 left,
      // matched against door centres.
      int side = Game.warpInfo >> 16;

      // each map object takes five shorts: type word and bounding box
      for(int n = 0; n < Game.objectCount; n++) {
         // The top three bits give the object class; bits 6 to 10 give the subtype, and subtype 19
         // sets kind 3, which keeps the player centred on it.
         if(entrance == -1 && (Game.mapObjects[offset] & 0xe000) == 32768) {
            if((Game.mapObjects[offset] & 0x7c0) >> 6 == 19) {
               kind = 3;
               index = offset + 1;
               found = true;
               break;
            }
         } else if((Game.mapObjects[offset] & 0xe000) == 16384) {
            if(side != 0) {
               // Centres are in pixels, since + binds tighter than >>. A door counts as on an edge
               // when its centre is within 36 px of it.
               int centerX = Game.mapObjects[offset + 1] + Game.mapObjects[offset + 3] >> 1;
               int centerY = Game.mapObjects[offset + 2] + Game.mapObjects[offset + 4] >> 1;
               if(centerY <= 36) {
                  if(side == 1) {
                     found = true;
                  }
               } else if(centerY >= Game.mapDims[5] - 36) {
                  if(side == 3) {
                     found = true;
                  }
               } else if(centerX <= 36) {
                  if(side == 4) {
                     found = true;
                  }
               } else if(centerX >= Game.mapDims[4] - 36 && side == 2) {
                  found = true;
               }

               if(found) {
                  index = offset + 1;
                  break;
               }
            } else {
               // The low 11 bits must equal the entrance id. The loop does not break here, so a
               // later match with bit 0x1000 replaces an earlier plain one and sets kind 1.
               int id = Game.mapObjects[offset] & 0x1fff;
               if((id & 0x7ff) == entrance) {
                  if(index == -1 || (id & 0x1000) != 0) {
                     if((id & 0x1000) != 0) {
                        kind = 1;
                     }

                     index = offset + 1;
                  }

                  found = true;
               }
            }
         }

         offset += 5;
      }

      // found with index still -1 only happens when an id match never stored a box; that case
      // falls back to the map centre.
      if(found && index != -1) {
         short left = Game.mapObjects[index++];
         short top = Game.mapObjects[index++];
         short right = Game.mapObjects[index++];
         short bottom = Game.mapObjects[index++];
         // Coordinates are still whole pixels here; the shift to 8.8 happens after scrollTo().
         this.worldX = right + left >> 1;
         this.worldY = bottom + top >> 1;
         // Kind 0 doors move the player 12 px outside the box, away from the nearest edge
         // midpoint. A door nearest the right edge puts the player at left-12; ties keep the
         // earlier choice because the tests use <.
         if(kind == 0) {
            // step out of the door on the side facing the map centre
            int best = (Game.mapDims[4] - this.worldX) * (Game.mapDims[4] - this.worldX) + ((Game.mapDims[5] >> 1) - this.worldY) * ((Game.mapDims[5] >> 1) - this.worldY);
            int x = left - 12;
            int y = this.worldY;
            // Distance to the left edge midpoint, which puts the player right of the door.
            int distance = (0 - this.worldX) * (0 - this.worldX) + ((Game.mapDims[5] >> 1) - this.worldY) * ((Game.mapDims[5] >> 1) - this.worldY);
            if(distance < best) {
               best = distance;
               x = right + 12;
               y = this.worldY;
            }

            // Distance to the top edge midpoint, which puts the player below the door.
            distance = ((Game.mapDims[4] >> 1) - this.worldX) * ((Game.mapDims[4] >> 1) - this.worldX) + (0 - this.worldY) * (0 - this.worldY);
            if(distance < best) {
               best = distance;
               y = bottom + 12;
               x = this.worldX;
            }

            // Distance to the bottom edge midpoint, which puts the player above the door.
            distance = ((Game.mapDims[4] >> 1) - this.worldX) * ((Game.mapDims[4] >> 1) - this.worldX) + (Game.mapDims[5] - this.worldY) * (Game.mapDims[5] - this.worldY);
            if(distance < best) {
               best = distance;
               y = top - 12;
               x = this.worldX;
            }

            this.worldX = x;
            this.worldY = y;
         } else {
            // Kind 1 and 3 objects keep the player on the box centre and only refresh the facing
            // and idle animation for the current direction.
            this.setFacing((byte)(1 << this.direction), Game.animTable[this.direction]);
            this.setAnimation(Game.animTable[12 + this.direction]);
         }
      } else {
         // With no match the player faces direction 0 at the centre of the map.
         this.direction = 0;
         this.setFacing((byte)(1 << this.direction), Game.animTable[this.direction]);
         this.setAnimation(Game.animTable[12 + this.direction]);
         this.worldX = Game.mapDims[4] >> 1;
         this.worldY = Game.mapDims[5] >> 1;
      }

      // The camera is set 48 px above the player, the same offset move() uses.
      Game.scrollTo(0, this.worldX, this.worldY - 48, false, true);
      this.worldX <<= 8;
      this.worldY <<= 8;
      // 1280 is walking speed, 5 px per tick in 8.8.
      this.speedY = 1280;
      this.speedX = 1280;
      // Screen position in 8.8, built from the view origin plus the converted world position.
      this.posX = (Game.viewX << 8) + Game.toScreenX(0, this.worldX);
      this.posY = (Game.viewY << 8) + Game.toScreenY(0, this.worldY);
      // Reloads the weapon frames for the current element after each map entry.
      this.setupWeapon(false);
   }

   public void attack() {
      byte element = Game.stats[15];
      // Flag 32 marks an attack in progress. The first call sets 4096 and 32, clears 256 and 1024,
      // and starts swing 0; element 4 uses the animation row 12 instead of the swing rows.
      if((this.actorFlags & 32) == 0) {
         this.actorFlags |= 4128;
         this.actorFlags &= -1281;
         this.state = 3;
         this.comboStep = 0;
         int animIndex;
         if(element != 4) {
            animIndex = 20 + this.comboStep * 4;
         } else {
            animIndex = 12;
         }

         this.setAnimation(Game.animTable[animIndex + this.direction] & 255);
      } else if(Sprite.isAnimationDone(this) || this.comboStep > 2) {
         this.actorFlags |= 4096;
         ++this.comboStep;
         int anim;
         // The next swing is played only if flag 256 shows the last swing hit something, so
         // missing ends the combo at step 3.
         if(this.comboStep <= 2 && (this.actorFlags & 256) != 0) {
            int animIndex;
            if(element != 4) {
               animIndex = 20 + this.comboStep * 4;
            } else {
               animIndex = 12;
            }

            anim = Game.animTable[animIndex + this.direction] & 255;
            this.actorFlags &= -257;
         } else {
            this.comboStep = 3;
            anim = Game.animTable[12 + this.direction] & 255;
            // Key bit 1 is the attack key; while it is held after the combo, state 3 and the
            // attack flag stay set.
            if((Game.keyState & 1) == 0) {
               this.state = 0;
               this.actorFlags &= -1313;
            }
         }

         if(this.getCurrentIndex() != anim) {
            this.setAnimation(anim);
         }

         // On the finished combo the method returns before hit tests, tile breaking and sound.
         if(this.comboStep == 3) {
            return;
         }
      }

      // A new swing (flag 4096) starts the weapon effect. With element 0 that happens only on the
      // critical third swing; with any positive element it happens on every swing.
      if((this.actorFlags & 4096) != 0 && (element == 0 && this.comboStep == 2 || element > 0)) {
         this.weaponSprite.mirrorFlags = Game.animTable[this.direction];
         int animIndex = 0;
         if(element != 0) {
            // Power comes from stats[15+element], halved and clamped to 0..2. Element 2 with power
            // byte 3 gives 1*20+32+8+direction = 60+direction.
            int power = Game.stats[16 + (element - 1)] >> 1;
            if(power < 0) {
               power = 0;
            } else if(power > 2) {
               power = 2;
            }

            animIndex = power * 20;
         }

         animIndex += 32;
         this.weaponSprite.playAnimation(Game.animTable[animIndex + 4 * Game.stats[15] + this.direction] & 255);
         // Sets 512 and 1024; 512 enables the second hit pass below and lets paintSprite() draw
         // the effect.
         this.actorFlags |= 1536;
      }

      // first pass uses the player's hit box, second the weapon effect's
      for(int pass = 0; pass < 2; ++pass) {
         int left;
         int top;
         int right;
         int bottom;
         if(pass == 0) {
            left = this.worldX + this.quadBuffer[4];
            top = this.worldY + this.quadBuffer[5];
            right = this.worldX + this.quadBuffer[6];
            bottom = this.worldY + this.quadBuffer[7];
         } else {
            left = this.worldX + this.weaponSprite.quadBuffer[4];
            top = this.worldY + this.weaponSprite.quadBuffer[5];
            right = this.worldX + this.weaponSprite.quadBuffer[6];
            bottom = this.worldY + this.weaponSprite.quadBuffer[7];
         }

         for(int slot = 0; slot < 14; ++slot) {
            Enemy target = (Enemy)Game.actors[2 + slot];
            // A target must have stateFlags bit 2, no flag 2048, the active flag 16 and mask bit
            // 8. Its body box quadBuffer[0..3] must overlap the attack box, with touching edges
            // counting as overlap.
            if((target.stateFlags & 2) != 0 && (target.actorFlags & 2048) == 0 && (target.actorFlags & 16) != 0 && (target.maskBits & 8) != 0 && target.worldX + target.quadBuffer[2] >= left && target.worldY + target.quadBuffer[3] >= top && target.worldX + target.quadBuffer[0] <= right && target.worldY + target.quadBuffer[1] <= bottom) {
               if(target.kind == 3) {
                  // Kind 3 actors are handled by hitObject() and take no damage; element 4 reaches
                  // only these.
                  this.hitObject(target);
               } else if(element != 4) {
                  // Only swing 2 counts as critical.
                  int damage = this.calcDamage(target, this.comboStep == 2);
                  if(element == 3) {
                     // element 3 drains life from the target
                     if(damage < 0) {
                        // Negative damage heals the target and costs the player the same HP.
                        target.health += -damage;
                        if(target.health < 0) {
                           target.health = 0;
                        } else if(target.health > target.maxHealth) {
                           target.health = target.maxHealth;
                        }

                        Game.showNumber(-damage, target.worldX + target.offsetX >> 8, target.worldY + target.offsetY >> 8, Game.hitEffect, target.partWidth, target.partHeight >> 1);
                        // If that cost kills the player, element is set to 0 so the pass loop
                        // below also stops.
                        if(this.takeDamage(-damage, false, 0)) {
                           element = 0;
                           break;
                        }
                     } else {
                        if(target.takeDamage(this.worldX, this.worldY, damage, this.comboStep == 2, Game.hitEffect)) {
                           this.actorFlags |= 256;
                        }

                        Game.showNumber(damage, this.worldX >> 8, this.worldY >> 8, 27, this.partWidth, this.partHeight >> 1);
                        // A positive hit heals the player by the damage dealt, capped at maxHp.
                        int hp = Game.getShortStat(2) + damage;
                        if(hp < 0) {
                           hp = 0;
                        } else if(hp > this.maxHp) {
                           hp = this.maxHp;
                        }

                        Game.setShortStat(2, (short)hp);
                        Game.gameFlags |= 2;
                     }
                  } else if(damage < 0) {
                     Game.showNumber(-damage, target.worldX + target.offsetX >> 8, target.worldY + target.offsetY >> 8, Game.hitEffect, target.partWidth, target.partHeight >> 1);
                     // Subtracting a negative value heals the target, clamped to 0..maxHealth.
                     target.health -= damage;
                     if(target.health < 0) {
                        target.health = 0;
                     } else if(target.health > target.maxHealth) {
                        target.health = target.maxHealth;
                     }
                  } else if(target.takeDamage(this.worldX, this.worldY, damage, this.comboStep == 2, Game.hitEffect)) {
                     this.actorFlags |= 256;
                  }
               }
            }
         }

         if(element == 0 || (this.actorFlags & 512) == 0) {
            break;
         }
      }

      // Breakable tiles are tested only with the player's own attack box, once per call.
      int left = this.worldX + this.quadBuffer[4];
      int top = this.worldY + this.quadBuffer[5];
      int right = this.worldX + this.quadBuffer[6];
      int bottom = this.worldY + this.quadBuffer[7];
      int count = Game.hitTiles(0, Game.tileHits, left, top, right, bottom);
      if(count > 0) {
         for(int n = 0; n < count; n++) {
            // Each entry packs the cell index above bit 8 and the tile type in the low byte; with
            // 20 columns, cell 45 is row 2, column 5.
            int hit = Game.tileHits[n];
            int tileType = hit & 255;
            int cell = hit >> 8;
            int row = cell / Game.mapDims[1];
            int column = cell - row * Game.mapDims[1];
            // The stored value is (type+1)<<2, so its low two bits are 0 and move() no longer
            // treats the cell as blocking.
            Game.tileMap[cell] = (byte)(tileType + 1 << 2);
            GameCore.setTile(Game.layers[0], column, row, 11, 0);
            // Centre of the broken tile in 8.8, where the effects are spawned.
            int tileX = column * Game.mapDims[6] + (Game.mapDims[6] >> 1) << 8;
            int tileY = row * Game.mapDims[7] + (Game.mapDims[7] >> 1) << 8;
            if(tileType != 13) {
               Game.spawnFx(tileX, tileY, 6, -1, -1, 0, -1);
            }

            Game.spawnFx(tileX, tileY, 8, -1, 1028, 0, 0);
         }
      }

      // 4352 is 4096 plus 256: a new swing started this call and the previous swing hit. Step 1
      // plays sound 1 and the other steps play sound 2.
      if((this.actorFlags & 4352) == 4352) {
         int sound;
         if(this.comboStep == 0) {
            sound = 2;
         } else if(this.comboStep == 1) {
            sound = 1;
         } else {
            sound = 2;
         }

         Game.playSfx(sound, false);
      }

      // Clearing 4096 makes later calls within the same swing count as continuing.
      this.actorFlags &= -4097;
   }

   public boolean takeDamage(int damage, boolean knockback, int effect) {
      // Negative damage heals; the result is clamped to 0..maxHp.
      int hp = Game.getShortStat(2) - damage;
      if(hp < 0) {
         hp = 0;
      } else if(hp > this.maxHp) {
         hp = this.maxHp;
      }

      Game.setShortStat(2, (short)hp);
      Game.gameFlags |= 2;
      Game.showNumber(damage, this.worldX >> 8, this.worldY >> 8, effect, this.partWidth, this.partHeight >> 1);
      Game.spawnFx(this.worldX, this.worldY, 4, -1, 1027, this.mirrorFlags, -1);
      GameCanvas.vibrate();
      // Returns true whenever HP reaches 0, whether or not a revive was used; callers such as
      // attack() stop on true.
      if(Game.getShortStat(2) <= 0) {
         // stats[24] counts revives. With none left, flag 1 is set and message 116 is shown.
         if(Game.stats[24] == 0) {
            this.actorFlags |= 1;
            Game.showMessage(116);
         } else {
            // spend a revive and restore full HP
            Game.stats[24]--;
            Game.setShortStat(2, (short)this.maxHp);
            Game.gameFlags |= 2;
            // Flag 64 makes tick() blink the player and makes checkCollisions() skip contact
            // damage until the timer runs out.
            this.actorFlags |= 64;
            this.actorFlags &= -2;
            this.timer = 18;
            this.state = 6;
            // spawnFx returns an actor slot or -1; the slot is cast to Enemy to start its charge.
            int effectIndex = Game.spawnFx(this.worldX, this.worldY, 6, 1, 1028, 0, -1);
            if(effectIndex != -1) {
               ((Enemy)Game.actors[effectIndex]).startCharge();
            }
         }

         return true;
      }

      if(knockback) {
         // Flags 64 and 128 give knockback plus invulnerability for 18 ticks. The push is 12 px
         // against the facing: facing up (0) pushes down and facing right (1) pushes left.
         this.actorFlags |= 192;
         this.knockbackY = 0;
         this.knockbackX = 0;
         if(this.direction == 0) {
            this.knockbackY = 3072;
         } else if(this.direction == 2) {
            this.knockbackY = -3072;
         } else if(this.direction == 3) {
            this.knockbackX = 3072;
         } else if(this.direction == 1) {
            this.knockbackX = -3072;
         }

         this.timer = 18;
      }

      return false;
   }

   public void hitObject(Enemy target) {
      byte element = Game.stats[15];
      // typeId 25 objects are barriers; the other objects handled here are typeId 24 and 30.
      if(target.typeId == 25) {
         // Each barrier typeIndex gives way only to one element. typeIndex 9 is pushed by element 4
         // instead.
         if(target.typeIndex == 9 && element == 4) {
            target.tryLeap(this.direction);
         } else if(target.typeIndex == 11 && element == 2 || target.typeIndex == 12 && element == 1 || target.typeIndex == 10 && element == 3) {
            if(target.flagId != -1) {
               Game.setMapFlag(target.flagId, 0, 1, 29);
            }

            target.deactivate(true, false);
         }
      } else if(target.typeId == 24 || target.typeId == 30) {
         // enemyInfo has five bytes per typeIndex: byte 3 is the needed item, byte 4 the opening
         // animation.
         int item = Game.enemyInfo[target.typeIndex * 5 + 3] & 255;
         int openAnim = Game.enemyInfo[target.typeIndex * 5 + 4] & 255;
         // Without the needed item the object stays shut. When rollChance(12) returns 0, it spawns
         // the drop listed at dropTable[155+item].
         if(!Game.hasItem(item, 0, 2, Game.inventory)) {
            if(Game.rollChance(12) == 0) {
               int drop = Game.dropTable[155 + item] & 255;
               Game.spawnFx(target.worldX, target.worldY, 12, drop, 1028, 0, -1);
            }
         } else if(openAnim != -1 && target.getCurrentIndex() != openAnim) {
            target.setAnimation(openAnim);
         }
      }

   }

   /**
    * Always returns 0. kind 6 actors are consumables; any other kind is a collectible that is
    * removed from the map once it is counted.
    */
   public int pickUp(Enemy item) {
      int statIndex = 0;
      if(item.kind == 6) {
         switch(item.subType & 255) {
         case 0:
            {
               // Subtype 0 heals half of maxHp with integer division, so maxHp 11 heals 5, capped
               // at maxHp.
               int hp = Game.getShortStat(2) + this.maxHp * 50 / 100;
               if(hp > this.maxHp) {
                  hp = this.maxHp;
               }

               Game.setShortStat(2, (short)hp);
               Game.gameFlags |= 2;
               break;
            }
         case 1:
            // Subtype 1 adds one revive, capped at 255.
            if((Game.stats[24] & 255) < 255) {
               Game.stats[24]++;
            }
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            {
               // Item kinds 2 to 6 map to attackData 23 to 27; a value of 12 yields 120 gold.
               int gold = (Game.attackData[23 + ((item.subType & 255) - 2)] & 255) * 10;
               Game.showNumber(gold, this.worldX >> 8, this.worldY >> 8, 18, this.partWidth, this.partHeight >> 1);
               // Gold is kept in int stat 20.
               Game.setIntStat(20, Game.getIntStat(20) + gold);
               break;
            }
         default:
            break;
         }
      } else {
         switch(item.typeIndex) {
         // typeIndex 1 adds no inventory item but is still counted below.
         case 1:
            break;
         case 2:
         case 3:
         case 4:
         case 5:
            Game.addItem(item.typeIndex);
            break;
         // Other typeIndex values only call startCharge() and change no stats.
         default:
            item.startCharge();
            return 0;
         }

         // stats[4] counts every collected item, and the map flag keeps it from reappearing.
         Game.stats[4]++;
         if(item.flagId != -1) {
            Game.setMapFlag(item.flagId, 0, 1, 29);
         }

         // Each pickup raises one byte counter, capped at 255: typeIndex 1 raises the revives in
         // stats[24], and 2 to 5 raise the element power bytes that attack() reads.
         switch(item.typeIndex) {
         case 1:
            statIndex = 24;
            break;
         case 2:
            statIndex = 19;
            break;
         case 3:
            statIndex = 18;
            break;
         case 4:
            statIndex = 16;
            break;
         case 5:
            statIndex = 17;
            break;
         default:
            break;
         }

         // statIndex stays 0 only for typeIndex values that returned early, so this always updates
         // one of the listed counters.
         if((Game.stats[statIndex] & 255) + 1 <= 255) {
            Game.stats[statIndex] = (byte)((Game.stats[statIndex] & 255) + 1);
         }

         Game.removeSprite(item);
      }

      item.startCharge();
      return 0;
   }

   public boolean checkCollisions() {
      // Uses the player's body box quadBuffer[0..3].
      int left = this.worldX + this.quadBuffer[0];
      int top = this.worldY + this.quadBuffer[1];
      int right = this.worldX + this.quadBuffer[2];
      int bottom = this.worldY + this.quadBuffer[3];
      byte previousAction = this.state;
      boolean hit = false;

      for(int slot = 0; slot < 14; ++slot) {
         Enemy other = (Enemy)Game.actors[2 + slot];
         if((other.actorFlags & 16) != 0) {
            // A damaging actor (mask bit 2) hits the player only when its attack box [4..7]
            // overlaps the player's body. The first such hit ends the scan, so one contact damages
            // once per tick.
            if((this.actorFlags & 64) == 0 && (other.maskBits & 2) != 0) {
               if(other.worldX + other.quadBuffer[6] >= left && other.worldY + other.quadBuffer[7] >= top && other.worldX + other.quadBuffer[4] <= right && other.worldY + other.quadBuffer[5] <= bottom) {
                  this.takeDamage(other.computeDamage(this.defense), true, Game.hitEffect);
                  hit = true;
                  break;
               }
            } else if((other.maskBits & 4) != 0 && other.worldX + other.quadBuffer[2] >= left && other.worldY + other.quadBuffer[3] >= top && other.worldX + other.quadBuffer[0] <= right && other.worldY + other.quadBuffer[1] <= bottom) {
               this.pickUp(other);
            }
         }
      }

      // True when a hit or a pickup changed the state; tick() then skips movement and attack for
      // this tick.
      if(this.state == previousAction && !hit) {
         return false;
      }

      return true;
   }

   public boolean checkTriggers(int left, int top, int right, int bottom) {
      // A found trigger is handled in priority order: item use, then a message, then trigger type
      // 1.
      if(Game.findTrigger(left, top, right, bottom) != 0) {
         if(Game.triggerItem != -1) {
            Game.useItem(Game.triggerItem);
         } else if(Game.triggerMessage != -1 && (Game.gameFlags & 128) == 0 && (Game.triggerMessage & 4096) != 0) {
            Game.messagePos = 0;
            Game.messageId = (Game.triggerMessage & 4095) + 115;
         } else if(Game.triggerType != -1 && Game.triggerType == 1) {
            // trigger type 1 slowly restores HP while standing on it
            if((Game.gameFlags & 32768) == 0) {
               // 163840 sets bits 32768 and 131072 the first time the player stands on the tile.
               Game.gameFlags |= 163840;
            }

            int hp = Game.getShortStat(2);
            if(hp < this.maxHp) {
               // Bit 65536 marks HP still rising, which makes render() blink. It is cleared once
               // HP is full; each call adds 2 HP.
               Game.gameFlags |= 65536;
               hp += 2;
               if(hp > this.maxHp) {
                  hp = this.maxHp;
               }

               Game.setShortStat(2, (short)hp);
               Game.gameFlags |= 2;
            } else {
               Game.gameFlags &= -65537;
            }
         }

         return true;
      }

      // Off any trigger, bits 32768 and 65536 are cleared; bit 131072 is kept.
      Game.gameFlags &= -98305;
      return false;
   }

   public int tick() {
      // Flag 2 freezes the player completely for the tick.
      if((this.actorFlags & 2) != 0) {
         return 0;
      }

      // While flag 64 is set the player blinks each tick. When the timer reaches 0, flags 64 and
      // 128 are cleared (ending knockback) and flag 1 is set.
      if((this.actorFlags & 64) != 0) {
         this.toggleVisible();
         --this.timer;
         if(this.timer <= 0) {
            this.timer = 0;
            this.actorFlags &= -193;
            this.actorFlags |= 1;
         }
      }

      switch(this.state) {
      // State 4 counts the timer down and then sets GameCanvas.fillValue to 5 on every tick once
      // it reaches 0.
      case 4:
         --this.timer;
         if(this.timer <= 0) {
            GameCanvas.fillValue = 5;
         }
         break;
      case 5:
         {
            // State 5 forces the player to face direction 1 with its idle animation, and changes
            // them only if they differ.
            this.direction = 1;
            int anim = Game.animTable[12 + this.direction] & 255;
            if(this.getCurrentIndex() == anim && this.facingMask == 1 << this.direction) {
               break;
            }

            this.setFacing((byte)(1 << this.direction), Game.animTable[this.direction]);
            this.setAnimation(anim);
            break;
         }
      // State 6 is the revive pause: after 18 ticks the player returns to state 0, and the timer
      // is reloaded for the remaining blink.
      case 6:
         --this.timer;
         if(this.timer <= 0) {
            this.timer = 18;
            this.state = 0;
         }
         break;
      default:
         // On a hit or state change, triggers are still checked but movement and attack are
         // skipped.
         if(this.checkCollisions()) {
            this.checkTriggers(this.worldX + this.quadBuffer[0], this.worldY + this.quadBuffer[1], this.worldX + this.quadBuffer[2], this.worldY + this.quadBuffer[3]);
            return 0;
         }

         // Movement runs only while key bit 1 is up and no attack is in progress; otherwise the
         // attack path below runs.
         if((Game.keyState & 1) == 0 && (this.actorFlags & 32) == 0) {
            int dir = -1;
            int deltaY = 0;
            int deltaX = 0;
            // Vertical keys are read first and horizontal keys override dir, so diagonal input
            // moves on both axes but faces sideways.
            if((Game.keyState & 4) != 0) {
               dir = 0;
               deltaY = -this.speedY;
            } else if((Game.keyState & 8) != 0) {
               dir = 2;
               deltaY = this.speedY;
            }

            if((Game.keyState & 16) != 0) {
               dir = 3;
               deltaX = -this.speedX;
            } else if((Game.keyState & 32) != 0) {
               dir = 1;
               deltaX = this.speedX;
            }

            // On the first idle tick the animation differs, so speed and runDelay go back to
            // walking values.
            if(dir == -1) {
               this.state = 0;
               int anim = Game.animTable[12 + this.direction] & 255;
               if(this.getCurrentIndex() != anim) {
                  this.speedY = 1280;
                  this.speedX = 1280;
                  this.runDelay = 8;
                  this.setAnimation(anim);
               }

               // Knockback keeps sliding the player even without input.
               if((this.actorFlags & 128) != 0) {
                  this.move(0, 0, this.direction, true);
               }
            } else {
               this.state = 1;
               // turning costs half a step
               if(this.facingMask != 1 << dir) {
                  deltaX >>= 1;
                  deltaY >>= 1;
               }

               // The return value is ignored; a blocked move simply leaves the position unchanged.
               this.move(deltaX, deltaY, dir, true);
            }

            this.checkTriggers(this.worldX + this.quadBuffer[0], this.worldY + this.quadBuffer[1], this.worldX + this.quadBuffer[2], this.worldY + this.quadBuffer[3]);
            break;
         }

         // On a message trigger, attacking is allowed only if the message is known and its flag is
         // set in messageFlags; otherwise the tick ends.
         if(this.checkTriggers(this.worldX + this.quadBuffer[0], this.worldY + this.quadBuffer[1], this.worldX + this.quadBuffer[2], this.worldY + this.quadBuffer[3]) && Game.triggerMessage != -1) {
            int messageId = (Game.triggerMessage & 4095) + 115;
            boolean known = Game.hasMessage(messageId);
            if(!known || known && !Game.hasItem(messageId - 115, 0, 1, Game.messageFlags)) {
               return 0;
            }
         }

         this.attack();
         break;
      }

      return 0;
   }

   public boolean move(int dx, int dy, int dir, boolean blockedBySprites) {
      // The old box edges decide later which way a single blocked corner pushes the player.
      int oldLeft = this.worldX + this.quadBuffer[0];
      int oldRight = this.worldX + this.quadBuffer[2];
      if((this.actorFlags & 128) != 0) {
         dx += this.knockbackX;
         dy += this.knockbackY;
         // Only one axis decays per call, X first, by 512 each time; 3072 becomes 512 after five
         // calls and stays there until tick() clears flag 128.
         if(Math.abs(this.knockbackX) > 512) {
            this.knockbackX -= this.knockbackX <= 0?-512:512;
            if(Math.abs(this.knockbackX) < 512) {
               this.knockbackX = this.knockbackX <= 0?-512:512;
            }
         } else if(Math.abs(this.knockbackY) > 512) {
            this.knockbackY -= this.knockbackY <= 0?-512:512;
            if(Math.abs(this.knockbackY) < 512) {
               this.knockbackY = this.knockbackY <= 0?-512:512;
            }
         }
      }

      int newX = this.worldX + dx;
      int newY = this.worldY + dy;
      // Clamps the centre to the map's pixel size from mapDims[4] and mapDims[5], in 8.8.
      if(newX < 0) {
         newX = 0;
      } else if(newX > Game.mapDims[4] << 8) {
         newX = Game.mapDims[4] << 8;
      }

      if(newY < 0) {
         newY = 0;
      } else if(newY > Game.mapDims[5] << 8) {
         newY = Game.mapDims[5] << 8;
      }

      // With flag 4 set the facing and animation are left alone. Otherwise the walk animation from
      // row 16 starts when the animation or facing changes.
      if((this.actorFlags & 4) == 0) {
         byte anim = Game.animTable[16 + dir];
         if(this.getCurrentIndex() != anim || this.facingMask != 1 << dir) {
            this.direction = dir;
            this.setFacing((byte)(1 << this.direction), Game.animTable[this.direction]);
            this.setAnimation(anim);
         }
      }

      int left = newX + this.quadBuffer[0];
      int top = newY + this.quadBuffer[1];
      int right = newX + this.quadBuffer[2];
      int bottom = newY + this.quadBuffer[3];
      // A solid actor (mask bit 1) overlapping the new box rejects the whole move, so the position
      // is not changed.
      if(blockedBySprites) {
         for(int slot = 0; slot < 14; ++slot) {
            Sprite other = Game.actors[2 + slot];
            if((other.stateFlags & 2) != 0 && (other.actorFlags & 16) != 0 && (other.maskBits & 1) != 0 && other.worldX + other.quadBuffer[2] >= left && other.worldY + other.quadBuffer[3] >= top && other.worldX + other.quadBuffer[0] <= right && other.worldY + other.quadBuffer[1] <= bottom) {
               return false;
            }
         }
      }

      int columns = Game.mapDims[1];
      int rows = Game.mapDims[2];
      int tileWidth = Game.mapDims[6];
      int tileHeight = Game.mapDims[7];
      int minX = 0;
      int minY = 0;
      // Grid limits in 8.8; a box crossing them is shifted back so its right or bottom edge sits
      // one unit inside.
      int maxX = columns * tileWidth << 8;
      int maxY = rows * tileHeight << 8;
      if(left < minX) {
         int shift = left - minX;
         newX -= shift;
         left -= shift;
         right -= shift;
      } else if(right >= maxX) {
         int shift = right - maxX + 1;
         newX -= shift;
         left -= shift;
         right -= shift;
      }

      if(top < minY) {
         int shift = top - minY;
         newY -= shift;
         top -= shift;
         bottom -= shift;
      } else if(bottom >= maxY) {
         int shift = bottom - maxY + 1;
         newY -= shift;
         top -= shift;
         bottom -= shift;
      }

      // Only the four corner tiles of the box are tested, so a box wider than a tile can pass over
      // a blocking tile between its corners.
      int tileLeft = (left >> 8) / tileWidth;
      int tileTop = (top >> 8) / tileHeight;
      int tileRight = (right >> 8) / tileWidth;
      int tileBottom = (bottom >> 8) / tileHeight;

      // bit mask of the four corners that stand on blocking tiles
      int blocked = 0;
      // Bits 1, 2, 4 and 8 mean top-left, top-right, bottom-left and bottom-right; tile low bits 1
      // or 2 block.
      int tile = Game.tileMap[tileTop * columns + tileLeft] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 1;
      }

      tile = Game.tileMap[tileTop * columns + tileRight] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 2;
      }

      tile = Game.tileMap[tileBottom * columns + tileLeft] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 4;
      }

      tile = Game.tileMap[tileBottom * columns + tileRight] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 8;
      }

      int pushY = 0;
      int pushX = 0;
      if(blocked != 0) {
         // For a single corner, the old edge shows which axis the move came from. If the old right
         // edge was already past the tile's left edge, the player moved down into it and is pushed
         // up to one pixel above the tile.
         if(blocked == 8) {
            int edge = tileRight * tileWidth << 8;
            if(oldRight > edge) {
               int overlap = right - edge;
               pushY = bottom - (tileBottom * tileHeight - 1 << 8);
               // If the corner overlaps by at most 12 px, a 4 px push (1024) slides the player
               // around the corner on the other axis instead of sticking.
               if(overlap >> 8 <= 12) {
                  pushX = 1024;
               }
            } else {
               int overlap = bottom - (tileBottom * tileHeight << 8);
               pushX = right - (tileRight * tileWidth - 1 << 8);
               if(overlap >> 8 <= 12) {
                  pushY = 1024;
               }
            }
         } else if(blocked == 4) {
            int edge = tileLeft * tileWidth + tileWidth - 1 << 8;
            if(oldLeft < edge) {
               int overlap = edge - left;
               pushY = bottom - (tileBottom * tileHeight - 1 << 8);
               if(overlap >> 8 <= 12) {
                  pushX = -1024;
               }
            } else {
               int overlap = bottom - (tileBottom * tileHeight << 8);
               pushX = left - (tileLeft * tileWidth + tileWidth << 8);
               if(overlap >> 8 <= 12) {
                  pushY = 1024;
               }
            }
         } else if(blocked == 2) {
            int edge = tileRight * tileWidth << 8;
            if(oldRight > edge) {
               int overlap = right - edge;
               pushY = top - (tileTop * tileHeight + tileHeight << 8);
               if(overlap >> 8 <= 12) {
                  pushX = 1024;
               }
            } else {
               int overlap = (tileTop * tileHeight + tileHeight - 1 << 8) - top;
               pushX = right - (tileRight * tileWidth - 1 << 8);
               if(overlap >> 8 <= 12) {
                  pushY = -1024;
               }
            }
         } else if(blocked == 1) {
            int edge = tileLeft * tileWidth + tileWidth - 1 << 8;
            if(oldLeft < edge) {
               int overlap = edge - left;
               pushY = top - (tileTop * tileHeight + tileHeight << 8);
               if(overlap >> 8 <= 12) {
                  pushX = -1024;
               }
            } else {
               int overlap = (tileTop * tileHeight + tileHeight - 1 << 8) - top;
               pushX = left - (tileLeft * tileWidth + tileWidth << 8);
               if(overlap >> 8 <= 12) {
                  pushY = -1024;
               }
            }
         } else if(blocked == 12) {
            pushY = bottom - (tileBottom * tileHeight - 1 << 8);
         } else if(blocked == 10) {
            pushX = right - (tileRight * tileWidth - 1 << 8);
         } else if(blocked == 5) {
            pushX = left - (tileLeft * tileWidth + tileWidth << 8);
         } else if(blocked == 3) {
            pushY = top - (tileTop * tileHeight + tileHeight << 8);
         } else if(blocked == 11) {
            pushY = top - (tileTop * tileHeight + tileHeight << 8);
            pushX = right - (tileRight * tileWidth - 1 << 8);
         } else if(blocked == 14) {
            pushY = bottom - (tileBottom * tileHeight - 1 << 8);
            pushX = right - (tileRight * tileWidth - 1 << 8);
         } else if(blocked == 13) {
            pushY = bottom - (tileBottom * tileHeight - 1 << 8);
            pushX = left - (tileLeft * tileWidth + tileWidth << 8);
         } else {
            // Opposite-corner pairs (6, 9) and all four corners (15) reject the move.
            if(blocked != 7) {
               return false;
            }

            pushY = top - (tileTop * tileHeight + tileHeight << 8);
            pushX = left - (tileLeft * tileWidth + tileWidth << 8);
         }
      }

      // Pushes are subtracted, so a positive pushX moves the player left.
      this.worldX = newX - pushX;
      this.worldY = newY - pushY;
      Game.scrollTo(0, this.worldX >> 8, (this.worldY >> 8) - 48, false, true);
      Game.updateView();
      // After 8 accepted moves the speed goes from 1280 (5 px) to 1792 (7 px) per tick and the
      // state becomes 2; standing still in tick() resets this.
      --this.runDelay;
      if(this.runDelay <= 0) {
         this.runDelay = 0;
         this.state = 2;
         this.speedY = 1792;
         this.speedX = 1792;
      }

      return true;
   }

   public void render(Graphics graphics) {
      // blink while standing on a healing tile
      if((Game.gameFlags & 65536) == 0 || (GameCanvas.tickCounter & 1) != 0) {
         super.render(graphics);
      }

   }

   public void paintSprite(Graphics graphics) {
      // 2560 is flags 512 and 2048; the effect is drawn at the player's screen position and both
      // flags clear when its animation ends.
      if((this.actorFlags & 2560) != 0) {
         this.weaponSprite.paintAt(graphics, this.posX >> 8, this.posY >> 8);
         this.weaponSprite.advanceFrame();
         if(Sprite.isAnimationDone(this.weaponSprite)) {
            this.actorFlags &= -2561;
         }
      }

   }
}
