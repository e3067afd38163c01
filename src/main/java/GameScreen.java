/*
 * Runs the game loop on its own thread. Each frame the game is updated under the canvas lock, then
 * repainted, then the thread sleeps out the rest of an 83 ms frame. pause, resume and stopThread
 * change the loop's flags and notify the sleeping thread. Key presses set bits in the static keys
 * mask and pass soft keys and game keys on to MainMidlet. Hiding the canvas pauses the loop, stops
 * sounds and clears keys; showing it resumes the loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends FullCanvas implements Runnable {
    /**
     * Bitmask of held directions and fire, built from gameActionBit values.
     */
    public static int keys;
    /**
     * The loop keeps running only while its own thread is the one stored here; storing null or a
     * new thread ends it.
     */
    private static volatile Thread thread;
    private static volatile boolean paused;
    /**
     * A new thread replaces the stored one, so any older loop exits at its next check.
     */
    public final synchronized void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stopThread() {
        thread = null;
        // The notify wakes a loop that is paused or sleeping between frames so it can see the
        // change.
        this.notify();
    }

    public final synchronized void pause() {
        paused = true;
    }

    public final synchronized void resume() {
        paused = false;
        this.notify();
    }

    public final synchronized void paint(Graphics graphics) {
        // The clip covers the full 176 × 208 screen.
        graphics.setClip(0, 0, 176, 208);
        MainMidlet.paintScreen(graphics);
    }

    public final void run() {
        Thread currentThread = Thread.currentThread();
        while(currentThread == thread) {
            // The loop waits while paused but still leaves if stopThread replaced it. The check is
            // made again under the lock, so a resume or stop just before the wait is not missed.
            while(paused && currentThread == thread) {
                try {
                    synchronized (this) {
                        if(paused && currentThread == thread) {
                            this.wait();
                        }
                    }
                } catch(Exception exception) {}
            }
            if(paused) {
            } else {
                long startTime = System.currentTimeMillis();
                synchronized(this) {
                    // The update holds the same lock as paint and keyPressed, so input and drawing
                    // never interleave with game logic.
                    MainMidlet.updateScreen();
                }
                // A stop during the update skips the repaint and ends the loop.
                if(currentThread != thread) {
                    break;
                }
                repaint();
                serviceRepaints();
                // Frames are paced at 83 ms.
                long elapsedTime = System.currentTimeMillis() - startTime;
                if(elapsedTime < 83L) {
                    try {
                        synchronized (this) {
                            this.wait(83L - elapsedTime);
                        }
                    } catch(Exception exception) {}
                } else {
                    // An overrunning frame only yields, so the next frame starts without sleeping.
                    Thread.yield();
                }
            }
        }
    }

    /**
     * Maps game actions to a bitmask of up 1, down 2, left 4, right 8 and fire 0x20; keys 1, 3, 7
     * and 9 map to diagonal pairs such as 5 for left plus up.
     */
    public static final int gameActionBit(int key) {
        int gameAction = MainMidlet.gameView.getGameAction(key);
        if(gameAction == UP) {
            return 1;
        }
        if(gameAction == DOWN) {
            return 2;
        }
        if(gameAction == RIGHT) {
            return 8;
        }
        if(gameAction == LEFT) {
            return 4;
        }
        if(gameAction == FIRE) {
            return 0x20;
        }
        // Numeric keys are checked only after game actions, so a key that maps to a game action
        // never yields a diagonal.
        if(key == KEY_NUM1) {
            return 5;
        }
        if(key == KEY_NUM3) {
            return 9;
        }
        if(key == KEY_NUM7) {
            return 6;
        }
        if(key == KEY_NUM9) {
            return 10;
        }
        return 0;
    }

    private static final int normalizeKey(int key) {
        return key;
    }

    public final synchronized void keyPressed(int key) {
        int normalized;
        // Soft keys -6 and -7 go to handleSoftKey and never set bits in keys.
        if((normalized = GameScreen.normalizeKey(key)) == -6) {
            MainMidlet.handleSoftKey(0);
            return;
        }
        if(normalized == -7) {
            MainMidlet.handleSoftKey(1);
            return;
        }
        keys = keys | GameScreen.gameActionBit(normalized);
        MainMidlet.handleGameKey(normalized);
    }

    public final void keyReleased(int key) {
        // Only the bits this key maps to are cleared, so other held keys stay set.
        keys &= ~GameScreen.gameActionBit(key);
    }

    public final void hideNotify() {
        pause();
        MainMidlet.stopAllSounds();
        keys = 0;
    }

    public final void showNotify() {
        resume();
        MainMidlet.applyMusic();
    }
}
