/**
 * Enemy sprites with three behaviours, chosen by which initializer runs. place sets up a wanderer
 * that alternates random walks and pauses. beginChase sets up a chaser that charges the hero on
 * its row and then walks back toward where it started. spawnOfType sets up a typed enemy that
 * needs several strikes, attacks the hero and drops piles. Sprite.dispatch routes each tick by the
 * behavior code to update, think or updateAi. In all three, state 0 is idle, 1 is walking, 2 plays
 * the catch animation and 3 is a recovery pause; the per-kind tables only have entries for kinds 0
 * and 1.
 */
public final class Enemy extends Sprite {
    /**
     * Ticks spent in the current state; setState resets it to zero.
     */
    public int counter;
    /**
     * Countdown for tickTimer; at zero or below a new random walk or pause is chosen.
     */
    public int timer;
    /**
     * The chaser's starting x, which it heads back toward after a charge.
     */
    private int targetX;
    /**
     * Counts charge ticks up while alerted, then counts the walk back down, so the return walk
     * lasts as many ticks as the charge did.
     */
    private int stateTimer;
    private boolean alerted;
    public static final int[] hitCounts = new int[] {
           2, 4
    };
    public static final int[] scores = new int[] {
           10, 20
    };
    public static final int[] timeRewards = new int[] {
           20, 40
    };
    public static final int[] timePenalties = new int[] {
           5, 10
    };
    /**
     * Walk speeds per tick in 16.16 units; 10922 is about one sixth of a unit.
     */
    public static final int[] speeds = new int[] {
           10922, 7099
    };
    public int hitsLeft;
    public int pilesOut;
    /**
     * Total piles dropped, used by dropPile's every-fifth rule.
     */
    private int dropCount;
    public int dropCooldown;
    /**
     * Horizontal push per tick while in state 3; zeroed when blocked.
     */
    private int knockback;

    /**
     * The timer starts at zero, so the first tickTimer call makes a random choice at once.
     */
    public final void place(int x, int y) {
        behavior = 252;
        setImage(12);
        setAnim(21);
        setPosition(x, y);
        timer = 0;
        toIdle();
    }

    public final void toIdle() {
        setState(0);
    }

    public final void startMove(int dir) {
        setFacing(dir == 1);
        setState(1);
    }

    /**
     * setAnimState only restarts the animation when the state number changes, but counter is reset
     * on every call.
     */
    public final void setState(int state) {
        setAnimState(state);
        this.state = state;
        counter = 0;
    }

    /**
     * Half the time the wanderer walks in a random direction for randomRange(48, 72) ticks;
     * otherwise it idles for randomRange(12, 36) ticks. Direction 1 faces left and 2 faces right.
     */
    public final void tickTimer() {
        if((--timer) <= 0) {
            if(MainMidlet.randomBool()) {
                startMove(MainMidlet.randomBool()?1:2);
                timer = MainMidlet.randomRange(48, 72);
            } else {
                toIdle();
                timer = MainMidlet.randomRange(12, 36);
            }
        }
    }

    public final void update() {
        tickTimer();
        advanceFrame();
        walk(8738);
    }

    // Walks while moving; turns around at walls or when the next step is blocked.
    public final void walk(int speed) {
        if(state == 1) {
            // The collision probe starts from the leading edge, half a width ahead of the centre
            // in the facing direction.
            int edge = posX + (facingLeft?-width/2:width/2);
            int step = facingLeft?-speed:speed;
            int hit = MainMidlet.moveX(edge, posY, step, height);
            int nextX;
            boolean canMove;
            // The step is taken only where isSolidAt reports solid at the new x and foot height;
            // otherwise the enemy stays put and turns.
            if(canMove = MainMidlet.isSolidAt((nextX = posX + step + MainMidlet.pushOutX), posY)) {
                posX = nextX;
            }
            if(hit != 0 || canMove == false) {
                setFacing(facingLeft == false);
            }
        }
    }

    public final void beginChase(int x, int y) {
        setPosition(x, y);
        targetX = x;
        behavior = 246;
        setImage(16);
        setAnim(25);
        toIdle();
    }

    /**
     * A catch needs exactly equal posY, a hero not blinking, and less than one unit (65536) of
     * horizontal distance; it costs 60 time via hurtTime.
     */
    public final boolean tryCatch() {
        Hero hero;
        if((hero = MainMidlet.hero).posY != posY || hero.canTakeHit() == false || MainMidlet.absDiff(hero.posX, posX) >= 65536) {
            return false;
        }
        hero.onCaught(this);
        setState(2);
        MainMidlet.hurtTime(60);
        return true;
    }

    /**
     * Struck chaser: removed with an effect, with 5 bonus points shown and scored.
     */
    public final void onCollide(Hero hero) {
        MainMidlet.requestSound(48);
        MainMidlet.removeObject(this);
        MainMidlet.addEffectAt(this);
        MainMidlet.addFloatingText(posX, posY - height, Integer.toString(5));
        MainMidlet.addBonusScore(5);
    }

    public final void think() {
        advanceFrame();
        if(state == 0) {
            Hero hero;
            // An idle chaser charges only when the hero is on its row, can be hit and is within
            // four units (262144); it turns toward the hero, to the left when the hero's x is
            // equal or smaller.
            if((hero = MainMidlet.hero).posY != posY || hero.canTakeHit() == false || MainMidlet.absDiff(hero.posX, posX) >= 262144) {
                return;
            }
            startMove(hero.posX <= posX?1:2);
            alerted = true;
            stateTimer = 0;
            return;
        }
        if(state == 1) {
            if(alerted != false) {
                if(tryCatch() == false) {
                    // A charge that catches no one is given up after 34 ticks.
                    if((++stateTimer) == 34) {
                        setState(3);
                    }
                }
            } else if((--stateTimer) <= 0) {
                setState(0);
            }
            walk(7645);
            return;
        }
        if(state == 2) {
            // State 2 lasts exactly one cycle of the catch animation.
            if((++counter) >= MainMidlet.animFrameCount(MainMidlet.ensureAnimTable(animId), animState)) {
                setState(3);
            }
            return;
        }
        // The recovery pause lasts 36 ticks. Because of short-circuiting, counter only advances on
        // ticks where no catch happens, and a catch here restarts the catch animation.
        if(state == 3 && tryCatch() == false && (++counter) >= 36) {
            startMove(targetX <= posX?1:2);
            alerted = false;
        }
    }

    /**
     * Image and animation ids are offset by kind. The first pile attempt comes after 120 ticks.
     */
    public final void spawnOfType(int kind, int x, int y) {
        setPosition(x, y);
        this.kind = kind;
        behavior = 250;
        setImage(13 + kind);
        setAnim(22 + kind);
        setPosition(x, y);
        hitsLeft = Enemy.hitCounts[kind];
        dropCount = 0;
        pilesOut = 0;
        dropCooldown = 120;
        timer = 0;
        toIdle();
    }

    public final boolean tryAttack() {
        // The attack is skipped on a MainMidlet.chance(15) roll even when the hero is in reach.
        if(MainMidlet.chance(15)) {
            return false;
        }
        Hero hero;
        if((hero = MainMidlet.hero).posY != posY || hero.canTakeHit() == false || MainMidlet.absDiff(hero.posX, posX) >= 65536) {
            return false;
        }
        hero.onCaught(this);
        setState(2);
        // The penalty is scaled by 12; kind 1 costs 10 × 12 = 120.
        MainMidlet.hurtTime(Enemy.timePenalties[kind] * 12);
        return true;
    }

    // Every fifth pile is of the second kind.
    public final void dropPile() {
        // The pile kind is passed on as its lifetime, so every fifth pile lasts one tick
        // longer.
        int kind = ((++dropCount) % 5 == 0)?1:0;
        Sprite shot;
        (shot = new Sprite()).initPile(kind, posX, posY, this);
        MainMidlet.addPile(shot);
        // Piles left lying are counted so act drops at most three at once; each pile decrements
        // this when its lifetime ends.
        pilesOut +=1;
    }

    public final void onStruck(Hero hero) {
        MainMidlet.requestSound(48);
        // Only the strike that brings hitsLeft to exactly zero defeats the enemy; kind 0 needs 2,
        // kind 1 needs 4.
        if((--hitsLeft) == 0) {
            MainMidlet.removeObject(this);
            MainMidlet.addEffectAt(this);
            int score;
            MainMidlet.addFloatingText(posX, posY - height, Integer.toString(score = Enemy.scores[kind]));
            MainMidlet.addBonusScore(score);
            // Kind 0 gives 20 × 12 = 240 time and kind 1 gives 480.
            MainMidlet.addTime(Enemy.timeRewards[kind] * 12);
            MainMidlet.enemyDefeated();
            return;
        }
        // Pushed in the striker's facing direction by a quarter unit per tick.
        knockback = hero.facingLeft?-16384:16384;
        setState(3);
    }

    /**
     * The pile timer and walk timer only advance on ticks when no attack lands.
     */
    public final void act() {
        if(tryAttack() == false) {
            // Every 120 ticks one pile is attempted, and the cooldown resets even when three piles
            // are already live.
            if((--dropCooldown) <= 0) {
                if(pilesOut < 3) {
                    dropPile();
                }
                dropCooldown = 120;
            }
            tickTimer();
        }
    }

    public final void updateAi() {
        if(state == 2) {
            advanceFrame();
            if((++counter) >= MainMidlet.animFrameCount(MainMidlet.ensureAnimTable(animId), animState)) {
                // Zeroing timer makes act's tickTimer pick a fresh walk or pause at once, which
                // moves the enemy out of state 2.
                timer = 0;
                act();
            }
            return;
        }
        if(state == 3) {
            // Knockback runs on ticks 1 to 4 and act runs on tick 5; unblocked, that is 4 × 16384
            // = one unit of push.
            if((++counter) >= 5) {
                timer = 0;
                act();
                return;
            }
            applyKnockback();
            return;
        }
        act();
        advanceFrame();
        walk(Enemy.speeds[kind]);
    }

    public final void applyKnockback() {
        // The probe starts at the half-width edge on the side the push is heading.
        int hit = MainMidlet.moveX(posX + (knockback<0?-1:1)*width/2, posY, knockback, height);
        int nextX;
        boolean canMove;
        if(canMove = MainMidlet.isSolidAt((nextX = posX + knockback + MainMidlet.pushOutX), posY)) {
            posX = nextX;
        }
        if(hit != 0 || canMove == false) {
            knockback = 0;
        }
    }

}
