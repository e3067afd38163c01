/*
 * Runs a keypad platform game entirely from static state. startApp builds the GameScreen, empties
 * both display layers, reads saved progress and queues load events. Callers then drive
 * updateScreen, paintScreen and the key handlers, which dispatch on state: 1 runs one queued event
 * per tick, loading numbered resources or opening views; 2 ticks and paints the slots in the
 * screen and overlay layers; 3 shows a cheat popup. Slot soft-key actions come back to
 * onMenuAction with an owner code, often after a fade. Gameplay uses 16.16 tile units at 24 pixels
 * per tile, with tile collision, a trailing camera, a level timer and scores kept in record
 * stores.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class MainMidlet extends MIDlet {
   /**
    * Set by the constructor so the static exitApp can reach the MIDlet.
    */
   public static MainMidlet instance;
   public static GameScreen gameView;

   /**
    * Current screen: 1 is the loading screen and 2 the menu layers. queueEvent sets 1, and
    * updateLoadQueue sets 2 once the queue is empty. currentScreen reports 3 instead while the
    * cheat popup runs.
    */
   private static int state;

   /**
    * Three blocks of ten, indexed by image slot: [slot] is the first int of the resource (0 means
    * not loaded yet), [10 + slot] is the width and [20 + slot] the height.
    */
   private static int[] imageInfo = new int[30];
   private static Image[] images = new Image[10];
   /**
    * Two font slots in four blocks. [slot] is -1 for a system font, -3 for a bitmap font and 0
    * when not loaded; [2 + slot] is the extra spacing between characters, [4 + slot] the baseline,
    * and [6 + slot] the glyph sprite slot of a bitmap font.
    */
   private static int[] fontInfo = new int[8];
   /**
    * Per bitmap font: glyph widths indexed by glyph number, and the map from (char - 32) to glyph
    * number. A null width table means every glyph is as wide as the glyph sheet.
    */
   private static final byte[][] fontWidths = new byte[2][];
   private static final byte[][] fontCharMap = new byte[2][];
   private static final Font[] fonts = new Font[2];
   /**
    * Per sound slot: 2 when sounds holds a Sound for it, 0 when the slot is unloaded or its data
    * did not match the expected header.
    */
   private static final byte[] soundTypes;
   private static final Object[] sounds;
   /**
    * stopSound sets it to -1 when the stopped slot matches it.
    */
   private static int soundPlaying;

   /**
    * Per animation table: two shorts per state, the frame count and the state's start offset into
    * the matching animData bytes.
    */
   private static final short[][] animFrames;
   private static final byte[][] animData;
   /**
    * Per sprite slot in three blocks of ten: [slot] is the header int (0 means not loaded), [10 +
    * slot] the sheet width and [20 + slot] the sheet height.
    */
   private static final int[] spriteInfo;
   /**
    * Four shorts per frame: width, height, x anchor and y anchor. Frames are numbered across all
    * blocks of the slot.
    */
   private static final short[][] spriteOffsets;
   /**
    * One int per frame block, read before that block's frames.
    */
   private static final int[][] spriteFrameFlags;
   private static final Image[][] spriteFrames;
   /**
    * Grid sizes of cell-sheet slots 0–3, which are ids 6–9. Slots 0 and 1 are the two tile sets at
    * 8 × 6 cells, slot 2 the soft-key icons at 3 × 1, and slot 3 the list arrows at 4 × 1.
    */
   public static final int[] cellRows;
   public static final int[] cellColumns;
   /**
    * Six blocks of four, indexed by cell-sheet slot: [slot] is the header int (0 means not
    * loaded), then [4 +] columns, [8 +] rows, [12 +] cell width, [16 +] cell height and [20 +] the
    * image slot holding the pixels.
    */
   private static final int[] cellSheets;

   /**
    * Indexed by the hint number given to showHelpText. Key placeholders such as %L are expanded
    * there, and three newlines in a row would split a text into separate pages.
    */
   public static final String[] helpTexts;
   private static String[] helpLines;
   private static int helpIndex;

   /**
    * Highest level index reached and the only value written to SaveGameStore; levelsAvailable
    * offers levels 0 to bestLevel.
    */
   public static int bestLevel;
   /**
    * Index of the level being played, 0–11; it also indexes levelMaps.
    */
   public static int startLevel;

   /**
    * Enemies of types 250–251 still standing in the current level.
    */
   public static int enemiesLeft;
   /**
    * Score carried from level to level. The result tally or a lost level adds sweepScore and
    * bonusScore to it.
    */
   public static int totalScore;
   public static int sweepScore;
   public static int bonusScore;
   /**
    * 1 playing, 2 waiting after the level ends, 3 game over, 4 help pages open.
    */
   public static int gamePhase;

   /**
    * Counts down from 36 after finishLevel. At 0, updateLevel moves on to the result tally or to
    * the game-over screen.
    */
   private static int resultTimer;
   /**
    * Time left in ticks, 12 per second shown; drawHud prints timer / 12.
    */
   public static int timer;
   /**
    * Set to 12 whenever time is gained or lost. drawHud hides the clock icon on odd values, so the
    * icon blinks while this counts down.
    */
   public static int flashTimer;

   /**
    * Before play starts it makes updateLevel request the start sound. After finishLevel it records
    * whether the level was won.
    */
   private static boolean introPending;

   /**
    * 0 makes every findNearby search return null. queueMenuAssets sets 0; queueGameplayEvents and
    * continueGame set 1.
    */
   private static int gameplayLoaded;
   /**
    * Typed on the phone keypad letter by letter. Codes 0–2 toggle optionFlags and codes 3–4 run an
    * action; cheatLabels holds the popup text at the same index.
    */
   private static final String[] cheatCodes;
   private static final String[] cheatLabels;
   /**
    * Option 0 stops drainTime, and option 2 makes levelsAvailable return all 12 levels.
    */
   private static final boolean[] optionFlags;
   /**
    * Letters of each code matched so far.
    */
   private static final int[] cheatProgress;
   /**
    * Code whose popup is shown; -1 before any code has been entered.
    */
   private static int cheatIndex;
   /**
    * Popup frames left. paintCheatPopup decrements it, so it counts painted frames rather than
    * update ticks.
    */
   private static int cheatTimer;
   /**
    * Slot shown in each layer: [0] is the screen layer and [1] the overlay, with -1 for empty.
    * setLayer frees the slot it replaces.
    */
   private static int[] layerSlots;
   /**
    * 1 slides the option list sideways; 2 is the cell-grid fade that paintTransition draws.
    */
   public static int transitionType;
   public static int transitionLength;
   /**
    * Owner code and action that updateMenus passes to runMenuAction when a mode-1 transition ends.
    */
   private static int transitionAction;
   private static int transitionArg;
   /**
    * 0 for a timed reveal with no follow-up, 1 for a fade that ends by running an action.
    */
   private static int transitionMode;
   /**
    * Ticks left in the transition. While it is above 0, keys and soft keys are ignored and menu
    * slots do not tick.
    */
   public static int transitionTimer;
   public static int transitionColor;
   /**
    * Hero shown walking or sweeping behind the title menus, built by intro event 4.
    */
   public static Hero titleHero;
   /**
    * Per style: the fill colour, then one ring colour for each ring that fillBands draws outward.
    */
   public static final int[][] panelColors;
   /**
    * Per style: the scroll track colour and the thumb colour.
    */
   public static final int[][] barColors;
   public static final int[] listHighlight;
   /**
    * Image slot of the gameplay backdrop, set by world event 1.
    */
   public static int backdropId;
   /**
    * Parallel with mainMenuIds, which holds the action each label sends. Id 0, the continue entry,
    * is listed only while a level is in play.
    */
   private static final String[] mainMenuLabels;
   private static final int[] mainMenuIds;
   /**
    * Actions of the sound options list: 41 for effects, 42 for music.
    */
   private static final int[] soundMenuIds;
   /**
    * List slots that fillMainMenu and refreshSoundMenu fill.
    */
   private static int mainMenuList;
   private static int soundMenuList;
   /**
    * Slot of the name editor, read when owner 12 saves the score.
    */
   private static int nameInputSlot;

   private static Random random;

   /**
    * Type of each of the eight slots: 0 free, 1 gameplay, 2 option list, 3 menu frame, 4 name
    * editor, 5 text pane, 6 result tally.
    */
   private static final int[] menuStates;

   /**
    * Owner code passed to onMenuAction for the slot; allocSlot sets -1.
    */
   public static final int[] menuOwners;
   /**
    * Per slot, index 0 is the left soft key and 1 the right one. A null label hides the key, and
    * action -1 makes it do nothing.
    */
   private static String[][] menuLabels;
   private static int[][] menuActions;
   private static boolean[][] menuBlinking;
   private static int menuBlink;
   /**
    * Child slot drawn inside a frame, -1 for none. Freeing the frame frees the child.
    */
   private static int[] menuChildren;
   /**
    * A null title draws no banner, and logoShown draws image 1 centred at the top; paintMenuFrame
    * reads both for whichever frame it paints.
    */
   private static String titleText;
   private static boolean logoShown;
   private static int backdropMode;

   /**
    * State of a single option list, shared across the program. allocMenuList resets it, so only
    * the newest list shows correctly.
    */
   private static String[] menuListNames;
   private static int[] menuListValues;
   /**
    * The index drawn and the index the keys ask for. Neither is bounded: wrapIndex folds them into
    * the item range when read, so the list wraps around.
    */
   private static int menuListShown;
   private static int menuListTarget;
   /**
    * 0 idle, 1 fading the current name out, 2 fading the new one in; menuListFade counts the ticks
    * of the fade.
    */
   private static int menuListMode;
   private static int menuListFade;

   /**
    * Text pane state, also single and shared. panePage is the page shown; paneScroll is the drawn
    * offset and paneTarget the requested one, both in 16.16 rows.
    */
   private static String[] paneTitles;
   private static String[] paneTexts;
   private static int panePage;
   private static int paneTarget;
   private static int paneScroll;
   /**
    * True when the text needs more rows than fit. The text is then wrapped narrower and a scroll
    * bar is drawn.
    */
   private static boolean paneWide;
   private static int paneStyle;
   /**
    * Counts up each tick; the pane's text colours blend in over the first 12 ticks.
    */
   private static int paneFadeTicks;

   /**
    * Tile map that drawTileMap draws, set by setTileView.
    */
   private static int tileSheet;
   private static int tileMapWidth;
   private static int tileMapHeight;
   private static byte[] tileData;
   private static byte[] tileAttributes;

   /**
    * Layout made by setPaneText: font slot, wrap width, shown height in pixels, wrapped lines,
    * scroll offset in 16.16 rows, and the number of '|' lines that share the row above.
    */
   public static int paneFont;
   public static int paneWidth;
   public static int paneHeightPixels;
   public static String[] paneLines;
   public static int paneOffset;
   public static int paneJoinedLines;

   /**
    * Loaded from and saved to SettingsStore; all three default to on.
    */
   public static boolean soundOn;
   public static boolean musicOn;
   public static boolean vibrationOn;

   /**
    * Indexed by resource id. "path:n" names entry n of a packed file, which readPackedResource
    * reads.
    */
   private static final String[] resourcePaths;

   /**
    * The level's hero, created by object type 255.
    */
   public static Hero hero;

   /**
    * Level objects. Entries can be null after removal, and objectCount counts the rest. Piles live
    * in their own array.
    */
   public static Sprite[] objects;
   public static int objectCount;
   public static Sprite[] piles;
   public static int pileCount;
   /**
    * Rebuilt by collectVisibleObjects on each paint; the findNearby searches scan it.
    */
   public static Sprite[] visibleObjects;
   public static int visibleCount;

   /**
    * Indexed by tileSet: the backdrop image slot and the colours filled above and below the
    * backdrop strip.
    */
   public static final int[] backdropImages;
   public static final int[] topColors;
   public static final int[] bottomColors;
   public static final int[] levelMaps;
   public static final int[] levelTimeLimits;
   /**
    * Map size in tiles and in 16.16 units, where one tile is 65536.
    */
   public static int worldWidthTiles;
   public static int worldHeightTiles;
   public static int worldWidthFixed;
   public static int worldHeightFixed;
   /**
    * Cell-sheet id (6 + tileSet) passed to ensureSpriteCells.
    */
   public static int tileCellSheet;
   public static int tileSet;
   /**
    * Tile id for each map cell, row by row, and two attribute bytes per tile id.
    */
   public static byte[] mapTiles;
   public static byte[] mapAttributes;

   /**
    * 0 is a dark screen used for levels; 1 is a white one with image 0, used for menus.
    */
   private static int loadScreenMode;
   /**
    * Banner text drawn over the loading screen; both queue functions clear it.
    */
   private static String message;
   /**
    * Ring buffer of pending events. queueProgress counts the events run since the last enqueue,
    * and queueSize the events pending at that moment; the load bar uses both.
    */
   private static int[] eventQueue;
   private static int queueRead;
   private static int queueWrite;
   private static int queueProgress;
   private static int queueSize;

   /**
    * Level and object flag read by event 7.
    */
   private static int pendingLevel;
   private static boolean pendingWithObjects;
   /**
    * Bits in lockMask. A set bit blocks sweeping (sweepLock) or flying (flyLock).
    */
   public static int sweepLock;
   public static int flyLock;
   public static int pileHintLock;
   public static int allLocks;
   /**
    * Refers to the same Hero as the hero field and is the one that receives the player's keys.
    */
   public static Hero controlledHero;
   /**
    * Ticks since the last press of action 2. doubleTapArmed stays true for 4 ticks after that
    * press, and a second press during flight then starts a fall.
    */
   public static int tapCount;
   public static boolean doubleTapArmed;

   /**
    * Set bits are locked; see isUnlocked.
    */
   private static int lockMask;

   /**
    * Sound id of the looping music, -1 for none.
    */
   private static int currentMusic;
   /**
    * Sound id to play on the next menu update, -1 for none.
    */
   private static int pendingSfx;
   /**
    * Corrections computed by moveX, moveY, moveUpY and findSlope, for the caller to add to its
    * position.
    */
   public static int pushOutX;
   public static int pushOutY;

   /**
    * Top-left corner of the view in pixels, computed from the follow point.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * cameraFollow is the smoothed point the view centres on, and cameraTarget the point it eases
    * toward; both are in 16.16.
    */
   private static int cameraFollowY;
   private static int cameraFollowX;
   private static int cameraTargetX;
   private static int cameraTargetY;
   /**
    * Largest camera position in pixels: the map size minus the 176 × 208 screen.
    */
   private static int cameraLimitX;
   private static int cameraLimitY;

   /**
    * Tally state: the step and tick counter used by tickResult, and the shown and final value of
    * each row.
    */
   private static int resultStep;
   private static int resultCounter;
   private static int resultSweep;
   private static int resultSweepEnd;
   private static int resultBonus;
   private static int resultBonusEnd;
   private static int resultTotal;
   private static int resultTotalEnd;

   /**
    * Up to eight score popups, each with text, ticks left and a 16.16 position.
    */
   private static int floatCount;
   private static String[] floatingText;
   private static int[] floatLife;
   private static int[] floatY;
   private static int[] floatX;

   /**
    * Fallback table used when HighScoresStore cannot be read.
    */
   public static final int[] highScoreDefaults;
   public static final String[] defaultNames;
   private static final int[] highScores;
   private static final String[] highNames;
   /**
    * Letters for each digit key, indexed by the digit; each list ends with the digit itself.
    */
   private static final String[] keypadChars;
   /**
    * Name editor state: length cap, text, cursor index, ticks since the last digit key, blink
    * counter, and the action sent on Save.
    */
   private static int nameMaxLen;
   private static StringBuffer nameBuffer;
   private static int nameCursor;
   private static int nameIdleTicks;
   private static int nameBlink;
   private static int nameSaveAction;

   static {
      int[] sineTable = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516, 65536};
      soundTypes = new byte[10];
      sounds = new Object[10];
      animFrames = new short[7][];
      animData = new byte[7][];
      spriteInfo = new int[40];
      spriteOffsets = new short[10][];
      spriteFrameFlags = new int[10][];
      spriteFrames = new Image[10][];
      cellRows = new int[]{6, 6, 1, 1};
      cellColumns = new int[]{8, 8, 3, 4};
      cellSheets = new int[24];
      helpTexts = new String[]{
         "Видишь кучу?\nПодойди и\nудерживай 5.", 
         "Для взлёта жми 2.\nИконка времени\nполёта,\nнаходится внизу\nсправа.", 
         "Собирай бонусы:\nкошек, птиц и\nчасы.\nПолучишь\nбольше очков.", 
         "Жми 8 чтобы\nспуститься по\nлестнице.", 
         "Поблизости\nесть хулиган!\nПодмети ещё\nмусора, чтобы\nзаполнить\nшкалу.\nАвтоматически\nпревратитесь в\nсупергероя.\nПодбеги и\nнадавай хулигану\nпо шее.\nПомни!\nвремя действия\nсупергероя\nограничено.\nДля нового\nпревращения\nпридётся искать\nещё мусор.", 
         "Супергероем\nможно уронить\nмусорный бак и\nнайти бонус.", 
         "Молодец!\nКак заполнится\nшкала, сможешь\nотдубасить\nхулиганов!\nчисло хулиганов\nуказано внизу\nслева."
      };
      cheatCodes = new String[]{"TIMESTOP", "MALYSZ", "FULLWYPAS", "DEMOLKA", "CARNAGE"};
      cheatLabels = new String[]{"TIMESTOP", "MALYSZ", "FULLWYPAS", "DEMOLKA", "CARNAGE"};
      optionFlags = new boolean[3];
      cheatProgress = new int[5];
      cheatIndex = -1;
      layerSlots = new int[2];
      panelColors = new int[][]{{51, 16737826, 16750865, 0}};
      barColors = new int[][]{{16737826, 16750865}};
      listHighlight = new int[]{16763904};
      mainMenuLabels = new String[]{"Продолжить", "Новая игра", "Рекорды", "Опции", "Помощь", "Авторы", "Выход"};
      mainMenuIds = new int[]{0, 1, 6, 2, 3, 4, 5};
      soundMenuIds = new int[]{41, 42};
      random = new Random();
      menuStates = new int[8];
      menuOwners = new int[8];
      menuLabels = new String[8][2];
      menuActions = new int[8][2];
      menuBlinking = new boolean[8][2];
      menuChildren = new int[8];
      resourcePaths = new String[]{"/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k:1", "/l", "/m", "/n", "/o", "/p", "/q", "/r", "/s", "/t", "/u:3", "/u:1", "/u:4", "/u:5", "/u:0", "/u:2", "/u:6", "", "", "/v:6", "/v:12", "/v:0", "/v:1", "/v:2", "/v:3", "/v:4", "/v:5", "/v:7", "/v:8", "/v:9", "/v:10", "/v:11", "/v:13", "/w:8", "/w:9", "/w:7", "/w:6", "/w:0", "/w:2", "/w:3", "/w:5", "/w:4", "/w:1", "/k:2", "/k:0"};
      backdropImages = new int[]{2, 3};
      topColors = new int[]{6732799, 5614318};
      bottomColors = new int[]{17425, 4486912};
      // Maps a level number to a map resource id. Subtracting 31 gives the index into
      // levelTimeLimits, and (id - 31) / 6 picks the tile set: ids 31–36 use set 0 and ids 37–42
      // use set 1.
      levelMaps = new int[]{42, 31, 37, 32, 38, 33, 39, 34, 40, 35, 41, 36};
      // Time limit in seconds, indexed by map id minus 31; startLevel multiplies it by 12 ticks.
      // Level 0 maps to id 42, so its limit is levelTimeLimits[11] = 180 s, which is 2160 ticks.
      levelTimeLimits = new int[]{180, 220, 240, 200, 200, 240, 180, 240, 200, 240, 240, 180};
      eventQueue = new int[32];
      // Single bits, so they can be combined into allLocks.
      sweepLock = 1;
      flyLock = 2;
      pileHintLock = 4;
      // 1 | 2 | 4 = 7, so lockAll sets all three bits.
      allLocks = sweepLock | flyLock | pileHintLock;
      currentMusic = -1;
      pendingSfx = -1;
      highScoreDefaults = new int[]{2500, 1250, 750};
      defaultNames = new String[]{"NightOwl", "GameHub", "GameHub"};
      highScores = new int[3];
      highNames = new String[3];
      keypadChars = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   }

   /**
    * Stores the instance so exitApp can reach it.
    */
   public MainMidlet() {
      instance = this;
   }

   @Override
   public final void startApp() {
      // The first start builds the screen and queues the loading. A later start after a pause only
      // shows the screen again and resumes it.
      if (gameView == null) {
         gameView = new GameScreen();
         // layerSlots starts as zeros, and setLayer frees any slot that is not -1, so both layers
         // must be marked empty before the first menu opens.
         clearLayers();
         loadProgress();
         // Switches state to 1, so the next updates run the load queue.
         openMainMenuEvents();
         Display.getDisplay(this).setCurrent(gameView);
         gameView.startThread();
      } else {
         Display.getDisplay(this).setCurrent(gameView);
         gameView.resume();
      }
   }

   @Override
   public final void pauseApp() {
      if (gameView != null) {
         gameView.pause();
      }
   }

   /**
    * destroyApp stops the screen's thread before the platform is told that the MIDlet has
    * finished.
    */
   public static final void exitApp() {
      instance.destroyApp(false);
      instance.notifyDestroyed();
   }

   @Override
   public final void destroyApp(boolean unconditional) {
      if (gameView != null) {
         gameView.stopThread();
      }
   }

   public static final int currentScreen() {
      // While the popup runs, neither the load queue nor the menus update, and keys go nowhere.
      if (cheatPopupActive()) {
         return 3;
      } else {
         return state;
      }
   }

   public static final void setState(int newState) {
      state = newState;
   }

   public static final void paintScreen(Graphics graphics) {
      switch (currentScreen()) {
      case 1:
         paintLoadScreen(graphics);
         return;
      case 2:
         paintMenus(graphics);
         return;
      case 3:
         paintCheatPopup(graphics);
      default:
         return;
      }
   }

   public static final void handleGameKey(int key) {
      if (currentScreen() == 2) {
         // Every key feeds the cheat matcher before the layers see it, so typing a code also moves
         // through the menus.
         matchCheatKey(key);
         dispatchLayerKey(key);
      }
   }

   public static final void updateScreen() {
      switch(currentScreen()) {
      case 1:
         tickLoadScreen();
         return;
      case 2:
         // Sounds requested by keys or by this tick are played in the same update.
         updateMenus();
         playRequestedSound();
      default:
         return;
      }
   }

   public static final void handleSoftKey(int key) {
      if (currentScreen() == 2) {
         handleLayerSoftKey(key);
      }
   }

   /**
    * Draws the region (srcX, srcY) of size width × height from the image at (x, y). It does this
    * by offsetting the whole image by the region origin and shrinking the clip to the region.
    * Example: a 16×16 region at (32, 0) drawn at (10, 10) paints the image at (-22, 10), clipped
    * to 10..26. Nothing is drawn when the target lies outside the current clip, but the original
    * clip is always restored.
    */
   public static final void drawImageClipped(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if (x + width >= clipX && x <= clipX + clipWidth && y + height >= clipY && y <= clipY + clipHeight) {
         if (transform == 0) {
            // For transforms 4–7 the region is turned a quarter turn, so the clip uses its swapped
            // size.
            graphics.clipRect(x, y, pickWidth(width, height, transform), pickHeight(width, height, transform));
            graphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
         } else {
            graphics.clipRect(x, y, pickWidth(width, height, transform), pickHeight(width, height, transform));
            // Other transforms go through the Nokia DirectGraphics call, using the manipulation
            // value from rotationAngle.
            directGraphics.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT, rotationAngle(transform));
         }
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static final void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
      graphics.setColor(color);
      graphics.fillRect(x, y, width, height);
   }

   /**
    * Decodes the bytes and caches the size at [10 + slot] and [20 + slot], so width and height
    * queries need no Image call.
    */
   private static final void loadImageSlot(int slot, byte[] data, int offset, int length) {
      images[slot] = createImage(data, offset, length);
      imageInfo[10 + slot] = images[slot].getWidth();
      imageInfo[20 + slot] = images[slot].getHeight();
   }

   /**
    * The first four bytes are read as the slot's header int, then written back in front of the
    * rest, so the image decoder still gets the complete data. Header bytes 0x12 0x34 0x56 0x78 are
    * read as 0x12345678 and rewritten in the same big-endian order.
    */
   private static final void loadImageStream(int slot, InputStream stream) {
      imageInfo[slot] = readInt(stream);
      byte[] rest = readAllBytes(stream);
      byte[] data = new byte[4 + rest.length];
      System.arraycopy(rest, 0, data, 4, rest.length);
      // The mask keeps only the top byte before the shift.
      data[0] = (byte)((imageInfo[slot] & ~0xffffff) >> 24);
      data[1] = (byte)((imageInfo[slot] & 0xff0000) >> 16);
      data[2] = (byte)((imageInfo[slot] & 0xff00) >> 8);
      data[3] = (byte)(imageInfo[slot] & 0xff);
      loadImageSlot(slot, data, 0, data.length);
   }

   /**
    * Any failure returns quietly and leaves images[slot] as it was.
    */
   private static final void loadImageResource(int slot, int resource) {
      try {
         InputStream stream = openResource(resource);
         loadImageStream(slot, stream);
         stream.close();
      } catch (Exception e) {
         return;
      }
   }

   /**
    * Loads every time, unlike ensureImageLoaded. Image ids and image slots are the same number.
    */
   public static final int ensureImage(int id) {
      loadImageResource(id, id);
      return id;
   }

   public static final int imageWidth(int slot) {
      return imageInfo[10 + slot];
   }

   public static final int imageHeight(int slot) {
      return imageInfo[20 + slot];
   }

   public static final Image imageAt(int slot) {
      return images[slot];
   }

   /**
    * An image whose header is one of these three values is drawn whole with drawImage. Any other
    * image goes through the clipped region path over its full cached size.
    */
   public static final void drawImageSlot(int slot, Graphics graphics, int x, int y, int anchor) {
      if (imageInfo[slot] == -1991225785 || imageInfo[slot] == -2555936 || imageInfo[slot] == -1) {
         graphics.drawImage(imageAt(slot), x, y, anchor);
      } else {
         drawImagePart(slot, graphics, 0, 0, imageInfo[10 + slot], imageInfo[20 + slot], x, y, anchor);
      }
   }

   public static final void drawImagePart(int slot, Graphics graphics, int srcX, int srcY, int width, int height, int x, int y, int anchor) {
      drawImagePartFlip(slot, graphics, srcX, srcY, width, height, 0, x, y, anchor);
   }

   public static final void drawImagePartFlip(int slot, Graphics graphics, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
      drawImageClipped(graphics, imageAt(slot), srcX, srcY, width, height, transform, x, y, anchor);
   }

   /**
    * A header of 0 means the slot was never loaded, so each id is loaded once.
    */
   public static final int ensureImageLoaded(int id) {
      if (imageInfo[id] == 0) {
         loadImageResource(id, id);
      }
      return id;
   }

   /**
    * The spacing is the width of two spaces minus twice the width of one space, i.e. what the font
    * adds between characters; -1 marks the slot as a system font.
    */
   public static final void loadFont(int slot, int face, int style, int size) {
      fonts[slot] = Font.getFont(face, style, size);
      fontInfo[2 + slot] = fonts[slot].stringWidth("  ") - 2 * fonts[slot].charWidth(' ');
      fontInfo[slot] = -1;
      fontInfo[4 + slot] = fonts[slot].getBaselinePosition();
   }

   /**
    * Stores the metrics and tables, loads the glyph sheet, and marks the slot -3 as a bitmap font.
    */
   public static final void loadBitmapFont(int slot, int sheet, int spacing, int baseline, byte[] widths, byte[] charMap) {
      fontInfo[2 + slot] = spacing;
      fontInfo[4 + slot] = baseline;
      fontWidths[slot] = widths;
      fontCharMap[slot] = charMap;
      // Glyph sheets use sprite slot (id - 10), and fontInfo[6 + slot] keeps that slot.
      fontInfo[6 + slot] = loadSprite(sheet);
      fontInfo[slot] = -3;
   }

   /**
    * Only a null stream leads to loadFontFallback, which builds the font; an opened stream is just
    * closed.
    */
   private static final void loadFontResource(int slot, int resource) {
      try {
         InputStream stream;
         if ((stream = openResource(resource)) != null) {
            stream.close();
         } else {
            loadFontFallback(slot, resource);
         }
      } catch (Exception e) {
         return;
      }
   }

   /**
    * A bitmap font without a width table is monospaced at the glyph sheet's width and height.
    */
   private static final int fontCharWidth(int font) {
      return spriteWidth(fontInfo[6 + font]);
   }

   private static final int fontCharHeight(int font) {
      return spriteHeight(fontInfo[6 + font]);
   }

   /**
    * A system font measures the text directly. A monospaced bitmap font gives length × cell width.
    * Otherwise the glyph widths are summed, plus the spacing between each pair: "ab" with widths 5
    * and 6 and spacing 1 gives 1 + 5 + 6 = 12.
    */
   public static final int stringWidth(int font, String text) {
      if (fontInfo[font] == -1) {
         return fonts[font].stringWidth(text);
      } else if (fontWidths[font] == null) {
         return text.length() * fontCharWidth(font);
      } else {
         int width = (text.length() - 1) * fontInfo[2 + font];
         int length = text.length();
         while (--length >= 0) {
            width += charWidth(font, text.charAt(length));
         }
         return width;
      }
   }

   /**
    * In a font with a width table, characters that have no glyph measure 0.
    */
   public static final int charWidth(int font, char ch) {
      if (fontInfo[font] == -1) {
         return fonts[font].charWidth(ch);
      } else if (fontWidths[font] == null) {
         return fontCharWidth(font);
      } else {
         int index;
         if ((index = charIndex(font, ch)) != -1) {
            return fontWidths[font][index];
         }
         return 0;
      }
   }

   public static final int fontHeight(int font) {
      if (fontInfo[font] == -1) {
         return fonts[font].getHeight();
      }
      return fontCharHeight(font);
   }

   public static final int fontSpacing(int font) {
      return fontInfo[2 + font];
   }

   public static final int fontBaseline(int font) {
      return fontInfo[4 + font];
   }

   /**
    * Glyphs start at the space character, so 'A' (65) is glyph 33. With a map, the byte stored for
    * that glyph is returned; without one, the glyph number is used directly. Characters below
    * space give -1.
    */
   private static final int charIndex(int font, char ch) {
      int glyph = ch - 32;
      if (fontCharMap[font] != null) {
         if (glyph >= 0 && glyph < fontCharMap[font].length) {
            return fontCharMap[font][glyph];
         }
         return -1;
      } else if (glyph >= 0) {
         return glyph;
      } else {
         return -1;
      }
   }

   /**
    * System fonts are drawn with drawString. Bitmap fonts turn the anchor into a top-left position
    * and are drawn glyph by glyph.
    */
   public static final void drawText(int font, Graphics graphics, String text, int x, int y, int anchor) {
      if (fontInfo[font] == -1) {
         // MIDP drawString does not accept VCENTER, so the centre is turned into a TOP anchor half
         // a line higher.
         if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight(font) >> 1;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
         }
         graphics.setFont(fonts[font]);
         graphics.drawString(text, x, y, anchor);
      } else {
         // The bitmap path moves x and y to the top-left corner of the text by hand.
         if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(font, text);
         } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(font, text) >> 1;
         }

         if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight(font);
         } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontBaseline(font);
         } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight(font) >> 1;
         }

         int length = text.length();
         for (int pos = 0; pos < length; ++pos) {
            int index;
            // Characters without a glyph are skipped and do not advance x.
            if ((index = charIndex(font, text.charAt(pos))) != -1) {
               drawSpriteFrame(fontInfo[6 + font], graphics, index, x, y);
               // Each glyph advances x by the spacing plus its own width, or plus the sheet width
               // for a monospaced font.
               int next = x + fontInfo[2 + font];
               if (fontWidths[font] == null) {
                  x = next + fontCharWidth(font);
               } else {
                  x = next + fontWidths[font][index];
               }
            }
         }
      }
   }

   /**
    * Font ids 27 and 28 map to slots 0 and 1.
    */
   public static final int ensureFont(int id) {
      int slot = id - 27;
      if (fontInfo[slot] == 0) {
         loadFontResource(slot, id);
      }
      return slot;
   }

   /**
    * Reads big-endian. At the end of the stream read() returns -1, and the mask turns that into
    * 255 rather than raising an error.
    */
   public static final int readInt(InputStream stream) {
      try {
         return (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public static final Image createImage(byte[] data, int offset, int length) {
      return Image.createImage(data, offset, length);
   }

   /**
    * Transforms 4–7 turn the image a quarter turn, so width and height swap; pickHeight mirrors
    * this.
    */
   public static final int pickWidth(int width, int height, int transform) {
      switch (transform) {
      case 4:
      case 5:
      case 6:
      case 7:
         return height;
      default:
         return width;
      }
   }

   public static final int pickHeight(int width, int height, int transform) {
      switch(transform) {
      case 4:
      case 5:
      case 6:
      case 7:
         return width;
      default:
         return height;
      }
   }

   /**
    * Maps this file's transform codes 0–7 to DirectGraphics manipulation values: a flip, a
    * rotation in degrees, or a flip combined with a rotation.
    */
   public static final int rotationAngle(int transform) {
      switch (transform) {
      case 1:
         return DirectGraphics.FLIP_HORIZONTAL + 180;
      case 2:
         return DirectGraphics.FLIP_HORIZONTAL;
      case 3:
         return 180;
      case 4:
         return DirectGraphics.FLIP_VERTICAL + 90;
      case 5:
         return 270;
      case 6:
         return 90;
      case 7:
         return DirectGraphics.FLIP_VERTICAL + 270;
      default:
         return 0;
      }
   }

   /**
    * Clears the fraction of a 16.16 value, rounding toward minus infinity: -0.5 (-32768) becomes
    * -1 (-65536).
    */
   public static final int floorFix(int value) {
      return value & ~0xffff;
   }

   /**
    * Rounds up to the next whole unit: 1.5 (0x18000) becomes 2 (0x20000). Whole values are
    * unchanged.
    */
   public static final int ceilFix(int value) {
      return value + 65536 - 1 & ~0xffff;
   }

   /**
    * 16.16 product computed in a long, so the intermediate value cannot overflow: mulFix(176,
    * 32768) = 88.
    */
   public static final int mulFix(int a, int b) {
      return (int)((long)a * b >> 16);
   }

   /**
    * t = 0 returns from and t = 65536 returns to. For example lerpFix(0, 66, 32768) = 33.
    */
   public static final int lerpFix(int from, int to, int t) {
      return from + (int)((long)(to - from) * t >> 16);
   }

   /**
    * A failed construction leaves sounds[slot] as it was. loadSoundSlot still records type 2, and
    * the catch in playSoundSlot absorbs the failure to play.
    */
   private static final void loadSoundData(int slot, byte[] data) {
      try {
         sounds[slot] = new Sound(data, 1);
      } catch (Exception e) {
         return;
      }
   }

   private static final void loadSoundResource(int slot, int resource) {
      loadSoundData(slot, readResourceBytes(resource));
   }

   /**
    * Returns 2 when the first int, with its low byte masked off, equals the expected value, and 0
    * otherwise. The stream is consumed in the process.
    */
   public static final byte soundType(InputStream stream) {
      try {
         if ((new DataInputStream(stream).readInt() & ~0xff) == 38418944) {
            return 2;
         }
         return 0;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * The resource is opened once to check the header, then loadSoundResource reads it again from
    * the start. A type of 0 is stored too, so ensureSound retries the slot on the next request.
    */
   public static final void loadSoundSlot(int slot, int resource) {
      try {
         byte type;
         switch (type = soundType(openResource(resource))) {
         case 2:
            loadSoundResource(slot, resource);
            break;
         default:
            break;
         }
         soundTypes[slot] = type;
      } catch (Exception e) {
         return;
      }
   }

   /**
    * -1 is the endless request used for music and is passed to Sound.play as 0. Other sound types
    * play nothing, and exceptions from playback are ignored.
    */
   private static final void playSoundSlot(int slot, int loops) {
      switch (soundTypes[slot]) {
      case 2:
         try {
            ((Sound)sounds[slot]).play(loops == -1 ? 0 : loops);
         } catch (Exception e) {}
      default:
         break;
      }
   }

   public static final void playSound(int slot, int loops) {
      playSoundSlot(slot, loops);
   }

   public static final void playSoundOnce(int slot) {
      playSound(slot, 1);
   }

   /**
    * Also clears soundPlaying when it named this slot.
    */
   public static final void stopSound(int slot) {
      switch (soundTypes[slot]) {
      case 2:
         if (sounds[slot] != null) {
            ((Sound)sounds[slot]).stop();
         }
         break;
      default:
         break;
      }
      if (soundPlaying == slot) {
         soundPlaying = -1;
      }
   }

   /**
    * Counts down through all ten slots.
    */
   public static final void stopAllSounds() {
      int slot = 10;
      while (--slot >= 0) {
         stopSound(slot);
      }
   }

   /**
    * Sound ids 43–52 map to slots 0–9.
    */
   public static final int ensureSound(int id) {
      int slot = id - 43;
      if (soundTypes[slot] == 0) {
         loadSoundSlot(slot, id);
      }
      return slot;
   }

   /**
    * Layout: the state count, the data byte count, a frame count and offset for each state, then
    * the data bytes.
    */
   private static final void readAnimTable(int slot, InputStream stream) throws IOException {
      DataInputStream data = new DataInputStream(stream);
      // Two shorts per state.
      animFrames[slot] = new short[data.readUnsignedShort() << 1];
      animData[slot] = new byte[data.readUnsignedShort()];
      for (int n = 0; n < animFrames[slot].length; ++n) {
         animFrames[slot][n] = (short)data.readUnsignedShort();
      }
      data.readFully(animData[slot]);
   }

   private static final void loadAnimTable(int slot, int resource) {
      try {
         InputStream stream = openResource(resource);
         readAnimTable(slot, stream);
         stream.close();
      } catch (Exception e) {
         return;
      }
   }

   public static final int animFrameCount(int table, int state) {
      return animFrames[table][state << 1];
   }

   /**
    * Returns entry frame of the state's data, located through the state's stored offset.
    */
   public static final int animFrameData(int table, int state, int frame) {
      return animData[table][animFrames[table][(state << 1) + 1] + frame];
   }

   /**
    * Animation ids 20–26 map to table slots 0–6.
    */
   public static final int ensureAnimTable(int id) {
      int slot = id - 20;
      if (animFrames[slot] == null) {
         loadAnimTable(slot, id);
      }
      return slot;
   }

   /**
    * Appends one block of count frames to the slot, growing the arrays by copying. Each frame takes
    * four shorts in spriteOffsets: width, height, x offset, y offset. Each block adds one int to
    * spriteFrameFlags.
    */
   private static final void readSpriteFrames(int slot, DataInputStream stream, int count) {
      try {
         int frameBase = spriteFrames[slot] != null ? spriteFrames[slot].length : 0;
         int offsetBase = spriteOffsets[slot] != null ? spriteOffsets[slot].length : 0;
         int flagBase = spriteFrameFlags[slot] != null ? spriteFrameFlags[slot].length : 0;
         if (spriteFrames[slot] == null) {
            spriteFrames[slot] = new Image[count];
            spriteOffsets[slot] = new short[count << 2];
            spriteFrameFlags[slot] = new int[1];
         } else {
            Image[] grownFrames = new Image[frameBase + count];
            System.arraycopy(spriteFrames[slot], 0, grownFrames, 0, frameBase);
            spriteFrames[slot] = grownFrames;
            short[] grownOffsets = new short[offsetBase + (count << 2)];
            System.arraycopy(spriteOffsets[slot], 0, grownOffsets, 0, offsetBase);
            spriteOffsets[slot] = grownOffsets;
            int[] grownFlags = new int[flagBase + 1];
            System.arraycopy(spriteFrameFlags[slot], 0, grownFlags, 0, flagBase);
            spriteFrameFlags[slot] = grownFlags;
         }

         spriteFrameFlags[slot][flagBase] = stream.readInt();

         for (int n = 0; n < count; ++n) {
            // The anchor offsets are signed bytes, so they range from -128 to 127.
            spriteOffsets[slot][offsetBase + (n << 2) + 2] = stream.readByte();
            spriteOffsets[slot][offsetBase + (n << 2) + 3] = stream.readByte();
            // Each frame's image bytes are prefixed by their length; the frame's size is taken
            // from the decoded image.
            byte[] data = new byte[stream.readInt()];
            stream.readFully(data);
            spriteFrames[slot][frameBase + n] = createImage(data, 0, data.length);
            spriteOffsets[slot][offsetBase + (n << 2) + 0] = (short)spriteFrames[slot][frameBase + n].getWidth();
            spriteOffsets[slot][offsetBase + (n << 2) + 1] = (short)spriteFrames[slot][frameBase + n].getHeight();
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Layout: frames per block, sheet width and sheet height, then blocks that each start with a
    * marker int. Reading stops at the first int that is not the marker, or at the exception from
    * running past the end.
    */
   private static final void readSpriteSheet(int slot, InputStream stream) throws IOException {
      DataInputStream data;
      int framesPerBlock = (data = new DataInputStream(stream)).readUnsignedShort();
      spriteInfo[10 + slot] = data.readUnsignedShort();
      spriteInfo[20 + slot] = data.readUnsignedShort();

      while (data.readInt() == 1178878292) {
         readSpriteFrames(slot, data, framesPerBlock);
      }
   }

   private static final void loadSpriteSheet(int slot, int resource) {
      InputStream stream = null;
      try {
         stream = openResource(resource);
         spriteInfo[slot] = readInt(stream);
         // Only the expected header is parsed. Any other value stays in spriteInfo[slot], and the
         // slot holds no frames.
         if (spriteInfo[slot] == 1397772851) {
            readSpriteSheet(slot, stream);
         }
         stream.close();
      } catch (Exception e) {
         // Running off the end of the blocks lands here, so the stream is closed here as well.
         try {
            stream.close();
         } catch (Exception e1) {}
         return;
      }
   }

   /**
    * Loads unconditionally, unlike ensureSpriteInfo; sprite ids map to slot id - 10.
    */
   public static final int loadSprite(int id) {
      int slot;
      loadSpriteSheet(slot = id - 10, id);
      return slot;
   }

   /**
    * A sheet with the expected header is drawn unclipped and untransformed. Any other sheet goes
    * through the clipped path with transform 0.
    */
   public static final void drawSpriteFrame(int sheet, Graphics graphics, int frame, int x, int y) {
      if (spriteInfo[sheet] == 1397772851) {
         // The frame's anchor point sits at (x offset, y offset) inside the frame image.
         // Subtracting it places that point at (x, y).
         int left = x - spriteOffsets[sheet][(frame << 2) + 2];
         int top = y - spriteOffsets[sheet][(frame << 2) + 3];
         graphics.drawImage(spriteFrames[sheet][frame], left, top, Graphics.TOP | Graphics.LEFT);
      } else {
         drawSpriteFrameFlip(sheet, graphics, frame, x, y, 0);
      }
   }

   /**
    * The anchor offsets come from spriteOffsetX and spriteOffsetY, adjusted for the transform, and
    * the whole frame image is drawn clipped.
    */
   public static final void drawSpriteFrameFlip(int sheet, Graphics graphics, int frame, int x, int y, int transform) {
      int left = x - spriteOffsetX(sheet, frame, transform);
      int top = y - spriteOffsetY(sheet, frame, transform);
      drawImageClipped(graphics, spriteFrames[sheet][frame], 0, 0, spriteFrames[sheet][frame].getWidth(), spriteFrames[sheet][frame].getHeight(), transform, left, top, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Horizontal anchor offset after the transform. In the mirrored cases the offset is measured
    * from the opposite edge of the sheet: sheet width 32, frame width 20 and x offset 4 give -(32
    * - 20 + 4) = -16. Cases 4–6 use the y offset instead because the frame is turned.
    */
   private static final int spriteOffsetX(int sheet, int frame, int transform) {
      short offsetX = spriteOffsets[sheet][(frame << 2) + 2];
      short offsetY = spriteOffsets[sheet][(frame << 2) + 3];
      short frameWidth = spriteOffsets[sheet][(frame << 2) + 0];
      short frameHeight = spriteOffsets[sheet][(frame << 2) + 1];
      switch (transform) {
      case 2:
      case 3:
         return -(spriteInfo[10 + sheet] - frameWidth + offsetX);
      case 4:
      case 6:
         return offsetY;
      case 5:
      case 7:
         return -(spriteInfo[20 + sheet] - frameHeight + offsetY);
      default:
         return offsetX;
      }
   }

   /**
    * Vertical counterpart of spriteOffsetX. The vertical flips (1 and 3) and turns 6–7 measure
    * from the opposite edge, and turns 4–5 take the x offset because the frame is rotated.
    */
   private static final int spriteOffsetY(int sheet, int frame, int transform) {
      short offsetX = spriteOffsets[sheet][(frame << 2) + 2];
      short offsetY = spriteOffsets[sheet][(frame << 2) + 3];
      short frameWidth = spriteOffsets[sheet][(frame << 2) + 0];
      short frameHeight = spriteOffsets[sheet][(frame << 2) + 1];
      switch (transform) {
      case 1:
      case 3:
         return -(spriteInfo[20 + sheet] - frameHeight + offsetY);
      case 4:
      case 5:
         return offsetX;
      case 6:
      case 7:
         return -(spriteInfo[10 + sheet] - frameWidth + offsetX);
      default:
         return offsetY;
      }
   }

   public static final int spriteWidth(int sheet) {
      return spriteInfo[10 + sheet];
   }

   /**
    * Half the sheet width, truncated.
    */
   public static final int halfSize(int sheet) {
      return spriteWidth(sheet) / 2;
   }

   /**
    * For transforms 4–7 the sheet is turned, so the drawn width is the sheet height;
    * spriteDrawHeight mirrors this.
    */
   public static final int spriteDrawWidth(int sheet, int transform) {
      switch (transform) {
      case 4:
      case 5:
      case 6:
      case 7:
         return spriteInfo[20 + sheet];
      default:
         return spriteInfo[10 + sheet];
      }
   }

   public static final int spriteHeight(int sheet) {
      return spriteInfo[20 + sheet];
   }

   public static final int spriteDrawHeight(int sheet, int transform) {
      switch (transform) {
      case 4:
      case 5:
      case 6:
      case 7:
         return spriteInfo[10 + sheet];
      default:
         return spriteInfo[20 + sheet];
      }
   }

   /**
    * Sprite ids 10–19 map to slots 0–9, and each loads once.
    */
   public static final int ensureSpriteInfo(int id) {
      int slot = id - 10;
      if (spriteInfo[slot] == 0) {
         loadSpriteSheet(slot, id);
      }
      return slot;
   }

   /**
    * The array is sized by counting separators first, so "a|b" gives two entries. A trailing
    * separator gives an empty last entry.
    */
   public static final String[] splitString(String text, char separator) {
      int count = 1;
      int length = text.length();
      while (--length >= 0) {
         if (text.charAt(length) == separator) {
            ++count;
         }
      }
      String[] parts = new String[count];
      int start = 0;

      // Walks the separators from left to right; the last piece is whatever follows the final
      // separator.
      for (int n = 0; start <= text.length(); ++n) {
         int end;
         if ((end = text.indexOf(separator, start)) == -1) {
            parts[n] = text.substring(start);
            break;
         }
         parts[n] = text.substring(start, end);
         start = end + 1;
      }

      return parts;
   }

   /**
    * Lays the pieces of one line onto rows no wider than maxWidth, writing '\n' before any piece
    * that would overflow the current row.
    */
   private static final String wrapLine(String text, int font, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text.length());
      int spacing = fontSpacing(font);
      int lineWidth = 0;

      int end;
      for (int start = 0; start < text.length(); start = end) {
         while (start < text.length() && "".indexOf(text.charAt(start)) != -1) {
            ++start;
         }

         if ((end = indexOfAny(text, "", start)) == -1) {
            end = text.length();
         }

         String word;
         int wordWidth;
         // A piece wider than maxWidth is shortened one character at a time until it fits. The
         // loop resumes at the cut, so the remainder continues on the following rows.
         while ((wordWidth = stringWidth(font, word = text.substring(start, end))) > maxWidth) {
            --end;
         }

         // Between pieces on one row the gap is a space plus two spacings.
         int gap = lineWidth > 0 ? charWidth(font, ' ') + 2 * spacing : 0;
         if (lineWidth + gap + wordWidth > maxWidth) {
            buffer.append('\n');
            lineWidth = 0;
         }
         if (lineWidth > 0) {
            buffer.append(' ');
            lineWidth += gap;
         }

         buffer.append(word);
         lineWidth += wordWidth;
      }

      return buffer.toString();
   }

   /**
    * Each existing line is wrapped on its own, and the original newlines are kept. Because the
    * loop runs while start ≤ length, a trailing newline yields an empty last line.
    */
   public static final String wrapText(String text, int font, int maxWidth) {
      StringBuffer buffer = new StringBuffer(text.length());
      int end;
      for (int start = 0; start <= text.length(); start = end + 1) {
         if ((end = text.indexOf('\n', start)) == -1) {
            end = text.length();
         }
         buffer.append(wrapLine(text.substring(start, end), font, maxWidth));
         if (end < text.length()) {
            buffer.append(text.charAt(end));
         }
      }
      return buffer.toString();
   }

   /**
    * Lowest position at or after from where any character of chars occurs, or -1 if none does. A
    * match at position 0 is not counted.
    */
   public static final int indexOfAny(String text, String chars, int from) {
      int first = text.length();
      int n = chars.length();
      while (--n >= 0) {
         int found;
         if ((found = text.indexOf(chars.charAt(n), from)) > 0) {
            first = Math.min(found, first);
         }
      }
      if (first < text.length()) {
         return first;
      }
      return -1;
   }

   /**
    * Recursive: replaces the first match, then processes the rest. replaceAll("a%Lb%L", "%L", "4")
    * gives "a4b4".
    */
   public static final String replaceAll(String text, String target, String replacement) {
      int found;
      if ((found = text.indexOf(target)) < 0) {
         return text;
      }
      return new StringBuffer().append(text.substring(0, found)).append(replacement).append(replaceAll(text.substring(found + target.length()), target, replacement)).toString();
   }

   /**
    * padLeft("7", 3, '0') gives "007". A string already at least width long is returned unchanged.
    */
   public static final String padLeft(String text, int width, char pad) {
      StringBuffer buffer = new StringBuffer(width);
      int missing = width - text.length();
      while (--missing >= 0) {
         buffer.append(pad);
      }
      return buffer.append(text).toString();
   }

   public static final String formatText(String format, String arg) {
      // "%%" is collapsed first, then "%1" is replaced by arg: formatText("Этап %1", "3") gives
      // "Этап 3".
      return replaceAll(replaceAll(format, "%%", "%"), "%1", arg);
   }

   /**
    * The cell size is the image size divided by the grid: a 192 × 144 image in 8 × 6 cells gives
    * 24 × 24 cells.
    */
   private static final void setCellSheet(int slot, int image, int columns, int rows) {
      cellSheets[20 + slot] = image;
      cellSheets[4 + slot] = columns;
      cellSheets[8 + slot] = rows;
      cellSheets[12 + slot] = imageWidth(image) / columns;
      cellSheets[16 + slot] = imageHeight(image) / rows;
   }

   /**
    * The header int is read from the resource, then the pixels are loaded as an image from the
    * same id, so cell sheets 6–9 use image slots 6–9.
    */
   private static final void loadCellSheet(int slot, int resource) {
      try {
         InputStream stream = openResource(resource);
         cellSheets[slot] = readInt(stream);
         stream.close();
         setCellSheet(slot, ensureImage(resource), cellColumns[slot], cellRows[slot]);
      } catch (Exception e) {
         return;
      }
   }

   public static final int sheetCellWidth(int sheet) {
      return cellSheets[12 + sheet];
   }

   public static final int sheetCellHeight(int sheet) {
      return cellSheets[16 + sheet];
   }

   /**
    * Cells are numbered row by row. With 8 columns of 24 × 24 pixels, cell 10 is column 2, row 1,
    * and is taken from (48, 24).
    */
   public static final void drawSpriteCell(int sheet, Graphics graphics, int cell, int x, int y) {
      int srcX = cell % cellSheets[4 + sheet] * cellSheets[12 + sheet];
      int srcY = cell / cellSheets[4 + sheet] * cellSheets[16 + sheet];
      drawImagePart(cellSheets[20 + sheet], graphics, srcX, srcY, cellSheets[12 + sheet], cellSheets[16 + sheet], x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Cell-sheet ids 6–9 map to slots 0–3, and each loads once.
    */
   public static final int ensureSpriteCells(int id) {
      int slot = id - 6;
      if (cellSheets[slot] == 0) {
         loadCellSheet(slot, id);
      }
      return slot;
   }

   public static final void setStartLevel(int level) {
      startLevel = level;
   }

   /**
    * Stops the music, clears the score and starts at startLevel.
    */
   public static final void startGame() {
      setMusicTrack(-1);
      totalScore = 0;
      flashTimer = 0;
      startLevel(startLevel);
   }

   private static final void startLevel(int level) {
      // isUnlocked is true when a bit is cleared. Level 0 sets every bit, so the actions gated on
      // sweepLock and flyLock stay off until something clears them. Later levels clear all three
      // bits.
      if (level == 0) {
         lockAll();
      } else {
         unlock(allLocks);
      }

      gamePhase = 1;
      sweepScore = 0;
      bonusScore = 0;
      introPending = true;
      timer = levelTimeLimits[levelMaps[level] - 31] * 12;
      // Objects are loaded too, so a fresh hero, piles and enemies are built.
      queueLevelLoad(level, true);
   }

   public static final void setGameplayLoaded(int loaded) {
      gameplayLoaded = loaded;
   }

   public static final boolean gameplayUnloaded() {
      if (gameplayLoaded == 0) {
         return true;
      }
      return false;
   }

   /**
    * Index 12 means the last level was won, which ends the game with the winning screen.
    */
   public static final void nextLevel() {
      if (++startLevel == 12) {
         finishAllLevels(true);
         return;
      }

      // A new best is saved at once, so the level becomes selectable.
      if (startLevel > bestLevel) {
         bestLevel = startLevel;
         saveProgress();
      }

      startLevel(startLevel);
   }

   public static final int levelsAvailable() {
      if (optionEnabled(2)) {
         return 12;
      }
      return bestLevel + 1;
   }

   /**
    * Leftover time pays 5 points per second: 600 ticks (50 s) add 600 × 5 / 12 = 250. The result
    * waits 36 ticks, and sound 51 or 52 marks a win or a loss.
    */
   public static final void finishLevel(boolean won) {
      introPending = won;
      bonusScore += timer * 5 / 12;
      gamePhase = 2;
      resultTimer = 36;
      setMusicTrack(-1);
      requestSound(won ? 51 : 52);
   }

   /**
    * Closes the level, queues the menu assets and sets up the game-end frame. The frame appears
    * only once the queue has drained, because queueing switches to the loading screen.
    */
   public static final void finishAllLevels(boolean won) {
      gamePhase = 3;
      closeLevel();
      queueMenuAssets();
      openGameEnd(won);
   }

   /**
    * gamePhase values: 1 playing, 2 waiting after the level ends, 3 game over, 4 help pages
    * shown (gameplay ticks pause).
    */
   public static final void updateLevel() {
      if (flashTimer > 0) {
         --flashTimer;
      }

      if (gamePhase == 1) {
         // The first playing tick requests the start sound.
         if (introPending) {
            introPending = false;
            requestSound(50);
         }

         // During the last 10 seconds (120 ticks), a tick sound plays once per second.
         if (timer <= 120 && timer % 12 == 0) {
            requestSound(49);
         }

         // Takes one tick of time per update.
         drainTime(1);
      } else if (gamePhase == 2) {
         if (--resultTimer == 0) {
            // Here introPending holds the won flag from finishLevel. A win opens the tally; a loss
            // adds this level's points and ends the game.
            if (introPending) {
               openResultMenu();
            } else {
               totalScore += sweepScore + bonusScore;
               finishAllLevels(false);
            }
         }
      }
   }

   /**
    * Defeating the last counted enemy wins the level.
    */
   public static final void enemyDefeated() {
      if (--enemiesLeft == 0) {
         finishLevel(true);
      }
   }

   /**
    * Extra time also makes the clock icon blink for 12 ticks.
    */
   public static final void addTime(int ticks) {
      timer += ticks;
      flashTimer = 12;
   }

   public static final void hurtTime(int ticks) {
      flashTimer = 12;
      drainTime(ticks);
   }

   /**
    * With option 0 on, the clock is frozen. Otherwise time stops at 0, and reaching 0 loses the
    * level.
    */
   public static final void drainTime(int ticks) {
      if (!optionEnabled(0)) {
         timer = maxInt(timer - ticks, 0);
         if (timer == 0) {
            finishLevel(false);
         }
      }
   }

   /**
    * Goes to sweepScore, which is the first row of the result tally.
    */
   public static final void addSweepScore(int points) {
      sweepScore += points;
   }

   /**
    * Goes to bonusScore, which is the second row of the result tally and also receives the
    * leftover-time bonus.
    */
   public static final void addBonusScore(int points) {
      bonusScore += points;
   }

   /**
    * Re-enables the searches. After a 12-tick fade, owner 13 action 211 calls reloadLevel, which
    * reloads the map without objects, so the paused level's objects stay.
    */
   public static final void continueGame() {
      setGameplayLoaded(1);
      startTransition(13, 211, 2);
   }

   /**
    * %L, %R, %U, %D and %F become the key digits 4, 6, 2, 8 and 5.
    */
   public static final String expandKeyNames(String text) {
      return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(text, "%L", "4"), "%R", "6"), "%U", "2"), "%D", "8"), "%F", "5");
   }

   public static final boolean inLevel() {
      if (gamePhase == 1) {
         return true;
      }
      return false;
   }

   public static final boolean canSave() {
      return true;
   }

   /**
    * The save record holds one int.
    */
   public static final void writeSave(DataOutputStream stream) {
      try {
         stream.writeInt(bestLevel);
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public static final void readSave(DataInputStream stream) {
      try {
         bestLevel = stream.readInt();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * The old record and then the whole store are deleted first. The store is recreated with the
    * new data as its only record, id 1, which is the record loadProgress reads. Failures in either
    * part are ignored.
    */
   public static final void saveProgress() {
      try {
         RecordStore store = null;
         try {
            (store = RecordStore.openRecordStore("SaveGameStore", false)).deleteRecord(1);
            store.closeRecordStore();
         } catch (Exception e) {
            try {
               store.closeRecordStore();
            } catch (Exception e1) {}
         }
         RecordStore.deleteRecordStore("SaveGameStore");
      } catch (Exception e) {}

      if (canSave()) {
         RecordStore store = null;
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out;
            writeSave(out = new DataOutputStream(bytes));
            out.close();
            byte[] data = bytes.toByteArray();
            (store = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(data, 0, data.length);
            store.closeRecordStore();
         } catch (Exception e) {
            try {
               store.closeRecordStore();
            } catch (Exception e1) {}
         }
      }
   }

   /**
    * When no store or record exists, bestLevel keeps its current value.
    */
   public static final void loadProgress() {
      RecordStore store = null;
      try {
         byte[] record = (store = RecordStore.openRecordStore("SaveGameStore", false)).getRecord(1);
         DataInputStream stream;
         readSave(stream = new DataInputStream(new ByteArrayInputStream(record)));
         stream.close();
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}
      }
   }

   public static final void addEffectAt(Sprite source) {
      Sprite effect;
      (effect = new Sprite()).initEffect(source.posX, source.posY);
      addObject(effect);
   }

   /**
    * Opens an overlay frame with no backdrop or logo, showing one text page. Its Next soft key
    * sends owner 13 action 14, which calls nextHelp.
    */
   public static final void showHelpPage(String text) {
      int slot;
      hideLogo(slot = allocMenuWithBackdrop(13, 0));
      setMenuChild(slot, allocTextPane(null, new String[]{expandKeyNames(text)}));
      setMenuEntry(slot, 0, "Next", 14);
      setOverlayLayer(slot);
   }

   /**
    * After the last page the overlay is removed and play resumes.
    */
   public static final void nextHelp() {
      if (++helpIndex < helpLines.length) {
         showHelpPage(helpLines[helpIndex]);
      } else {
         helpLines = null;
         setOverlayLayer(-1);
         gamePhase = 1;
      }
   }

   /**
    * Phase 4 makes tickGameplay skip every gameplay update while the pages are shown.
    */
   public static final void showHelpText(int hint) {
      helpLines = splitString(replaceAll(expandKeyNames(helpTexts[hint]), "\n\n\n", "|"), '|');
      helpIndex = 0;
      showHelpPage(helpLines[0]);
      gamePhase = 4;
   }

   // Maps a letter to the phone key that carries it.
   private static final int letterKeyCode(char ch) {
      if (ch >= 'W') {
         return Canvas.KEY_NUM9;
      }
      if (ch >= 'P') {
         // 'P'–'V' fall on keys 7 and 8: 'T' gives KEY_NUM7 + ('T' - 'P') / 4, the '8' key code.
         // Letters below 'P' go three per key starting at '2'.
         return Canvas.KEY_NUM7 + (ch - 'P') / 4;
      }
      return Canvas.KEY_NUM2 + (ch - 'A') / 3;
   }

   /**
    * Each code keeps its own position. A matching key advances it; any other key sets it back to 0
    * without rechecking that key as a first letter. For example, TIMESTOP needs the keys 8, 4, 6,
    * 3, 7, 8, 6, 7 in a row.
    */
   public static final void matchCheatKey(int key) {
      int code = 5;
      while (--code >= 0) {
         if (letterKeyCode(cheatCodes[code].charAt(cheatProgress[code])) == key) {
            if (++cheatProgress[code] == cheatCodes[code].length()) {
               cheatProgress[code] = 0;
               // Codes 0–2 always toggle. Codes 3–4 work only during play, and the popup appears
               // only when the code took effect.
               if (code < 3 ? toggleOption(code) : runCheatAction(code)) {
                  cheatIndex = code;
                  cheatTimer = 12;
               }
            }
         } else {
            cheatProgress[code] = 0;
         }
      }
   }

   public static final boolean cheatPopupActive() {
      if (cheatTimer > 0) {
         return true;
      }
      return false;
   }

   /**
    * Fills the 176 × 208 screen black and shows the code's label, adding on or off for the
    * toggles.
    */
   public static final void paintCheatPopup(Graphics graphics) {
      --cheatTimer;
      fillColorRect(graphics, 0, 0, 176, 208, 0);
      StringBuffer buffer = new StringBuffer(cheatLabels[cheatIndex]);
      if (cheatIndex < 3) {
         buffer.append(' ').append(optionFlags[cheatIndex] ? "есть" : "нет");
      }
      graphics.setColor(16777215);
      // Centre of the 176×208 screen.
      drawText(ensureFont(27), graphics, buffer.toString(), 88, 104, Graphics.HCENTER | Graphics.BASELINE);
   }

   public static final boolean optionEnabled(int option) {
      return optionFlags[option];
   }

   /**
    * Code 3 turns the hero into a superhero and code 4 wins the level; both work only while
    * playing.
    */
   private static final boolean runCheatAction(int code) {
      if (gamePhase == 1) {
         if (code == 3) {
            hero.becomeSuperhero();
            return true;
         }
         if (code == 4) {
            finishLevel(true);
            return true;
         }
      }
      return false;
   }

   private static final boolean toggleOption(int option) {
      if (option < 3) {
         optionFlags[option] = !optionFlags[option];
         return true;
      }
      return false;
   }

   /**
    * Picks the soft-key icon cell: action 11 (Back, Delete) uses cell 2, action 14 (Next) uses
    * cell 0, and any other action uses cell 1.
    */
   public static final int softkeyIconCell(int action) {
      switch (action) {
      case 11:
         return 2;
      case 14:
         return 0;
      default:
         return 1;
      }
   }

   public static final void clearLayers() {
      int layer = 2;
      while (--layer >= 0) {
         layerSlots[layer] = -1;
      }
   }

   /**
    * The replaced slot is freed, which also frees a frame's child.
    */
   private static final void setLayer(int layer, int slot) {
      if (layerSlots[layer] != -1) {
         freeSlot(layerSlots[layer]);
      }
      layerSlots[layer] = slot;
   }

   /**
    * Showing a new screen cancels any running transition.
    */
   public static final void setScreenLayer(int slot) {
      setLayer(0, slot);
      transitionTimer = 0;
   }

   /**
    * A non-zero transition type starts a timed reveal of the given length over the new screen.
    */
   public static final void openMenu(int slot, int transition, int duration) {
      setScreenLayer(slot);
      if (transition != 0) {
         startTimedTransition(transition, duration);
      }
   }

   public static final void setOverlayLayer(int slot) {
      setLayer(1, slot);
   }

   /**
    * Paints the screen layer first, the overlay over it, and any transition on top of both.
    */
   public static final void paintMenus(Graphics graphics) {
      for (int layer = 0; layer < 2; ++layer) {
         if (layerSlots[layer] != -1) {
            paintSlot(layerSlots[layer], graphics);
         }
      }
      paintTransitionOverlay(graphics);
   }

   public static final void paintTransitionOverlay(Graphics graphics) {
      if (transitionTimer > 0) {
         paintTransition(graphics, transitionType, transitionProgress(), 65536, transitionColor);
      }
   }

   /**
    * Soft keys go to the overlay first. The screen layer gets one only if the overlay is empty or
    * does not take it.
    */
   public static final void handleLayerSoftKey(int softKey) {
      if (transitionTimer <= 0) {
         int layer = 2;
         while (--layer >= 0) {
            if (layerSlots[layer] != -1 && slotSoftKey(layerSlots[layer], softKey)) {
               break;
            }
         }
      }
   }

   /**
    * Keys go to both layers, the screen layer first. While help pages are open, gameplayKey does
    * nothing because the level is not in phase 1.
    */
   public static final void dispatchLayerKey(int key) {
      if (transitionTimer <= 0) {
         for (int layer = 0; layer < 2; ++layer) {
            if (layerSlots[layer] != -1) {
               slotKey(layerSlots[layer], key);
            }
         }
      }
   }

   /**
    * No slot ticks during a transition. When a mode-1 fade reaches 0, its stored owner and action
    * run.
    */
   public static final void updateMenus() {
      if (transitionTimer > 0) {
         if (--transitionTimer == 0 && transitionMode == 1) {
            runMenuAction(transitionAction, transitionArg);
         }
      } else {
         int layer = 2;
         while (--layer >= 0) {
            if (layerSlots[layer] != -1) {
               slotTick(layerSlots[layer]);
            }
         }
      }
   }

   public static final void runMenuAction(int owner, int action) {
      onMenuAction(owner, action);
   }

   /**
    * The colour is set after startTransition because that call resets it.
    */
   public static final void startColoredTransition(int owner, int action, int type, int color) {
      startTransition(owner, action, type);
      transitionColor = color;
   }

   /**
    * Starts a 12-tick fade that calls onMenuAction(owner, action) when it ends. The colour is reset
    * to 51 every time.
    */
   public static final void startTransition(int owner, int action, int type) {
      transitionType = type;
      transitionAction = owner;
      transitionArg = action;
      transitionLength = 12;
      transitionTimer = 12;
      transitionMode = 1;
      transitionColor = 51;
   }

   /**
    * Mode 0 runs no action at the end and keeps the current colour.
    */
   public static final void startTimedTransition(int type, int duration) {
      transitionType = type;
      transitionLength = duration;
      transitionTimer = duration;
      transitionMode = 0;
   }

   public static final boolean transitionActive() {
      if (transitionTimer > 0) {
         return true;
      }
      return false;
   }

   public static final boolean slideTransitionActive() {
      if (transitionTimer > 0 && transitionType == 1) {
         return true;
      }
      return false;
   }

   /**
    * In mode 0 the value falls from 65536 to 0, uncovering the screen; in mode 1 it rises from 0
    * to 65536, covering it. In mode 1 with length 12 and 3 ticks left: 9 × 65536 / 12 = 49152.
    */
   public static final int transitionProgress() {
      if (transitionMode == 0) {
         return transitionTimer * 65536 / transitionLength;
      }

      if (transitionMode == 1) {
         return (transitionLength - transitionTimer) * 65536 / transitionLength;
      }
      return 0;
   }

   /**
    * Event type 9 (0x90000) runs handleIntroEvent steps 0–4 in order.
    */
   public static final void queueIntroEvents() {
      queueEvent(589824);
      queueEvent(589825);
      queueEvent(589826);
      queueEvent(589827);
      queueEvent(589828);
   }

   public static final void handleIntroEvent(int step) {
      switch (step) {
      case 0:
         // Step 0 reads level 5's map without objects for the title scene; step 3 depends on its
         // tiles.
         loadLevel(5, false);
         return;
      case 1: {
         ensureSpriteCells(tileCellSheet);
         return;
      }
      case 2: {
         ensureImageLoaded(backdropImages[tileSet]);
         return;
      }
      case 3:
         setTileView(worldWidthTiles, worldHeightTiles, ensureSpriteCells(tileCellSheet), mapTiles, mapAttributes, 176, 208);
         return;
      case 4:
         titleHero = new Hero();
         // 1671168 and 851968 are 25.5 and 13 tiles in 16.16.
         titleHero.spawnHero(1671168, 851968);
      default: {
         return;
      }
      }
   }

   public static final void closeIntro() {
      clearTileView();
      clearLevelMap();
      titleHero = null;
   }

   /**
    * Tiles a horizontal strip of the backdrop across the screen at mid height, with flat colours
    * above and below it. A 100-pixel backdrop covers rows 54–153.
    */
   public static final void paintIntro(Graphics graphics) {
      int backdrop = ensureImageLoaded(backdropImages[tileSet]);
      int top = (208 - imageHeight(backdrop)) / 2;
      fillColorRect(graphics, 0, 0, 176, top, topColors[tileSet]);
      for (int x = 0; x < 176; x += imageWidth(backdrop)) {
         drawImageSlot(backdrop, graphics, x, top, Graphics.TOP | Graphics.LEFT);
      }
      int bottom = top + imageHeight(backdrop);
      fillColorRect(graphics, 0, bottom, 176, 208 - bottom, bottomColors[tileSet]);
   }

   /**
    * Scrolls the title map so the hero's spawn point sits at the screen's horizontal centre and at
    * height heroY, clamped to the map. Tiles are 24 pixels, so 25.5 tiles is 612 pixels, and
    * offsetX becomes 524 when the map is wide enough.
    */
   public static final void paintIntroWithHero(Graphics graphics) {
      paintIntro(graphics);
      int heroY = 184 - 5 * fontHeight(ensureFont(27)) / 2;
      int offsetX = clampInt(fixedToPixelsX(1671168) - 88, 0, worldWidthTiles * 24 - 176);
      int offsetY = clampInt(fixedToPixelsY(851968) - heroY, 0, worldHeightTiles * 24 - 208);
      graphics.translate(-offsetX, -offsetY);
      paintClipTiles(graphics);
      titleHero.paintBlink(graphics);
      // The title hero is advanced here, once per paint.
      titleHero.updateState();
      graphics.translate(offsetX, offsetY);
   }

   /**
    * The option list calls this while it steps, so the hero sweeps facing the side being scrolled
    * to.
    */
   public static final void startTitleSweep(boolean left) {
      titleHero.setFacing(left);
      titleHero.startSweeping();
   }

   public static final void stopTitleSweep() {
      titleHero.stopSweeping();
   }

   /**
    * Draws one ring per extra colour, each one pixel further out than the last.
    */
   public static final void fillBands(Graphics graphics, int x, int y, int width, int height, int style) {
      graphics.setColor(panelColors[style][0]);
      graphics.fillRect(x, y, width, height);
      for (int ring = 0; ring < panelColors[style].length - 1; ++ring) {
         graphics.setColor(panelColors[style][1 + ring]);
         graphics.drawRect(x - ring - 1, y - ring - 1, width + 2 * ring + 1, height + 2 * ring + 1);
      }
   }

   public static final int panelFillColor(int style) {
      return panelColors[style][0];
   }

   /**
    * The banner is 1.5 lines tall, spans x 8–168 and centres its text.
    */
   public static final void drawBanner(Graphics graphics, String text, int y) {
      int font = ensureFont(27);
      int height = 3 * fontHeight(font) / 2;
      fillBands(graphics, 8, y, 160, height, 0);
      graphics.setColor(16763904);
      drawText(font, graphics, text, 88, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
   }

   public static final void drawBannerDefault(Graphics graphics, String text) {
      drawBanner(graphics, text, 8);
   }

   public static final void drawLogo(Graphics graphics) {
      drawImageSlot(ensureImageLoaded(1), graphics, 88, 0, Graphics.HCENTER | Graphics.TOP);
   }

   /**
    * Progress bar frame. filled is the filled width in pixels: columns 0..filled get fillColor and
    * the rest get emptyColor.
    */
   public static final void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int filled, int frameColor, int shadowColor, int fillColor, int emptyColor) {
      graphics.setColor(frameColor);
      graphics.drawLine(x - 1, y - 2, x + width + 1, y - 2);
      graphics.drawLine(x - 1, y + height + 1, x + width + 1, y + height + 1);
      graphics.drawLine(x - 2, y, x - 2, y + height);
      graphics.drawLine(x + width + 2, y, x + width + 2, y + height);
      graphics.drawLine(x - 1, y - 1, x + width + 1, y - 1);
      graphics.drawLine(x - 1, y - 1, x - 1, y + height);
      graphics.setColor(shadowColor);
      graphics.drawLine(x, y + height, x + width, y + height);
      graphics.drawLine(x + width + 1, y, x + width + 1, y + height);
      graphics.setColor(fillColor);
      graphics.fillRect(x, y, filled + 1, height);
      graphics.setColor(emptyColor);
      graphics.fillRect(x + filled + 1, y, width - filled, height);
   }

   public static final void drawScrollBar(Graphics graphics, int style, int top, int thumbTop, int thumbBottom) {
      int trackY = 38 + top;
      graphics.setColor(barColors[style][0]);
      // The track starts 38 + top down and loses top of its height, so it stays inside the pane.
      graphics.fillRoundRect(158, trackY, 4, 142 - top, 4, 4);
      graphics.setColor(barColors[style][1]);
      // thumbTop and thumbBottom are pixel offsets from the top of the track.
      graphics.fillRoundRect(157, trackY + thumbTop, 6, thumbBottom - thumbTop, 4, 4);
   }

   /**
    * The icon's bottom edge sits on y.
    */
   private static final void drawSoftkeyIcon(Graphics graphics, int action, String label, int x, int y, int anchor) {
      int cells;
      int cellWidth = sheetCellWidth(cells = ensureSpriteCells(8));
      // RIGHT places the icon 5 pixels in from the right edge; otherwise it goes 5 pixels in from
      // the left. BOTTOM lifts it 4 pixels.
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= 5 + cellWidth;
      } else {
         x += 5;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= 4;
      }

      drawSpriteCell(cells, graphics, softkeyIconCell(action), x, y - sheetCellHeight(cells));
   }

   public static final void drawSoftkey(Graphics graphics, int action, String label, int side) {
      // side is RIGHT for the right soft key and LEFT for the left one.
      if (side == Graphics.RIGHT) {
         drawSoftkeyIcon(graphics, action, label, 176, 208, Graphics.RIGHT | Graphics.BOTTOM);
      } else if (side == Graphics.LEFT) {
         drawSoftkeyIcon(graphics, action, label, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
      }
   }

   /**
    * Event type 7 (0x70000) runs handleWorldEvent steps 0–4 in order.
    */
   public static final void queueWorldEvents() {
      queueEvent(458752);
      queueEvent(458753);
      queueEvent(458754);
      queueEvent(458755);
      queueEvent(458756);
   }

   /**
    * Step 3 reads the hero's position, so event 7 must already have loaded the level objects, or a
    * hero must remain from before. queueLevelLoad queues event 7 ahead of these steps.
    */
   public static final void handleWorldEvent(int step) {
      switch (step) {
      case 0: {
         ensureSpriteCells(tileCellSheet);
         return;
      }
      case 1: {
         backdropId = ensureImageLoaded(backdropImages[tileSet]);
         return;
      }
      case 2: {
         setTileView(worldWidthTiles, worldHeightTiles, ensureSpriteCells(tileCellSheet), mapTiles, mapAttributes, 176, 208);
         return;
      }
      case 3: {
         updateCamera();
         return;
      }
      case 4: {
         // Resets the score popups for the new level.
         clearFloatingText();
      }
      default: {
         return;
      }
      }
   }

   public static final void closeWorld() {
      clearTileView();
      clearFloatingTextArrays();
   }

   /**
    * The backdrop stays fixed on screen while the map scrolls over it.
    */
   private static final void drawWorldBackdrop(Graphics graphics) {
      int top = (208 - imageHeight(backdropId)) / 2;
      fillColorRect(graphics, 0, 0, 176, top, topColors[tileSet]);
      for (int x = 0; x < 176; x += imageWidth(backdropId)) {
         drawImageSlot(backdropId, graphics, x, top, Graphics.TOP | Graphics.LEFT);
      }
      int bottom = top + imageHeight(backdropId);
      fillColorRect(graphics, 0, bottom, 176, 208 - bottom, bottomColors[tileSet]);
   }

   /**
    * Rebuilds the visible set before drawing. After the translate, the clip is in world pixels, so
    * paintClipTiles draws only the tiles in view.
    */
   public static final void paintWorld(Graphics graphics, int offsetX, int offsetY) {
      collectVisibleObjects();
      drawWorldBackdrop(graphics);
      graphics.translate(-offsetX, -offsetY);
      paintClipTiles(graphics);
      paintObjects(graphics);
      paintFloatingText(graphics);
      graphics.translate(offsetX, offsetY);
   }

   public static final void updateWorld() {
      followCamera();
      tickFloatingText();
   }

   public static final void openGameplayView(int transition, int duration) {
      // transition and duration are the type and length of the entering transition; 0 means none.
      openMenu(allocGameplaySlot(), transition, duration);
   }

   /**
    * Offers levels 0 to levelsAvailable() - 1, with actions 100 + level, and preselects the last
    * one.
    */
   public static final void openLevelSelect() {
      int menu = allocMenu(7);
      int list = allocMenuList(7);
      int count;
      String[] names = new String[count = levelsAvailable()];
      int[] values = new int[count];
      int level = count;
      while (--level >= 0) {
         // Labels count from 1, so level index 0 reads Этап 1.
         names[level] = formatText("Этап %1", Integer.toString(level + 1));
         values[level] = 100 + level;
      }
      setMenuItems(list, names, values);
      setMenuChild(menu, list);
      setMenuEntry(menu, 1, "Back", 11);
      setMenuSelectionByValue(menu, values[count - 1]);
      setScreenLayer(menu);
   }

   public static final void openIntroMenu(int transition, int duration) {
      setMusicTrack(43);
      int menu;
      setMenuEntry(menu = allocMenu(0), 0, "Next", 14, true);
      openMenu(menu, transition, duration);
   }

   public static final void openResultMenu() {
      setScreenLayer(allocResultTable(9));
   }

   /**
    * Starts the menu music (sound 43). While music is on, this also silences effect requests.
    */
   public static final void openMainMenu(int transition, int duration) {
      setMusicTrack(43);
      int menu = allocMenu(1);
      mainMenuList = allocMenuList(1);
      fillMainMenu();
      setMenuChild(menu, mainMenuList);
      setMenuEntry(menu, 1, "Back", 11);
      openMenu(menu, transition, duration);
   }

   /**
    * When no level is in play, the continue entry (id 0) is left out and the arrays are one entry
    * shorter.
    */
   private static final void fillMainMenu() {
      int length = mainMenuIds.length;
      if (!inLevel()) {
         --length;
      }

      String[] names = new String[length];
      int[] values = new int[length];
      int n = 0;
      for (int entry = 0; entry < mainMenuLabels.length; ++entry) {
         if (mainMenuIds[entry] != 0 || inLevel()) {
            names[n] = mainMenuLabels[entry];
            values[n] = mainMenuIds[entry];
            ++n;
         }
      }
      setMenuItems(mainMenuList, names, values);
   }

   private static final void refreshSoundMenu() {
      String[] labels = {formatText("Эффекты: %1", soundOn ? "есть" : "нет"), formatText("Музыка: %1", musicOn ? "есть" : "нет")};
      setMenuItems(soundMenuList, labels, soundMenuIds);
   }

   public static final void openSoundMenu() {
      int menu = allocMenu(2);
      soundMenuList = allocMenuList(2);
      refreshSoundMenu();
      setMenuChild(menu, soundMenuList);
      setMenuEntry(menu, 1, "Back", 11);
      setScreenLayer(menu);
   }

   public static final void openHelpPages() {
      int menu;
      setMenuTitle(menu = allocMenu(3), "Помощь");
      setMenuChild(menu, allocTextPane(new String[]{"Помощь 1/3", "Помощь 2/3", "Помощь 3/3"}, new String[]{
            expandKeyNames("перевёл\nNightOwl\nдля mobile.games.example\n...\nДнём вы уборщик\nНо иногда\nпревращаетесь\nв супергероя!\nОчисти улицы\nот хулиганов.\nПусть воцарит\nдобро и красота"), 
            expandKeyNames("Контроль:\n4/6 - право/лево\n2 - летать,вверх8 - вниз\n8 (два раза)\nпрервать полёт\n5 (удерживать)\n- собрать мусор; \n5 - удар\n(в режиме\nсупергероя)"), 
            expandKeyNames("Супергерой\nможет лететь\nвыше и дальше.\nЗа двух\nхулиганов\nза один раз,\nполучите больше\nочков.")}));
      setMenuEntry(menu, 1, "Back", 11);
      setScreenLayer(menu);
   }

   public static final void openCredits() {
      int menu;
      setMenuTitle(menu = allocMenu(4), "Авторы");
      setMenuChild(menu, allocTextPane(new String[]{"Инфо 1/2", "Инфо 2/2"}, new String[]{
         "перевёл\nNightOwl\nдля mobile.games.example\n\nразработчик:\nPixel Works\nна движке\nGEM Sapphire\nсайт:\npixelworks.example\n", 
         "Идея:\nAdam Lis\nКод:\nEryk Sowa\nГрафика:\nOlaf Wilk\nЗвук:\nIgor Mrok\nТест:\nLeon Zubr\nKarol Bies"
      }));
      setMenuEntry(menu, 1, "Back", 11);
      setScreenLayer(menu);
   }

   /**
    * After a new entry, the Next key goes on to the intro menu; otherwise Back returns to the main
    * menu.
    */
   public static final void openRecords(boolean afterNameEntry) {
      int menu;
      setMenuTitle(menu = allocMenu(11), "Рекорды");
      setMenuChild(menu, allocTextPane(null, new String[]{formatHighScores()}));
      if (afterNameEntry) {
         setMenuEntry(menu, 0, "Next", 14);
      } else {
         setMenuEntry(menu, 1, "Back", 11);
      }

      setScreenLayer(menu);
   }

   public static final void openNewGame() {
      int menu;
      setMenuTitle(menu = allocMenu(5), "Новая Игра");
      setMenuChild(menu, allocTextPane(null, new String[]{"Начать заново?\nТекущий прогресс\nбудет утерян!"}));
      setMenuEntry(menu, 1, "Back", 11);
      setMenuEntry(menu, 0, "Select", 15);
      setScreenLayer(menu);
   }

   public static final void openGameEnd(boolean won) {
      int menu;
      setMenuTitle(menu = allocMenu(8), won ? "Браво!" : "Конец Игры!");
      setMenuChild(menu, allocTextPane(null, new String[]{won ? "Вы только что\nстали лучшим\nуборщиком\nв мире:)\n...\nперевёл NightOwl\nбольше игр\nна mobile.games.example" : "Время вышло!\nПопробуй снова!"}));
      setMenuEntry(menu, 0, "Next", 14, true);
      setScreenLayer(menu);
   }

   public static final void openNewRecord() {
      int menu;
      setMenuTitle(menu = allocMenu(10), "Новый Рекорд!");
      setMenuChild(menu, allocTextPane(null, new String[]{"Вы добились\nотличных\nрезультатов.\nВпишите имя\nв книгу лучших\nуборщиков мира."}));
      setMenuEntry(menu, 0, "Next", 14);
      setScreenLayer(menu);
   }

   /**
    * Names are capped at six characters. The slot's owner is 12, and Save sends action 12.
    */
   public static final void openNameInput() {
      int menu;
      setMenuTitle(menu = allocMenu(12), "Введи имя");
      nameInputSlot = allocNameSlot(6, "", 12, 12);
      setMenuChild(menu, nameInputSlot);
      setScreenLayer(menu);
   }

   /**
    * owner is the owner code of the slot and action the action. Owners: 0 intro, 1 main menu, 2
    * sound options, 3 help, 4 credits, 5 new-game confirmation, 7 level select, 8 game end, 9
    * result, 10 new record, 11 records, 12 name entry, 13 follow-ups of timed popups.
    */
   public static final void onMenuAction(int owner, int action) {
      if (owner == 0) {
         if (action == 14) {
            openMainMenu(1, 12);
         }
      } else if (owner == 7) {
         if (action == 11) {
            openMainMenu(0, 0);
         } else if (action >= 100) {
            // The level is stored now, and action 216 starts it when the 12-tick fade ends.
            startTransition(13, 216, 2);
            setStartLevel(action - 100);
         }
      } else if (owner == 1) {
         if (action == 11) {
            // Back from the main menu fades to owner 13 action 202, the intro menu.
            startTransition(13, 202, 1);
         } else if (action == 0) {
            continueGame();
         } else if (action == 1) {
            if (inLevel()) {
               openNewGame();
            } else {
               openLevelSelect();
            }
         } else if (action == 4) {
            openCredits();
         } else if (action == 2) {
            openSoundMenu();
         } else if (action == 3) {
            openHelpPages();
         } else if (action == 5) {
            exitApp();
         } else if (action == 6) {
            openRecords(false);
         }
      } else if (owner == 2) {
         if (action == 41) {
            toggleSound();
            refreshSoundMenu();
            requestSound(46);
         } else if (action == 42) {
            toggleMusic();
            requestSound(46);
            refreshSoundMenu();
         } else if (action == 11) {
            // Settings are written when leaving the sound menu, and the main menu reopens with
            // that entry selected.
            saveSettings();
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuList, 2);
         }
      } else if (owner == 3) {
         openMainMenu(0, 0);
         setMenuSelectionByValue(mainMenuList, 3);
      } else if (owner == 4) {
         openMainMenu(0, 0);
         setMenuSelectionByValue(mainMenuList, 4);
      } else if (owner == 5) {
         if (action == 15) {
            openLevelSelect();
         } else if (action == 11) {
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuList, 1);
         }
      } else if (owner == 9) {
         // After the tally the level is closed, and action 219 moves on to the next level.
         closeLevel();
         startTransition(13, 219, 2);
      } else if (owner == 11) {
         if (action == 11) {
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuList, 6);
         } else if (action == 14) {
            openIntroMenu(0, 0);
         }
      } else if (owner == 8) {
         // Only a score that beats a table entry leads to name entry.
         if (isHighScore(totalScore)) {
            openNewRecord();
         } else {
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuList, 1);
         }
      } else if (owner == 10) {
         openNameInput();
      } else if (owner == 12) {
         // Stores the typed name with the final total, then shows the table with a Next key.
         addHighScore(totalScore, nameText(nameInputSlot));
         openRecords(true);
      } else if (owner == 13) {
         if (action == 201) {
            openIntroMenu(2, 12);
         } else if (action == 202) {
            openIntroMenu(0, 0);
         } else if (action == 203) {
            openMainMenu(1, 12);
         } else if (action == 213) {
            // Action 213 is the pause route: the level is closed and the menu assets load before
            // the main menu opens.
            openPauseMenu();
         } else if (action == 215) {
            // Action 215 runs a short reveal and then the whole menu loading sequence again.
            startTimedTransition(2, 6);
            queueMenuEvents();
         } else if (action == 211) {
            // Action 211 continues a paused level.
            reloadLevel();
         } else if (action == 216) {
            startGame();
         } else if (action == 219) {
            nextLevel();
         } else if (action == 14) {
            nextHelp();
         }
      }
   }

   public static final int wrapIndex(int value, int start, int end) {
      int wrapped;
      // Wraps value into [start, end). Java's % keeps the sign of the dividend, so negative results
      // are shifted up: wrapIndex(-1, 0, 3) = 2. end must differ from start.
      if ((wrapped = start + (value - start) % (end - start)) >= start) {
         return wrapped;
      }
      return wrapped + (end - start);
   }

   public static final int minInt(int a, int b) {
      if (a < b) {
         return a;
      }
      return b;
   }

   public static final int maxInt(int a, int b) {
      if (a > b) {
         return a;
      }
      return b;
   }

   /**
    * When high is below low, low wins: clampInt(5, 0, -10) = 0. This keeps the camera at 0 on maps
    * smaller than the screen.
    */
   public static final int clampInt(int value, int low, int high) {
      return Math.max(low, Math.min(value, high));
   }

   /**
    * The end points are inclusive, so ranges that only touch count as overlapping: (0, 10) and
    * (10, 20) overlap.
    */
   public static final boolean rangeOverlap(int start, int end, int otherStart, int otherEnd) {
      if (otherStart >= start && otherStart <= end || start >= otherStart && start <= otherEnd) {
         return true;
      }
      return false;
   }

   /**
    * Edges count as overlap, as in rangeOverlap.
    */
   public static final boolean rectsOverlap(int x, int y, int width, int height, int otherX, int otherY, int otherWidth, int otherHeight) {
      if (rangeOverlap(x, x + width, otherX, otherX + otherWidth) && rangeOverlap(y, y + height, otherY, otherY + otherHeight)) {
         return true;
      }
      return false;
   }

   public static final int absDiff(int a, int b) {
      return Math.abs(a - b);
   }

   public static final int randomRange(int low, int high) {
      // The result lies in [low, high), and high must be greater than low. randomRange(0, 100)
      // gives 0–99, so chance(30) is true about 30% of the time.
      return low + Math.abs(random.nextInt() % (high - low));
   }

   public static final boolean randomBool() {
      if ((random.nextInt() & 1) == 1) {
         return true;
      }
      return false;
   }

   public static final boolean chance(int percent) {
      if (randomRange(0, 100) < percent) {
         return true;
      }
      return false;
   }

   public static final Sprite[] copyObjectArray(Sprite[] source, int size) {
      // Copies into a new array of the given size. Entries past it are dropped, and added entries
      // are null.
      Sprite[] copy = new Sprite[size];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, size));
      return copy;
   }

   /**
    * Same as copyObjectArray, for the pile array.
    */
   public static final Sprite[] copyPileArray(Sprite[] source, int size) {
      Sprite[] copy = new Sprite[size];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, size));
      return copy;
   }

   /**
    * Takes the highest free slot of the eight. When all are busy, the loop ends with slot -1, and
    * that is returned.
    */
   public static final int allocSlot(int type) {
      int slot = 8;
      while (--slot >= 0) {
         if (menuStates[slot] == 0) {
            menuStates[slot] = type;
            menuOwners[slot] = -1;
            break;
         }
      }
      return slot;
   }

   /**
    * A frame frees its child first.
    */
   public static final void freeSlot(int slot) {
      if (menuStates[slot] == 3) {
         freeSlotChild(slot);
      }
      menuStates[slot] = 0;
   }

   public static final void paintSlot(int slot, Graphics graphics) {
      switch (menuStates[slot]) {
      case 1:
         paintGameplay(slot, graphics);
         return;
      case 2:
         paintMenuList(slot, graphics);
         return;
      case 3:
         paintMenuFrame(slot, graphics);
         return;
      case 4:
         paintNameInput(slot, graphics);
         break;
      case 5:
         paintScrollPane(slot, graphics);
         return;
      case 6:
         paintResult(slot, graphics);
      default:
         return;
      }
   }

   public static final void slotKey(int slot, int key) {
      switch (menuStates[slot]) {
      case 1:
         gameplayKey(slot, key);
         return;
      case 2:
         handleMenuListKey(slot, key);
         return;
      case 3:
         menuFrameKey(slot, key);
         return;
      case 4:
         handleNameKey(slot, key);
         break;
      case 5:
         handleScrollPaneKey(slot, key);
         return;
      case 6:
         resultKey(slot, key);
      default:
         return;
      }
   }

   /**
    * Text panes (type 5) take no soft keys, so their frame handles both.
    */
   public static final boolean slotSoftKey(int slot, int softKey) {
      switch (menuStates[slot]) {
      case 1:
         return gameplaySoftKey(slot, softKey);
      case 2:
         return selectMenuListItem(slot, softKey);
      case 3:
         return menuFrameSoftKey(slot, softKey);
      case 4:
         return nameSoftKey(slot, softKey);
      case 6:
         return resultSoftKey(slot, softKey);
      default:
         return false;
      }
   }

   public static final void slotTick(int slot) {
      switch (menuStates[slot]) {
      case 1:
         tickGameplay(slot);
         return;
      case 2:
         tickMenuList(slot);
         return;
      case 3:
         tickMenuFrame(slot);
         return;
      case 4:
         tickNameInput(slot);
         break;
      case 5:
         tickScrollPane(slot);
         return;
      case 6:
         tickResult(slot);
      default:
         return;
      }
   }

   public static final void slotAction(int slot, int action) {
      // Passes the action to onMenuAction together with this slot's owner code.
      runMenuAction(menuOwners[slot], action);
   }

   public static final int slotState(int slot) {
      return menuStates[slot];
   }

   public static final int allocGameplaySlot() {
      return allocSlot(1);
   }

   /**
    * The HUD appears only in phase 1.
    */
   public static final void paintGameplay(int slot, Graphics graphics) {
      paintWorld(graphics, cameraX, cameraY);
      if (inLevel()) {
         drawHud(graphics);
      }
   }

   /**
    * Phase 4 freezes the level while help pages are open. Key polling runs only in phase 1.
    */
   public static final void tickGameplay(int slot) {
      if (gamePhase != 4) {
         if (inLevel()) {
            tickTap();
         }

         tickObjects();
         updateWorld();
         updateLevel();
      }
   }

   /**
    * Any soft key pauses the game. After a 12-tick fade, owner 13 action 213 closes the level and
    * opens the main menu.
    */
   public static final boolean gameplaySoftKey(int slot, int softKey) {
      startTransition(13, 213, 2);
      return true;
   }

   public static final void gameplayKey(int slot, int key) {
      if (inLevel()) {
         handleHeroKey(key);
      }
   }

   /**
    * Frame fields such as titleText, backdropMode and menuBlink are single statics, so only the
    * most recently allocated frame keeps its title and mode.
    */
   public static final int allocMenu(int owner) {
      int slot = allocSlot(3);
      menuLabels[slot][1] = null;
      menuLabels[slot][0] = null;
      menuActions[slot][1] = -1;
      menuActions[slot][0] = -1;
      menuBlinking[slot][1] = false;
      menuBlinking[slot][0] = false;
      menuChildren[slot] = -1;
      titleText = null;
      logoShown = true;
      backdropMode = 1;
      menuBlink = 0;
      menuOwners[slot] = owner;
      return slot;
   }

   public static final int allocMenuWithBackdrop(int owner, int mode) {
      // backdropMode values: 0 no background, 1 intro scene with hero, 2 plain white.
      int slot = allocMenu(owner);
      backdropMode = mode;
      return slot;
   }

   public static final void setMenuTitle(int slot, String title) {
      MainMidlet.titleText = title;
   }

   public static final void hideLogo(int slot) {
      logoShown = false;
   }

   public static final void freeSlotChild(int slot) {
      if (menuChildren[slot] != -1) {
         freeSlot(menuChildren[slot]);
         menuChildren[slot] = -1;
      }
   }

   /**
    * Draw order: backdrop, logo, title banner, child, then the soft keys, which stay hidden while
    * a transition runs.
    */
   public static final void paintMenuFrame(int slot, Graphics graphics) {
      if (backdropMode == 1) {
         paintIntroWithHero(graphics);
      } else if (backdropMode == 2) {
         fillColorRect(graphics, 0, 0, 176, 208, 16777215);
      }
      if (logoShown) {
         drawLogo(graphics);
      }
      if (titleText != null) {
         drawBannerDefault(graphics, titleText);
      }
      if (menuChildren[slot] != -1) {
         paintSlot(menuChildren[slot], graphics);
      }
      if (transitionTimer == 0) {
         // Blinking entries are drawn for 4 ticks, then hidden for 4.
         if (menuLabels[slot][0] != null && (!menuBlinking[slot][0] || menuBlink / 4 % 2 != 0)) {
            drawSoftkey(graphics, menuActions[slot][0], menuLabels[slot][0], Graphics.LEFT);
         }
         if (menuLabels[slot][1] != null && (!menuBlinking[slot][1] || menuBlink / 4 % 2 != 0)) {
            drawSoftkey(graphics, menuActions[slot][1], menuLabels[slot][1], Graphics.RIGHT);
         }
      }
   }

   /**
    * Action 32 acts as the left soft key unless the child's type is below 5 (a list or name
    * editor); such a child receives the key instead.
    */
   public static final void menuFrameKey(int slot, int key) {
      if (!transitionActive()) {
         if (GameScreen.gameActionBit(key) == 32 && (menuChildren[slot] == -1 || slotState(menuChildren[slot]) >= 5)) {
            menuFrameSoftKey(slot, 0);
            return;
         }
         if (menuChildren[slot] != -1) {
            slotKey(menuChildren[slot], key);
         }
      }
   }

   public static final void tickMenuFrame(int slot) {
      menuBlink++;
      if (menuChildren[slot] != -1) {
         slotTick(menuChildren[slot]);
      }
   }

   /**
    * The child gets the soft key first. The result is always true, so a frame in the overlay keeps
    * soft keys away from the screen layer.
    */
   public static final boolean menuFrameSoftKey(int slot, int softKey) {
      if (!transitionActive()) {
         if (menuChildren[slot] != -1 && slotSoftKey(menuChildren[slot], softKey)) {
            return true;
         }
         if (menuActions[slot][softKey] != -1) {
            slotAction(slot, menuActions[slot][softKey]);
         }
      }
      return true;
   }

   public static final void setMenuEntry(int slot, int softKey, String label, int action) {
      menuLabels[slot][softKey] = label;
      menuActions[slot][softKey] = action;
   }

   public static final void setMenuEntry(int slot, int softKey, String label, int action, boolean blinks) {
      menuLabels[slot][softKey] = label;
      menuActions[slot][softKey] = action;
      menuBlinking[slot][softKey] = blinks;
   }

   /**
    * Any previous child is freed first.
    */
   public static final void setMenuChild(int slot, int child) {
      if (menuChildren[slot] != -1) {
         freeSlot(menuChildren[slot]);
         menuChildren[slot] = -1;
      }
      menuChildren[slot] = child;
   }

   /**
    * The shared list state is reset before the slot is taken.
    */
   public static final int allocMenuList(int owner) {
      menuListNames = null;
      menuListValues = null;
      menuListShown = 0;
      menuListTarget = 0;
      resetMenuList(0);
      int slot = allocSlot(2);
      menuOwners[slot] = owner;
      return slot;
   }

   private static final void resetMenuList(int mode) {
      MainMidlet.menuListMode = mode;
      menuListFade = 0;
   }

   public static final void setMenuItems(int slot, String[] names, int[] values) {
      menuListNames = names;
      menuListValues = values;
   }

   /**
    * Clamps to the item range and also moves the target, so no step animation starts.
    */
   public static final void setMenuSelection(int slot, int index) {
      menuListShown = clampInt(index, 0, menuListValues.length - 1);
      menuListTarget = menuListShown;
   }

   /**
    * Searches from the end. A value not in the list leaves the selection unchanged.
    */
   public static final void setMenuSelectionByValue(int slot, int value) {
      int length = menuListValues.length;
      do {
         if (--length < 0) {
            return;
         }
      } while (menuListValues[length] != value);
      setMenuSelection(slot, length);
   }

   public static final void paintMenuList(int slot, Graphics graphics) {
      int x = 8;
      // During a slide the panel moves right with the transition: halfway (32768) puts it at x 88.
      if (slideTransitionActive()) {
         x = mulFix(176, transitionProgress());
      }

      int font = ensureFont(27);
      int height = 2 * fontHeight(font);
      int top = 184 - height;
      fillBands(graphics, x, top, 160, height, 0);
      int base = panelFillColor(0);
      int color = 16763904;
      // Fade fraction: menuListFade counts 0–3, giving 0 to 65536 in thirds.
      int fade = 65536 * menuListFade / 3;
      // Mode 1 blends the text toward the panel colour, and mode 2 blends it back to the highlight
      // colour.
      if (menuListMode == 1) {
         color = lerpColor(color, base, fade);
      } else if (menuListMode == 2) {
         color = lerpColor(base, color, fade);
      }

      graphics.setColor(color);
      int centerY = top + height / 2;
      // menuListShown can run past either end, and wrapIndex turns it into an item index.
      int index = wrapIndex(menuListShown, 0, menuListValues.length);
      drawText(font, graphics, menuListNames[index], x + 80, centerY, Graphics.HCENTER | Graphics.VCENTER);
      int cells = ensureSpriteCells(9);
      int arrowY = centerY - sheetCellHeight(cells) / 2;
      x += 4;
      // Cells 0 and 1 are the idle arrows; cells 2 and 3 are the arrows shown while the list
      // steps.
      int arrowCell = menuListMode == 0 ? 0 : 2;
      drawSpriteCell(cells, graphics, arrowCell++, x, arrowY);
      drawSpriteCell(cells, graphics, arrowCell, x + 152 - sheetCellWidth(cells), arrowY);
      if (transitionTimer == 0) {
         drawSoftkey(graphics, 15, "Select", Graphics.LEFT);
      }
   }

   /**
    * Action 32 selects only while the list is idle. Actions 4 and 8 move the target by one, and
    * several presses queue further steps.
    */
   public static final void handleMenuListKey(int slot, int key) {
      int action;
      if ((action = GameScreen.gameActionBit(key)) == 32) {
         if (menuListMode == 0) {
            selectMenuListItem(slot, 0);
         }
      } else {
         if (action == 4) {
            requestSound(45);
            menuListTarget--;
         } else if (action == 8) {
            requestSound(45);
            menuListTarget++;
         }
      }
   }

   /**
    * Only the left soft key (0) selects.
    */
   public static final boolean selectMenuListItem(int slot, int softKey) {
      if (softKey == 0) {
         int value = menuListValues[wrapIndex(menuListShown, 0, menuListValues.length)];
         requestSound(46);
         slotAction(slot, value);
         return true;
      }
      return false;
   }

   private static final int menuDirection() {
      int gap;
      if ((gap = menuListTarget - menuListShown) < 0) {
         return -1;
      }
      if (gap > 0) {
         return 1;
      }
      return 0;
   }

   /**
    * Each step takes nine ticks: one in mode 0, four fading out in mode 1 before menuListShown
    * moves by one, and four fading in in mode 2. The title hero sweeps, facing by the step's
    * direction, and stops when the step ends.
    */
   public static final void tickMenuList(int slot) {
      int direction = menuDirection();
      if (menuListMode == 0) {
         if (direction != 0) {
            resetMenuList(1);
            startTitleSweep(direction == -1);
         }
      } else if (menuListMode == 1) {
         if (++menuListFade > 3) {
            menuListShown += direction == -1 ? -1 : 1;
            resetMenuList(2);
         }
      } else if (menuListMode == 2 && ++menuListFade > 3) {
         resetMenuList(0);
         stopTitleSweep();
      }
   }

   /**
    * Starts on page 0 with style 0.
    */
   public static final int allocTextPane(String[] titles, String[] texts) {
      int slot = allocSlot(5);
      MainMidlet.paneTitles = titles;
      MainMidlet.paneTexts = texts;
      paneFadeTicks = 0;
      paneStyle = 0;
      initScrollPane(slot, 0);
      return slot;
   }

   /**
    * Wraps the text to 152 pixels first. When it needs more rows than fit, it is wrapped again to
    * 145 pixels to leave room for the scroll bar. A pane with several pages gives one line of
    * height to the page title.
    */
   public static final void initScrollPane(int slot, int page) {
      MainMidlet.panePage = page;
      paneScroll = 0;
      paneTarget = 0;
      int maxHeight = 142 - (paneTexts.length > 1 ? fontHeight(paneFont) : 0);
      setPaneText(paneTexts[page], 152, maxHeight);
      paneWide = paneVisibleRows() < paneRowCount();
      if (paneWide) {
         setPaneText(paneTexts[page], 145, maxHeight);
      }
   }

   public static final void paintScrollPane(int slot, Graphics graphics) {
      int titleHeight;
      int height = (titleHeight = paneTexts.length > 1 ? fontHeight(paneFont) : 0) + paneHeightPixels + 8;
      // Centres the pane in the 150-pixel area below y 34: 100 pixels of text and no title give a
      // height of 108 and y 55.
      int y = 34 + (150 - height) / 2;
      fillBands(graphics, 8, y, 160, height, paneStyle);
      y += 4;
      if (paneTitles != null && paneTexts.length > 1) {
         // The title blends from the panel colour to red over 12 ticks.
         graphics.setColor(lerpColor(panelColors[paneStyle][0], 16711680, clampInt(paneFadeTicks * 65536 / 12, 0, 65536)));
         drawText(paneFont, graphics, new StringBuffer().append("< ").append(paneTitles[panePage]).append(" >").toString(), 12, y, Graphics.TOP | Graphics.LEFT);
      }

      graphics.setColor(lerpColor(panelColors[paneStyle][0], listHighlight[paneStyle], clampInt(paneFadeTicks * 65536 / 12, 0, 65536)));
      setPaneOffset(paneScroll);
      drawPaneLines(graphics, 12, y + titleHeight);
      if (paneWide) {
         // Thumb bounds in pixels: target row 2 of 10 rows in a 100-pixel pane puts the thumb top
         // at 20.
         int thumbTop = paneTarget * paneHeightPixels / paneRowsFixed();
         int thumbBottom = (paneTarget + paneVisibleFixed()) * paneHeightPixels / paneRowsFixed();
         drawScrollBar(graphics, paneStyle, titleHeight, thumbTop, thumbBottom);
      }
   }

   /**
    * The drawn offset moves a quarter row per tick toward the target.
    */
   public static final void tickScrollPane(int slot) {
      ++paneFadeTicks;
      if (paneScroll < paneTarget) {
         paneScroll = minInt(paneScroll + 16384, paneTarget);
      } else if (paneScroll > paneTarget) {
         paneScroll = maxInt(paneScroll - 16384, paneTarget);
      }
   }

   /**
    * Actions 1 and 2 scroll one row up or down within range. Actions 4 and 8 change the page,
    * wrapping around, when titled pages exist.
    */
   public static final void handleScrollPaneKey(int slot, int key) {
      int action = GameScreen.gameActionBit(key);
      if (paneWide) {
         int maxTarget = paneRowsFixed() - paneVisibleFixed();
         if (action == 1) {
            paneTarget = clampInt(paneTarget - 65536, 0, maxTarget);
         } else if (action == 2) {
            paneTarget = clampInt(paneTarget + 65536, 0, maxTarget);
         }
      }
      
      if (paneTitles != null && paneTitles.length > 1) {
         if (action == 4) {
            initScrollPane(slot, wrapIndex(panePage - 1, 0, paneTexts.length));
         } else if (action == 8) {
            initScrollPane(slot, wrapIndex(panePage + 1, 0, paneTexts.length));
         }
      }
   }

   public static final void setTileView(int mapWidth, int mapHeight, int sheet, byte[] tiles, byte[] attributes, int viewWidth, int viewHeight) {
      MainMidlet.tileMapWidth = mapWidth;
      MainMidlet.tileMapHeight = mapHeight;
      MainMidlet.tileSheet = sheet;
      MainMidlet.tileData = tiles;
      MainMidlet.tileAttributes = attributes;
   }

   public static final void clearTileView() {
      tileData = null;
      tileAttributes = null;
   }

   /**
    * Draws the tiles that overlap the world rectangle (worldX, worldY, width × height) at screen
    * position (screenX, screenY). Each tile id has two attribute bytes: [id × 2] is the cell number
    * plus one (0 draws nothing) and [id × 2 + 1] holds the collision bits read by tileAt.
    */
   private static final void drawTileMap(Graphics graphics, int screenX, int screenY, int worldX, int worldY, int width, int height) {
      int cellWidth = sheetCellWidth(tileSheet);
      int cellHeight = sheetCellHeight(tileSheet);
      // Visits only the columns and rows that overlap the rectangle, limited to the map.
      int firstColumn = Math.max(worldX / cellWidth, 0);
      int lastColumn = Math.min((worldX + width - 1) / cellWidth, tileMapWidth - 1);
      int firstRow = Math.max(worldY / cellHeight, 0);
      int lastRow = Math.min((worldY + height - 1) / cellHeight, tileMapHeight - 1);
      int drawY = screenY + (firstRow * cellHeight - worldY);

      for (int row = firstRow; row <= lastRow; drawY += cellHeight) {
         int drawX = screenX + (firstColumn * cellWidth - worldX);
         int tile = row * tileMapWidth + firstColumn;

         for (int column = firstColumn; column <= lastColumn; drawX += cellWidth) {
            int cell;
            if ((cell = tileAttributes[(tileData[tile] & 0xff) << 1] & 0xff) != 0) {
               drawSpriteCell(tileSheet, graphics, cell - 1, drawX, drawY);
            }
            ++tile;
            ++column;
         }

         ++row;
      }

   }

   /**
    * Passing the clip as both the screen and the world origin draws each tile at its own world
    * position, which lines up after the caller's translate.
    */
   public static final void paintClipTiles(Graphics graphics) {
      drawTileMap(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
   }

   /**
    * '|' lines are counted because drawPaneLines draws them on the row above, so they add no
    * height.
    */
   public static final void setPaneText(String text, int width, int maxHeight) {
      MainMidlet.paneWidth = width;
      paneFont = ensureFont(27);
      paneLines = splitString(wrapText(text, paneFont, width), '\n');
      paneJoinedLines = 0;
      int length = text.length();
      while (--length >= 0) {
         if (text.charAt(length) == '|') {
            ++paneJoinedLines;
         }
      }
      // Height in pixels of the counted lines, capped at maxHeight.
      paneHeightPixels = Math.min(maxHeight, fontHeight(paneFont) * (paneLines.length - paneJoinedLines));
      paneOffset = 0;
   }

   public static final void drawPaneLines(Graphics graphics, int x, int y) {
      graphics.setClip(x, y, paneWidth, paneHeightPixels);
      int lineY = y - (paneOffset & 0xffff) * fontHeight(paneFont) / 65536;
      for (int line = paneOffset >> 16; line < paneLines.length; lineY += fontHeight(paneFont)) {
         if (line >= 0) {
            String text;
            // A line starting with '|' is drawn right-aligned on the previous row.
            if ((text = paneLines[line]).startsWith("|")) {
               lineY -= fontHeight(paneFont);
               drawText(paneFont, graphics, text.substring(1), x + paneWidth, lineY, Graphics.TOP | Graphics.RIGHT);
            } else {
               drawText(paneFont, graphics, text, x, lineY, Graphics.TOP | Graphics.LEFT);
            }
         }
         ++line;
      }
      graphics.setClip(0, 0, 176, 208);
   }

   /**
    * Rows actually used, not counting '|' lines.
    */
   public static final int paneRowCount() {
      return paneLines.length - paneJoinedLines;
   }

   public static final int paneRowsFixed() {
      return paneRowCount() << 16;
   }

   public static final int paneVisibleRows() {
      return paneHeightPixels / fontHeight(paneFont);
   }

   public static final int paneVisibleFixed() {
      return paneHeightPixels * 65536 / fontHeight(paneFont);
   }

   public static final void setPaneOffset(int offset) {
      MainMidlet.paneOffset = offset;
   }

   public static final void toggleSound() {
      soundOn = !soundOn;
   }

   /**
    * Stops all sounds, then restarts the current track if music is now on.
    */
   public static final void toggleMusic() {
      musicOn = !musicOn;
      stopAllSounds();
      applyMusic();
   }

   /**
    * The defaults stay when the store or the record is missing.
    */
   public static final void loadSettings() {
      soundOn = true;
      musicOn = true;
      vibrationOn = true;
      RecordStore store = null;
      try {
         byte[] record = (store = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
         store.closeRecordStore();
         DataInputStream stream;
         soundOn = (stream = new DataInputStream(new ByteArrayInputStream(record))).readBoolean();
         musicOn = stream.readBoolean();
         vibrationOn = stream.readBoolean();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}
      }
   }

   /**
    * Writes record 1, adding it the first time.
    */
   public static final void saveSettings() {
      RecordStore store = null;
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out;
         (out = new DataOutputStream(bytes)).writeBoolean(soundOn);
         out.writeBoolean(musicOn);
         out.writeBoolean(vibrationOn);
         out.close();
         byte[] data = bytes.toByteArray();
         if ((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}
      }
   }

   /**
    * Reads in 256-byte chunks until read returns 0 or less.
    */
   public static final byte[] readAllBytes(InputStream stream) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         int read;
         while ((read = stream.read(buffer, 0, 256)) > 0) {
            bytes.write(buffer, 0, read);
         }
         return bytes.toByteArray();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   /**
    * Uses the class of the path array to look up resources on the class path.
    */
   private static final InputStream openClassResource(String path) {
      return resourcePaths.getClass().getResourceAsStream(path);
   }

   // Packed files start with a table of (offset, length) pairs, one per entry.
   private static final byte[] readPackedResource(String path, int entry) throws IOException {
      // The file starts with a table of unsigned-short pairs (offset, length). This skips to the
      // entry's pair, then to the offset, which counts from the start of the file. For entry = 2 it
      // skips 8 bytes, reads 4, then skips offset - 12.
      DataInputStream stream;
      (stream = new DataInputStream(openClassResource(path))).skip(entry << 2);
      int offset = stream.readUnsignedShort();
      int length = stream.readUnsignedShort();
      stream.skip(offset - (entry << 2) - 4);
      byte[] data = new byte[length];
      stream.readFully(data);
      stream.close();
      return data;
   }

   public static final InputStream openResource(int id) {
      String path;
      // ':' marks a packed entry; such entries are read fully into memory first.
      if ((path = resourcePaths[id]).indexOf(':') != -1) {
         return new ByteArrayInputStream(readResourceBytes(id));
      }
      return openClassResource(path);
   }

   /**
    * Returns null when anything fails.
    */
   public static final byte[] readResourceBytes(int id) {
      try {
         String path;
         if ((path = resourcePaths[id]).indexOf(':') != -1) {
            return readPackedResource(path.substring(0, path.indexOf(':')), Integer.parseInt(path.substring(path.indexOf(':') + 1)));
         }
         InputStream stream = openResource(id);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         byte[] buffer = new byte[256];
         int read;
         while ((read = stream.read(buffer, 0, buffer.length)) > 0) {
            bytes.write(buffer, 0, read);
         }
         stream.close();
         return bytes.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Id 27 falls back to a small bold proportional system font. Id 28 falls back to a bitmap font
    * built from sprite id 10, with widths from resource 54 and the character map from resource 53.
    */
   public static final void loadFontFallback(int slot, int id) {
      if (id == 27) {
         loadFont(slot, Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
      } else if (id == 28) {
         loadBitmapFont(slot, 10, 0, 0, readResourceBytes(54), readResourceBytes(53));
      }
   }

   /**
    * Reads the level's object list: a count, then for each object a type byte and a tile x, y. X
    * becomes the tile centre (x + 0.5 tiles) and y the tile's bottom edge (y + 1), both in 16.16.
    * Types: 255 hero, 253–254 pile kinds 0–1, 252 a placed enemy, 250–251 enemy types counted
    * into enemiesLeft, 247–249 item kinds 0–2, 246 a chasing enemy, 245 a bin, 238–244 item
    * kinds 3–9. Other values are skipped.
    */
   public static final void readLevelObjects(DataInputStream stream) {
      try {
         short count = stream.readShort();
         int enemies = 0;
         // Both arrays get one place per listed object, so adding never grows them while the level
         // loads.
         objects = new Sprite[count];
         piles = new Sprite[count];
         objectCount = 0;
         visibleCount = 0;
         pileCount = 0;
         for (int n = 0; n < count; ++n) {
            int type = stream.readUnsignedByte();
            int x = (stream.readUnsignedShort() << 16) + 32768;
            int y = stream.readUnsignedShort() + 1 << 16;
            if (type == 255) {
               hero = new Hero();
               hero.spawnHero(x, y);
               controlledHero = hero;
            } else if (type >= 253) {
               Sprite sprite;
               (sprite = new Sprite()).initPile(type - 253, x, y, null);
               addPile(sprite);
            } else if (type == 252) {
               Enemy enemy;
               (enemy = new Enemy()).place(x, y);
               addObject(enemy);
            } else if (type >= 250) {
               Enemy enemy;
               (enemy = new Enemy()).spawnOfType(type - 250, x, y);
               addObject(enemy);
               ++enemies;
            } else if (type >= 247) {
               Sprite sprite;
               (sprite = new Sprite()).initItem(type - 247, x, y);
               addObject(sprite);
            } else if (type == 246) {
               Enemy enemy;
               (enemy = new Enemy()).beginChase(x, y);
               addObject(enemy);
            } else if (type == 245) {
               Sprite sprite;
               (sprite = new Sprite()).initBin(x, y);
               addObject(sprite);
            } else if (type >= 238) {
               Sprite sprite;
               (sprite = new Sprite()).initItem(type - 238 + 3, x, y);
               addObject(sprite);
            }
         }
         // The number of type 250/251 enemies. enemyDefeated wins the level when it reaches 0, and
         // the HUD prints it at the bottom left.
         enemiesLeft = enemies;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public static final void paintObjects(Graphics graphics) {
      int count = MainMidlet.visibleCount;
      // Visible objects are drawn first, piles over them and the hero last, so the hero is
      // always on top.
      while (--count >= 0) {
         visibleObjects[count].paint(graphics);
      }

      int length = piles.length;
      while (--length >= 0) {
         if (piles[length] != null) {
            piles[length].paintPile(graphics);
         }
      }
      hero.paintBlink(graphics);
   }

   /**
    * The array only grows. Objects are collected from the end, so the last object lands first.
    */
   public static final void collectVisibleObjects() {
      if (visibleObjects == null || visibleObjects.length < objects.length) {
         visibleObjects = new Sprite[objects.length];
      }

      visibleCount = 0;
      int length = objects.length;
      while (--length >= 0) {
         Sprite sprite;
         if ((sprite = objects[length]) != null && sprite.isVisible()) {
            visibleObjects[visibleCount++] = sprite;
         }
      }
   }

   /**
    * The loop runs downward, so an object that removes itself during dispatch clears only an entry
    * already visited. The hero is updated after all other objects.
    */
   public static final void tickObjects() {
      int length = objects.length;

      while (--length >= 0) {
         Sprite sprite;
         if ((sprite = objects[length]) != null) {
            sprite.dispatch();
         }
      }
      hero.updateState();
   }

   /**
    * Takes the first empty place and doubles the array when none is left, so a full array of 4
    * becomes 8.
    */
   public static final void addObject(Sprite sprite) {
      int slot;
      for (slot = 0; slot < objects.length && objects[slot] != null; ++slot) {}
      if (slot >= objects.length) {
         objects = copyObjectArray(objects, 2 * objects.length);
      }
      ++objectCount;
      objects[slot] = sprite;
   }

   /**
    * Matches by identity. A sprite not in the array is ignored.
    */
   public static final void removeObject(Sprite sprite) {
      int length = objects.length;
      do {
         if (--length < 0) {
            return;
         }
      } while (objects[length] == null || objects[length] != sprite);
      --objectCount;
      objects[length] = null;
   }

   /**
    * Same scheme as addObject, for the pile array.
    */
   public static final void addPile(Sprite sprite) {
      int slot;
      for (slot = 0; slot < piles.length && piles[slot] != null; ++slot) {}
      if (slot >= piles.length) {
         piles = copyPileArray(piles, 2 * piles.length);
      }
      ++pileCount;
      piles[slot] = sprite;
   }

   public static final void removePile(Sprite sprite) {
      int length = piles.length;
      do {
         if (--length < 0) {
            return;
         }
      } while (piles[length] == null || piles[length] != sprite);
      --pileCount;
      piles[length] = null;
   }

   /**
    * Maps 31–36 use tile set 0 and maps 37–42 use set 1. The header resource 29 + set holds the
    * tile attributes; the map resource holds the tiles and, when asked, the objects. An error
    * leaves whatever was read so far.
    */
   public static final void loadLevel(int level, boolean withObjects) {
      int map;
      int set = ((map = levelMaps[level]) - 31) / 6;
      tileCellSheet = 6 + set;
      tileSet = set;

      try {
         DataInputStream stream;
         readLevelHeader(stream = new DataInputStream(openResource(29 + set)));
         stream.close();
         DataInputStream mapStream;
         readLevelTiles(mapStream = new DataInputStream(openResource(map)));
         if (withObjects) {
            readLevelObjects(mapStream);
         }
         mapStream.close();
      } catch (Exception e) {
         return;
      }
   }

   public static final void clearLevelMap() {
      mapTiles = null;
      mapAttributes = null;
   }

   private static final void readLevelTiles(DataInputStream stream) throws IOException {
      worldWidthTiles = stream.readUnsignedShort();
      // One tile is 65536 in 16.16.
      worldWidthFixed = worldWidthTiles << 16;
      worldHeightTiles = stream.readUnsignedShort();
      worldHeightFixed = worldHeightTiles << 16;
      stream.readFully(mapTiles = new byte[worldWidthTiles * worldHeightTiles]);
   }

   private static final void readLevelHeader(DataInputStream stream) throws IOException {
      // A count of tile ids, followed by two bytes per id.
      stream.readFully(mapAttributes = new byte[2 * stream.readUnsignedShort()]);
   }

   /**
    * Cells outside the map report 1, the solid bit, so the map edges act as walls.
    */
   public static final int tileAt(int column, int row) {
      if (column >= 0 && column < worldWidthTiles && row >= 0 && row < worldHeightTiles) {
         return mapAttributes[((mapTiles[worldWidthTiles * row + column] & 0xff) << 1) + 1] & 0xff;
      }
      return 1;
   }

   /**
    * One tile (65536) is 24 pixels, so 1.5 tiles (98304) gives 36.
    */
   public static final int fixedToPixelsX(int value) {
      return value * 24 >> 16;
   }

   public static final int fixedToPixelsY(int value) {
      return value * 24 >> 16;
   }

   /**
    * A 32-entry ring buffer. Each call resets the progress count and switches to the loading
    * screen. queueLevelLoad queues 26 events in one go.
    */
   public static final void queueEvent(int event) {
      eventQueue[queueWrite] = event;
      queueWrite = (queueWrite + 1) % 32;
      queueProgress = 0;
      // Events pending at the moment of enqueueing, wrapped into 0–31.
      queueSize = wrapIndex(queueWrite - queueRead, 0, 32);
      setState(1);
   }

   /**
    * Transitions also count down here, because updateMenus does not run while loading.
    */
   public static final void tickLoadScreen() {
      if (transitionTimer > 0) {
         --transitionTimer;
      }
      updateLoadQueue();
   }

   /**
    * Runs one event per tick. If the queue is empty afterwards, the menus take over again.
    */
   private static final void updateLoadQueue() {
      if (queueRead != queueWrite) {
         dispatchEvent(eventQueue[queueRead]);
         ++queueProgress;
         queueRead = (queueRead + 1) % 32;
      }

      if (queueRead == queueWrite) {
         setState(2);
      }

   }

   public static final void paintLoadScreen(Graphics graphics) {
      // For example, with 26 events queued and 12 already run: (12 + 1) × 146 / 26 = 73, half of
      // the bar.
      int filled = queueSize > 0 ? (queueProgress + 1) * 146 / queueSize : 0;

      if (loadScreenMode == 0) {
         fillColorRect(graphics, 0, 0, 176, 208, 51);
         drawProgressBar(graphics, 15, 187, 146, 6, filled, 16777215, 2307919, 16122422, 10160655);
      } else if (loadScreenMode == 1) {
         fillColorRect(graphics, 0, 0, 176, 208, 16777215);
         drawImageSlot(ensureImageLoaded(0), graphics, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
         drawProgressBar(graphics, 15, 187, 146, 6, filled, 491968, 7785976, 173033, 16777215);
      }

      if (message != null) {
         drawBanner(graphics, message, 104);
      }

      paintTransitionOverlay(graphics);
   }

   // The high 16 bits select what kind of resource or step to run, the low 16 bits its id.
   private static final void dispatchEvent(int event) {
      // Event 0 is skipped. Type 0x10000 loads images, 0x20000 sounds, 0x30000 sprite sheets,
      // 0x40000 animation tables, 0x50000 fonts and 0x60000 cell sheets. 0x70000 runs world steps
      // and 0x90000 intro steps, while 0x80000 does nothing. The plain ids 1–7 are single actions.
      if (event != 0) {
         if ((event & ~0xffff) == 65536) {
            ensureImageLoaded(event & 0xffff);
         } else if ((event & ~0xffff) == 131072) {
            ensureSound(event & 0xffff);
         } else if ((event & ~0xffff) == 196608) {
            ensureSpriteInfo(event & 0xffff);
         } else if ((event & ~0xffff) == 262144) {
            ensureAnimTable(event & 0xffff);
         } else if ((event & ~0xffff) == 327680) {
            ensureFont(event & 0xffff);
         } else if ((event & ~0xffff) == 458752) {
            handleWorldEvent(event & 0xffff);
         } else if ((event & ~0xffff) == 589824) {
            handleIntroEvent(event & 0xffff);
         } else if ((event & ~0xffff) != 524288) {
            if ((event & ~0xffff) == 393216) {
               ensureSpriteCells(event & 0xffff);
            } else if (event == 1) {
               loadSettings();
               loadProgress();
            } else if (event == 2) {
               loadHighScores();
            } else if (event == 3) {
               startColoredTransition(13, 215, 2, 51);
            } else if (event == 4) {
               startTransition(13, 201, 2);
            } else if (event == 5) {
               openGameplayView(2, 12);
            } else if (event == 6) {
               openMainMenu(2, 12);
            } else if (event == 7) {
               loadLevel(pendingLevel, pendingWithObjects);
            }
         }
      }
   }

   /**
    * Loads image 1 (the logo), cell sheets 8 and 9, and sounds 43, 45 and 46, then the title
    * scene.
    */
   public static final void queueMenuAssets() {
      queueEvent(65537);
      queueEvent(393224);
      queueEvent(393225);
      queueEvent(131115);
      queueEvent(131117);
      queueEvent(131118);
      queueIntroEvents();
      // With gameplayLoaded 0, every findNearby search returns null.
      setGameplayLoaded(0);
   }

   private static final void closeIntroAndMusic() {
      closeIntro();
      setMusicTrack(-1);
   }

   /**
    * Sprite sheets 12–19 and animation tables 21–26 follow the world and HUD steps.
    */
   private static final void queueGameplayEvents() {
      queueWorldEvents();
      queueHudEvents();
      for (int id = 12; id <= 19; ++id) {
         queueEvent(0x30000 | id);
      }
      for (int id = 21; id <= 26; ++id) {
         queueEvent(0x40000 | id);
      }
      // A non-zero gameplayLoaded lets the findNearby searches run.
      setGameplayLoaded(1);
   }

   public static final void closeLevel() {
      closeWorld();
      clearLevelMap();
   }

   public static final void openMainMenuEvents() {
      queueMenuEvents();
   }

   /**
    * Loads settings and progress (1), the high scores (2), font 27, a sprite sheet and an
    * animation table, then event 4 fades into the intro menu.
    */
   public static final void queueMenuEvents() {
      loadScreenMode = 1;
      message = null;
      queueMenuAssets();
      queueEvent(1);
      queueEvent(2);
      queueEvent(327707);
      queueEvent(196628);
      queueEvent(262164);
      queueEvent(4);
   }

   /**
    * Event 7 comes first, so the map and objects exist before the world steps read them. Sound 50
    * is loaded next, and event 5 opens the gameplay view last.
    */
   public static final void queueLevelLoad(int level, boolean withObjects) {
      loadScreenMode = 0;
      message = null;
      closeIntroAndMusic();
      System.gc();
      MainMidlet.pendingLevel = level;
      MainMidlet.pendingWithObjects = withObjects;
      queueEvent(7);
      queueGameplayEvents();
      queueEvent(131122);
      queueEvent(5);
   }

   /**
    * Drops the level's map; continuing reloads it through action 211.
    */
   public static final void openPauseMenu() {
      closeLevel();
      System.gc();
      queueMenuAssets();
      queueEvent(6);
   }

   public static final void reloadLevel() {
      queueLevelLoad(startLevel, false);
   }

   /**
    * Loads images 5 and 4, the HUD icons and bars, and font 28 for the HUD numbers; the 0x80000
    * event does nothing.
    */
   public static final void queueHudEvents() {
      queueEvent(65541);
      queueEvent(65540);
      queueEvent(327708);
      queueEvent(524288);
   }

   public static final void drawHud(Graphics graphics) {
      int icons;
      int iconSize = imageHeight(icons = ensureImageLoaded(5));
      int bars;
      int barWidth = imageWidth(bars = ensureImageLoaded(4)) / 4;
      int barHeight = imageHeight(bars);
      int barPart = 0;
      // The bar fills with sweepCount out of 20. In phase 1 it shows superTimer out of 120, using
      // bar images 2 and 3.
      int fillFraction = hero.sweepCount * 65536 / 20;
      if (hero.phase == 1) {
         barPart = 2;
         fillFraction = hero.superTimer * 65536 / 120;
      }

      // Fill width runs from 2 to 68 pixels: sweepCount 10 of 20 gives 2 + 33 = 35.
      int fillWidth = 2 + lerpFix(0, 66, fillFraction);
      drawImagePart(bars, graphics, barWidth * barPart, 0, barWidth, barHeight, 2, 2, Graphics.TOP | Graphics.LEFT);
      drawImagePart(bars, graphics, barWidth * (barPart + 1), 0, fillWidth, barHeight, 2, 2, Graphics.TOP | Graphics.LEFT);
      int font = ensureFont(28);
      // Places the clock at the right edge with room for three digits.
      int timerX = 174 - iconSize - stringWidth(font, "000");
      if (flashTimer == 0 || flashTimer % 2 == 0) {
         drawImagePart(icons, graphics, iconSize * 3, 0, iconSize, iconSize, timerX, 2, Graphics.TOP | Graphics.LEFT);
      }

      drawText(font, graphics, padLeft(Integer.toString(timer / 12), 3, '0'), timerX + iconSize, 2 + iconSize / 2, Graphics.VCENTER | Graphics.LEFT);
      int bottomY = 206 - iconSize;
      // The flight meter appears below 30. Values under 10 show as empty unless the hero is in
      // pose 2.
      if (hero.flightTime < 30) {
         int meterX = 174 - iconSize;
         int meterValue = hero.flightTime < 10 ? 0 : hero.flightTime;
         if (hero.pose == 2) {
            meterValue = hero.flightTime;
         }

         // The fill height runs from 2 to iconSize - 2: iconSize 16 and flightTime 15 give lerp(2,
         // 14, 0.5) = 8.
         int fill = lerpFix(2, iconSize - 2, meterValue * 65536 / 30);
         drawImagePart(icons, graphics, iconSize * 1, 0, iconSize, iconSize, meterX, bottomY, Graphics.TOP | Graphics.LEFT);
         drawImagePart(icons, graphics, iconSize * 0, iconSize - fill, iconSize, fill, meterX, bottomY + iconSize - fill, Graphics.TOP | Graphics.LEFT);
      }

      drawImagePart(icons, graphics, iconSize << 1, 0, iconSize, iconSize, 2, bottomY, Graphics.TOP | Graphics.LEFT);
      drawText(font, graphics, Integer.toString(enemiesLeft), 2 + iconSize, bottomY + iconSize / 2, Graphics.VCENTER | Graphics.LEFT);
   }

   public static final void lockAll() {
      lockMask = allLocks;
   }

   public static final void unlock(int lock) {
      lockMask &= ~lock;
   }

   public static final boolean isUnlocked(int lock) {
      if ((lockMask & lock) == 0) {
         return true;
      }
      return false;
   }

   /**
    * Disarms the double tap 4 ticks after the press, then passes the held keys to the hero.
    */
   public static final void tickTap() {
      if (++tapCount >= 4) {
         doubleTapArmed = false;
      }

      dispatchHeroKeys();
   }

   /**
    * Action 2 calls tryDropThrough in pose 0; in pose 2 it calls startFalling when it is the
    * second press within 4 ticks. Action bit 32 in pose 0 toggles sweeping in phase 0 when
    * sweepLock is clear, or strikes in phase 1.
    */
   public static final void handleHeroKey(int key) {
      int pose = controlledHero.pose;
      int action;
      if ((action = GameScreen.gameActionBit(key)) == 2) {
         if (pose == 2) {
            if (doubleTapArmed) {
               controlledHero.startFalling();
            }
         } else if (pose == 0) {
            controlledHero.tryDropThrough();
         }

         tapCount = 0;
         doubleTapArmed = true;
      } else if ((action & 32) != 0 && pose == 0) {
         if (controlledHero.phase == 0 && isUnlocked(sweepLock)) {
            if (controlledHero.isSweeping()) {
               controlledHero.stopSweeping();
            } else {
               controlledHero.startSweeping();
            }
         } else if (controlledHero.phase == 1) {
            controlledHero.strike();
         }
      }
   }

   /**
    * Remaps the key bits for steerFlight: 8 → 2, 4 → 1, 1 → 4, 2 → 8. Keys 9 (bits 8 and 1) give
    * mask 6.
    */
   private static int flightKeyMask(int keys) {
      int mask = 0;
      if ((keys & 8) != 0) {
         mask = 2;
      }

      if ((keys & 4) != 0) {
         mask |= 1;
      }

      if ((keys & 1) != 0) {
         mask |= 4;
      }

      if ((keys & 2) != 0) {
         mask |= 8;
      }

      return mask;
   }

   /**
    * Poses 0, 1 and 2 each have their own key handling; other poses ignore held keys.
    */
   private static void dispatchHeroKeys() {
      int pose;
      if ((pose = controlledHero.pose) == 0) {
         dispatchGroundKeys();
         return;
      }

      if (pose == 1) {
         dispatchFallKeys();
         return;
      }

      if (pose == 2) {
         dispatchFlightKeys();
         return;
      }

   }

   private static void dispatchGroundKeys() {
      // These are exact matches, so a direction held together with another key counts as no
      // direction and stops the walk.
      int right = GameScreen.keys == 8 ? 1 : 0;
      int left = GameScreen.keys == 4 ? 1 : 0;
      // flyLock gates flight (key bit 1) in poses 0 and 1.
      if (isUnlocked(flyLock) && (GameScreen.keys & 1) != 0) {
         controlledHero.tryFly();
      } else if (right == 0 && left == 0) {
         controlledHero.stopWalking();
      } else {
         controlledHero.steer(right != 0 ? 2 : 1);
      }
   }

   /**
    * The bits are tested separately here, so combined keys still steer. With no direction, the
    * current motion is left alone.
    */
   private static void dispatchFallKeys() {
      int right = (GameScreen.keys & 8) != 0 ? 1 : 0;
      int left = (GameScreen.keys & 4) != 0 ? 1 : 0;
      if (isUnlocked(flyLock) && (GameScreen.keys & 1) != 0) {
         controlledHero.tryFly();
      } else if (right != 0 || left != 0) {
         controlledHero.steerFalling(right != 0 ? 2 : 1);
      }
   }

   private static void dispatchFlightKeys() {
      int mask;
      if ((mask = flightKeyMask(GameScreen.keys)) != 0) {
         controlledHero.steerFlight(mask);
      }
   }

   /**
    * While music plays, effect requests are dropped. Otherwise the request plays once if effects
    * are on. The request is cleared either way.
    */
   public static final void playRequestedSound() {
      if (pendingSfx != -1) {
         if (currentMusic != -1 && musicOn) {
            pendingSfx = -1;
         } else {
            if (soundOn) {
               playSoundOnce(ensureSound(pendingSfx));
            }
            pendingSfx = -1;
         }
      }
   }

   public static final void applyMusic() {
      if (currentMusic != -1 && musicOn) {
         playSound(ensureSound(currentMusic), -1);
      } else if (currentMusic != -1) {
         stopSound(ensureSound(currentMusic));
      }
   }

   /**
    * Ignored while music plays. A later request in the same update replaces an earlier one.
    */
   public static final void requestSound(int sound) {
      if (currentMusic == -1 || !musicOn) {
         pendingSfx = sound;
      }
   }

   /**
    * Asking for the track already playing changes nothing; -1 stops the music.
    */
   public static final void setMusicTrack(int track) {
      if (currentMusic != -1 && track != currentMusic) {
         stopSound(ensureSound(currentMusic));
      }
      
      if (currentMusic != track) {
         currentMusic = track;
         if (currentMusic != -1 && musicOn) {
            playSound(ensureSound(currentMusic), -1);
         }
      }
   }

   /**
    * Type 2 fills an 8 × 8 grid of cells, each growing from its top-left corner, and cells further
    * right and down grow faster. At progress 32768, cell (0, 0) is half size and cell (7, 7) is
    * full, since 32768 + 2 × 32768 × 49 / 64 exceeds 65536. Other types draw nothing.
    */
   public static final void paintTransition(Graphics graphics, int type, int progress, int scale, int color) {
      if (type == 2) {
         graphics.setColor(color);
         for (int row = 0; row < 8; ++row) {
            for (int column = 0; column < 8; ++column) {
               int cellX = column * 176 / 8;
               int cellY = row * 208 / 8;
               int cellWidth = (column + 1) * 176 / 8 - cellX;
               int cellHeight = (row + 1) * 208 / 8 - cellY;
               int grown = Math.min(progress + 2 * progress * (row * column) / 64, 65536);
               graphics.fillRect(cellX, cellY, cellWidth * grown / 65536, cellHeight * grown / 65536);
            }
         }
      } else {
         return;
      }
   }

   public static final int lerpColor(int from, int to, int t) {
      // Blends each colour channel separately and keeps the alpha byte of from. t = 32768 between
      // 0x000000 and 0xFF0000 gives 0x7F0000.
      return from & ~0xffffff | lerpFix((from & 0xff0000) >> 16, (to & 0xff0000) >> 16, t) << 16 | lerpFix((from & 0xff00) >> 8, (to & 0xff00) >> 8, t) << 8 | lerpFix(from & 0xff, to & 0xff, t);
   }

   /**
    * Horizontal move check for a body at (x, y), bottom centre in 16.16, moving by dx, with the
    * given height. The column at the new x is tested at the feet, the middle and the head. On a
    * solid tile (bit 1), pushOutX is set to the correction that puts the body flush with the tile
    * edge. Bit 2 is removed from the result.
    */
   public static final int moveX(int x, int y, int dx, int height) {
      int newX = x + dx;
      int top = y - height;
      // 2730 is about one pixel (65536 / 24), so the feet are tested just above y.
      int feet = y - 2730;
      int headRow = top < 0 ? 0 : top >> 16;
      int feetRow;
      if ((feetRow = feet >= worldHeightFixed ? worldHeightTiles - 1 : feet >> 16) < 0) {
         feetRow = 0;
      } else if (headRow >= worldHeightTiles) {
         headRow = feetRow;
      }

      int middleRow = headRow + (feetRow - headRow) / 2;
      pushOutX = 0;
      int column;
      int hit;
      // Only bits 1 and 16 are kept from the tiles; bit 1 means a wall.
      if (((hit = (tileAt(column = newX >> 16, feetRow) | tileAt(column, middleRow) | tileAt(column, headRow)) & 0x11) & 1) != 0) {
         if (dx < 0) {
            // Moving left pushes x to the start of the next column: a new x of 5.25 tiles gives 6
            // - 5.25 = 0.75. Moving right pulls x back to the start of the hit column, one pixel
            // short.
            pushOutX = floorFix(newX + 65536) - newX;
         } else if (dx > 0) {
            pushOutX = floorFix(newX) - newX - 2730;
         }
      }
      return hit & ~2;
   }

   /**
    * The surface of a bit-2 tile runs diagonally: at x fraction f inside the tile it lies at row +
    * 1 - f, so in row 5 at f = 0.25 it is at 5.75. The tile is reported only when that surface
    * lies between the start height fromY and the end height toY, and pushOutY is then set to move
    * the body onto it.
    */
   private static final boolean findSlope(int x, int fromY, int toY) {
      int firstRow = fromY >> 16;
      int lastRow = toY >> 16;
      int column = x >> 16;
      for (int row = firstRow; row <= lastRow; ++row) {
         int surface;
         // The surface must lie at or below the start height and at or above the end height, so
         // only downward moves that cross it count.
         if ((tileAt(column, row) & 2) != 0 && ((surface = (row << 16) + 65536 - (x - (column << 16))) > fromY || fromY == surface) && toY >= surface) {
            pushOutY = surface - toY;
            return true;
         }
      }
      pushOutY = 0;
      return false;
   }

   /**
    * Vertical move check that tests the left, middle and right columns under the body's width
    * at the new y. Landing (bits 1, 4 and 8) is checked only when the move reached or crossed a
    * tile top; pushOutY then pulls the body back to that top. If nothing solid is hit, a slope
    * under the centre column is tried.
    */
   public static final int moveY(int x, int y, int dy, int width) {
      int newY = y + dy;
      int left = x - width / 2;
      int right = x + width / 2;
      pushOutY = 0;
      int leftColumn = left < 0 ? 0 : left >> 16;
      int rightColumn;
      if ((rightColumn = right >= worldWidthFixed ? worldWidthTiles - 1 : right >> 16) < 0) {
         rightColumn = 0;
      } else if (leftColumn >= worldWidthTiles) {
         leftColumn = rightColumn;
      }

      int middleColumn = leftColumn + (rightColumn - leftColumn) / 2;
      int row = newY >> 16;
      int hit = tileAt(leftColumn, row) | tileAt(middleColumn, row) | tileAt(rightColumn, row);
      // Landing counts only when the old y was at or above the top of the row reached; a body
      // already inside the row passes through.
      if (y <= floorFix(newY)) {
         // Bits 1, 4 and 8 count as landing; bit 2 is left to findSlope.
         if ((hit & 0xd) != 0) {
            pushOutY = floorFix(newY) - newY;
         }
      } else {
         hit = 0;
      }

      if ((hit & ~2) != 0) {
         return hit & ~2;
      }

      if (findSlope(x, y, y + dy)) {
         return 2;
      }

      return 0;
   }

   /**
    * Upward move check: bit 1 in any of the three columns at the new y pushes it down to the start
    * of the next row, for example from 3.4 tiles to 4.
    */
   public static final int moveUpY(int x, int y, int dy, int width) {
      int newY = y + dy;
      int left = x - width / 2;
      int right = x + width / 2;
      pushOutY = 0;
      int leftColumn = left < 0 ? 0 : left >> 16;
      int rightColumn;
      if ((rightColumn = right >= worldWidthFixed ? worldWidthTiles - 1 : right >> 16) < 0) {
         rightColumn = 0;
      } else if (leftColumn >= worldWidthTiles) {
         leftColumn = rightColumn;
      }

      int middleColumn = leftColumn + (rightColumn - leftColumn) / 2;
      int row = newY >> 16;
      int hit;
      if (((hit = tileAt(leftColumn, row) | tileAt(middleColumn, row) | tileAt(rightColumn, row)) & 1) != 0) {
         pushOutY = floorFix(newY + 65536) - newY;
      }

      return hit & ~2;
   }

   /**
    * The row is y rounded up, so y = 4.0 tests row 4 and y = 4.1 tests row 5. Any of bits 1–8
    * counts as solid.
    */
   public static final boolean isSolidAt(int x, int y) {
      if ((tileAt(x >> 16, ceilFix(y) >> 16) & 0xf) != 0) {
         return true;
      }
      return false;
   }

   /**
    * The boxes are anchored at their bottom centre.
    */
   public static final boolean overlapSprites(Sprite first, Sprite second) {
      return rectsOverlap(first.posX - first.width / 2, first.posY - first.height, first.width, first.height, second.posX - second.width / 2, second.posY - second.height, second.width, second.height);
   }

   public static final Sprite findNearbyPile() {
      // Returns null whenever gameplayLoaded is 0. A pile matches only if it shares the hero's
      // exact y and lies within one tile across.
      if (gameplayUnloaded()) {
         return null;
      }

      Sprite[] items = MainMidlet.piles;
      int length = items.length;
      Sprite sprite;
      do {
         if (--length < 0) {
            return null;
         }
      } while ((sprite = items[length]) == null || hero.posY != sprite.posY || absDiff(hero.posX, sprite.posX) >= 65536);
      return sprite;
   }

   /**
    * Returns the first visible object with behavior 250 whose box touches the hero's, searching
    * from the end.
    */
   public static final Enemy findNearbyEnemy() {
      if (gameplayUnloaded()) {
         return null;
      }

      Sprite[] visible = MainMidlet.visibleObjects;
      int count = MainMidlet.visibleCount;
      Sprite sprite;
      do {
         if (--count < 0) {
            return null;
         }
      } while ((sprite = visible[count]).behavior != 250 || !overlapSprites(hero, sprite));
      return (Enemy)sprite;
   }

   /**
    * Only a behavior-245 object in state 0 matches.
    */
   public static final Sprite findNearbyBin() {
      if (gameplayUnloaded()) {
         return null;
      }

      Sprite[] visible = MainMidlet.visibleObjects;
      int count = MainMidlet.visibleCount;
      Sprite sprite;
      do {
         if (--count < 0) {
            return null;
         }
      } while ((sprite = visible[count]).behavior != 245 || sprite.state != 0 || !overlapSprites(hero, sprite));
      return sprite;
   }

   /**
    * Same search, for behavior 247.
    */
   public static final Sprite findNearbyPickup() {
      if (gameplayUnloaded()) {
         return null;
      }

      Sprite[] visible = MainMidlet.visibleObjects;
      int count = MainMidlet.visibleCount;
      Sprite sprite;
      do {
         if (--count < 0) {
            return null;
         }
      } while ((sprite = visible[count]).behavior != 247 || !overlapSprites(hero, sprite));
      return sprite;
   }

   /**
    * Same search, for behavior 246.
    */
   public static final Enemy findNearbyChaser() {
      if (gameplayUnloaded()) {
         return null;
      }

      Sprite[] visible = MainMidlet.visibleObjects;
      int count = MainMidlet.visibleCount;
      Sprite sprite;
      do {
         if (--count < 0) {
            return null;
         }
      } while ((sprite = visible[count]).behavior != 246 || !overlapSprites(hero, sprite));
      return (Enemy)sprite;
   }

   /**
    * The limits are the map size in pixels minus the screen size: a 40 × 20-tile map gives 784 and
    * 272. The follow point snaps to the hero.
    */
   public static final void updateCamera() {
      cameraLimitX = worldWidthTiles * 24 - 176;
      cameraLimitY = worldHeightTiles * 24 - 208;
      snapCamera(true);
      cameraX = computeCameraX();
      cameraY = computeCameraY();
   }

   /**
    * Puts the follow point at the screen centre (88), but the view may not drift more than 154
    * pixels from the target, and the result stays inside the map.
    */
   private static final int computeCameraX() {
      return clampInt(clampInt(fixedToPixelsX(cameraFollowX) - 88, fixedToPixelsX(cameraTargetX) - 154, fixedToPixelsX(cameraTargetX) + 154), 0, cameraLimitX);
   }

   private static final int computeCameraY() {
      return clampInt(clampInt(fixedToPixelsY(cameraFollowY) - 104, fixedToPixelsY(cameraTargetY) - 182, fixedToPixelsY(cameraTargetY) + 182), 0, cameraLimitY);
   }

   private static final void setCameraTarget(int x, int y) {
      MainMidlet.cameraTargetX = x;
      MainMidlet.cameraTargetY = y;
   }

   private static final void setCameraPos(int x, int y) {
      MainMidlet.cameraFollowX = x;
      MainMidlet.cameraFollowY = y;
      cameraTargetX = x;
      cameraTargetY = y;
   }

   /**
    * When not snapping, the target is one tile ahead of the hero in the facing direction.
    */
   private static final void snapCamera(boolean snap) {
      int x = hero.posX;
      int y = hero.posY;
      if (snap) {
         setCameraPos(x, y);
      } else {
         setCameraTarget(x + (hero.facingLeft ? -65536 : 65536), y);
      }
   }

   /**
    * The follow point closes a sixth of the gap each tick, so a 6-tile gap shrinks by 1 tile.
    */
   public static final void followCamera() {
      snapCamera(false);
      cameraFollowX += (cameraTargetX - cameraFollowX) / 6;
      cameraFollowY += (cameraTargetY - cameraFollowY) / 6;
      cameraX = computeCameraX();
      cameraY = computeCameraY();
   }

   /**
    * The tally rows count up: resultSweep to sweepScore, resultBonus to bonusScore, and resultTotal
    * from totalScore to the sum of all three.
    */
   public static final int allocResultTable(int owner) {
      int slot = allocSlot(6);
      menuOwners[slot] = owner;
      resultCounter = 0;
      resultBonus = 0;
      resultTotal = totalScore;
      resultTotalEnd = resultTotal + sweepScore + bonusScore;
      resultSweep = 0;
      resultSweepEnd = sweepScore;
      resultBonusEnd = bonusScore;
      resultStep = 0;
      return slot;
   }

   /**
    * Rows appear at steps 1, 3 and 5. During step 0 the black grid fade shrinks away over 12
    * ticks.
    */
   public static final void paintResult(int slot, Graphics graphics) {
      paintIntro(graphics);
      drawBanner(graphics, "Результат", 8);
      int font = ensureFont(27);
      int numberFont = ensureFont(28);
      int rowHeight = 3 * maxInt(fontHeight(font), fontHeight(numberFont)) / 2;
      int height = 3 * rowHeight;
      int top = 34 + (150 - height) / 2;
      fillBands(graphics, 8, top, 160, height, 0);
      int rowY = top + rowHeight / 2;
      graphics.setColor(16777215);
      if (resultStep >= 1) {
         drawText(font, graphics, "За Мусор", 12, rowY, Graphics.VCENTER | Graphics.LEFT);
         drawText(numberFont, graphics, Integer.toString(resultSweep), 164, rowY, Graphics.VCENTER | Graphics.RIGHT);
         rowY += rowHeight;
      }

      if (resultStep >= 3) {
         drawText(font, graphics, "За Бонусы", 12, rowY, Graphics.VCENTER | Graphics.LEFT);
         drawText(numberFont, graphics, Integer.toString(resultBonus), 164, rowY, Graphics.VCENTER | Graphics.RIGHT);
         rowY += rowHeight;
      }

      if (resultStep >= 5) {
         drawText(font, graphics, "Всего", 12, rowY, Graphics.VCENTER | Graphics.LEFT);
         drawText(numberFont, graphics, Integer.toString(resultTotal), 164, rowY, Graphics.VCENTER | Graphics.RIGHT);
      }

      if (resultStep == 0) {
         paintTransition(graphics, 2, (12 - resultCounter) * 65536 / 12, 12, 0);
      } else {
         if (transitionTimer == 0) {
            drawSoftkey(graphics, 14, "Next", Graphics.LEFT);
         }
      }
   }

   /**
    * The first key after the fade jumps every row to its final value; the next key moves on.
    */
   public static final void resultKey(int slot, int key) {
      if (resultStep != 0) {
         if (resultStep != 7) {
            finishResultSteps();
            resultStep = 7;
            return;
         }

         resultSoftKey(slot, 0);
      }
   }

   /**
    * Steps: 0 waits 12 ticks; 1 counts the sweep row up by 100 a tick; 2 waits; 3 counts the bonus
    * row; 4 waits; 5 counts the total; 6 waits; 7 waits for a key. A sweep score of 450 takes 5
    * ticks.
    */
   public static final void tickResult(int slot) {
      switch (resultStep) {
      case 0:
         if (++resultCounter >= 12) {
            ++resultStep;
         }
         break;
      case 1:
         resultSweep = minInt(resultSweep + 100, resultSweepEnd);
         if (resultSweep == resultSweepEnd) {
            requestSound(46);
            resultCounter = 0;
            resultStep = 2;
         }
         break;
      case 2:
      case 4:
      case 6:
         if (++resultCounter >= 12) {
            ++resultStep;
         }
         break;
      case 3:
         resultBonus = minInt(resultBonus + 100, resultBonusEnd);
         if (resultBonus == resultBonusEnd) {
            requestSound(46);
            resultCounter = 0;
            resultStep = 4;
         }
         break;
      case 5:
         resultTotal = minInt(resultTotal + 100, resultTotalEnd);
         if (resultTotal == resultTotalEnd) {
            requestSound(46);
            resultCounter = 0;
            resultStep = 6;
         }
      default:
         break;
      }
   }

   /**
    * Also commits the total to totalScore.
    */
   private static final void finishResultSteps() {
      resultSweep = resultSweepEnd;
      resultBonus = resultBonusEnd;
      resultTotal = resultTotalEnd;
      totalScore = resultTotalEnd;
   }

   /**
    * The first press completes the tally and returns false; the next press commits the total and
    * sends action 14.
    */
   public static final boolean resultSoftKey(int slot, int softKey) {
      if (resultStep != 0) {
         if (resultStep != 7) {
            finishResultSteps();
            resultStep = 7;
            return false;
         }
         totalScore = resultTotalEnd;
         slotAction(slot, 14);
         return true;
      }
      return false;
   }

   public static final void clearFloatingText() {
      floatCount = 0;
      floatingText = new String[8];
      floatLife = new int[8];
      floatY = new int[8];
      floatX = new int[8];
   }

   public static final void clearFloatingTextArrays() {
      floatingText = null;
      floatLife = null;
      floatY = null;
      floatX = null;
   }

   /**
    * Popups beyond eight are dropped. Each one lasts 6 ticks.
    */
   public static final void addFloatingText(int x, int y, String text) {
      if (floatCount < floatingText.length) {
         floatingText[floatCount] = text;
         floatLife[floatCount] = 6;
         floatX[floatCount] = x;
         floatY[floatCount] = y;
         ++floatCount;
      }
   }

   /**
    * Drawn one line above the stored position.
    */
   public static final void paintFloatingText(Graphics graphics) {
      int font = ensureFont(28);
      int count = MainMidlet.floatCount;
      while (--count >= 0) {
         drawText(font, graphics, floatingText[count], fixedToPixelsX(floatX[count]), fixedToPixelsY(floatY[count]) - fontHeight(font), Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   // Expired entries are replaced by the last one so the list stays packed.
   public static final void tickFloatingText() {
      int count = MainMidlet.floatCount;
      while (--count >= 0) {
         if (--floatLife[count] == 0) {
            --MainMidlet.floatCount;
            floatingText[count] = floatingText[MainMidlet.floatCount];
            floatLife[count] = floatLife[MainMidlet.floatCount];
            floatY[count] = floatY[MainMidlet.floatCount];
            floatX[count] = floatX[MainMidlet.floatCount];
            floatingText[MainMidlet.floatCount] = null;
         }
      }
   }

   /**
    * Each entry is the name, then a line starting with '|', which drawPaneLines puts right-aligned
    * on the name's row. Scores are padded to six digits, so 750 shows as 000750.
    */
   public static final String formatHighScores() {
      StringBuffer buffer = new StringBuffer();
      for (int rank = 0; rank < 3; ++rank) {
         buffer.append(rank + 1);
         buffer.append(". ");
         buffer.append(highNames[rank]);
         buffer.append("\n|");
         buffer.append(padLeft(Integer.toString(highScores[rank]), 6, '0'));
         if (rank < 2) {
            buffer.append('\n');
         }
      }
      return buffer.toString();
   }

   /**
    * Only a strictly higher score takes a place, so a tie goes below the existing entry or off the
    * table.
    */
   public static final int highScoreRank(int score) {
      for (int rank = 0; rank < 3; ++rank) {
         if (score > highScores[rank]) {
            return rank;
         }
      }
      return -1;
   }

   /**
    * Lower entries shift down by one and the last one drops off, then the table is saved.
    */
   private static final void insertHighScore(int score, String name, int rank) {
      int n = 3;
      while (--n > rank) {
         highNames[n] = highNames[n - 1];
         highScores[n] = highScores[n - 1];
      }

      highNames[rank] = name;
      highScores[rank] = score;
      saveHighScores();
   }

   public static final void addHighScore(int score, String name) {
      int rank;
      if ((rank = highScoreRank(score)) != -1) {
         insertHighScore(score, name, rank);
      }
   }

   public static final boolean isHighScore(int score) {
      if (highScoreRank(score) != -1) {
         return true;
      }
      return false;
   }

   /**
    * If anything fails, the defaults are copied in.
    */
   public static final void loadHighScores() {
      int loaded = 0;
      RecordStore store = null;
      try {
         byte[] record = (store = RecordStore.openRecordStore("HighScoresStore", false)).getRecord(1);
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));

         for (int rank = 0; rank < 3; ++rank) {
            highNames[rank] = stream.readUTF();
            highScores[rank] = stream.readInt();
         }
         stream.close();
         store.closeRecordStore();
         loaded = 1;
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}
      }

      if (loaded == 0) {
         System.arraycopy(highScoreDefaults, 0, highScores, 0, 3);
         System.arraycopy(defaultNames, 0, highNames, 0, 3);
      }
   }

   /**
    * On a failure the store is deleted, so the next load falls back to the defaults.
    */
   public static final void saveHighScores() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("HighScoresStore", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         for (int rank = 0; rank < 3; ++rank) {
            out.writeUTF(highNames[rank]);
            out.writeInt(highScores[rank]);
         }
         out.close();

         byte[] data = bytes.toByteArray();
         if (store.getNumRecords() >= 1) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}

         try {
            RecordStore.deleteRecordStore("HighScoresStore");
         } catch (Exception e1) {}
      }
   }

   /**
    * maxLength caps the name, text is the starting text, owner is the owner code and nextId is the
    * action sent when Save is pressed.
    */
   public static final int allocNameSlot(int maxLength, String text, int owner, int nextId) {
      int slot = allocSlot(4);
      MainMidlet.nameMaxLen = maxLength;
      nameBuffer = new StringBuffer(text);
      nameCursor = nameBuffer.length();
      nameIdleTicks = 0;
      MainMidlet.nameSaveAction = nextId;
      menuOwners[slot] = owner;
      return slot;
   }

   /**
    * The text is centred. The cursor is a block one pixel wider than the character under it, shown
    * during alternate blink phases.
    */
   public static final void paintNameInput(int slot, Graphics graphics) {
      int font;
      int height = fontHeight(font = ensureFont(27));
      int y = 34 + (150 - height) / 2;
      fillBands(graphics, 8, y - 4, 160, height + 8, 0);
      String text = nameText(slot);
      int x = (176 - stringWidth(font, text)) / 2;
      graphics.setColor(16777215);
      drawText(font, graphics, text, x, y, Graphics.TOP | Graphics.LEFT);
      int cursor = MainMidlet.nameCursor;
      int cursorWidth = charWidth(font, cursor < text.length() ? text.charAt(cursor) : ' ') + 1;
      int cursorX = x + stringWidth(font, text.substring(0, cursor));
      if (nameCursorVisible()) {
         fillColorRect(graphics, cursorX, y, cursorWidth, height, 16777215);
      }

      // Save appears only once there is text.
      if (nameText(slot).length() > 0) {
         drawSoftkey(graphics, 12, "Save", Graphics.LEFT);
      }

      drawSoftkey(graphics, 11, "Delete", Graphics.RIGHT);
   }

   public static final String nameText(int slot) {
      return nameBuffer.toString();
   }

   // Repeated presses of the same key cycle through its letters, as on a phone keypad.
   private static final void typeNameKey(int key) {
      int digit = key - Canvas.KEY_NUM0;
      // With the cursor on a letter of this key, the letter advances. For example, 2 gives "A", 2
      // again gives "B", and 3 then appends "D" and moves onto it. After 12 idle ticks the cursor
      // steps past the letter, and the next press appends a new one.
      if (nameCursor < nameBuffer.length()) {
         for (int n = 0; n < keypadChars[digit].length(); ++n) {
            if (keypadChars[digit].charAt(n) == nameBuffer.charAt(nameCursor)) {
               nameBuffer.setCharAt(nameCursor, keypadChars[digit].charAt(wrapIndex(n + 1, 0, keypadChars[digit].length())));
               return;
            }
         }

         if (nameBuffer.length() < nameMaxLen) {
            nameBuffer.append(keypadChars[digit].charAt(0));
         }
         advanceNameCursor();
      } else {
         if (nameBuffer.length() < nameMaxLen) {
            nameBuffer.append(keypadChars[digit].charAt(0));
         }
      }
   }

   /**
    * Digit keys type and reset the idle count; key code -8 deletes.
    */
   public static final void handleNameKey(int slot, int key) {
      if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
         typeNameKey(key);
         nameIdleTicks = 0;
      } else if (key == -8) {
         deleteNameChar();
      }
   }

   public static final boolean nameSoftKey(int slot, int softKey) {
      if (softKey == 0) {
         if (nameText(slot).length() > 0) {
            slotAction(slot, nameSaveAction);
         }
      } else if (softKey == 1) {
         deleteNameChar();
      }
      return true;
   }

   /**
    * After 12 ticks with no digit key, the cursor steps past the current letter. It never moves
    * past the end of the text.
    */
   public static final void tickNameInput(int slot) {
      ++nameBlink;
      if (++nameIdleTicks > 12) {
         advanceNameCursor();
      }
   }

   /**
    * At the end of the text the cursor first steps back one. The text is then cut at the cursor,
    * removing the character under it and all after it, so "AB" with the cursor at 2 becomes "A".
    */
   private static final void deleteNameChar() {
      if (nameCursor >= nameBuffer.length()) {
         nameCursor = Math.max(nameCursor - 1, 0);
      }
      nameBuffer.setLength(nameCursor);
   }

   private static final void advanceNameCursor() {
      if (nameCursor < nameBuffer.length()) {
         nameCursor++;
      }
   }

   /**
    * Visible for 4 ticks, hidden for 4.
    */
   private static final boolean nameCursorVisible() {
      if ((nameBlink >> 2 & 1) != 0) {
         return true;
      }
      return false;
   }

   /**
    * The unchecked cast lets any Throwable, checked ones included, leave methods that declare
    * none. The return type only lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
