import javax.microedition.lcdui.Graphics;

public class Player2 extends Sprite {
   public int runDelay;
   public int comboStep;
   public int maxHp;
   public int attack;
   public int defense;
   public int knockbackX;
   public int knockbackY;
   public Sprite weaponSprite = new Sprite();

   /**
    * Only the first two entries are read. flags is replaced, not or-ed.
    */
   public void setQuad(int[] coords) {
      if (coords != null) {
         this.posX = coords[0];
         this.posY = coords[1];
      }

      this.flags = 1;
   }

   public void releaseResources() {
      super.releaseResources();
      if (this.weaponSprite != null) {
         this.weaponSprite.releaseAll();
         this.weaponSprite = null;
      }
   }

   public void init() {
      this.runDelay = 8;
      this.flags |= 1;
      this.action = 0;
      // Level is read as an unsigned byte everywhere, since stats holds signed bytes.
      App.nextLevelExp = expForLevel(App.stats[1] & 255);
      this.updateStats();
   }

   public void refreshWeapon() {
      this.setupWeapon(false);
   }

   /**
    * Element 0 uses frame and image set 2. Elements 1 to 4 use set 4 with element frames 6, 7, 8
    * and 5; unknown elements fall back to set 4.
    */
   public void setupWeapon(boolean plain) {
      int element = -1;
      int frameSet = 4;
      int imageSet = 4;
      if(!plain) {
         switch(App.stats[15]) {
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

      this.weaponSprite.frames = App.weaponFrames[frameSet];
      this.weaponSprite.frameData = (byte[])App.weaponFrameData[frameSet];
      this.weaponSprite.imageData = (byte[])App.weaponImageData[imageSet];
      if(element != -1) {
         this.weaponSprite.frames = App.elementFrames[element];
      }

      this.weaponSprite.reset(-65536);
      // Clears flags 512, 1024 and 2048, stopping any weapon effect under way.
      this.flags &= -3585;
   }

   /**
    * Experience needed at a level: level 1 needs 1*2*200 + 200 = 600, level 10 needs 22200. Level
    * 255 still fits an int.
    */
   public static int expForLevel(int level) {
      return level * (level + 1) * 200 + 200;
   }

   public int calcDamage(Enemy target, boolean critical) {
      return App.calcDamage(App.stats[1] & 255, this.attack, target.getLevel(), target.getDefense(), critical);
   }

   public void addExp(int amount) {
      App.flags |= 2;
      int exp = App.getIntStat(5) + amount;
      App.setIntStat(5, exp);
      // At most one level is gained per call, even when exp passes several thresholds. Level is an
      // unsigned byte capped at 255.
      if(exp >= App.nextLevelExp) {
         if((App.stats[1] & 255) < 255) {
            App.stats[1] = (byte)((App.stats[1] & 255) + 1);
         }

         App.setIntStat(9, exp);
         App.nextLevelExp = expForLevel(App.stats[1] & 255);
         this.updateStats();
         this.action = 0;
         this.flags &= -1825;
         App.spawnEffect(this.posX, this.posY + 512, 9, -1, 1028, 0, -1);
      }

   }

   /**
    * Level 1 gives 11 HP, level 10 gives 29.
    */
   public static int maxHpForLevel(int level) {
      return 2 * level + 9;
   }

   public void updateStats() {
      int level = App.stats[1] & 255;
      this.maxHp = maxHpForLevel(level);
      App.setShortStat(2, (short)this.maxHp);
      App.flags |= 2;
      // Level 5 gives attack 1 + 64/10 = 7 and defense 1 + 49/10 = 5, plus 4 and 6 per bonus
      // point.
      this.attack = 1 + (12 * level + 4) / 10 + 4 * (App.stats[13] & 255);
      this.defense = 1 + (9 * level + 4) / 10 + 6 * (App.stats[14] & 255);
   }

   public void respawn() {
      int entrance;
      if(App.stats[28] != -1) {
         entrance = App.stats[28] & 255;
      } else {
         entrance = -1;
      }

      int offset = 0;
      boolean found = false;
      int kind = 0;
      int index = -1;
      int side = App.warpInfo >> 16;

      // each map object takes five shorts: type word and bounding box
      for(int n = 0; n < App.objectCount; n++) {
         if(entrance == -1 && (App.enemyData[offset] & 0xe000) == 32768) {
            if((App.enemyData[offset] & 0x7c0) >> 6 == 19) {
               kind = 3;
               index = offset + 1;
               found = true;
               break;
            }
         } else if((App.enemyData[offset] & 0xe000) == 16384) {
            if(side != 0) {
               int centerX = App.enemyData[offset + 1] + App.enemyData[offset + 3] >> 1;
               int centerY = App.enemyData[offset + 2] + App.enemyData[offset + 4] >> 1;
               if(centerY <= 36) {
                  if(side == 1) {
                     found = true;
                  }
               } else if(centerY >= App.mapInfo[5] - 36) {
                  if(side == 3) {
                     found = true;
                  }
               } else if(centerX <= 36) {
                  if(side == 4) {
                     found = true;
                  }
               } else if(centerX >= App.mapInfo[4] - 36 && side == 2) {
                  found = true;
               }

               if(found) {
                  index = offset + 1;
                  break;
               }
            } else {
               int id = App.enemyData[offset] & 0x1fff;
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

      // With no match the player appears at the map centre, facing direction 0.
      if(found && index != -1) {
         short left = App.enemyData[index++];
         short top = App.enemyData[index++];
         short right = App.enemyData[index++];
         short bottom = App.enemyData[index++];
         this.posX = right + left >> 1;
         this.posY = bottom + top >> 1;
         if(kind == 0) {
            // step out of the door on the side facing the map centre
            int best = (App.mapInfo[4] - this.posX) * (App.mapInfo[4] - this.posX) + ((App.mapInfo[5] >> 1) - this.posY) * ((App.mapInfo[5] >> 1) - this.posY);
            int x = left - 12;
            int y = this.posY;
            int distance = (0 - this.posX) * (0 - this.posX) + ((App.mapInfo[5] >> 1) - this.posY) * ((App.mapInfo[5] >> 1) - this.posY);
            if(distance < best) {
               best = distance;
               x = right + 12;
               y = this.posY;
            }

            distance = ((App.mapInfo[4] >> 1) - this.posX) * ((App.mapInfo[4] >> 1) - this.posX) + (0 - this.posY) * (0 - this.posY);
            if(distance < best) {
               best = distance;
               y = bottom + 12;
               x = this.posX;
            }

            distance = ((App.mapInfo[4] >> 1) - this.posX) * ((App.mapInfo[4] >> 1) - this.posX) + (App.mapInfo[5] - this.posY) * (App.mapInfo[5] - this.posY);
            if(distance < best) {
               best = distance;
               y = top - 12;
               x = this.posX;
            }

            this.posX = x;
            this.posY = y;
         } else {
            this.setFacing((byte)(1 << this.direction), App.animIds[0 + this.direction]);
            this.setAnimation(App.animIds[12 + this.direction]);
         }
      } else {
         this.direction = 0;
         this.setFacing((byte)4, App.animIds[0 + this.direction]);
         this.setAnimation(App.animIds[12 + this.direction]);
         this.posX = App.mapInfo[4] >> 1;
         this.posY = App.mapInfo[5] >> 1;
      }

      // Up to here positions are in pixels; the shift converts them to fixed point. The scroll
      // target sits 48 pixels above the player.
      App.scrollTo(0, this.posX, this.posY - 48, false, true);
      this.posX <<= 8;
      this.posY <<= 8;
      this.speedY = 1280;
      this.speedX = 1280;
      this.screenX = (GameCanvas.viewX << 8) + App.toScreenX(0, this.posX);
      this.screenY = (GameCanvas.viewY << 8) + App.toScreenY(0, this.posY);
      this.setupWeapon(false);
   }

   public void attack() {
      byte element = App.stats[15];
      if((this.flags & 32) == 0) {
         this.flags |= 4128;
         this.flags &= -1281;
         this.action = 3;
         this.comboStep = 0;
         int animIndex;
         if(element != 4) {
            animIndex = 20 + this.comboStep * 4;
         } else {
            animIndex = 12;
         }

         this.setAnimation(App.animIds[animIndex + this.direction] & 255);
      } else if(Sprite.isAnimationDone(this) || this.comboStep > 2) {
         this.flags |= 4096;
         ++this.comboStep;
         int anim;
         if(this.comboStep <= 2 && (this.flags & 256) != 0) {
            int animIndex;
            if(element != 4) {
               animIndex = 20 + this.comboStep * 4;
            } else {
               animIndex = 12;
            }

            anim = App.animIds[animIndex + this.direction] & 255;
            this.flags &= -257;
         } else {
            this.comboStep = 3;
            anim = App.animIds[12 + this.direction] & 255;
            if((App.keyState & 1) == 0) {
               this.action = 0;
               this.flags &= -1313;
            }
         }

         if(this.getCurrentIndex() != anim) {
            this.setAnimation(anim);
         }

         if(this.comboStep == 3) {
            return;
         }
      }

      // Element 0 shows the weapon effect only on the third swing (comboStep 2); other elements
      // show it on every swing. Example: element 2 with stats[17] = 3 gives power 1, so index 32 +
      // 20 + 8 + direction.
      if((this.flags & 4096) != 0 && (element == 0 && this.comboStep == 2 || element > 0)) {
         this.weaponSprite.baseAnim = App.animIds[0 + this.direction];
         int animIndex = 0;
         if(element != 0) {
            int power = App.stats[16 + (element - 1)] >> 1;
            // stats is a byte array, so values of 128 and up read negative here; the clamp keeps
            // the power between 0 and 2.
            if(power < 0) {
               power = 0;
            } else if(power > 2) {
               power = 2;
            }

            animIndex = power * 20;
         }

         animIndex += 32;
         this.weaponSprite.playAnimation(App.animIds[animIndex + 4 * App.stats[15] + this.direction] & 255);
         this.flags |= 1536;
      }

      // first pass uses the player's hit box, second the weapon effect's
      for(int pass = 0; pass < 2; ++pass) {
         int left;
         int top;
         int right;
         int bottom;
         if(pass == 0) {
            left = this.posX + this.bounds[4];
            top = this.posY + this.bounds[5];
            right = this.posX + this.bounds[6];
            bottom = this.posY + this.bounds[7];
         } else {
            left = this.posX + this.weaponSprite.bounds[4];
            top = this.posY + this.weaponSprite.bounds[5];
            right = this.posX + this.weaponSprite.bounds[6];
            bottom = this.posY + this.weaponSprite.bounds[7];
         }

         for(int slot = 0; slot < 14; ++slot) {
            Enemy target = (Enemy)App.sprites[2 + slot];
            if((target.status & 2) != 0 && (target.flags & 2048) == 0 && (target.flags & 16) != 0 && (target.typeMask & 8) != 0 && target.posX + target.bounds[2] >= left && target.posY + target.bounds[3] >= top && target.posX + target.bounds[0] <= right && target.posY + target.bounds[1] <= bottom) {
               if(target.kind == 3) {
                  this.hitObject(target);
               } else if(element != 4) {
                  int damage = this.calcDamage(target, this.comboStep == 2);
                  if(element == 3) {
                     // element 3 drains life from the target
                     if(damage < 0) {
                        target.health += -damage;
                        if(target.health < 0) {
                           target.health = 0;
                        } else if(target.health > target.maxHealth) {
                           target.health = target.maxHealth;
                        }

                        App.showNumber(-damage, target.posX + target.offsetX >> 8, target.posY + target.offsetY >> 8, App.hitEffect, target.width, target.height >> 1);
                        if(this.takeDamage(-damage, false, 0)) {
                           element = 0;
                           break;
                        }
                     } else {
                        if(target.hit(this.posX, this.posY, damage, this.comboStep == 2, App.hitEffect)) {
                           this.flags |= 256;
                        }

                        App.showNumber(damage, this.posX >> 8, this.posY >> 8, 27, this.width, this.height >> 1);
                        int hp = App.getShortStat(2) + damage;
                        if(hp < 0) {
                           hp = 0;
                        } else if(hp > this.maxHp) {
                           hp = this.maxHp;
                        }

                        App.setShortStat(2, (short)hp);
                        App.flags |= 2;
                     }
                  } else if(damage < 0) {
                     App.showNumber(-damage, target.posX + target.offsetX >> 8, target.posY + target.offsetY >> 8, App.hitEffect, target.width, target.height >> 1);
                     target.health -= damage;
                     if(target.health < 0) {
                        target.health = 0;
                     } else if(target.health > target.maxHealth) {
                        target.health = target.maxHealth;
                     }
                  } else if(target.hit(this.posX, this.posY, damage, this.comboStep == 2, App.hitEffect)) {
                     this.flags |= 256;
                  }
               }
            }
         }

         if(element == 0 || (this.flags & 512) == 0) {
            break;
         }
      }

      int left = this.posX + this.bounds[4];
      int top = this.posY + this.bounds[5];
      int right = this.posX + this.bounds[6];
      int bottom = this.posY + this.bounds[7];
      int count = App.hitTiles(0, App.tileHits, left, top, right, bottom);
      if(count > 0) {
         for(int n = 0; n < count; n++) {
            int hit = App.tileHits[n];
            int tileType = hit & 255;
            // Each tileHits entry holds the cell index above the low byte and the tile type in it.
            // The new tileMap value keeps the low two bits clear, so the broken tile no longer
            // blocks.
            int cell = hit >> 8;
            int row = cell / App.mapInfo[1];
            int column = cell - row * App.mapInfo[1];
            App.tileMap[cell] = (byte)(tileType + 1 << 2);
            GameCore.setTile(App.layers[0], column, row, 11, 0);
            int tileX = column * App.mapInfo[6] + (App.mapInfo[6] >> 1) << 8;
            int tileY = row * App.mapInfo[7] + (App.mapInfo[7] >> 1) << 8;
            if(tileType != 13) {
               App.spawnEffect(tileX, tileY, 6, -1, -1, 0, -1);
            }

            App.spawnEffect(tileX, tileY, 8, -1, 1028, 0, 0);
         }
      }

      // 4352 is 4096 | 256: a swing started this call and it hit something. The second step uses
      // sound 1; the others use sound 2.
      if((this.flags & 4352) == 4352) {
         int sound;
         if(this.comboStep == 0) {
            sound = 2;
         } else if(this.comboStep == 1) {
            sound = 1;
         } else {
            sound = 2;
         }

         App.playSound(true, sound, true);
      }

      // Bit 4096 marks a swing started during this call only.
      this.flags &= -4097;
   }

   /**
    * HP is clamped to 0..maxHp, so a negative damage heals. The result is true whenever HP reaches
    * zero, whether a revive was spent or not.
    */
   public boolean takeDamage(int damage, boolean knockback, int effect) {
      int hp = App.getShortStat(2) - damage;
      if(hp < 0) {
         hp = 0;
      } else if(hp > this.maxHp) {
         hp = this.maxHp;
      }

      App.setShortStat(2, (short)hp);
      App.flags |= 2;
      App.showNumber(damage, this.posX >> 8, this.posY >> 8, effect, this.width, this.height >> 1);
      App.spawnEffect(this.posX, this.posY, 4, -1, 1027, this.baseAnim, -1);
      GameCanvas.updateDisplay();
      if(App.getShortStat(2) <= 0) {
         // With no revives left, flag bit 1 is set and message 116 is shown.
         if(App.stats[24] == 0) {
            this.flags |= 1;
            App.showMessage(116);
         } else {
            // spend a revive and restore full HP
            App.stats[24]--;
            App.setShortStat(2, (short)this.maxHp);
            App.flags |= 2;
            // Flag 64 makes tick() blink the player and count down 18 ticks, and checkCollisions()
            // skips contact damage meanwhile.
            this.flags |= 64;
            this.flags &= -2;
            this.timer = 18;
            this.action = 6;
            int effectIndex = App.spawnEffect(this.posX, this.posY, 6, 1, 1028, 0, -1);
            if(effectIndex != -1) {
               ((Enemy)App.sprites[effectIndex]).respawn();
            }
         }

         return true;
      }

      if(knockback) {
         this.flags |= 192;
         this.knockbackY = 0;
         this.knockbackX = 0;
         // Knockback of 3072 (12 px per tick) pushes opposite the facing: direction 0 moves up, so
         // it pushes down.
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
      byte element = App.stats[15];
      if(target.type == 25) {
         // Each barrier subType gives way only to one element. Subtype 9 is pushed by element 4
         // instead.
         if(target.subType == 9 && element == 4) {
            target.push(this.direction);
         } else if(target.subType == 11 && element == 2 || target.subType == 12 && element == 1 || target.subType == 10 && element == 3) {
            if(target.flagId != -1) {
               App.setMapFlag(target.flagId, 0, 1, 29);
            }

            target.deactivate(true, false);
         }
      } else if(target.type == 24 || target.type == 30) {
         // objectInfo has five bytes per subType: byte 3 is the needed item, byte 4 the opening
         // animation.
         int item = App.objectInfo[target.subType * 5 + 3] & 255;
         int openAnim = App.objectInfo[target.subType * 5 + 4] & 255;
         if(!App.hasItem(item, 0, 2, App.inventory)) {
            if(App.rollChance(12) == 0) {
               int drop = App.dropTable[155 + item] & 255;
               App.spawnEffect(target.posX, target.posY + 0, 12, drop, 1028, 0, -1);
            }
         } else if(openAnim != -1 && target.getCurrentIndex() != openAnim) {
            target.setAnimation(openAnim);
         }
      }

   }

   public int pickUp(Enemy item) {
      int statIndex = 0;
      if(item.kind == 6) {
         switch(item.itemKind & 255) {
         case 0:
            {
               // Heals half of maxHp, rounded down: maxHp 11 gives +5, capped at maxHp.
               int hp = App.getShortStat(2) + this.maxHp * 50 / 100;
               if(hp > this.maxHp) {
                  hp = this.maxHp;
               }

               App.setShortStat(2, (short)hp);
               App.flags |= 2;
               break;
            }
         case 1:
            if((App.stats[24] & 255) < 255) {
               App.stats[24]++;
            }
            break;
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
            {
               // Item kinds 2 to 6 map to itemValues 23 to 27; a value of 12 yields 120 gold.
               int gold = (App.itemValues[23 + ((item.itemKind & 255) - 2)] & 255) * 10;
               App.showNumber(gold, this.posX >> 8, this.posY >> 8, 18, this.width, this.height >> 1);
               App.setIntStat(20, App.getIntStat(20) + gold);
               break;
            }
         default:
            break;
         }
      } else {
         switch(item.subType) {
         case 1:
            break;
         case 2:
         case 3:
         case 4:
         case 5:
            App.addItem(item.subType);
            break;
         // Other subtypes only respawn the item and change no stats.
         default:
            item.respawn();
            return 0;
         }

         App.stats[4] += (byte)(item.subType != 1 ? 1 : 1);
         if(item.flagId != -1) {
            App.setMapFlag(item.flagId, 0, 1, 29);
         }

         // Each pickup raises one byte counter, capped at 255: subType 1 raises the revives in
         // stats[24], and 2 to 5 raise the element power bytes that attack() reads.
         switch(item.subType) {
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

         if((App.stats[statIndex] & 255) + 1 <= 255) {
            App.stats[statIndex] = (byte)((App.stats[statIndex] & 255) + 1);
         }

         App.onKill(item);
      }

      item.respawn();
      return 0;
   }

   public boolean checkCollisions() {
      int left = this.posX + this.bounds[0];
      int top = this.posY + this.bounds[1];
      int right = this.posX + this.bounds[2];
      int bottom = this.posY + this.bounds[3];
      byte previousAction = this.action;
      boolean hit = false;

      // Only the first overlapping damaging sprite hurts per tick. While flag 64 is set, pickups
      // are still collected.
      for(int slot = 0; slot < 14; ++slot) {
         Enemy other = (Enemy)App.sprites[2 + slot];
         if((other.flags & 16) != 0) {
            if((this.flags & 64) == 0 && (other.typeMask & 2) != 0) {
               if(other.posX + other.bounds[6] >= left && other.posY + other.bounds[7] >= top && other.posX + other.bounds[4] <= right && other.posY + other.bounds[5] <= bottom) {
                  this.takeDamage(other.contactDamage(this.defense), true, App.hitEffect);
                  hit = true;
                  break;
               }
            } else if((other.typeMask & 4) != 0 && other.posX + other.bounds[2] >= left && other.posY + other.bounds[3] >= top && other.posX + other.bounds[0] <= right && other.posY + other.bounds[1] <= bottom) {
               this.pickUp(other);
            }
         }
      }

      // True when a hit or a pickup changed the action; tick() then skips movement and attack for
      // this tick.
      if(this.action == previousAction && !hit) {
         return false;
      }

      return true;
   }

   public boolean checkTriggers(int left, int top, int right, int bottom) {
      if(App.findTrigger(left, top, right, bottom) != 0) {
         if(App.triggerItem != -1) {
            App.useItem(App.triggerItem);
         } else if(App.triggerMessage != -1 && (App.flags & 128) == 0 && ((App.triggerMessage & 65535) >> 0 & 4096) != 0) {
            App.messagePos = 0;
            App.messageId = ((App.triggerMessage & 65535) >> 0 & 4095) + 115;
         } else if(App.triggerType != -1 && App.triggerType == 1) {
            // trigger type 1 slowly restores HP while standing on it
            if((App.flags & 32768) == 0) {
               App.flags |= 163840;
            }

            int hp = App.getShortStat(2);
            if(hp < this.maxHp) {
               App.flags |= 65536;
               hp += 2;
               if(hp > this.maxHp) {
                  hp = this.maxHp;
               }

               App.setShortStat(2, (short)hp);
               App.flags |= 2;
            } else {
               App.flags &= -65537;
            }
         }

         return true;
      }

      App.flags &= -98305;
      return false;
   }

   public int tick() {
      if((this.flags & 2) != 0) {
         return 0;
      }

      // When the countdown ends, bits 64 and 128 clear and bit 1 is set.
      if((this.flags & 64) != 0) {
         this.toggleVisible();
         --this.timer;
         if(this.timer <= 0) {
            this.timer = 0;
            this.flags &= -193;
            this.flags |= 1;
         }
      }

      switch(this.action) {
      case 4:
         --this.timer;
         if(this.timer <= 0) {
            GameCanvas.fillValue = 5;
         }
         break;
      case 5:
         {
            this.direction = 1;
            int anim = App.animIds[12 + this.direction] & 255;
            if(this.getCurrentIndex() == anim && this.facingMask == 1 << this.direction) {
               break;
            }

            this.setFacing((byte)(1 << this.direction), App.animIds[0 + this.direction]);
            this.setAnimation(anim);
            break;
         }
      case 6:
         --this.timer;
         if(this.timer <= 0) {
            this.timer = 18;
            this.action = 0;
         }
         break;
      default:
         // Collisions come first so that a hit this tick cancels movement.
         if(this.checkCollisions()) {
            this.checkTriggers(this.posX + this.bounds[0], this.posY + this.bounds[1], this.posX + this.bounds[2], this.posY + this.bounds[3]);
            return 0;
         }

         // Movement is only read while key bit 1 is up and no attack is running. Horizontal keys
         // win the facing, but diagonal steps keep both deltas.
         if((App.keyState & 1) == 0 && (this.flags & 32) == 0) {
            int dir = -1;
            int deltaY = 0;
            int deltaX = 0;
            if((App.keyState & 4) != 0) {
               dir = 0;
               deltaY = -this.speedY;
            } else if((App.keyState & 8) != 0) {
               dir = 2;
               deltaY = this.speedY;
            }

            if((App.keyState & 16) != 0) {
               dir = 3;
               deltaX = -this.speedX;
            } else if((App.keyState & 32) != 0) {
               dir = 1;
               deltaX = this.speedX;
            }

            if(dir == -1) {
               this.action = 0;
               int anim = App.animIds[12 + this.direction] & 255;
               if(this.getCurrentIndex() != anim) {
                  this.speedY = 1280;
                  this.speedX = 1280;
                  this.runDelay = 8;
                  this.setAnimation(anim);
               }

               if((this.flags & 128) != 0) {
                  this.move(0, 0, this.direction, true);
               }
            } else {
               this.action = 1;
               // turning costs half a step
               if(this.facingMask != 1 << dir) {
                  deltaX >>= 1;
                  deltaY >>= 1;
               }

               this.move(deltaX, deltaY, dir, true);
            }

            this.checkTriggers(this.posX + this.bounds[0], this.posY + this.bounds[1], this.posX + this.bounds[2], this.posY + this.bounds[3]);
            break;
         }

         if(this.checkTriggers(this.posX + this.bounds[0], this.posY + this.bounds[1], this.posX + this.bounds[2], this.posY + this.bounds[3]) && App.triggerMessage != -1) {
            int messageId = ((App.triggerMessage & 65535) >> 0 & 4095) + 115;
            boolean known = App.hasSprite(messageId);
            // On a message trigger the attack key attacks only when the message sprite is known
            // and hasItem reports it in messageFlags; otherwise the press is consumed.
            if(!known || known && !App.hasItem(messageId - 115, 0, 1, App.messageFlags)) {
               return 0;
            }
         }

         this.attack();
         break;
      }

      return 0;
   }

   public boolean move(int dx, int dy, int dir, boolean blockedBySprites) {
      int oldLeft = this.posX + this.bounds[0];
      int oldRight = this.posX + this.bounds[2];
      // Knockback is added to this step and shrinks by 512 (2 px) per call until it is within
      // ±512. Only one axis decays per call, X first. It never reaches zero here; tick() stops it
      // by clearing flag 128.
      if((this.flags & 128) != 0) {
         dx += this.knockbackX;
         dy += this.knockbackY;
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

      int newX = this.posX + dx;
      int newY = this.posY + dy;
      // Positions are 8-bit fixed point: pixel * 256. The centre is clamped to the map size before
      // the box is tested.
      if(newX < 0) {
         newX = 0;
      } else if(newX > App.mapInfo[4] << 8) {
         newX = App.mapInfo[4] << 8;
      }

      if(newY < 0) {
         newY = 0;
      } else if(newY > App.mapInfo[5] << 8) {
         newY = App.mapInfo[5] << 8;
      }

      if((this.flags & 4) == 0) {
         byte anim = App.animIds[16 + dir];
         if(this.getCurrentIndex() != anim || this.facingMask != 1 << dir) {
            this.direction = dir;
            this.setFacing((byte)(1 << this.direction), App.animIds[0 + this.direction]);
            this.setAnimation(anim);
         }
      }

      int left = newX + this.bounds[0];
      int top = newY + this.bounds[1];
      int right = newX + this.bounds[2];
      int bottom = newY + this.bounds[3];
      if(blockedBySprites) {
         for(int slot = 0; slot < 14; ++slot) {
            Sprite other = (Enemy)App.sprites[2 + slot];
            if((other.status & 2) != 0 && (other.flags & 16) != 0 && (other.typeMask & 1) != 0 && other.posX + other.bounds[2] >= left && other.posY + other.bounds[3] >= top && other.posX + other.bounds[0] <= right && other.posY + other.bounds[1] <= bottom) {
               return false;
            }
         }
      }

      int columns = App.mapInfo[1];
      int rows = App.mapInfo[2];
      int tileWidth = App.mapInfo[6];
      int tileHeight = App.mapInfo[7];
      int minX = 0;
      int minY = 0;
      int maxX = columns * tileWidth << 8;
      int maxY = rows * tileHeight << 8;
      // The box is shifted back inside the tile area; maxX and maxY are exclusive, hence the +1.
      // The corner lookups below need it, because a box outside the map would index outside
      // tileMap.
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

      int tileLeft = (left >> 8) / tileWidth;
      int tileTop = (top >> 8) / tileHeight;
      int tileRight = (right >> 8) / tileWidth;
      int tileBottom = (bottom >> 8) / tileHeight;

      // bit mask of the four corners that stand on blocking tiles
      int blocked = 0;
      // Only the tile values 1 and 2 in the low two bits block. Tiles broken in attack() are
      // rewritten with these bits clear.
      int tile = App.tileMap[tileTop * columns + tileLeft] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 1;
      }

      tile = App.tileMap[tileTop * columns + tileRight] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 2;
      }

      tile = App.tileMap[tileBottom * columns + tileLeft] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 4;
      }

      tile = App.tileMap[tileBottom * columns + tileRight] & 3;
      if(tile == 1 || tile == 2) {
         blocked |= 8;
      }

      int pushY = 0;
      int pushX = 0;
      if(blocked != 0) {
         // Corner bits: 1 top-left, 2 top-right, 4 bottom-left, 8 bottom-right. A single blocked
         // corner slides the player along the tile edge; when the overlap is 12 pixels or less it
         // also nudges 4 pixels (1024) past the corner so the player rounds it.
         if(blocked == 8) {
            int edge = tileRight * tileWidth << 8;
            if(oldRight > edge) {
               int overlap = right - edge;
               pushY = bottom - (tileBottom * tileHeight - 1 << 8);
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
               int overlap = top - (tileBottom * tileHeight << 8);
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
               int overlap = (tileTop * tileHeight + tileHeight - 1 << 8) - bottom;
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
            // Only the diagonal pairs 6 and 9 and all four corners (15) reach here; they reject
            // the move and leave the position unchanged.
            if(blocked != 7) {
               return false;
            }

            pushY = top - (tileTop * tileHeight + tileHeight << 8);
            pushX = left - (tileLeft * tileWidth + tileWidth << 8);
         }
      }

      // The push values are overlaps past the tile edge, so subtracting them puts the box back
      // against the edge. Only a successful move counts down runDelay.
      this.posX = newX - pushX;
      this.posY = newY - pushY;
      App.scrollTo(0, this.posX >> 8, (this.posY >> 8) - 48, false, true);
      App.updateView();
      // After 8 accepted moves the speed goes from 1280 (5 px) to 1792 (7 px) per tick and the
      // action becomes 2; standing still in tick() resets this.
      --this.runDelay;
      if(this.runDelay <= 0) {
         this.runDelay = 0;
         this.action = 2;
         this.speedY = 1792;
         this.speedX = 1792;
      }

      return true;
   }

   public void render(Graphics graphics) {
      // blink while standing on a healing tile
      if((App.flags & 65536) == 0 || (App.flags & 65536) != 0 && (GameCanvas.tickCounter & 1) != 0) {
         super.render(graphics);
      }

   }

   /**
    * The weapon effect is drawn while flag 512 or 2048 is set; both clear when its animation ends.
    */
   public void paintSprite(Graphics graphics) {
      if((this.flags & 2560) != 0) {
         this.weaponSprite.paintAt(graphics, this.screenX >> 8, (this.screenY >> 8) + ((this.flags & 2048) == 0?0:0));
         this.weaponSprite.advanceFrame();
         if(Sprite.isAnimationDone(this.weaponSprite)) {
            this.flags &= -2561;
         }
      }

   }
}
