import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;

public class PlayTest extends GameHarness {
    private static final int GROUND = 13 * TILE;
    private static final int PLATFORM = 10 * TILE;

    @Test
    public void heroWalksFliesDropsThroughAndStopsAtWalls() {
        Hero hero = play(1);
        int x = hero.posX;
        hold(LEFT, 5);
        assertTrue(hero.posX < x - TILE);
        assertEquals(GROUND, hero.posY);
        x = hero.posX;
        hold(RIGHT, 3);
        assertTrue(hero.posX > x);
        tick();

        standAt(5 * TILE + TILE / 2, GROUND);
        assertEquals(30, hero.flightTime);
        hold(UP, 10);
        assertEquals(2, hero.pose);
        assertTrue(hero.posY < GROUND - TILE);
        assertEquals(20, hero.flightTime);
        press(DOWN);
        press(DOWN);
        assertEquals(1, hero.pose);
        tickUntil(() -> hero.pose == 0, 60);
        assertEquals(GROUND, hero.posY);
        ticks(20);
        assertEquals(30, hero.flightTime);
        hold(UP, 40);
        tickUntil(() -> hero.pose == 0, 60);
        assertEquals(PLATFORM, hero.posY);
        press(DOWN);
        tickUntil(() -> hero.pose == 0, 60);
        assertEquals(GROUND, hero.posY);
        press(DOWN);
        ticks(5);
        assertEquals(GROUND, hero.posY);
        assertEquals(0, hero.pose);

        standAt(35 * TILE, GROUND);
        hold(RIGHT, 30);
        assertTrue(hero.posX > 36 * TILE);
        assertTrue(hero.posX <= 36 * TILE + 3 * TILE / 4);
    }

    /** Fire where the target stands, for the next frame. */
    private static void fireAt(Sprite target) {
        standAt(target.posX, target.posY);
        MainMidlet.gameView.keyPressed(FIRE);
        MainMidlet.gameView.keyReleased(FIRE);
    }

    /** Presses fire beside the pile until it is swept away or the hero turns superhero. */
    private static void sweep(Hero hero, Sprite pile) {
        tickUntil(() -> {
            if (hero.state == 0) {
                fireAt(pile);
            }
            return !present(MainMidlet.piles, pile) || hero.phase == 1;
        }, 120);
    }

    @Test
    public void sweepingClearsPilesScoresAndFillsTheSuperheroBar() {
        Hero hero = play(1);
        int sweeps = 0;
        for (Sprite pile : MainMidlet.piles.clone()) {
            int count = Math.min(pile.lifetime, 20 - sweeps);
            int before = MainMidlet.sweepScore;
            sweep(hero, pile);
            sweeps += count;
            assertEquals(before + 5 * count, MainMidlet.sweepScore);
            if (sweeps == 20) {
                break;
            }
            assertFalse(present(MainMidlet.piles, pile));
            assertEquals(sweeps, hero.sweepCount);
            assertEquals(0, hero.phase);
        }
        assertEquals(20, sweeps);
        assertEquals(1, hero.phase);
        assertEquals(44, get("currentMusic"));
        ticks(119);
        assertEquals(1, hero.phase);
        tick();
        assertEquals(0, hero.phase);
        assertEquals(-1, get("currentMusic"));
    }

    /** Fires as a superhero on the target until done holds; returns the ticks taken. */
    private static int strike(Hero hero, Sprite target, BooleanSupplier done) {
        return tickUntil(() -> {
            if (hero.phase == 0) {
                hero.becomeSuperhero();
            }
            if (hero.state == 0 && !done.getAsBoolean()) {
                fireAt(target);
            }
            return done.getAsBoolean();
        }, 100);
    }

    private static int count(int behavior) {
        int n = 0;
        for (Sprite sprite : MainMidlet.objects) {
            if (sprite != null && sprite.behavior == behavior) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void superheroBeatsHooligansKnocksOverCansAndHitsChasers() {
        Hero hero = play(1);
        Sprite can = find(245, 0);
        int items = count(247);
        strike(hero, can, () -> can.state == 2);
        assertEquals(items + 1, count(247));

        Sprite chaser = find(246, 0);
        int score = MainMidlet.bonusScore;
        strike(hero, chaser, () -> !present(MainMidlet.objects, chaser));
        assertEquals(score + 5, MainMidlet.bonusScore);

        for (int kind = 0; kind < 2; kind++) {
            Enemy hooligan = (Enemy) find(250, kind);
            int hits = kind == 0 ? 2 : 4;
            for (int hit = 1; hit < hits; hit++) {
                int left = hits - hit;
                strike(hero, hooligan, () -> hooligan.hitsLeft == left);
                assertTrue(present(MainMidlet.objects, hooligan));
            }
            // A hit just taken leaves the hero blinking, so no attack costs time during the last blow.
            hero.onCaught(hooligan);
            ticks(6);
            score = MainMidlet.bonusScore;
            int time = MainMidlet.timer;
            int taken = strike(hero, hooligan, () -> hooligan.hitsLeft == 0);
            assertFalse(present(MainMidlet.objects, hooligan));
            assertEquals(1, count(244));
            // Beating the last one wins the level, which adds the time left as points.
            assertEquals(score + (kind == 0 ? 10 : 20 + MainMidlet.timer * 5 / 12), MainMidlet.bonusScore);
            // The winning frame stops the clock before it drains.
            assertEquals(time - taken + (kind == 0 ? 20 * 12 : 40 * 12 + 1), MainMidlet.timer);
            assertEquals(1 - kind, MainMidlet.enemiesLeft);
        }
        assertEquals(2, MainMidlet.gamePhase);
        tickUntil(() -> menu() == RESULT, 40);
    }

    /** Keeps the hero dx from the enemy until it hits him; returns the ticks taken. */
    private static int standBesideUntilHit(Hero hero, Sprite enemy, int dx) {
        return tickUntil(() -> {
            if (hero.state != 3) {
                standAt(enemy.posX + dx, enemy.posY);
            }
            return hero.state == 3;
        }, 100);
    }

    @Test
    public void enemiesCostTimeKnockBackAndDropPiles() {
        Hero hero = play(1);
        int[] costs = {5 * 12, 10 * 12};
        for (int kind = 0; kind < 2; kind++) {
            int time = MainMidlet.timer;
            int taken = standBesideUntilHit(hero, find(250, kind), TILE / 2);
            assertEquals(costs[kind], time - MainMidlet.timer - taken);
            assertEquals(16384, hero.moveX);
            assertFalse(hero.canTakeHit());
            ticks(40);
            assertTrue(hero.canTakeHit());
        }
        int time = MainMidlet.timer;
        int taken = standBesideUntilHit(hero, find(246, 0), -TILE / 2);
        assertEquals(5 * 12, time - MainMidlet.timer - taken);
        assertEquals(-16384, hero.moveX);

        standAt(2 * TILE, GROUND);
        // Caught on its first chase tick, the chaser still walks back and waits again.
        Sprite chaser = find(246, 0);
        tickUntil(() -> chaser.state == 0, 200);
        Enemy hooligan = (Enemy) find(250, 0);
        ticks(4 * 121);
        int dropped = 0;
        for (Sprite pile : MainMidlet.piles) {
            if (pile != null && pile.owner == hooligan) {
                dropped++;
            }
        }
        assertEquals(3, dropped);
        assertEquals(3, hooligan.pilesOut);
    }

    @Test
    public void itemsScoreAndHintsShowHelpAndUnlockLevelOne() {
        Hero hero = play(0);
        assertFalse(MainMidlet.isUnlocked(MainMidlet.sweepLock));
        standAt(MainMidlet.piles[0].posX, MainMidlet.piles[0].posY);
        press(FIRE);
        assertEquals(0, hero.state);
        hold(UP, 3);
        assertEquals(0, hero.pose);

        int[] flags = {MainMidlet.sweepLock, MainMidlet.flyLock};
        for (int kind = 3; kind <= 4; kind++) {
            Sprite hint = find(247, kind);
            assertEquals(3, hint.animState);
            standAt(hint.posX, hint.posY);
            tickUntil(() -> MainMidlet.gamePhase == 4, 3);
            int time = MainMidlet.timer;
            ticks(10);
            assertEquals(time, MainMidlet.timer);
            key(SOFT_LEFT);
            assertEquals(1, MainMidlet.gamePhase);
            assertTrue(MainMidlet.isUnlocked(flags[kind - 3]));
        }
        standAt(MainMidlet.piles[0].posX, MainMidlet.piles[0].posY);
        press(FIRE);
        assertEquals(2, hero.state);
        press(FIRE);
        standAt(3 * TILE, GROUND);
        hold(UP, 3);
        assertEquals(2, hero.pose);
        tickUntil(() -> hero.pose == 0, 80);

        int[] points = {100, 30, 50};
        for (int kind = 0; kind < 3; kind++) {
            Sprite item = find(247, kind);
            assertEquals(kind, item.animState);
            int score = MainMidlet.bonusScore;
            int time = MainMidlet.timer;
            standAt(item.posX, item.posY);
            int taken = tickUntil(() -> !present(MainMidlet.objects, item), 3);
            assertEquals(score + points[kind], MainMidlet.bonusScore);
            assertEquals(kind + 1, count(244));
            assertEquals(time - taken + (kind == 1 ? 30 * 12 : 0), MainMidlet.timer);
        }
    }

    @Test
    public void wonLevelsTallyAndGoOnAndTheLastEndsTheGame() throws Exception {
        play(3);
        MainMidlet.bestLevel = 0;
        MainMidlet.addSweepScore(250);
        MainMidlet.timer = 120;
        MainMidlet.finishLevel(true);
        tickUntil(() -> menu() == RESULT, 40);
        tickUntil(() -> get("resultStep").equals(1), 12);
        ticks(2);
        assertEquals(200, get("resultSweep"));
        tick();
        assertEquals(250, get("resultSweep"));
        key(FIRE);
        assertEquals(7, get("resultStep"));
        assertEquals(250 + 50, MainMidlet.totalScore);
        key(SOFT_LEFT);
        assertEquals(4, MainMidlet.startLevel);
        assertTrue(MainMidlet.inLevel());
        assertEquals(4, MainMidlet.bestLevel);
        MainMidlet.bestLevel = 0;
        MainMidlet.loadProgress();
        assertEquals(4, MainMidlet.bestLevel);

        play(11);
        MainMidlet.finishLevel(true);
        tickUntil(() -> menu() == RESULT, 40);
        tickUntil(() -> get("resultStep").equals(1), 12);
        key(SOFT_LEFT);
        key(SOFT_LEFT);
        assertEquals(GAME_END, menu());
        assertEquals("Браво!", get("titleText"));
        assertFalse(MainMidlet.inLevel());

        play(0);
        MainMidlet.timer = 1;
        tickUntil(() -> menu() == GAME_END, 40);
        assertEquals("Конец Игры!", get("titleText"));
    }

    @Test
    public void pauseMenuContinuesTheSameLevel() {
        Hero hero = play(2);
        hold(RIGHT, 5);
        int x = hero.posX;
        int time = MainMidlet.timer;
        Sprite[] objects = MainMidlet.objects;
        key(SOFT_RIGHT);
        assertEquals(MAIN, menu());
        assertEquals(0, listValues()[0]);
        assertEquals(0, selected());
        key(SOFT_LEFT);
        assertTrue(MainMidlet.inLevel());
        assertSame(hero, MainMidlet.hero);
        assertSame(objects, MainMidlet.objects);
        assertEquals(x, hero.posX);
        assertEquals(time, MainMidlet.timer);
        assertEquals(40, MainMidlet.worldWidthTiles);
        assertNull(MainMidlet.titleHero);
    }

    @Test
    public void newGameDuringPlayAsksFirst() {
        play(1);
        key(SOFT_RIGHT);
        choose(1);
        assertEquals(NEW_GAME, menu());
        key(SOFT_RIGHT);
        assertEquals(MAIN, menu());
        assertEquals(1, selected());
        assertTrue(MainMidlet.inLevel());
        key(SOFT_LEFT);
        assertEquals(NEW_GAME, menu());
        key(SOFT_LEFT);
        assertEquals(LEVELS, menu());
    }

    private static int clock() {
        synchronized (MainMidlet.gameView) {
            return MainMidlet.timer;
        }
    }

    @Test
    public void hidingPausesTheLoopAndClearsKeysShowingResumesIt() throws Exception {
        play(0);
        MainMidlet.gameView.startThread();
        Thread loop = (Thread) get(GameScreen.class, "thread");
        try {
            MainMidlet.gameView.keyPressed(RIGHT);
            MainMidlet.gameView.hideNotify();
            assertEquals(0, GameScreen.keys);
            // A frame begun before the pause may still finish.
            Thread.sleep(200);
            int time = clock();
            Thread.sleep(500);
            assertEquals(time, clock());
            MainMidlet.gameView.showNotify();
            for (int wait = 0; wait < 100 && clock() == time; wait++) {
                Thread.sleep(20);
            }
            assertTrue(clock() < time);
        } finally {
            MainMidlet.gameView.stopThread();
            loop.join(2000);
        }
    }

    @Test
    public void keypadCodesToggleOptionsAndAct() {
        Hero hero = play(1);
        type("TIMESTOP");
        assertEquals(3, MainMidlet.currentScreen());
        settle();
        assertTrue(MainMidlet.optionEnabled(0));
        int time = MainMidlet.timer;
        ticks(10);
        assertEquals(time, MainMidlet.timer);
        type("TIMESTOP");
        settle();
        assertFalse(MainMidlet.optionEnabled(0));

        type("MALYSZ");
        assertEquals(3, MainMidlet.currentScreen());
        settle();
        hold(UP, 45);
        assertEquals(2, hero.pose);
        type("MALYSZ");
        settle();
        assertFalse(MainMidlet.optionEnabled(1));

        type("FULLWYPAS");
        settle();
        assertEquals(12, MainMidlet.levelsAvailable());
        type("FULLWYPAS");
        settle();

        type("DEMOLKA");
        assertEquals(3, MainMidlet.currentScreen());
        assertEquals(1, hero.phase);
        settle();
        type("CARNAGE");
        assertEquals(3, MainMidlet.currentScreen());
        assertEquals(2, MainMidlet.gamePhase);
    }
}
