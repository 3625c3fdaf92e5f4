/*
 * Runs one enemy or effect actor inside a shared actor slot, with positions kept in 1/256 pixel
 * units (world value >> 8 gives pixels). setQuad or assignSprite loads the stats row picked by
 * kind and typeIndex from the Game byte tables, then startAction chooses a starting AI state. Each
 * frame updateAi drives a state machine on `state`: it moves with stepOffset, moveToward or grid
 * steps steered by chooseDirection, and starts attacks through chooseAttack, fireShots and
 * spawnCopies. takeDamage sends the actor to recoil, a death sequence or deactivate. setMode turns
 * the same object into a timed effect or homing projectile, and render draws it with an optional
 * marker.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends Sprite {
    public int dirOffset;      // animTable base for direction sets
    /**
     * Read from byte 0 of the enemyInfo or enemyData row and used as a row number into the
     * five-byte enemySpawn rows; setMode sets it to -1.
     */
    public int typeId;

    public int typeIndex;   // row in enemyData (kinds 1 and 2) or enemyInfo (kind 3)
    public int flags;       // behaviour flag bits
    public int variant;     // index into typeIds[]
    public int animBase;    // base index into animTable
    public int deathTimer;   // frame counter for hit blink and death animation
    public int facing;       // direction: 0=up,1=right,2=down,3=left
    public int moveX, moveY;     // per-step offsets, or target position when homing
    public int flagId;
    public int subType;       // effect variant for mode 6
    public int stepCount;           // steps remaining
    public int maxHealth;   // full HP
    /**
     * In state 9 the timer value below which visibility toggles; in state 13 the frame count at
     * which the death sequence ends.
     */
    public int timeout;
    public int thinkTimer;   // frames until the next attack is allowed
    /**
     * Distance left in the current grid step for state 2, in 1/256 pixels. chooseDirection sets it
     * to one tile height and updateAi subtracts speedX each frame.
     */
    public int moveBudget;
    /**
     * Draw order value, either Game.getLayer of the pixel row or a fixed value given to setMode.
     */
    public int drawLayer;
    public int range;        // packed homing speed (low byte) and damage (next byte)

    public Enemy(int slot) {
        // slot holds the slot number passed to Game.initSprite.
        this.slot = slot;
    }

    /**
     * quadData holds x, y, kind and typeIndex in entries 0 to 3. Kind 3 reads a five-byte
     * enemyInfo row and kinds 1 and 2 read a sixteen-byte enemyData row; for any other kind
     * typeId, dirOffset and maxHealth keep their previous values.
     */
    public void setQuad(int[] quadData) {
        flagId = -1;
        variant = -1;
        kind = (byte) quadData[2];
        typeIndex = quadData[3];
        // 17 sets bits 0x10 and 0x01; 0x10 is the active bit that updateAi and render test before
        // doing anything.
        actorFlags = 17;
        flags = 0;
        // Kind 1 AI lowers thinkTimer once per updateAi call and attacks only at 0, so a new enemy
        // waits 72 frames before its first attack.
        thinkTimer = 72;
        if (kind == 3) {
            typeId = Game.enemyInfo[typeIndex * 5 + 0] & 0xff;
            flags = Game.objectFlags[typeIndex];
            setMaskBits(this, 31, Game.enemyInfo[typeIndex * 5 + 2] & 0xff);
            dirOffset = 0;
        } else if (kind == 1 || kind == 2) {
            typeId = Game.enemyData[typeIndex * 16 + 0] & 0xff;
            flags = Game.enemyStats[typeIndex * 3 + 2];
            setMaskBits(this, 31, Game.enemyData[typeIndex * 16 + 11] & 0xff);
            if (kind == 2) {
                // A maxHealth of -1 makes takeDamage return false at once, so kind 2 cannot be
                // hurt.
                maxHealth = -1;
                animBase = -1;
            } else {
                // Five HP per point of byte 6; a byte of 4 gives 20 HP. computeDamage passes the
                // same byte to rollDamage.
                maxHealth = 5 * (Game.enemyData[typeIndex * 16 + 6] & 0xff);
                // animTable groups hold four entries, one per direction, so the base is four times
                // the enemySpawn value; updateAnimation adds 0, 4, 8, 12 or 16 to pick a state
                // group.
                animBase = 4 * (Game.enemySpawn[typeId * 5 + 3] & 0xff);
            }
            actorFlags &= ~4;
            // animTable[dirOffset + direction] gives the mirror value that setFacing and
            // updateAnimation pass for each direction.
            dirOffset = (Game.enemyData[typeIndex * 16 + 12] & 0xff) * 4;
        }
        // health holds the current HP and starts full.
        health = maxHealth;
        worldX = quadData[0];
        worldY = quadData[1];
        // Both facing fields start at 2, pointing down.
        facing = 2;
        direction = 2;
        // Flag bits 0x800 and 0x1000 are copied into stateFlags; setMode later clears 0x10000
        // again.
        if ((flags & 0x800) != 0) {
            stateFlags |= 0x10000;
        }
        if ((flags & 0x1000) != 0) {
            stateFlags |= 0xc0000;
        }
    }


    /** Reset to idle state. */
    public void resetFrame() {
        // setIdle runs first so the actor is already inactive when resetSprite runs.
        setIdle();
        resetSprite();
    }

    public void setIdle() {
        // Clearing 0x10 makes updateAi return 0 and render draw nothing until setQuad or setMode
        // sets it again.
        actorFlags &= ~0x10;
        state = 0;
        setMaskBits(this, 31, 0);
    }

    /**
     * Removes the actor from play: isKill turns it into the mode 7 death effect in place,
     * otherwise it goes idle; spawnFx adds an extra effect.
     */
    public void deactivate(boolean isKill, boolean spawnFx) {
        // Captured before setMode or setIdle run, because setMode resets actorFlags to 17; the
        // 0x400 test at the end must see the value from before the kill.
        int flags = this.actorFlags;
        // Actors with bit 0x400 stay registered with Game and also get no extra effect below.
        if ((flags & 0x400) == 0) Game.removeSprite(this);
        // Mask bit 0x10 marks an enemy that holds a tile flag, so the flag at its snapped tile
        // centre is cleared to 0.
        if ((this.maskBits & 0x10) != 0)
            Game.setTileFlag(0, snapX(worldX), snapY(worldY), (byte) 0);
        if (isKill)
            setMode(7, this.worldX, this.worldY, 1028, -1, 0);
        else setIdle();
        if (spawnFx && (flags & 0x400) == 0)
            Game.spawnFx(this.worldX, this.worldY, 6, -1, -1, 0, -1);
    }

    /**
     * Puts the actor back into its default behaviour after spawning, a hit, an attack or a
     * finished walk; timer and state restart at 0 and the knockback bit 0x20 is cleared.
     */
    public void startAction() {
        this.timer = 0;
        int hitType = this.kind;
        this.state = 0;
        this.actorFlags &= ~0x20;

        // Kinds 2 and 3 stay in state 0 and only play enemySpawn byte 4 as their animation; a byte
        // of -1 skips the animation and the tile flag.
        if (hitType == 3 || hitType == 2) {
            byte endAnim = Game.enemySpawn[this.typeId * 5 + 4];
            if (endAnim != -1) {
                // Sets the tile flag to 1 at the snapped position, the flag that deactivate
                // clears.
                if ((this.maskBits & 0x10) != 0)
                    Game.setTileFlag(0, snapX(worldX), snapY(worldY), (byte) 1);
                this.actorFlags &= ~4;

                // The facing mask is the direction as one bit (direction 2 gives 4), and the
                // mirror value comes from the direction table at dirOffset.
                this.setFacing((byte) (1 << direction), Game.animTable[this.dirOffset + this.direction]);
                this.playAnimation(endAnim & 0xFF);
            }
        } else if (hitType == 1) {
            // Flag bit 4 picks grid movement (state 2); without it the enemy is a walker in state
            // 1.
            boolean hasIdleAnim = (this.flags & 4) != 0;

            if (!hasIdleAnim) {
// Walker — immediately set random move direction and speed
                this.state = 1;
                this.timer = Game.randRange(8, 16); // walk timer: 8–16 steps before new direction
                // In state 2 stepCount counts the tiles left before a non-chasing grid mover
                // switches back to walking.
                this.stepCount = Game.randRange(2, 12);
            } else {
// Grid mover — snap position and enter "ready" state
                this.worldX = snapX(worldX);
                // Grid movement assumes the actor starts on a tile centre, since moveBudget counts
                // exactly one tile per step.
                this.worldY = snapY(worldY);
                this.state = 2;

// Movement speed from enemyData[typeIndex*16 + 4], in 1/256 pixel steps
                int speedRaw = (Game.enemyData[this.typeIndex * 16 + 4] & 0xFF) - 1 << 8;
                this.speedX = speedRaw;
                this.speedY = speedRaw;

// Enemies that noticed the player move faster
                if ((this.actorFlags & 0x40) != 0) {
                    this.speedX += 256;
                    this.speedY += 256;
                }

                int u = GameCore.nextRandom() & 255;
// Pick one of the four direction orders from u
                this.chooseDirection((u % 4) * 4, u, this.facing);
            }
            updateAnimation();
        }
        // Screen position is refreshed at once so the first draw after a state change is not at a
        // stale place.
        this.posX = Game.toScreenX(0, this.worldX);
        this.posY = Game.toScreenY(0, this.worldY);
    }

    /**
     * Returns the centre of the tile holding x. Addition binds before the shift, so with 16 pixel
     * tiles and x = 37 << 8: 37 / 16 = 2, 2 * 16 + 8 = 40, result 40 << 8.
     */
    public int snapX(int x) {
        int tileW = Game.mapDims[6];
        int tileX = x >> 8;
        return (tileX / tileW) * tileW + (tileW >> 1) << 8;
    }

    /**
     * Same centring as snapX but along Y with the tile height in mapDims[7].
     */
    public int snapY(int y) {
        int tileH = Game.mapDims[7];
        int tileY = y >> 8;
        return (tileY / tileH) * tileH + (tileH >> 1) << 8;
    }

    /**
     * Reuses the slot as an effect or projectile. Mode picks image and data sets, the AI state and
     * the start animation; arg5 and arg6 mean different things per mode, and drawLayer -1 asks for
     * a layer from the Y position.
     */
    public void setMode(int mode, int xv, int yv, int drawLayer, int arg5, int arg6) {
        int imageIndex = -1;
        int animIndex = 0;
        int dataSet = 0;
        int imageSet = 0;
        int startFrame = -1;
        int mirror = 0;
        int maskValue = 0;
        this.worldX = xv;
        this.worldY = yv;
        // Wiping typeId, actorFlags and flags keeps enemy behaviour bits from leaking into the
        // effect; actorFlags 17 keeps it active.
        this.typeId = -1;
        this.actorFlags = 17;
        this.flags = 0;

        switch (mode) {
            case 4:
                imageIndex = arg5;
                imageSet = 2;
                dataSet = 2;
                // arg6 is the mirror value passed to setFacing below.
                mirror = arg6;
                startFrame = -1;
                animIndex = 6;
                this.state = 7;
                break;
            case 6:
                this.subType = arg5;
                imageIndex = 4;
                imageSet = 1;
                dataSet = 1;
                this.state = 9;
                // The effect starts at a frame read from attackData at 16 + subType and is then
                // held there by bit 0x4.
                startFrame = Game.attackData[16 + (this.subType & 0xff)] & 0xff;
                maskValue = 4;
                // In state 9, timer counts down to 0. Visibility toggles only in the last 54 of
                // 162 frames; mode 12 (18 and 19) toggles throughout.
                this.timer = 162;
                this.timeout = 54;
                break;
            case 7:
                imageIndex = arg5;
                imageSet = 2;
                dataSet = 2;
                this.state = 8;
                startFrame = -1;
                animIndex = 10;
                break;
            case 9:
                imageIndex = 4;
                imageSet = 1;
                dataSet = 1;
                this.state = 11;
                startFrame = -1;
                animIndex = 8;
                break;
            case 10:
            case 11:
                imageSet = 5;
                dataSet = 5;
                this.state = 14;
                // arg5 packs the animation group in its low byte and the range value in the bits
                // above. Example arg5 = 0x0302 gives range 3 and animBase 92 + 2 * 4 = 100.
                this.range = arg5 >> 8;
                this.animBase = 92 + (arg5 & 255) * 4;
                this.dirOffset = 8;
                // Bit 0x1000 makes setMode call updateAnimation below; state 14 uses group 0 of
                // animBase.
                this.actorFlags |= 0x1000;
                if (mode == 11) {
                    // Mode 11 aims at where the player stands now and does not follow later
                    // movement.
                    this.moveX = Game.player.worldX;
                    this.moveY = Game.player.worldY;
                } else {
                    // Mode 10 decodes arg6 as two signed 16 bit offsets, each scaled by 192
                    // pixels. arg6 = (1 << 16) | 0xFFFF aims 192 pixels right and 192 pixels up.
                    int targetBiasX = (short) (arg6 >> 16) * 192;
                    int targetBiasY = (short) (arg6 & 0xFFFF);
                    this.moveX = this.worldX + (targetBiasX << 8);
                    this.moveY = this.worldY + (targetBiasY * 192 << 8);
                }
                this.facing = directionTo(this.moveX, this.moveY);
                maskValue = 2;
                break;
            case 12:
                imageIndex = 4;
                imageSet = 1;
                dataSet = 1;
                this.state = 9;
                startFrame = -1;
                animIndex = arg5;
                // With timeout one above the timer, the state 9 check toggles visibility on every
                // frame for 18 frames.
                this.timer = 18;
                this.timeout = this.timer + 1;
                break;
            default:
                // Any other mode, such as 1, shows image 1 from set 3 in state 8 until its
                // animation ends.
                imageIndex = 1;
                imageSet = 3;
                dataSet = 3;
                this.state = 8;
                startFrame = -1;
                break;
        }

        // Modes 10 and 11 leave imageIndex at -1, so no frameData entry is passed.
        Game.initSprite(this.slot, imageSet, dataSet, imageIndex != -1 ? Game.frameData[imageIndex] : null, null, mode);
        this.posX = Game.toScreenX(0, this.worldX);
        this.posY = Game.toScreenY(0, this.worldY);
        this.stateFlags &= ~0x10000;
        setMaskBits(this, 31, maskValue);
        this.resetState(-65536);
        if ((this.actorFlags & 0x1000) != 0) {
            this.updateAnimation();
        } else {
            this.setFacing((byte) 0, (byte) mirror);
            this.actorFlags &= ~4;
            this.playAnimation(animIndex);
            // A fixed start frame is seeked and bit 0x4 is set on top of the animation just
            // started.
            if (startFrame != -1) {
                this.seekFrame(startFrame);
                this.actorFlags |= 4;
            }

        }
        if (drawLayer == -1) {
            this.drawLayer = Game.getLayer(0, this.worldY >> 8);
        } else {
            this.drawLayer = drawLayer;
        }
    }

    /**
     * Passes the values through the shared Game.argBuf into setQuad, then finds this type's
     * animation set and starts it.
     */
    public void assignSprite(int px, int py, int hitType, int typeIdx) {
        Game.argBuf[0] = px;
        Game.argBuf[1] = py;
        Game.argBuf[2] = hitType;
        Game.argBuf[3] = typeIdx;

        this.setQuad(Game.argBuf);

        // Kind 3 rows in Game.frames begin 28 entries after the enemyData rows; render uses the
        // same offset for kind 3 type 14.
        int frameBaseOffset;   // row offset into frames[] (0 = enemyData path, 28 = enemyInfo path)
        int animSetIdx;        // value looked up in typeIds[]

        if (this.kind == 1 || this.kind == 2) {
            byte enemyClass = Game.enemyData[typeIdx * 16 + 0];  // enemyData[typeIdx*16 + 0]
            animSetIdx = enemyClass & 0xFF;
            frameBaseOffset = 0;               // use frames[typeIdx + 0]
        } else {
            byte spawnVariant = Game.enemyInfo[typeIdx * 5 + 0];  // enemyInfo[typeIdx*5 + 0]
            animSetIdx = spawnVariant & 0xFF;
            frameBaseOffset = 28;               // use frames[typeIdx + 28]
        }

        // Linear search of typeIds; slot i selects image set 8 + i and data set 6 + i, and variant
        // records i for render. With no match, initSprite and startAction never run and variant
        // stays -1 from setQuad.
        for (int i = 0; i < Game.typeIds.length; i++) {
            if (Game.typeIds[i] == animSetIdx) {
                Game.initSprite(this.slot, 8 + i, 6 + i, Game.frames[this.typeIndex + frameBaseOffset], null, this.kind);
                this.variant = i;
                this.startAction();
                break;
            }
        }
    }

    /**
     * Returns false only for actors with maxHealth -1; otherwise true, even while bit 0x800 is set
     * and the hit is ignored. Shows the hit effect and number, lowers health, then handles death,
     * recoil and knockback.
     */
    public boolean takeDamage(int fromX, int fromY, int damage, boolean knockback, int effect) {

        if (this.maxHealth == -1) { return false; }
        if ((this.actorFlags & 0x800) != 0) { return true; }

        // The hit point is the sprite's accum offset in pixels turned into world units, mirrored
        // on X when mirror bit 2 is set.
        int hitX = this.accumX << 8;
        int hitY = this.accumY << 8;
        if ((this.mirrorFlags & 2) != 0) {
            hitX = -hitX;
        }

        Game.spawnFx(this.worldX + hitX, this.worldY + hitY, 4, -1, 1027, this.mirrorFlags, -1);

        Game.showNumber(damage, this.worldX + hitX >> 8, this.worldY + hitY >> 8, effect, this.partWidth >> 1, this.partHeight >> 1);

        // Health is clamped to 0 to maxHealth, so a negative damage value heals but never above
        // full.
        this.health -= damage;
        if (this.health < 0) {
            this.health = 0;
        } else if (this.health > this.maxHealth) {
            this.health = this.maxHealth;
        }

        if (this.health <= 0) {
// Award experience
            Game.player.addExp(this.maxHealth * 3);

            // 262146 is 0x40002; either bit selects the long death sequence in state 13 instead of
            // an instant kill.
            if ((this.flags & 262146) != 0) {

                // Game flag 512 stays set until state 13 finishes and clears it.
                Game.gameFlags |= 512;
// Boss defeat: remove the other active enemies
                if ((this.flags & 2) != 0) {
                    // Scans actor slots 2 to 15 and kills every other active enemy of kind 1, 10
                    // or 11; each is cast to Enemy, so these slots must hold Enemy objects.
                    for (int i = 0; i < 14; ++i) {
                        Enemy actor = (Enemy) Game.actors[2 + i];
                        if (actor == this || (actor.actorFlags & 16) == 0) {
                            continue;
                        }
                        if (actor.kind != 1 && actor.kind != 10 && actor.kind != 11) {
                            continue;
                        }
                        // setOwner is called with null before each kill, so these kills do not
                        // pass an owner the way the normal death path does.
                        Game.setOwner(-1, null);
                        actor.deactivate(true, false);
                    }
                }

                // Player bit 0x2 is set here and cleared when state 13 ends; the same bit makes
                // updateAi skip an actor.
                Game.player.actorFlags |= 2;
                this.setMaskBits(this, 31, 0);
                this.state = 13;
                this.deathTimer = 0;
                this.timer = 0;
                this.timeout = 36;
                // 2052 is 0x804; bit 0x800 makes later takeDamage calls return early, so the dying
                // enemy takes no more hits.
                this.actorFlags |= 2052;
                // Death lasts timeout = 36 frames; state 13 counts deathTimer up to it.
                Game.playSfx(11, false);

            } else {
                Game.setOwner(-1, this);
                // A normal death becomes the mode 7 effect and spawns an extra effect through
                // deactivate.
                this.deactivate(true, true);
            }
        } else {

// Hit recoil: check if frame table has a "hit anim" entry at direction+8
            byte hitAnim = Game.animTable[this.animBase + 8 + this.direction];

            if (hitAnim != -1) {
                this.state = 3;
                this.updateAnimation();
            }

// Blink: set 0x800, reset death timer
            this.actorFlags |= 0x800;
            // updateAi clears 0x800 once deathTimer passes 1, so a hit guards against further
            // damage for about two frames.
            this.deathTimer = 0;

// Knockback: flag bit 3 (8), and not already knocked back (bit 5)
            if (knockback && (this.flags & 8) != 0
                    && (this.actorFlags & 0x20) == 0) {

                this.actorFlags |= 0x20;               // KNOCKBACK

                moveY = 0;
                moveX = 0;
                // Knockback pushes in the player's facing direction with a 15 pixel first step
                // (3840); stepOffset shrinks it each frame.
                if (Game.player.direction == 0) {
                    moveY = -3840;
                } else if (Game.player.direction == 2) {
                    moveY = 3840;
                } else if (Game.player.direction == 3) {
                    moveX = -3840;
                } else if (Game.player.direction == 1) {
                    moveX = 3840;
                }
            }
        }

        return true;
    }


    /**
     * Starts a one tile jump in the given direction (0 up, 1 right, 2 down, 3 left). Returns false
     * if a jump is already running or the target point is blocked; any other direction value gives
     * a zero move.
     */
    public boolean tryLeap(int chosenDirection) {
// Already leaping, can't leap again
        if (state == 12) {
            return false;
        }

        moveY = 0;
        moveX = 0;
        if (chosenDirection == 0) {
            moveY = -(Game.mapDims[7] << 8);
        } else if (chosenDirection == 2) {
            moveY = Game.mapDims[7] << 8;
        } else if (chosenDirection == 3) {
            moveX = -(Game.mapDims[6] << 8);
        } else if (chosenDirection == 1) {
            moveX = Game.mapDims[6] << 8;
        }
// Check if target cell is free
        if (Game.isBlocked(0, worldX + moveX, worldY + moveY) != 0) {
            return false;
        }

// Snap to current tile, clear old tile, mark new tile as occupied
        int currentTileX = snapX(this.worldX);
        int currentTileY = snapY(this.worldY);
        // Tile flags move before the jump starts, so the target tile is held as occupied while the
        // actor travels.
        Game.setTileFlag(0, currentTileX, currentTileY, (byte) 0);
        Game.setTileFlag(0, currentTileX + moveX, currentTileY + moveY, (byte) 1);

        state = 12;
        stepCount = 4;

        // The leap covers one tile in four equal steps (state 12 adds moveX and moveY four times).
        // A 16 px tile gives 4096 >> 2 = 1024, or 4 px per step.
        moveX >>= 2;
        moveY >>= 2;
        return true;
    }

// Charging move: accelerates every frame while heading to its target
    public void startCharge() {
        // The charge clears all mask bits, as setIdle does.
        setMaskBits(this, 31, 0);
// Start at minimum charge speed (12 px/frame)
        speedX = 3072;
        state = 10;
    }

    /**
     * Per-frame update; every path returns 0. States 3 to 14 are handled in the switch, and most
     * of them return at once; states 0, 1 and 2 and finished recoil or attacks fall through to the
     * kind 1 chase logic.
     */
    public int updateAi() {
        int moved = 0;
        boolean acted = false;
        int rnd = GameCore.nextRandom() & 255;
        // Inactive actors (no 0x10) and actors with bit 0x2 do nothing this frame.
        if ((this.actorFlags & 0x10) == 0 || (this.actorFlags & 2) != 0)
            return 0;
        // State 13 uses deathTimer as its own frame counter, so blink handling is skipped there.
        if ((this.actorFlags & 0x800) != 0 && this.state != 13) {
            ++this.deathTimer;
            if (this.deathTimer > 1) {
                this.actorFlags &= ~0x800;
            }
        }
        // While bit 0x20 is set, one knockback step runs each frame; when stepOffset reports done
        // the actor snaps back to a tile centre so grid movement stays aligned.
        if ((this.actorFlags & 0x20) != 0) {
            moved = this.stepOffset() ? 1 : 0;
            if (moved != 0) {
                this.actorFlags &= ~0x20;
                this.worldX = this.snapX(this.worldX);
                this.worldY = this.snapY(this.worldY);
            }
        }
        int dir = 0;
        int dirStep = 0;
        switch (this.state) {
            case 3:
            case 4: {
                // Recoil (3) and melee (4) wait for their animation, then return to normal
                // behaviour.
                if (Sprite.isAnimationDone(this)) {
                    this.startAction();
                }
                break;
            }
            case 5:
            case 6: {
                if (Sprite.isAnimationDone(this)) {
                    this.startAction();
                    break;
                }
                // chooseAttack maps attack code 3 to state 5 and code 2 to state 6; the action
                // fires once the animation is at its end and the next call after it is done
                // restarts.
                if (!Sprite.isAtEnd(this)) break;
                if (this.state == 5) {
                    this.fireShots(rnd);
                    break;
                }
                this.spawnCopies(rnd);
                break;
            }
            case 7:
            case 8:
            case 11: {
                // Effect states end by going idle when their animation finishes.
                if (Sprite.isAnimationDone(this)) {
                    this.setIdle();
                }
                return 0;
            }
            case 9: {
                --this.timer;
                // Counts down from the value setMode set; visibility toggles each frame once timer
                // falls below timeout.
                if (this.timer < this.timeout) {
                    this.toggleVisible();
                }
                if (this.timer <= 0) {
                    this.setIdle();
                }
                return 0;
            }
            // CHARGE2D (incremental speed)
            case 10: {
                this.speedX += 1024;
                if (this.moveToward(0, 0, this.speedX)) {
                    this.setIdle();
                }
                this.drawLayer = 1028;
                return 0;
            }
            case 12: {
                // Four equal steps set by tryLeap; the state returns to 0 when stepCount runs out.
                this.worldX += this.moveX;
                this.worldY += this.moveY;
                --this.stepCount;
                if (this.stepCount <= 0) {
                    this.stepCount = 0;
                    this.state = 0;
                }
                this.drawLayer = Game.getLayer(0, this.worldY >> 8);
                return 0;
            }
            case 13: {
                ++this.deathTimer;
                if (this.deathTimer >= this.timeout) {
                    Game.setOwner(-1, this);
                    this.deactivate(false, false);
                    // -513 and -3 are ~512 and ~2, undoing the flags takeDamage set when the long
                    // death began.
                    Game.gameFlags &= -513;
                    Game.player.actorFlags &= -3;
                    return 0;
                }
                // Each frame an effect spawns at a random point in the part box centred on the
                // accum offset; with partWidth 24 the X offset is accumX + randRange(0, 24) - 12.
                int cx = this.accumX + Game.randRange(0, this.partWidth) - (this.partWidth >> 1);
                int cy = this.accumY + Game.randRange(0, this.partHeight) - (this.partHeight >> 1);
                Game.spawnFx(this.worldX + (cx << 8), this.worldY + (cy << 8), 8, -1, 1028, 0, 0);
                return 0;
            }
            case 14: {
                // The low byte of range is the speed in pixels per frame, shifted into 1/256 units
                // for moveToward.
                if (this.moveToward(this.moveX, this.moveY, (this.range & 255) << 8)) {
                    this.setIdle();
                }
                return 0;
            }
        }
        if (this.kind == 1) {
            // -769 is ~0x300: the in-range bit 0x100 and the may-attack bit 0x200 are worked out
            // again every frame.
            this.actorFlags &= -769;
            int xDiff = Math.abs((this.worldX >> 8) - (Game.player.worldX >> 8));
            int yDiff = Math.abs((this.worldY >> 8) - (Game.player.worldY >> 8));
            // Squared pixel distance avoids a square root; dx 30 and dy 40 give 2500, inside a
            // range byte of 64 (4096) but outside 48 (2304).
            int distSq = xDiff * xDiff + yDiff * yDiff;
            int keepRange = Game.enemyData[this.typeIndex * 16 + 2] & 255;
            if (distSq < keepRange * keepRange) {
                this.actorFlags |= 0x100;
                // Flag 1024 replaces the radius test with a box overlap between the player's
                // quadBuffer entries 0 to 3 and this actor's entries 8 to 11.
                if ((this.flags & 1024) != 0) {
                    if (Game.player.worldX + Game.player.quadBuffer[2] >= this.worldX + this.quadBuffer[8] && Game.player.worldY + Game.player.quadBuffer[3] >= this.worldY + this.quadBuffer[9] && Game.player.worldX + Game.player.quadBuffer[0] <= this.worldX + this.quadBuffer[10] && Game.player.worldY + Game.player.quadBuffer[1] <= this.worldY + this.quadBuffer[11]) {
                        this.actorFlags |= 512;
                    }
                } else {
                    int attackRange = Game.enemyData[this.typeIndex * 16 + 3] & 255;
                    if (distSq < attackRange * attackRange) {
                        this.actorFlags |= 512;
                    }
                }
            }
            // Bit 0x40 marks the chase; once set it stays until setQuad or setMode rewrite
            // actorFlags, and updateAnimation then faces the player.
            if ((this.actorFlags & 0x100) != 0 && (this.actorFlags & 0x40) == 0) {
                this.actorFlags |= 0x40;
                this.updateAnimation();
            }
            // The cooldown stops at 0; chooseAttack, fireShots and spawnCopies raise it again.
            if (--this.thinkTimer < 0) {
                this.thinkTimer = 0;
            }
            // A walker only waits out its timer, then startAction picks again; it can attack while
            // waiting.
            if (this.state == 1) {
                --this.timer;
                if (this.timer <= 0) {
                    this.startAction();
                } else if (this.thinkTimer == 0 && (this.actorFlags & 512) != 0) {
                    acted = this.chooseAttack(rnd);
                }
            } else if (this.state == 2 && (this.actorFlags & 0x20) == 0) {
                int chargeDirY = 0;
                int chargeDirX = 0;
                if ((this.facingMask & 1) != 0) {
                    chargeDirY = -this.speedY;
                } else if ((this.facingMask & 4) != 0) {
                    chargeDirY = this.speedY;
                }
                if ((this.facingMask & 8) != 0) {
                    chargeDirX = -this.speedX;
                } else if ((this.facingMask & 2) != 0) {
                    chargeDirX = this.speedX;
                }
                // speedX is used as the budget cost for both axes, since startAction sets speedX
                // and speedY equal. With a 16 pixel tile (budget 4096) and speed 512 the enemy
                // moves eight frames of 2 pixels, then snaps on the ninth.
                this.moveBudget -= this.speedX;
                if (this.moveBudget >= 0) {
                    this.worldX += chargeDirX;
                    this.worldY += chargeDirY;
                    // Position is clamped to the map size in pixels held in mapDims[4] and
                    // mapDims[5].
                    if (this.worldX < 0) {
                        this.worldX = 0;
                    } else if (this.worldX > Game.mapDims[4] << 8) {
                        this.worldX = Game.mapDims[4] << 8;
                    }
                    if (this.worldY < 0) {
                        this.worldY = 0;
                    } else if (this.worldY > Game.mapDims[5] << 8) {
                        this.worldY = Game.mapDims[5] << 8;
                    }
                } else {
                    // At the end of each tile the enemy snaps to the centre, may attack, and
                    // otherwise picks its next direction.
                    this.worldX = this.snapX(this.worldX);
                    this.worldY = this.snapY(this.worldY);
                    this.moveBudget = 0;
                    if (this.thinkTimer == 0 && (this.actorFlags & 512) != 0 && this.chooseAttack(rnd)) {
                        acted = true;
                    }
                    // A non-chasing grid mover returns to walking after stepCount tiles, with new
                    // step and timer counts.
                    if (!acted && (this.actorFlags & 0x40) == 0 && --this.stepCount <= 0) {
                        this.stepCount = Game.randRange(2, 12);
                        this.timer = Game.randRange(8, 16);
                        this.state = 1;
                    }
                    // A started attack leaves state 4, 5 or 6, so direction choice runs only if
                    // the enemy is still moving.
                    if (this.state == 2) {
                        this.chooseDirection(this.facing * 4, rnd, this.facing);
                    }
                }
                this.updateAnimation();
            }
        }
        this.drawLayer = Game.getLayer(0, this.worldY >> 8);
        return 0;
    }

// Picks one of the attacks allowed by the flags and starts it.
// Returns true if an attack was started.
    public boolean chooseAttack(int rnd) {
        boolean started = false;
        int attackCount = 0;
        int absBitPos = 0;
        int allowedTypes = 0;
        boolean canSpawn = Game.canSpawn();
        // Spawn attacks need flag bits 0x30, fewer than three active and Game.canSpawn.
        if ((this.flags & 0x30) != 0 && Game.countActive() < 3 && canSpawn) {
            allowedTypes |= 2 << absBitPos;
            absBitPos += 8;
            ++attackCount;
        }
        // Shot attacks need bits 0x1c0, no kind 10 or 11 projectile already alive, and
        // Game.canSpawn.
        if ((this.flags & 0x1c0) != 0 && Game.countKind(10) == 0 && Game.countKind(11) == 0
                && canSpawn) {
            allowedTypes |= 3 << absBitPos;
            absBitPos += 8;
            ++attackCount;
        }
        if ((this.flags & 0x200) != 0) {
            allowedTypes |= 1 << absBitPos;
            ++attackCount;
        }
        if (attackCount > 0) {
            int w = rnd % attackCount;
            int attackMask = allowedTypes >> (w << 3);
            switch (attackMask & 255) {
                case 1: {
                    // Each attack starts only if the type has an animation for it in the current
                    // facing: group 12 for melee, group 16 for shots and spawns.
                    if (Game.animTable[this.animBase + 12 + this.facing] != -1) {
                        this.state = 4;
                        started = true;
                    }
                    break;
                }
                case 2: {
                    if (Game.animTable[this.animBase + 16 + this.facing] != -1) {
                        this.state = 6;
                        started = true;
                    }
                    break;
                }
                case 3: {
                    if (Game.animTable[this.animBase + 16 + this.facing] != -1) {
                        this.state = 5;
                        started = true;
                    }
                    break;
                }
            }
        }
        if (started) {
            int index = this.typeIndex * 16;
            this.updateAnimation();
            byte thinkTimerBonus = Game.enemyData[index + 7];
            // Cooldown is 18 frames per unit of enemyData byte 7; a byte of 3 gives 54 frames.
            // fireShots and spawnCopies set it the same way.
            this.thinkTimer = 18 * (thinkTimerBonus & 255);
        }
        return started;
    }

// Fires the ranged attack from the aim point.
    public void fireShots(int rnd) {
        int n = this.typeIndex * 16;
        int aimOX = Game.enemyData[n + 14];
        int aimOY = Game.enemyData[n + 15];
        if ((this.mirrorFlags & 2) != 0) {
            aimOX = -aimOX;
        }
        if ((this.mirrorFlags & 1) != 0) {
            aimOY = -aimOY;
        }
        int aimPX = this.worldX + (aimOX + this.accumX << 8);
        int aimPY = this.worldY + (aimOY + this.accumY << 8);
        byte effectType = 10;
        // Flag 0x100 alone picks shot type 11; with 0xc0 as well, rnd bit 0 picks 11 or 10.
        if ((this.flags & 0xc0) != 0 && (this.flags & 0x100) != 0) {
            effectType = (byte) ((rnd & 1) != 0 ? 11 : 10);
        } else if ((this.flags & 0x100) != 0) {
            effectType = 11;
        }
        byte attData = Game.enemyData[n + 8];
        // A byte 8 of -1 means no shot, but the cooldown below is still set.
        if (attData != -1) {
            // Bytes 8, 9 and 10 are packed low byte first into one value; bytes 2, 1, 0 give
            // 0x000102.
            int seedBase = (attData & 255) | ((Game.enemyData[n + 9] & 255) << 8) | ((Game.enemyData[n + 10] & 255) << 16);
            if (effectType != 10) {
                Game.spawnFx(aimPX, aimPY, 11, seedBase, 1028, 1, 0);
            } else {
                int sp = 28;
                // The last argument packs an attackData pair as high and low 16 bits, the same
                // layout mode 10 in setMode decodes from arg6.
                Game.spawnFx(aimPX, aimPY, 10, seedBase, 1028, (Game.attackData[sp + 0] << 16) + (Game.attackData[sp + 1] & 65535), 0);
                // Flag 0x80 adds two more shots from the next attackData pairs, three in all.
                if ((this.flags & 0x80) != 0) {
                    Game.spawnFx(aimPX, aimPY, 10, seedBase, 1028, (Game.attackData[sp + 2] << 16) + (Game.attackData[sp + 3] & 65535), 0);
                    Game.spawnFx(aimPX, aimPY, 10, seedBase, 1028, (Game.attackData[sp + 4] << 16) + (Game.attackData[sp + 5] & 65535), 0);
                }
            }
        }
        this.thinkTimer = 18 * (Game.enemyData[this.typeIndex * 16 + 7] & 255);
    }

// Spawns copies of this type while fewer than three are active.
    public void spawnCopies(int rnd) {
        // Spawn point is found the same way as in fireShots.
        int n = this.typeIndex * 16;
        int aimOX = Game.enemyData[n + 14];
        int aimOY = Game.enemyData[n + 15];
        if ((this.mirrorFlags & 2) != 0) {
            aimOX = -aimOX;
        }
        if ((this.mirrorFlags & 1) != 0) {
            aimOY = -aimOY;
        }
        int aimPX = this.worldX + (aimOX + this.accumX << 8);
        int aimPY = this.worldY + (aimOY + this.accumY << 8);
        int activeCount = Game.countActive();
        if (activeCount < 3) {
            int count;
            // Stops when spawnFx returns -1, when three are active, or after one copy if flag 0x10
            // is set. With one active and 0x10 clear, two copies spawn and the count reaches 3.
            for (count = 0; count < 3; ++count) {
                if (Game.spawnFx(aimPX, aimPY, 1, this.typeIndex, -1, 0, 1) == -1) break;
                if (++activeCount >= 3) break;
                if ((this.flags & 0x10) == 0) continue;
                break;
            }
        }
        this.thinkTimer = 18 * (Game.enemyData[this.typeIndex * 16 + 7] & 255);
    }


    /**
     * Returns the direction (0 up, 1 right, 2 down, 3 left) along the larger axis toward the
     * target; ties choose the horizontal one. A target 10 px right and 4 px up gives 1.
     */
    public int directionTo(int targetX, int targetY) {
        int deltaX = this.worldX - targetX;
        int deltaY = this.worldY - targetY;
        if (Math.abs(deltaX) < Math.abs(deltaY)) {
            return deltaY <= 0 ? 2 : 0;
        }
        return deltaX <= 0 ? 1 : 3;
    }

    // Pick the animation for the current AI state and direction.
    public void updateAnimation() {
        // State groups: 0 for 14 and any unlisted state, 4 for grid movement, 8 for recoil, 12 for
        // melee, 16 for both ranged and spawn attacks.
        int stateOffset = 0;
        int dir;
        switch (this.state) {
            case 14: {
                stateOffset = 0;
                break;
            }
            case 2: {
                stateOffset = 4;
                break;
            }
            case 3: {
                stateOffset = 8;
                break;
            }
            case 4: {
                stateOffset = 12;
                break;
            }
            case 5:
            case 6: {
                stateOffset = 16;
            }
        }
        // A chasing enemy looks at the player unless flag 0x2000 is set.
        if ((this.actorFlags & 0x40) != 0 && (this.flags & 0x2000) == 0) {
            dir = this.directionTo(Game.player.worldX, Game.player.worldY);
        } else {
            dir = this.facing;
        }
        byte frameIdx = Game.animTable[this.animBase + stateOffset + dir];
        // A missing entry falls back to group 0 for the same direction.
        if (frameIdx == -1) {
            frameIdx = Game.animTable[this.animBase + 0 + dir];
        }
        // Returns early when animation and mirror already match, so a running animation is not
        // restarted every frame.
        if (this.getCurrentIndex() == frameIdx && this.mirrorFlags == Game.animTable[this.dirOffset + dir]) return;
        this.setFacing(this.facingMask, Game.animTable[this.dirOffset + dir]);
        this.playAnimation(frameIdx);
    }

    /**
     * Pick a valid 4-directional movement direction for enemy AI.
     * @param dirPattern Offset of a four-entry direction order in attackData
     * @param rndSeed Random value used to vary the choice
     * @param fallbackDir Facing to keep if no direction is free
     *             (0=up, 1=right, 2=down, 3=left)
     */
    public void chooseDirection(int dirPattern, int rndSeed, int fallbackDir) {
        int blockedDirs = 0;
        int testDir = 0;
        int bestDir = -1;
        // blockedMask has bit 1 << d set for each direction d that cannot be entered.
        int blockedMask = Game.blockedDirs(0, this.worldX, this.worldY, false);
        int flags = this.actorFlags;
        // Bit 0x80 is cleared here and set again below only when no direction was found.
        this.actorFlags = flags & -129;
        this.moveBudget = Game.mapDims[7] << 8;
        if ((flags & 0x40) == 0) {
            // In one case out of six (rndSeed % 6 == 0) the order starts at its second entry:
            // rndSeed 12 reads entries 1, 2, 3, 0.
            int shift = rndSeed % 6;
            int baseDir = shift == 0 ? 1 : 0;
            byte dA = Game.attackData[dirPattern + (baseDir + 0) % 4];
            byte dC = Game.attackData[dirPattern + (baseDir + 1) % 4];
            byte dB = Game.attackData[dirPattern + (baseDir + 2) % 4];
            byte dD = Game.attackData[dirPattern + (baseDir + 3) % 4];
            if ((blockedMask & (1 << dA)) == 0) {
                bestDir = dA;
            } else if ((blockedMask & (1 << dC)) == 0) {
                bestDir = dC;
            } else if ((blockedMask & (1 << dB)) == 0) {
                bestDir = dB;
            } else if ((blockedMask & (1 << dD)) == 0) {
                bestDir = dD;
            }
        } else {
            // Chasing: head for the player's tile
            int tileX = Game.player.worldX >> 8;
            int snappedX = tileX / Game.mapDims[6] * Game.mapDims[6] + (Game.mapDims[6] >> 1) << 8;
            int tileY = Game.player.worldY >> 8;
            int snappedY = tileY / Game.mapDims[7] * Game.mapDims[7] + (Game.mapDims[7] >> 1) << 8;
            int dx = Math.abs(this.worldX - snappedX);
            int dy = Math.abs(this.worldY - snappedY);
            // Within one tile height of the player on both axes no direction is picked, so the
            // enemy waits.
            if (dx < this.moveBudget && dy < this.moveBudget) {
                bestDir = -1;
            } else {
                int primaryDirA;
                int primaryDirB;
                int secondaryDirA;
                int secondaryDirB;
                // The axis with the larger gap leads only on even seeds; otherwise vertical leads.
                // The order tries toward on the main axis, toward then away on the other axis, and
                // backing away last.
                if (dx > dy && (rndSeed & 1) == 0) {
                    if (this.worldX < Game.player.worldX) {
                        primaryDirA = 1;
                        primaryDirB = 3;
                    } else {
                        primaryDirA = 3;
                        primaryDirB = 1;
                    }
                    if (this.worldY < Game.player.worldY) {
                        secondaryDirA = 2;
                        secondaryDirB = 0;
                    } else {
                        secondaryDirA = 0;
                        secondaryDirB = 2;
                    }
                } else {
                    if (this.worldY < Game.player.worldY) {
                        primaryDirA = 2;
                        primaryDirB = 0;
                    } else {
                        primaryDirA = 0;
                        primaryDirB = 2;
                    }
                    if (this.worldX < Game.player.worldX) {
                        secondaryDirA = 1;
                        secondaryDirB = 3;
                    } else {
                        secondaryDirA = 3;
                        secondaryDirB = 1;
                    }
                }
                if ((blockedMask & (1 << primaryDirA)) == 0) {
                    bestDir = primaryDirA;
                } else if ((blockedMask & (1 << secondaryDirA)) == 0) {
                    bestDir = secondaryDirA;
                } else if ((blockedMask & (1 << secondaryDirB)) == 0) {
                    bestDir = secondaryDirB;
                } else if ((blockedMask & (1 << primaryDirB)) == 0) {
                    bestDir = primaryDirB;
                }
            }
        }
        // With nothing free, direction is set but facing is not, and the timer is 10, 15 or 20
        // frames.
        if (bestDir == -1) {
            this.actorFlags = flags | 128;
            this.moveBudget = 0;
            this.direction = fallbackDir;
            this.state = 1;
            this.timer = 10 + 5 * (rndSeed % 3);
        } else {
            this.facing = bestDir;
            // facingMask holds the direction as a bit (1 up, 2 right, 4 down, 8 left); the state 2
            // movement code reads these bits.
            this.facingMask = (byte) (1 << bestDir);
        }
    }

    /**
     * Applies one knockback step, clamped to the map. Returns true when blocked (without moving)
     * or after a step of one pixel or less. X is tried first, then Y.
     */
    public boolean stepOffset() {
        boolean done = false;
        int targetX = this.worldX + this.moveX;
        int targetY = this.worldY + this.moveY;
        if (targetX < 0) {
            targetX = 0;
        } else if (targetX > Game.mapDims[4] << 8) {
            targetX = Game.mapDims[4] << 8;
        }
        if (targetY < 0) {
            targetY = 0;
        } else if (targetY > Game.mapDims[5] << 8) {
            targetY = Game.mapDims[5] << 8;
        }
        int blocked = Game.isBlocked(0, targetX, targetY);
        if (blocked != 0) {
            done = true;
        } else {
            this.worldX = targetX;
            this.worldY = targetY;
            if (this.moveX != 0) {
                // Each step shrinks by 1280 and never below 256: 3840, 2560, 1280, then 256, after
                // which it is done, about 31 pixels in all.
                if (Math.abs(this.moveX) <= 256) {
                    done = true;
                } else if (Math.abs(this.moveX) - 1280 < 256) {
                    this.moveX = this.moveX <= 0 ? -256 : 256;
                } else {
                    this.moveX -= this.moveX <= 0 ? -1280 : 1280;
                }
            } else if (this.moveY != 0) {
                if (Math.abs(this.moveY) <= 256) {
                    done = true;
                } else if (Math.abs(this.moveY) - 1280 < 256) {
                    this.moveY = this.moveY <= 0 ? -256 : 256;
                } else {
                    this.moveY -= this.moveY <= 0 ? -1280 : 1280;
                }
            }
        }
        return done;
    }

// Bresenham line algorithm to step toward (targetX, targetY) by up to `maxStep` (8.8 fixed point).
// Returns true when the target is reached or a map boundary is hit.
    public boolean moveToward(int targetX, int targetY, int maxStep) {
        boolean done = false;
        int x = this.worldX;
        int y = this.worldY;
        int diffX = targetX - x;
        int diffY = targetY - y;
        byte stepX = (byte) (diffX >= 0 ? 1 : -1);
        byte stepY = (byte) (diffY >= 0 ? 1 : -1);
        int deltaX = Math.abs(diffX);
        int deltaY = Math.abs(diffY);
        if (deltaX == 0 && deltaY == 0) {
            done = true;
        } else if (deltaX < 8) {
            int stepLen = Math.min(deltaY, maxStep >> 1);
            if (deltaY != 0) {
                y += stepLen * stepY;
            }
        } else if (deltaY < 8) {
            int stepLen = Math.min(deltaX, maxStep >> 1);
            if (deltaX != 0) {
                x += stepLen * stepX;
            }
        } else {
            // x/y trail one step behind the walking position
            int walkX = this.worldX;
            int walkY = this.worldY;
            int signX = x <= targetX ? 256 : -256;
            int signY = y <= targetY ? 256 : -256;
            // Each pixel moved on either axis uses one unit, so a diagonal step costs two; maxStep
            // 3072 allows 12 moves.
            int remaining = maxStep >> 8;
            if (deltaX >= deltaY) {
                int err = (deltaY << 1) - deltaX;
                int errStep = (deltaY << 1) - (deltaX << 1);
                for (; deltaX >= 0 && remaining > 0; deltaX--) {
                    // x and y keep the point before the last increment, so the actor stops one
                    // step short of where the walk ended.
                    x = walkX;
                    y = walkY;
                    walkX += signX;
                    --remaining;
                    if (err > 0) {
                        walkY += signY;
                        --remaining;
                        err += errStep;
                        continue;
                    }
                    err += deltaY << 1;
                }
                if (signX > 0) {
                    // Once the major axis passes the target, the minor axis is snapped to it and
                    // the move ends.
                    if (x >= targetX) {
                        done = true;
                        y = targetY;
                    }
                } else if (x <= targetX) {
                    done = true;
                    y = targetY;
                }
            } else {
                int err = (deltaX << 1) - deltaY;
                int errStep = (deltaX << 1) - (deltaY << 1);
                for (; deltaY >= 0 && remaining > 0; deltaY--) {
                    x = walkX;
                    y = walkY;
                    walkY += signY;
                    --remaining;
                    if (err > 0) {
                        walkX += signX;
                        --remaining;
                        err += errStep;
                        continue;
                    }
                    err += deltaX << 1;
                }
                if (signY > 0) {
                    if (y >= targetY) {
                        done = true;
                        x = targetX;
                    }
                } else if (y <= targetY) {
                    done = true;
                    x = targetX;
                }
            }
        }
        // Reaching or passing a map edge also ends the move; the position is still written.
        if (x <= 0) {
            done = true;
        } else if (x >= Game.mapDims[4] << 8) {
            done = true;
        }
        if (y <= 0) {
            done = true;
        } else if (y >= Game.mapDims[5] << 8) {
            done = true;
        }
        this.worldX = x;
        this.worldY = y;
        this.drawLayer = Game.getLayer(0, this.worldY >> 8);
        return done;
    }

    /**
     * Draws nothing for inactive actors. Marked actors get a marker image first, then the sprite,
     * and the sprite's box is widened to cover the marker.
     */
    public void render(Graphics g) {
        int markerX = 0;
        int markerY = 0;
        boolean hasMarker = (this.flags & 0x20000) != 0 || this.kind == 10 || this.kind == 11;

        if ((this.actorFlags & 0x10) == 0) {
            return;
        }

        if (hasMarker) {
            // Marker image drawn behind the sprite
            markerX = Game.viewX + (this.posX >> 8) - 12;
            markerY = Game.viewY + (this.posY >> 8) - 7;
            // Kind 1 types 24 and 25 move the marker by accumY as well.
            if (this.kind == 1 && (this.typeIndex == 24 || this.typeIndex == 25)) {
                markerY += this.accumY;
            }
            g.drawImage(Game.sheets[6].image, markerX, markerY, Graphics.LEFT | Graphics.TOP);
        }

        if (this.kind == 1) {
            // Kind 1, and kind 3 type 14, pick their frame set before each draw.
            super.frame = Game.frames[this.typeIndex];
        } else if (this.kind == 3 && this.typeIndex == 14) {
            if ((Game.gameFlags & 32768) != 0) {
                // Game flag 32768 switches type 14 between its frame row and the sheet of its
                // variant.
                super.frame = Game.frames[this.typeIndex + 28];
            } else {
                super.frame = Game.sheets[8 + this.variant];
            }
        }

        super.render(g);

        if (hasMarker) {
            // Joins the sprite box with the 24 by 14 area starting at the marker point.
            if (markerX + 24 > this.drawX + this.partWidth) {
                this.partWidth = markerX + 24 - this.drawX;
            }
            if (markerY + 14 > this.drawY + this.partHeight) {
                this.partHeight = markerY + 14 - this.drawY;
            }
            if (markerX < this.drawX) {
                this.partWidth += this.drawX - markerX;
                this.drawX = markerX;
            }
            if (markerY < this.drawY) {
                this.partHeight += this.drawY - markerY;
                this.drawY = markerY;
            }
        }
    }

// Returns the first enemyStats entry of this type.
    public int getDefense() {
        return Game.enemyStats[typeIndex * 3 + 0];
    }

// Returns the byte at enemyData[+5].
    public int getLevel() {
        return Game.enemyData[typeIndex * 16 + 5] & 255;
    }

// Kinds 10 and 11 stop and return their packed damage; other kinds compute it.
    public int computeDamage(int defense) {
        int dmg = 0;
        if (kind != 10 && kind != 11) {
            dmg = Game.rollDamage(
                    Game.enemyData[typeIndex * 16 + 6] & 255,
                    Game.enemyStats[typeIndex * 3 + 1],
                    defense, -1,
                    (flags & 2) != 0);
            return dmg;
        }
        setIdle();
        timer = 0;
        Game.hudFlags = 0;
        return (range >> 8) & 255;
    }
}
