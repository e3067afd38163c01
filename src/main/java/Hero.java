/*
 * Player character. updateState runs each tick: it counts down timers, resolves sweeps in phase 0
 * or strikes in phase 1, collects a nearby pickup, then moves by pose (0 ground, 1 falling, 2
 * flying). The state field holds the mode: 0 standing, 1 walking, 2 sweeping or striking, 3
 * knocked back, 5 airborne. Input methods such as steer, startSweeping, tryFly and steerFlight
 * only set the mode and moveX and moveY, and moveByPose applies them later in the tick. Twenty
 * sweep updates switch to phase 1 for 120 ticks, with faster speeds and its own animation row.
 */
import javax.microedition.lcdui.Graphics;

public final class Hero extends Sprite {
    /**
     * Indexed by phase × 2 plus 0 for ground speed or 1 for air speed; in phase 1, walking uses
     * speeds[2] = 16384.
     */
    private static final int[] speeds = new int[] {
           13653, 8192, 16384, 10922
    };
    /**
     * Ticks in the current mode; setMode resets it.
     */
    public int stateTicks;
    public int phase;
    /**
     * Invulnerability countdown; while it is above zero, canTakeHit is false and paintBlink skips
     * odd values.
     */
    private int blinkTimer;
    public int pose;
    public int moveX;
    public int moveY;
    /**
     * Flight fuel in ticks, capped at 30.
     */
    public int flightTime;
    public int superTimer;
    /**
     * Sweep updates done toward phase 1.
     */
    public int sweepCount;
    /**
     * Ticks until the next sweep update, restarted at 12 by startSweeping.
     */
    public int sweepTimer;
    public Sprite sweptPile;
    public boolean onGround;
    private int halfWidth;

    /**
     * flightTime starts full, and endSuperhero then resetAfterLand leave the hero standing in
     * phase 0.
     */
    public final void spawnHero(int x, int y) {
        behavior = 255;
        setFacing(true);
        setImage(11);
        setAnim(20);
        // halfWidth is set from the width after setImage, so it is half the sprite's width and is
        // used as the collision half-extent.
        halfWidth = width / 2;
        setPosition(x, y);
        flightTime = 30;
        endSuperhero();
        resetAfterLand();
        blinkTimer = 0;
    }

    // Each phase uses its own row of six animation states.
    public final void setMode(int mode) {
        state = mode;
        stateTicks = 0;
        setAnimState(6 * phase + mode);
    }

    private final boolean tickSweptPile() {
        boolean depleted = sweptPile.sweepPile();
        // Twenty sweep updates begin phase 1 and end the sweep whatever sweepPile returned.
        if(++sweepCount == 20) {
            sweepCount = 0;
            becomeSuperhero();
            return true;
        } else {
            return depleted;
        }
    }

    /**
     * Each 12 ticks one sweep update is applied. If the pile survives, startSweeping restarts the
     * timer and looks up the nearest pile again; with no pile, sweeping stops.
     */
    private final void tickSweep() {
        if((--sweepTimer) == 0) {
            if(sweptPile != null) {
                if(tickSweptPile()) {
                    stopSweeping();
                } else {
                    startSweeping();
                }
            } else {
                stopSweeping();
            }
        }
    }

    public final boolean canTakeHit() {
        if(blinkTimer == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final void updateState() {
        advanceFrame();
        if(blinkTimer > 0) {
            blinkTimer -=1;
        }
        Enemy enemy;
        if(pose == 0) {
            // Fills up to 30 while on the ground; tryFly needs it above 10 and flying spends it.
            flightTime = MainMidlet.minInt(flightTime + 1, 30);
        }

        if(state == 3) {
            stateTicks ++;
            // Knockback lasts six ticks: stateTicks reaches 6 before the mode returns to standing.
            if(stateTicks > 5) {
                moveX = 0;
                setMode(0);
            }
        }

        if(phase == 0) {
            if(state == 2) {
                tickSweep();
            }
        } else if(phase == 1) {
            if(state == 2) {
                stateTicks ++;
                // In phase 1 the strike state waits out its animation, then applies one attack to
                // whatever lies under or near the hero.
                if(stateTicks >= MainMidlet.animFrameCount(MainMidlet.ensureAnimTable(animId), animState)) {
                    if((enemy = MainMidlet.findNearbyEnemy()) != null) {
                        enemy.onStruck(this);
                    }
                    Sprite item;
                    if((item = MainMidlet.findNearbyBin()) != null) {
                        item.onKnocked(this);
                    }
                    if((enemy = MainMidlet.findNearbyChaser()) != null) {
                        enemy.onCollide(this);
                    }
                    moveX = 0;
                    setMode(0);
                }
            }
            // superTimer starts at 120, so phase 1 lasts 120 ticks.
            if((--superTimer) == 0) {
                endSuperhero();
            }
        }

        Sprite pickup;
        // Only one pickup, the one findNearbyPickup returns, is collected per tick.
        if((pickup = MainMidlet.findNearbyPickup()) != null) {
            pickup.useItem();
        }

        // Movement runs last, so a mode reset earlier in this tick zeroes velocity before it is
        // applied.
        moveByPose();
    }

    private void resetMotion() {
        moveY = 0;
        moveX = 0;
        setMode(0);
    }

    public final void becomeSuperhero() {
        MainMidlet.setMusicTrack(44);
        phase = 1;
        superTimer = 120;
        // In the air, pose and mode are kept and only the animation row changes to phase 1.
        if(pose == 0) {
            resetMotion();
        } else {
            setAnimState(6 * phase + state);
        }
    }

    private void endSuperhero() {
        MainMidlet.setMusicTrack(-1);
        phase = 0;
        resetMotion();
    }

    private void moveByPose() {
        if(state != 4) {
            if(pose == 0) {
                moveGround();
            } else if(pose == 1) {
                moveFall();
            } else if(pose == 2) {
                moveFly();
            }
        }
    }

    private void moveGround() {
        // The horizontal probe uses halfWidth/2, a quarter of the sprite width, ahead of the
        // centre.
        int edgeX = posX + (moveX<0?-halfWidth/2:halfWidth/2);
        MainMidlet.moveX(edgeX, posY, moveX, height);
        posX += moveX + MainMidlet.pushOutX;
        MainMidlet.moveY(posX, posY, moveY, halfWidth);
        posY += moveY + MainMidlet.pushOutY;
        // Probes 5461 (one twelfth unit) below the feet. With bit 2 the hero counts as on the
        // ground; with none of the low four bits it starts falling; with other bits it is moved
        // down by that probe distance plus pushOutY.
        int hit = MainMidlet.moveY(posX, posY, 5461, halfWidth);
        onGround = (hit & 2) != 0;
        if((hit & 15) == 0) {
            startFalling();
        } else if(onGround == false) {
            posY += 5461 + MainMidlet.pushOutY;
        }
    }

    private void moveFall() {
        int edgeX = posX + (moveX < 0?-halfWidth/2:halfWidth/2);
        MainMidlet.moveX(edgeX, posY, moveX, height);
        posX += moveX + MainMidlet.pushOutX;
        int gravity = 5461;
        // Gravity adds 5461 per tick and the fall speed is capped at one unit per tick, which is
        // reached after 12 ticks from rest.
        moveY = MainMidlet.clampInt(moveY + gravity, -65536, 65536);
        int tile = MainMidlet.moveY(posX, posY, moveY, halfWidth);
        posY += moveY + MainMidlet.pushOutY;
        // Any of the low four probe bits ends the fall.
        if((tile & 15) != 0) {
            resetAfterLand();
        }
    }

    private void moveFly() {
        // Unless option 1 is enabled, each flying tick spends one unit of flightTime, and running
        // out switches to falling.
        if(MainMidlet.optionEnabled(1) == false && (--flightTime) <= 0) {
            flightTime = 0;
            startFalling();
            return;
        }
        int edgeX = posX + (moveX < 0?-halfWidth/2:halfWidth/2);
        MainMidlet.moveX(edgeX, posY, moveX, height);
        posX += moveX + MainMidlet.pushOutX;
        int tile;
        if(moveY < 0) {
            // Rising probes from the head (posY − height), and the push-out is applied only when
            // bit 1 is set.
            tile = MainMidlet.moveUpY(posX, posY - height, moveY, halfWidth);
            posY += moveY;
            if((tile & 1) != 0) {
                posY += MainMidlet.pushOutY;
            }
        } else if(moveY > 0) {
            tile = MainMidlet.moveY(posX, posY, moveY, halfWidth);
            posY += moveY;
            // Touching anything while descending lands the hero and ends flight.
            if((tile & 15) != 0) {
                posY += MainMidlet.pushOutY;
                resetAfterLand();
            }
        }

        // Flying motion decays by the factor 62259/65536, about 0.95 per tick.
        moveX = MainMidlet.mulFix(moveX, 62259);
        // For example, a speed of 8192 becomes about 7782 after one tick.
        moveY = MainMidlet.mulFix(moveY, 62259);
    }

    private final int speedFor(int index) {
        return speeds[(phase << 1) + index];
    }

    public final boolean isWalking() {
        if(state != 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Direction 2 moves right and any other value moves left. Any sweep is cancelled first, and
     * only standing or walking heroes respond.
     */
    public final void steer(int dir) {
        stopSweeping();
        if(state == 0 || state == 1) {
            int speed = speedFor(0);
            moveX = dir == 2?speed:-speed;
            moveY = onGround?-moveX:0;
            setFacing(dir == 1);
            if(isWalking() == false) {
                setMode(1);
            }
        }
    }

    public final void stopWalking() {
        if(isWalking() != false) {
            resetMotion();
        }
    }

    public final boolean isSweeping() {
        if(state != 2) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Called both from input and from tickSweep, so in state 2 it re-arms the sweep.
     */
    public final void startSweeping() {
        if(state == 0 || state == 1 || state == 2) {
            moveX = 0;
            sweepTimer = 12;
            sweptPile = MainMidlet.findNearbyPile();
            setMode(2);
        }
    }

    public final void stopSweeping() {
        // Only leaves the sweeping state; other states are untouched.
        if(isSweeping()) {
            setMode(0);
            sweptPile = null;
        }
    }

    public final void resetAfterLand() {
        moveY = 0;
        moveX = 0;
        pose = 0;
        // onGround is recomputed with the same 5461 probe that moveGround uses.
        onGround = (MainMidlet.moveY(posX, posY, 5461, halfWidth) & 2) != 0;
        setMode(0);
    }

    public final void startFalling() {
        pose = 1;
        setMode(5);
    }

    public final void steerFalling(int dir) {
        int speed = speedFor(1);
        moveX = dir == 2?speed:-speed;
        setFacing(dir == 1);
    }

    public final void tryDropThrough() {
        if(state == 0 || state == 1 || state == 2) {
            // When the probe below returns bit 2 or bit 8, the hero is moved past it and begins
            // falling.
            if((MainMidlet.moveY(posX, posY, 5461, halfWidth) & 10) != 0) {
                posY += 5461;
                startFalling();
            }
        }
    }

    public final void tryFly() {
        if(state == 0 || state == 1 || state == 2) {
            // Flight needs more than 10 ticks of fuel, so a hero who just landed empty waits about
            // 11 ticks.
            if(flightTime > 10) {
                pose = 2;
                setMode(5);
            }
        }
    }

    public final void steerFlight(int keys) {
        int speed = speedFor(1);
        // Velocity is rebuilt on every call; with no direction bits set the hero gets no new push,
        // and moveFly's decay has nothing left to slow.
        moveY = 0;
        moveX = 0;
        if((keys & 2) != 0) {
            setFacing(false);
            moveX += speed;
        } else if((keys & 1) != 0) {
            moveX -= speed;
            setFacing(true);
        }
        if((keys & 4) != 0) {
            moveY -= speed;
        } else if((keys & 8) != 0) {
            moveY += speed;
        }
        setMode(5);
    }

    public final void onCaught(Sprite bullet) {
        MainMidlet.requestSound(48);
        // Knocked away from the enemy by a quarter unit, with 36 ticks of invulnerability.
        moveX = bullet.posX < posX?16384:-16384;
        moveY = 0;
        setMode(3);
        blinkTimer = 36;
    }

    public final void strike() {
        setMode(2);
    }

    // Drawn only on even ticks so the hero blinks while invulnerable.
    public final void paintBlink(Graphics graphics) {
        if(blinkTimer % 2 == 0) {
            int frame = MainMidlet.animFrameData(MainMidlet.ensureAnimTable(animId), animState, frameIndex);
            MainMidlet.drawSpriteFrameFlip(MainMidlet.ensureSpriteInfo(imageId), graphics, frame, screenX(), screenY(), mirror);
        }
    }
}
