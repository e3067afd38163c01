import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs the game as MainMidlet joins it, under MicroEmulator's headless device: the tests stop
 * the game loop and tick it themselves, a frame at a time, feeding key codes to the canvas.
 */
public abstract class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int TILE = 65536;
    // Owner codes of the menus, as onMenuAction names them.
    static final int TITLE = 0, MAIN = 1, OPTIONS = 2, HELP = 3, CREDITS = 4, NEW_GAME = 5, LEVELS = 7,
            GAME_END = 8, RESULT = 9, NEW_RECORD = 10, RECORDS = 11, NAME = 12;
    private static final String[] KEYPAD = {"", "", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ"};
    static Graphics screen;

    @BeforeClass
    public static void startGame() throws Exception {
        if (screen != null) {
            return;
        }
        Headless headless = new Headless();
        ((Common) field(Headless.class, "emulator").get(headless)).initParams(new ArrayList<>(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        new MainMidlet().startApp();
        Thread loop = (Thread) get(GameScreen.class, "thread");
        MainMidlet.gameView.stopThread();
        loop.join();
        screen = Image.createImage(176, 208).getGraphics();
        settle();
    }

    static Field field(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(Class<?> owner, String name) {
        try {
            return field(owner, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object get(String name) {
        return get(MainMidlet.class, name);
    }

    /** One frame of the game loop: an update, then a paint. */
    static void tick() {
        synchronized (MainMidlet.gameView) {
            MainMidlet.updateScreen();
            MainMidlet.gameView.paint(screen);
        }
    }

    static void ticks(int n) {
        while (--n >= 0) {
            tick();
        }
    }

    /** Ticks until the condition holds, at most n times; returns the ticks taken. */
    static int tickUntil(BooleanSupplier condition, int n) {
        int taken = 0;
        while (!condition.getAsBoolean()) {
            if (++taken > n) {
                throw new AssertionError("not reached in " + n + " ticks");
            }
            tick();
        }
        return taken;
    }

    /** Waits out loading, transitions, list moves and code confirmations. */
    static void settle() {
        tickUntil(() -> MainMidlet.currentScreen() == 2 && MainMidlet.transitionTimer == 0
                && (Integer) get("menuListMode") == 0 && get("menuListShown").equals(get("menuListTarget")), 600);
    }

    /** A press and release within one frame. */
    static void press(int key) {
        MainMidlet.gameView.keyPressed(key);
        tick();
        MainMidlet.gameView.keyReleased(key);
    }

    static void hold(int key, int n) {
        MainMidlet.gameView.keyPressed(key);
        ticks(n);
        MainMidlet.gameView.keyReleased(key);
    }

    /** A menu key: press it and let the screen settle. */
    static void key(int key) {
        press(key);
        settle();
    }

    /** Types a code on the keypad, after a key that breaks off any code begun before. */
    static void type(String letters) {
        press('0');
        for (char letter : letters.toCharArray()) {
            for (int digit = 2; digit <= 9; digit++) {
                if (KEYPAD[digit].indexOf(letter) != -1) {
                    press('0' + digit);
                }
            }
        }
    }

    /** Owner code of the screen in front. */
    static int menu() {
        return MainMidlet.menuOwners[((int[]) get("layerSlots"))[0]];
    }

    static int[] listValues() {
        return (int[]) get("menuListValues");
    }

    static int selected() {
        return listValues()[MainMidlet.wrapIndex((Integer) get("menuListShown"), 0, listValues().length)];
    }

    /** Picks a list entry as the game does when it returns to a menu, then presses Select. */
    static void choose(int value) {
        MainMidlet.setMenuSelectionByValue(0, value);
        key(SOFT_LEFT);
    }

    /** Leaves any level and runs the start-up queue again up to the title screen. */
    static void toTitle() {
        MainMidlet.finishAllLevels(false);
        MainMidlet.setOverlayLayer(-1);
        MainMidlet.openMainMenuEvents();
        settle();
        assertEquals(TITLE, menu());
    }

    static void toMainMenu() {
        toTitle();
        key(SOFT_LEFT);
        assertEquals(MAIN, menu());
    }

    /** Starts level index i (0 is level 1) with a seeded random, as the level select does. */
    static Hero play(int level) {
        try {
            field(MainMidlet.class, "random").set(null, new Random(level));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        settle();
        MainMidlet.setOverlayLayer(-1);
        MainMidlet.setStartLevel(level);
        MainMidlet.startGame();
        settle();
        return MainMidlet.hero;
    }

    static Sprite find(int behavior, int kind) {
        for (Sprite sprite : MainMidlet.objects) {
            if (sprite != null && sprite.behavior == behavior && sprite.kind == kind) {
                return sprite;
            }
        }
        return null;
    }

    static boolean present(Sprite[] sprites, Sprite sprite) {
        return Arrays.asList(sprites).contains(sprite);
    }

    /** Puts the hero on the ground where x is, the camera on him. */
    static void standAt(int x, int y) {
        MainMidlet.hero.posX = x;
        MainMidlet.hero.posY = y;
        MainMidlet.updateCamera();
    }
}
