import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest extends GameHarness {
    @Test
    public void startRunsTheLoadingQueueThenTheTitleThenTheMainMenu() {
        MainMidlet.finishAllLevels(false);
        MainMidlet.openMainMenuEvents();
        assertEquals(1, MainMidlet.currentScreen());
        settle();
        assertEquals(TITLE, menu());
        assertNotNull(MainMidlet.titleHero);
        assertTrue(MainMidlet.imageWidth(1) > 0);
        key(SOFT_LEFT);
        assertEquals(MAIN, menu());
    }

    @Test
    public void mainMenuWrapsAndOpensEachEntry() {
        toMainMenu();
        assertArrayEquals(new int[] {1, 6, 2, 3, 4, 5}, listValues());
        assertEquals(1, selected());
        key(LEFT);
        assertEquals(5, selected());
        assertTrue(MainMidlet.titleHero.facingLeft);
        key(RIGHT);
        assertFalse(MainMidlet.titleHero.facingLeft);
        key(RIGHT);
        assertEquals(6, selected());
        int[][] opens = {{1, LEVELS}, {6, RECORDS}, {2, OPTIONS}, {3, HELP}, {4, CREDITS}};
        for (int[] entry : opens) {
            choose(entry[0]);
            assertEquals(entry[1], menu());
            key(SOFT_RIGHT);
            assertEquals(MAIN, menu());
            assertEquals(entry[0], selected());
        }
        key(SOFT_RIGHT);
        assertEquals(TITLE, menu());
    }

    @Test
    public void levelSelectListsReachedLevelsAndLoadsThePickedOne() {
        toMainMenu();
        MainMidlet.bestLevel = 2;
        choose(1);
        assertEquals(LEVELS, menu());
        assertArrayEquals(new int[] {100, 101, 102}, listValues());
        assertEquals(102, selected());
        key(LEFT);
        key(SOFT_LEFT);
        assertTrue(MainMidlet.inLevel());
        assertEquals(1, MainMidlet.startLevel);
        assertEquals(2 * TILE + TILE / 2, MainMidlet.hero.posX);
        assertEquals(13 * TILE, MainMidlet.hero.posY);
        assertEquals(10, MainMidlet.objectCount);
        assertEquals(6, MainMidlet.pileCount);
        assertEquals(2, MainMidlet.enemiesLeft);
        assertEquals(180 * 12, MainMidlet.timer);
        assertEquals(40, MainMidlet.worldWidthTiles);
    }

    @Test
    public void highScoreLeadsToNameEntryAndIsSaved() throws Exception {
        play(0);
        MainMidlet.addBonusScore(4000);
        MainMidlet.timer = 1;
        tickUntil(() -> menu() == GAME_END, 80);
        settle();
        key(SOFT_LEFT);
        assertEquals(NEW_RECORD, menu());
        key(SOFT_LEFT);
        assertEquals(NAME, menu());
        for (int i = 0; i < 5; i++) {
            press('2');
        }
        assertEquals("A", MainMidlet.nameText(0));
        press('3');
        assertEquals("AD", MainMidlet.nameText(0));
        ticks(13);
        press('6');
        assertEquals("ADM", MainMidlet.nameText(0));
        press(SOFT_RIGHT);
        assertEquals("AD", MainMidlet.nameText(0));
        key(SOFT_LEFT);
        assertEquals(RECORDS, menu());
        RecordStore store = RecordStore.openRecordStore("HighScoresStore", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        assertEquals("AD", saved.readUTF());
        assertEquals(MainMidlet.totalScore, saved.readInt());
        MainMidlet.loadHighScores();
        assertTrue(MainMidlet.formatHighScores().startsWith(String.format("1. AD\n|%06d", MainMidlet.totalScore)));
        key(SOFT_LEFT);
        assertEquals(TITLE, menu());
    }

    @Test
    public void optionsToggleAndAreReadBackAtTheNextStart() {
        toMainMenu();
        boolean sound = MainMidlet.soundOn;
        boolean music = MainMidlet.musicOn;
        choose(2);
        assertArrayEquals(new int[] {41, 42}, listValues());
        key(SOFT_LEFT);
        key(RIGHT);
        key(SOFT_LEFT);
        assertEquals(!sound, MainMidlet.soundOn);
        assertEquals(!music, MainMidlet.musicOn);
        key(SOFT_RIGHT);
        assertEquals(MAIN, menu());
        MainMidlet.toggleSound();
        MainMidlet.toggleMusic();
        toTitle();
        assertEquals(!sound, MainMidlet.soundOn);
        assertEquals(!music, MainMidlet.musicOn);
        MainMidlet.toggleSound();
        MainMidlet.toggleMusic();
        MainMidlet.saveSettings();
    }

    @Test
    public void helpAndCreditsFlipPagesAndScroll() {
        toMainMenu();
        choose(3);
        assertEquals("перевёл", MainMidlet.paneLines[0]);
        key(RIGHT);
        assertEquals("Контроль:", MainMidlet.paneLines[0]);
        key(LEFT);
        key(LEFT);
        assertEquals("Супергерой", MainMidlet.paneLines[0]);
        key(RIGHT);
        key(DOWN);
        ticks(4);
        assertEquals(TILE, MainMidlet.paneOffset);
        key(UP);
        ticks(4);
        assertEquals(0, MainMidlet.paneOffset);
        key(SOFT_RIGHT);
        choose(4);
        assertEquals("перевёл", MainMidlet.paneLines[0]);
        key(LEFT);
        assertEquals("Идея:", MainMidlet.paneLines[0]);
    }

    @Test
    public void exitStopsTheGameLoopAndNotifiesTheHost() throws Exception {
        toMainMenu();
        MainMidlet.gameView.startThread();
        Thread loop = (Thread) get(GameScreen.class, "thread");
        MainMidlet.setMenuSelectionByValue(0, 5);
        MainMidlet.gameView.keyPressed(SOFT_LEFT);
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertTrue(field(MIDlet.class, "destroyed").getBoolean(MainMidlet.instance));
    }
}
