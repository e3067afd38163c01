/*
 * Base game object. It holds a 16.16 fixed-point position with posX at the horizontal centre and
 * posY at the feet, plus image and animation ids and a behavior code. The behavior code picks the
 * update branch in dispatch and the painter in paint. The class also holds the logic for plain
 * objects: items (247), hit effects (244), bins (245) and piles (253). Enemy and Hero extend it,
 * and dispatch casts to Enemy for behaviours 252, 250 and 246.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
    public int posY;
    public int posX;
    public int width;
    public int height;
    public int imageId;
    public int animId;
    /**
     * 0 when facing left and 2 when facing right; passed to the size and draw calls.
     */
    public int mirror;
    public int animState;
    public int frameIndex;
    public boolean facingLeft;
    public int behavior;
    public int kind;
    public int state;
    public static final int[] itemScores = new int[] {
           100, 30, 50
    };
    /**
     * Per-tick horizontal speed of a knocked bin.
     */
    public int velX;
    /**
     * Sweeps left before a pile disappears; also picks its drawing frame.
     */
    public int lifetime;
    public Enemy owner;

    public final boolean isVisible() {
        int sx = screenX();
        int sy = screenY();
        int sheet = MainMidlet.ensureSpriteInfo(imageId);
        // The check allows a margin of halfSize on the top and left edges of the 176 × 208 view.
        if(sx < MainMidlet.cameraX - MainMidlet.halfSize(sheet) || sx >= 176 + MainMidlet.cameraX || sy < MainMidlet.cameraY - MainMidlet.halfSize(sheet) || sy >= 208 + MainMidlet.cameraY) {
            return false;
        }
        return true;
    }

    public final void setImage(int id) {
        imageId = id;
        updateSize();
    }

    public final void setAnim(int anim) {
        animId = anim;
        frameIndex = 0;
        animState = 0;
    }

    public final void setAnimState(int newState) {
        if(animState != newState) {
            animState = newState;
            frameIndex = 0;
        }
    }

    // Sizes are stored in 16.16 fixed point.
    public final void updateSize() {
        int sheet = MainMidlet.ensureSpriteInfo(imageId);
        // 24 pixels make one unit; a 48-pixel-wide frame gives width 131072, two units.
        width = (MainMidlet.spriteDrawWidth(sheet, mirror) << 16) / 24;
        height = (MainMidlet.spriteDrawHeight(sheet, mirror) << 16) / 24;
    }

    public final void advanceFrame() {
        // The frame wraps to 0 after the last frame of the current state.
        frameIndex = (frameIndex + 1) % MainMidlet.animFrameCount(MainMidlet.ensureAnimTable(animId), animState);
    }

    public final int screenX() {
        // Converts the centre to the left edge; screenY likewise converts the feet to the top
        // edge.
        return MainMidlet.fixedToPixelsX(posX - width / 2);
    }

    public final int screenY() {
        return MainMidlet.fixedToPixelsY(posY - height);
    }

    public final void paint(Graphics graphics) {
        if(behavior == 244) {
            paintEffect(graphics);
            return;
        }
        int frame = MainMidlet.animFrameData(MainMidlet.ensureAnimTable(animId), animState, frameIndex);
        MainMidlet.drawSpriteFrameFlip(MainMidlet.ensureSpriteInfo(imageId), graphics, frame, screenX(), screenY(), mirror);
    }

    public final void dispatch() {
        if(behavior == 252) {
            ((Enemy)this).update();
            return;
        }
        if(behavior == 250) {
            ((Enemy)this).updateAi();
            return;
        }
        if(behavior == 247) {
            advanceFrame();
            return;
        }
        if(behavior == 246) {
            ((Enemy)this).think();
            return;
        }
        if(behavior == 245) {
            updateBin();
            return;
        }
        if(behavior == 244) {
            tickEffect();
        }
    }

    public final void setFacing(boolean left) {
        facingLeft = left;
        mirror = left?0:2;
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void initItem(int kind, int x, int y) {
        behavior = 247;
        this.kind = kind;
        setImage(15);
        setAnim(24);
        // Kinds 3 and up all use animation state 3.
        setAnimState(MainMidlet.minInt(3, kind));
        setPosition(x, y);
    }

    public final void useItem() {
        MainMidlet.requestSound(47);
        MainMidlet.removeObject(this);
        MainMidlet.addEffectAt(this);
        // Kinds 3 and up show a message instead of scoring; itemScores only covers kinds 0 to 2.
        if(kind >= 3) {
            if(kind == 3) {
                MainMidlet.unlock(MainMidlet.sweepLock);
            } else if(kind == 4) {
                MainMidlet.unlock(MainMidlet.flyLock);
            }
            MainMidlet.showHelpText(kind - 3);
            return;
        }
        MainMidlet.addFloatingText(posX, posY - height, Integer.toString(itemScores[kind]));
        MainMidlet.addBonusScore(itemScores[kind]);
        if(kind == 1) {
            // Kind 1 also adds 360 time, which is 30 × 12.
            MainMidlet.addTime(360);
        }
    }

    public final void initEffect(int x, int y) {
        behavior = 244;
        setImage(19);
        frameIndex = 0;
        setPosition(x, y);
    }

    public final void paintEffect(Graphics graphics) {
        // Each effect frame is shown for two ticks, so tickEffect's six ticks draw frames 0, 0, 1,
        // 1, 2, 2.
        MainMidlet.drawSpriteFrame(MainMidlet.ensureSpriteInfo(imageId), graphics, frameIndex / 2, screenX(), screenY());
    }

    public final void tickEffect() {
        if((++frameIndex) >= 6) {
            MainMidlet.removeObject(this);
        }
    }

    public final void initBin(int x, int y) {
        behavior = 245;
        setImage(17);
        setAnim(26);
        // State 0 is resting, 1 is sliding and 2 is finished; updateBin only acts in state 1.
        state = 0;
        setAnimState(state);
        setPosition(x, y);
    }

    public final void updateBin() {
        if(state == 1) {
            posX += velX;
            advanceFrame();
            // After one animation cycle the bin advances its state, which stops further
            // updates, and drops one item six steps ahead.
            if(frameIndex == 0) {
                setAnimState((++state));
                Sprite item;
                (item = new Sprite()).initItem(MainMidlet.chance(80)?2:1, posX + 6*velX, posY);
                MainMidlet.addObject(item);
            }
        }
    }

    public final void onKnocked(Hero hero) {
        MainMidlet.requestSound(48);
        facingLeft = hero.facingLeft;
        // A resting bin goes from state 0 to 1 and slides at 10922 per tick in the striker's
        // facing direction.
        setAnimState((++state));
        velX = facingLeft?-10922:10922;
    }

    public final void initPile(int lifetime, int x, int y, Enemy enemy) {
        behavior = 253;
        setImage(18);
        // The pile's countdown starts three ticks longer than the kind passed in.
        this.lifetime = lifetime + 3;
        owner = enemy;
        setPosition(x, y);
    }

    public final void paintPile(Graphics graphics) {
        // The frame shrinks as the pile is swept: a kind-0 pile starts at lifetime 3, frame 2, and
        // shows frame 1 after one sweep.
        MainMidlet.drawSpriteFrame(MainMidlet.ensureSpriteInfo(imageId), graphics, lifetime - 1, screenX(), screenY());
    }

    public final boolean sweepPile() {
        // Every sweep scores 5, including the one that removes the pile.
        MainMidlet.addSweepScore(5);
        // Only the tick that reaches exactly zero frees the owner's pile slot and destroys the
        // pile.
        if((--lifetime) == 0) {
            if(owner != null) {
                owner.pilesOut --;
            }
            MainMidlet.removePile(this);
            // The first pile cleared shows help text 6, once.
            if(MainMidlet.isUnlocked(MainMidlet.pileHintLock) == false) {
                MainMidlet.unlock(MainMidlet.pileHintLock);
                MainMidlet.showHelpText(6);
            }
            return true;
        } else {
            return false;
        }
    }
}
