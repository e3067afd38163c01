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

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All game state lives in static fields. The instance exists only so exitApp can reach destroyApp
 * and notifyDestroyed. currentScreen picks the screen: state 1 is the loading queue and state 2 is
 * the slot-based menus and game. A cheat confirmation overrides both while it is showing.
 */
public final class MainMidlet extends MIDlet {
   public static MainMidlet instance;
   public static GameScreen gameView;

   private static int state;

   /**
    * Three banks of ten. [0..9] holds the first int of each image resource, [10..19] the width and
    * [20..29] the height. A header of 0 means the slot was never loaded.
    */
   private static int[] imageInfo = new int[30];
   private static Image[] images = new Image[10];
   /**
    * Two fonts, four banks. [0..1] is the kind: 0 not loaded, -1 system font, -3 bitmap font.
    * [2..3] is the extra spacing between characters, [4..5] the baseline, and [6..7] the sprite
    * slot that holds the glyphs.
    */
   private static int[] fontInfo = new int[8];
   private static final byte[][] fontWidths = new byte[2][];
   private static final byte[][] fontCharMap = new byte[2][];
   private static final Font[] fonts = new Font[2];
   private static final byte[] soundTypes;
   private static final Object[] sounds;
   private static int soundPlaying;

   private static final short[][] animFrames;
   private static final byte[][] animData;
   /**
    * Three banks of ten, indexed by sprite slot. [0..9] is the header int, [10..19] the sheet
    * width and [20..29] the sheet height. The sheet size is used when mirroring frame offsets.
    */
   private static final int[] spriteInfo;
   private static final short[][] spriteOffsets;
   private static final int[][] spriteFrameFlags;
   private static final Image[][] spriteFrames;
   public static final int[] cellRows;
   public static final int[] cellColumns;
   /**
    * Six banks of four cell sheets. [0..3] is the header int (0 means not loaded), [4..7] columns,
    * [8..11] rows, [12..15] cell width, [16..19] cell height and [20..23] the backing image slot.
    */
   private static final int[] cellSheets;

   public static final String[] helpTexts;
   private static String[] helpLines;
   private static int helpIndex;

   public static int bestLevel;
   public static int startLevel;

   public static int enemiesLeft;
   public static int totalScore;
   public static int sweepScore;
   public static int bonusScore;
   public static int gamePhase;

   private static int resultTimer;
   public static int timer;
   public static int flashTimer;

   private static boolean introPending;

   private static int gameplayLoaded;
   private static final String[] cheatCodes;
   private static final String[] cheatLabels;
   private static final boolean[] optionFlags;
   private static final int[] cheatProgress;
   private static int cheatIndex;
   private static int cheatTimer;
   private static int[] layerSlots;
   public static int transitionType;
   public static int transitionLength;
   private static int transitionAction;
   private static int transitionArg;
   private static int transitionMode;
   public static int transitionTimer;
   public static int transitionColor;
   public static Hero titleHero;
   public static final int[][] panelColors;
   public static final int[][] barColors;
   public static final int[] listHighlight;
   public static int backdropId;
   private static final String[] mainMenuLabels;
   private static final int[] mainMenuIds;
   private static final int[] soundMenuIds;
   private static int mainMenuId;
   private static int soundMenuId;
   private static int nameInputSlot;

   private static Random random;

   /**
    * Type of each of the eight UI slots: 0 free, 1 gameplay view, 2 one-line carousel list, 3 menu
    * frame with soft keys, 4 name entry, 5 scrolling text pane, 6 result tally.
    */
   private static final int[] menuStates;

   /**
    * Owner code per slot. It comes back as the first argument of onMenuAction, so one handler can
    * tell the menus apart.
    */
   public static final int[] menuOwners;
   private static String[][] menuLabels;
   private static int[][] menuActions;
   private static boolean[][] menuEnabled;
   private static int menuBlink;
   private static int[] menuChildren;
   private static String titleText;
   private static boolean logoShown;
   private static int backdropMode;

   private static String[] menuListNames;
   private static int[] menuListValues;
   private static int menuListShown;
   private static int menuListTarget;
   private static int menuListMode;
   private static int menuListFade;

   private static String[] paneTitles;
   private static String[] paneTexts;
   private static int panePage;
   private static int paneTarget;
   private static int paneScroll;
   private static boolean paneWide;
   private static int paneStyle;
   private static int paneFadeTicks;

   private static int tileSheet;
   private static int tileMapWidth;
   private static int tileMapHeight;
   private static byte[] tileData;
   private static byte[] tileAttributes;

   public static int paneFont;
   public static int paneWidth;
   public static int paneHeightPixels;
   public static String[] paneLines;
   public static int paneOffset;
   public static int paneJoinedLines;

   public static boolean soundOn;
   public static boolean musicOn;
   public static boolean vibrationOn;

   private static final String[] resourcePaths;

   /**
    * Holds the Hero spawned from object type 255. The camera, the HUD and the findNearby searches
    * all read it.
    */
   public static Hero hero;

   public static Sprite[] objects;
   public static int objectCount;
   public static Sprite[] piles;
   public static int pileCount;
   public static Sprite[] visibleObjects;
   public static int visibleCount;

   public static final int[] backdropImages;
   public static final int[] topColors;
   public static final int[] bottomColors;
   public static final int[] levelMaps;
   public static final int[] levelTimeLimits;
   public static int worldWidthTiles;
   public static int worldHeightTiles;
   public static int worldWidthFixed;
   public static int worldHeightFixed;
   public static int tileCellSheet;
   public static int tileSet;
   public static byte[] mapTiles;
   public static byte[] mapAttributes;

   private static int loadScreenMode;
   private static String message;
   private static int[] eventQueue;
   private static int queueRead;
   private static int queueWrite;
   private static int queueProgress;
   private static int queueSize;

   private static int pendingLevel;
   private static boolean pendingWithObjects;
   public static int sweepLock;
   public static int flyLock;
   public static int pileHintLock;
   public static int allLocks;
   /**
    * Refers to the same Hero as the hero field and is the one that receives the player's keys.
    */
   public static Hero controlledHero;
   public static int tapCount;
   public static boolean doubleTapArmed;

   private static int lockMask;

   private static int currentMusic;
   private static int pendingSfx;
   public static int pushOutX;
   public static int pushOutY;

   public static int cameraX;
   public static int cameraY;
   private static int cameraFollowY;
   private static int cameraFollowX;
   private static int cameraTargetX;
   private static int cameraTargetY;
   private static int cameraLimitX;
   private static int cameraLimitY;

   private static int resultStep;
   private static int resultCounter;
   private static int resultScoreA;
   private static int resultEndA;
   private static int resultScoreB;
   private static int resultEndB;
   private static int resultScoreC;
   private static int resultEndC;

   private static int floatCount;
   private static String[] floatingText;
   private static int[] floatLife;
   private static int[] floatY;
   private static int[] floatX;

   public static final int[] highScoreDefaults;
   public static final String[] defaultNames;
   private static final int[] highScores;
   private static final String[] highNames;
   private static final String[] keypadChars;
   private static int nameMaxLen;
   private static StringBuffer nameBuffer;
   private static int nameCursor;
   private static int nameIdleTicks;
   private static int nameBlink;
   private static int nameSaveAction;

   static {
      int[] is = {0, 1608, 3215, 4821, 6423, 8022, 9616, 11204, 12785, 14359, 15923, 17479, 19024, 20557, 22078, 23586, 25079, 26557, 28020, 29465, 30893, 32302, 33692, 35061, 36409, 37736, 39039, 40319, 41575, 42806, 44011, 45189, 46340, 47464, 48558, 49624, 50660, 51665, 52639, 53581, 54491, 55368, 56212, 57022, 57797, 58538, 59243, 59913, 60547, 61144, 61705, 62228, 62714, 63162, 63571, 63943, 64276, 64571, 64826, 65043, 65220, 65358, 65457, 65516, 65536};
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
      // Each row is one panel style. The first colour fills the panel, and each further colour
      // draws one more outline ring outside the previous one (see fillBands).
      panelColors = new int[][]{{51, 16737826, 16750865, 0}};
      barColors = new int[][]{{16737826, 16750865}};
      listHighlight = new int[]{16763904};
      mainMenuLabels = new String[]{"Продолжить", "Новая игра", "Рекорды", "Опции", "Помощь", "Авторы", "Выход"};
      // Action ids for the labels above. Id 0 is the continue entry, and fillMainMenu drops it
      // outside a level by shortening the array by one, so exactly one 0 may appear here.
      mainMenuIds = new int[]{0, 1, 6, 2, 3, 4, 5};
      soundMenuIds = new int[]{41, 42};
      random = new Random();
      menuStates = new int[8];
      menuOwners = new int[8];
      menuLabels = new String[8][2];
      menuActions = new int[8][2];
      menuEnabled = new boolean[8][2];
      menuChildren = new int[8];
      // The array index is the resource id. An entry of the form "/x:n" is entry n of a packed
      // file and is read by readPackedResource. Each ensure* method subtracts a base from the id
      // to get its cache slot: images 0, cell sheets 6, sprite sheets 10, animation tables 20,
      // fonts 27, sounds 43.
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
      // Letters for each digit key 0–9, in cycle order. The digit itself is the last choice.
      keypadChars = new String[]{" 0", ".,1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"};
   }

   public MainMidlet() {
      instance = this;
   }

   @Override
   public final void startApp() {
      // On first start this builds the canvas, reads saved progress and queues the initial load
      // before showing the canvas, so the first frame painted is the loading screen. Later calls
      // only resume the existing thread.
      if (gameView == null) {
         gameView = new GameScreen();
         clearLayers();
         loadProgress();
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

   public static final void exitApp() {
      // notifyDestroyed does not call destroyApp itself, so the thread is stopped here first.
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

   /**
    * Keys are taken only in state 2; on the loading screen they are ignored. Every key goes to the
    * cheat matcher before the slots see it.
    */
   public static final void handleGameKey(int key) {
      if (currentScreen() == 2) {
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
    * Draws the region (i, i1) of size i2 × i3 from the image at (i5, i6). It does this by
    * offsetting the whole image by the region origin and shrinking the clip to the region.
    * Example: a 16×16 region at (32, 0) drawn at (10, 10) paints the image at (-22, 10), clipped
    * to 10..26. Nothing is drawn when the target lies outside the current clip, but the original
    * clip is always restored.
    */
   public static final void drawImageClipped(Graphics graphics, Image image, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if (i5 + i2 >= clipX && i5 <= clipX + clipWidth && i6 + i3 >= clipY && i6 <= clipY + clipHeight) {
         if (i4 == 0) {
            // For transforms 4–7 the region is turned a quarter turn, so the clip uses width and
            // height swapped.
            graphics.clipRect(i5, i6, pickWidth(i2, i3, i4), pickHeight(i2, i3, i4));
            graphics.drawImage(image, i5 - i, i6 - i1, 20);
         } else {
            graphics.clipRect(i5, i6, pickWidth(i2, i3, i4), pickHeight(i2, i3, i4));
            // Non-zero transforms go through DirectGraphics, which takes its flip/rotation value
            // from rotationAngle.
            directGraphics.drawImage(image, i5 - i, i6 - i1, 20, rotationAngle(i4));
         }
      }
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   public static final void fillColorRect(Graphics graphics, int i, int i1, int i2, int i3, int i4) {
      graphics.setColor(i4);
      graphics.fillRect(i, i1, i2, i3);
   }

   private static final void loadImageSlot(int i, byte[] bs, int i1, int i2) {
      images[i] = createImage(bs, i1, i2);
      imageInfo[10 + i] = images[i].getWidth();
      imageInfo[20 + i] = images[i].getHeight();
   }

   private static final void loadImageStream(int i, InputStream stream) {
      // The first int is kept as the header. It is then written back, high byte first, in front of
      // the remaining bytes so createImage receives the whole file.
      imageInfo[0 + i] = readInt(stream);
      byte[] bs = readAllBytes(stream);
      byte[] bs1 = new byte[4 + bs.length];
      System.arraycopy(bs, 0, bs1, 4, bs.length);
      bs1[0] = (byte)((imageInfo[0 + i] & ~0xffffff) >> 24);
      bs1[1] = (byte)((imageInfo[0 + i] & 0xff0000) >> 16);
      bs1[2] = (byte)((imageInfo[0 + i] & 0xff00) >> 8);
      bs1[3] = (byte)((imageInfo[0 + i] & 0xff) >> 0);
      loadImageSlot(i, bs1, 0, bs1.length);
   }

   /**
    * Any failure, such as a missing resource or bad data, is swallowed and leaves the slot as it
    * was.
    */
   private static final void loadImageResource(int i, int i1) {
      try {
         InputStream stream = openResource(i1);
         loadImageStream(i, stream);
         stream.close();
      } catch (Exception e) {
         return;
      }
   }

   public static final int ensureImage(int i) {
      int i1;
      // The image slot equals the resource id. Unlike ensureImageLoaded, this reloads every time
      // it is called.
      loadImageResource(i1 = i - 0, i);
      return i1;
   }

   public static final int imageWidth(int i) {
      return imageInfo[10 + i];
   }

   public static final int imageHeight(int i) {
      return imageInfo[20 + i];
   }

   public static final Image imageAt(int i) {
      return images[i];
   }

   public static final void drawImageSlot(int i, Graphics graphics, int i1, int i2, int i3) {
      // For these three header values the whole image is drawn directly with the caller's anchor.
      // Any other header takes the clipped path, which always anchors at the top-left.
      if (imageInfo[0 + i] == -1991225785 || imageInfo[0 + i] == -2555936 || imageInfo[0 + i] == -1) {
         graphics.drawImage(imageAt(i), i1, i2, i3);
      } else {
         drawImagePart(i, graphics, 0, 0, imageInfo[10 + i], imageInfo[20 + i], i1, i2, i3);
      }
   }

   public static final void drawImagePart(int i, Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
      drawImagePartFlip(i, graphics, i1, i2, i3, i4, 0, i5, i6, i7);
   }

   public static final void drawImagePartFlip(int i, Graphics graphics, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
      drawImageClipped(graphics, imageAt(i), i1, i2, i3, i4, i5, i6, i7, i8);
   }

   /**
    * Loads only while the header slot is 0, so a resource that fails to load is retried on every
    * call.
    */
   public static final int ensureImageLoaded(int i) {
      int i1 = i - 0;
      if (imageInfo[0 + i1] == 0) {
         loadImageResource(i1, i);
      }
      return i1;
   }

   public static final void loadFont(int i, int i1, int i2, int i3) {
      fonts[i] = Font.getFont(i1, i2, i3);
      // The extra gap a system font puts between characters: the width of two spaces minus two
      // single space widths. It is usually 0.
      fontInfo[2 + i] = fonts[i].stringWidth("  ") - 2 * fonts[i].charWidth(' ');
      fontInfo[0 + i] = -1;
      fontInfo[4 + i] = fonts[i].getBaselinePosition();
   }

   public static final void loadBitmapFont(int i, int i1, int i2, int i3, byte[] bs, byte[] bs1) {
      fontInfo[2 + i] = i2;
      fontInfo[4 + i] = i3;
      fontWidths[i] = bs;
      fontCharMap[i] = bs1;
      // Glyph sheets use sprite slot (id - 10), and fontInfo[6 + i] keeps that slot.
      fontInfo[6 + i] = loadSprite(i1);
      fontInfo[0 + i] = -3;
   }

   private static final void loadFontResource(int i, int i1) {
      try {
         InputStream stream;
         if ((stream = openResource(i1)) != null) {
            stream.close();
         } else {
            loadFontFallback(i, i1);
         }
      } catch (Exception e) {
         return;
      }
   }

   private static final int fontCharWidth(int i) {
      return spriteWidth(fontInfo[6 + i]);
   }

   private static final int fontCharHeight(int i) {
      return spriteHeight(fontInfo[6 + i]);
   }

   /**
    * System fonts are measured natively, and bitmap fonts without a width table are monospaced.
    * Otherwise the glyph widths are summed plus one spacing gap between each pair: "AB" with
    * widths 5 and 6 and spacing 1 gives 12.
    */
   public static final int stringWidth(int i, String s) {
      if (fontInfo[0 + i] == -1) {
         return fonts[i].stringWidth(s);
      } else if (fontWidths[i] == null) {
         return s.length() * fontCharWidth(i);
      } else {
         int i1 = (s.length() - 1) * fontInfo[2 + i];
         int length = s.length();
         while (--length >= 0) {
            i1 += charWidth(i, s.charAt(length));
         }
         return i1;
      }
   }

   public static final int charWidth(int i, char ch) {
      if (fontInfo[0 + i] == -1) {
         return fonts[i].charWidth(ch);
      } else if (fontWidths[i] == null) {
         return fontCharWidth(i);
      } else {
         int index;
         if ((index = charIndex(i, ch)) != -1) {
            return fontWidths[i][index];
         }
         return 0;
      }
   }

   public static final int fontHeight(int i) {
      if (fontInfo[0 + i] == -1) {
         return fonts[i].getHeight();
      }
      return fontCharHeight(i);
   }

   public static final int fontSpacing(int i) {
      return fontInfo[2 + i];
   }

   public static final int fontBaseline(int i) {
      return fontInfo[4 + i];
   }

   private static final int charIndex(int i, char ch) {
      // Glyphs are numbered from the space character. With a map, characters below space or beyond
      // the map have no glyph (-1); without a map the index is just ch - 32. A character with no
      // glyph has width 0 and is skipped when drawing.
      int i1 = ch - 32;
      if (fontCharMap[i] != null) {
         if (i1 >= 0 && i1 < fontCharMap[i].length) {
            return fontCharMap[i][i1];
         }
         return -1;
      } else if (i1 >= 0) {
         return i1;
      } else {
         return -1;
      }
   }

   /**
    * Anchor bits follow Graphics: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP, 32 BOTTOM, 64
    * BASELINE. Bitmap fonts apply them by hand; with no horizontal bit the text is left-aligned,
    * and with no vertical bit it is top-aligned.
    */
   public static final void drawText(int i, Graphics graphics, String s, int i1, int i2, int i3) {
      if (fontInfo[0 + i] == -1) {
         // Graphics.drawString does not accept VCENTER, so the text is moved up half a line and
         // drawn with TOP instead.
         if ((i3 & 2) != 0) {
            i2 -= fontHeight(i) >> 1;
            i3 = i3 & ~2 | 0x10;
         }
         graphics.setFont(fonts[i]);
         graphics.drawString(s, i1, i2, i3);
      } else {
         if ((i3 & 8) != 0) {
            i1 -= stringWidth(i, s);
         } else if ((i3 & 1) != 0) {
            i1 -= stringWidth(i, s) >> 1;
         }

         if ((i3 & 32) != 0) {
            i2 -= fontHeight(i);
         } else if ((i3 & 64) != 0) {
            i2 -= fontBaseline(i);
         } else if ((i3 & 2) != 0) {
            i2 -= fontHeight(i) >> 1;
         }

         int length = s.length();
         for (int i4 = 0; i4 < length; ++i4) {
            int index;
            if ((index = charIndex(i, s.charAt(i4))) != -1) {
               drawSpriteFrame(fontInfo[6 + i], graphics, index, i1, i2);
               // Each drawn glyph advances the pen by the spacing plus its own width; skipped
               // characters do not advance it.
               int i5 = i1 + fontInfo[2 + i];
               if (fontWidths[i] == null) {
                  i1 = i5 + fontCharWidth(i);
               } else {
                  i1 = i5 + fontWidths[i][index];
               }
            }
         }
      }
   }

   public static final int ensureFont(int i) {
      // Font ids 27 and 28 map to font slots 0 and 1. Any other id would index past fontInfo's
      // two-entry banks.
      int i1 = i - 27;
      if (fontInfo[0 + i1] == 0) {
         loadFontResource(i1, i);
      }
      return i1;
   }

   public static final int readInt(InputStream stream) {
      try {
         // Big-endian. At end of stream read() returns -1, which masks to 0xff instead of failing.
         return (stream.read() & 0xff) << 24 | (stream.read() & 0xff) << 16 | (stream.read() & 0xff) << 8 | stream.read() & 0xff;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public static final Image createImage(byte[] bs, int i, int i1) {
      return Image.createImage(bs, i, i1);
   }

   /**
    * Transforms 4–7 turn the image a quarter turn, so the displayed width is the source height.
    * pickHeight applies the mirror rule.
    */
   public static final int pickWidth(int i, int i1, int transform) {
      switch (transform) {
      case 4:
      case 5:
      case 6:
      case 7:
         return i1;
      default:
         return i;
      }
   }

   public static final int pickHeight(int i, int i1, int transform) {
      switch(transform) {
      case 4:
      case 5:
      case 6:
      case 7:
         return i;
      default:
         return i1;
      }
   }

   /**
    * Maps this file's transform codes 0–7 to DirectGraphics manipulation values. FLIP_HORIZONTAL
    * is 8192 and FLIP_VERTICAL is 16384, each combined with a rotation in degrees: 8372 = 8192 +
    * 180 and 16474 = 16384 + 90.
    */
   public static final int rotationAngle(int transform) {
      switch (transform) {
      case 1:
         return 8372;
      case 2:
         return 8192;
      case 3:
         return 180;
      case 4:
         return 16474;
      case 5:
         return 270;
      case 6:
         return 90;
      case 7:
         return 16654;
      default:
         return 0;
      }
   }

   /**
    * Positions use 16.16 fixed point, where 65536 is one tile. floorFix(0x2C000), which is 2.75,
    * gives 0x20000 (2.0). Negative values round toward minus infinity.
    */
   public static final int floorFix(int i) {
      return i & ~0xffff;
   }

   /**
    * Rounds up to the next whole unit: 2.25 gives 3.0, and an exact 3.0 stays 3.0.
    */
   public static final int ceilFix(int i) {
      return i + 65536 - 1 & ~0xffff;
   }

   /**
    * The product is taken in long so that two 16.16 values do not overflow int. mulFix(176, 32768)
    * = 88, half of 176.
    */
   public static final int mulFix(int i, int i1) {
      return (int)((long)i * (long)i1 >> 16);
   }

   /**
    * t = 0 returns i and t = 65536 returns i1. For example lerpFix(0, 66, 32768) = 33.
    */
   public static final int lerpFix(int i, int i1, int i2) {
      return i + (int)((long)(i1 - i) * (long)i2 >> 16);
   }

   private static final void loadSoundData(int i, byte[] bs) {
      try {
         sounds[i] = new Sound(bs, 1);
      } catch (Exception e) {
         return;
      }
   }

   private static final void loadSoundResource(int i, int i1) {
      loadSoundData(i, readResourceBytes(i1));
   }

   public static final byte soundType(InputStream stream) {
      try {
         // Only one header signature, with its low byte ignored, marks a playable sound. Anything
         // else yields type 0.
         if ((new DataInputStream(stream).readInt() & ~0xff) == 38418944) {
            return 2;
         }
         return 0;
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   public static final void loadSoundSlot(int i, int i1) {
      try {
         byte type;
         // Type 0 leaves the slot unloaded. Since ensureSound loads only while the type is 0, the
         // resource is probed again on every request.
         switch (type = soundType(openResource(i1))) {
         case 2:
            loadSoundResource(i, i1);
            break;
         default:
            break;
         }
         soundTypes[i] = type;
      } catch (Exception e) {
         return;
      }
   }

   private static final void playSoundSlot(int i, int i1) {
      switch (soundTypes[i]) {
      case 2:
         // A loop count of -1 is passed as 0, which the Nokia Sound API treats as looping until
         // stopped. Playback errors are ignored.
         try {
            ((Sound)sounds[i]).play(i1 == -1 ? 0 : i1);
         } catch (Exception e) {}
      default:
         break;
      }
   }

   public static final void playSound(int i, int i1) {
      playSoundSlot(i, i1);
   }

   public static final void playSoundOnce(int i) {
      playSound(i, 1);
   }

   public static final void stopSound(int i) {
      switch (soundTypes[i]) {
      case 2:
         if (sounds[i] != null) {
            ((Sound)sounds[i]).stop();
         }
         break;
      default:
         break;
      }
      if (soundPlaying == i) {
         soundPlaying = -1;
      }
   }

   public static final void stopAllSounds() {
      int i = 10;
      while (--i >= 0) {
         stopSound(i);
      }
   }

   public static final int ensureSound(int i) {
      // Sound ids start at 43, so ids 43–52 fill slots 0–9.
      int i1 = i - 43;
      if (soundTypes[i1] == 0) {
         loadSoundSlot(i1, i);
      }
      return i1;
   }

   private static final void readAnimTable(int i, InputStream stream) throws IOException {
      DataInputStream stream1 = new DataInputStream(stream);
      // Layout: frame count, data length, then two unsigned shorts per frame (frame index, offset
      // into animData), then the data bytes. animFrames therefore holds 2 × count entries.
      animFrames[i] = new short[stream1.readUnsignedShort() << 1];
      animData[i] = new byte[stream1.readUnsignedShort()];
      for (int i1 = 0; i1 < animFrames[i].length; ++i1) {
         animFrames[i][i1] = (short)stream1.readUnsignedShort();
      }
      stream1.readFully(animData[i]);
   }

   private static final void loadAnimTable(int i, int i1) {
      try {
         InputStream stream = openResource(i1);
         readAnimTable(i, stream);
         stream.close();
      } catch (Exception e) {
         return;
      }
   }

   public static final int animFrameCount(int i, int i1) {
      return animFrames[i][i1 << 1];
   }

   /**
    * Returns byte i2 of frame i1's data, located through the frame's stored offset.
    */
   public static final int animFrameData(int i, int i1, int i2) {
      return animData[i][animFrames[i][(i1 << 1) + 1] + i2];
   }

   public static final int ensureAnimTable(int i) {
      // Animation ids 20–26 fill slots 0–6.
      int i1 = i - 20;
      if (animFrames[i1] == null) {
         loadAnimTable(i1, i);
      }
      return i1;
   }

   /**
    * Appends one block of i1 frames to slot i, growing the arrays by copying. Each frame takes
    * four shorts in spriteOffsets: width, height, x offset, y offset. Each block adds one int to
    * spriteFrameFlags.
    */
   private static final void readSpriteFrames(int i, DataInputStream stream, int i1) {
      try {
         int i2 = spriteFrames[i] != null ? spriteFrames[i].length : 0;
         int i3 = spriteOffsets[i] != null ? spriteOffsets[i].length : 0;
         int i4 = spriteFrameFlags[i] != null ? spriteFrameFlags[i].length : 0;
         if (spriteFrames[i] == null) {
            spriteFrames[i] = new Image[i1];
            spriteOffsets[i] = new short[i1 << 2];
            spriteFrameFlags[i] = new int[1];
         } else {
            Image[] images = new Image[i2 + i1];
            System.arraycopy(spriteFrames[i], 0, images, 0, i2);
            spriteFrames[i] = images;
            short[] ss = new short[i3 + (i1 << 2)];
            System.arraycopy(spriteOffsets[i], 0, ss, 0, i3);
            spriteOffsets[i] = ss;
            int[] is = new int[i4 + 1];
            System.arraycopy(spriteFrameFlags[i], 0, is, 0, i4);
            spriteFrameFlags[i] = is;
         }

         spriteFrameFlags[i][i4] = stream.readInt();

         for (int i5 = 0; i5 < i1; ++i5) {
            spriteOffsets[i][i3 + (i5 << 2) + 2] = (short)stream.readByte();
            spriteOffsets[i][i3 + (i5 << 2) + 3] = (short)stream.readByte();
            // Each frame is a length-prefixed image file, decoded on its own.
            byte[] bs = new byte[stream.readInt()];
            stream.readFully(bs);
            spriteFrames[i][i2 + i5] = createImage(bs, 0, bs.length);
            spriteOffsets[i][i3 + (i5 << 2) + 0] = (short)spriteFrames[i][i2 + i5].getWidth();
            spriteOffsets[i][i3 + (i5 << 2) + 1] = (short)spriteFrames[i][i2 + i5].getHeight();
         }
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   private static final void readSpriteSheet(int i, InputStream stream) throws IOException {
      DataInputStream stream1;
      // Header fields, in order: frames per block, sheet width, sheet height.
      int readUnsignedShort = (stream1 = new DataInputStream(stream)).readUnsignedShort();
      spriteInfo[10 + i] = stream1.readUnsignedShort();
      spriteInfo[20 + i] = stream1.readUnsignedShort();

      // Blocks are read as long as each one starts with the block marker. Running off the end
      // throws, and loadSpriteSheet swallows that, so the frames already read are kept.
      while (stream1.readInt() == 1178878292) {
         readSpriteFrames(i, stream1, readUnsignedShort);
      }
   }

   private static final void loadSpriteSheet(int i, int i1) {
      InputStream stream = null;
      try {
         stream = openResource(i1);
         spriteInfo[0 + i] = readInt(stream);
         // Only the expected header is parsed. Any other value stays in spriteInfo[i], and the
         // slot holds no frames.
         if (spriteInfo[0 + i] == 1397772851) {
            readSpriteSheet(i, stream);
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

   public static final int loadSprite(int i) {
      int i1;
      loadSpriteSheet(i1 = i - 10, i);
      return i1;
   }

   public static final void drawSpriteFrame(int i, Graphics graphics, int i1, int i2, int i3) {
      if (spriteInfo[0 + i] == 1397772851) {
         // The frame's anchor point sits at (x offset, y offset) inside the frame image.
         // Subtracting it places that point at (i2, i3).
         int i4 = i2 - spriteOffsets[i][(i1 << 2) + 2];
         int i5 = i3 - spriteOffsets[i][(i1 << 2) + 3];
         graphics.drawImage(spriteFrames[i][i1], i4, i5, 20);
      } else {
         drawSpriteFrameFlip(i, graphics, i1, i2, i3, 0);
      }
   }

   public static final void drawSpriteFrameFlip(int i, Graphics graphics, int i1, int i2, int i3, int i4) {
      int i5 = i2 - spriteOffsetX(i, i1, i4);
      int i6 = i3 - spriteOffsetY(i, i1, i4);
      drawImageClipped(graphics, spriteFrames[i][i1], 0, 0, spriteFrames[i][i1].getWidth(), spriteFrames[i][i1].getHeight(), i4, i5, i6, 20);
   }

   /**
    * Horizontal anchor offset after transform i2. In the mirrored cases the offset is measured
    * from the opposite edge of the sheet: sheet width 32, frame width 20 and x offset 4 give -(32
    * - 20 + 4) = -16. Cases 4–6 use the y offset instead because the frame is turned.
    */
   private static final int spriteOffsetX(int i, int i1, int i2) {
      short s = spriteOffsets[i][(i1 << 2) + 2];
      short s1 = spriteOffsets[i][(i1 << 2) + 3];
      short s2 = spriteOffsets[i][(i1 << 2) + 0];
      short s3 = spriteOffsets[i][(i1 << 2) + 1];
      switch (i2) {
      case 2:
      case 3:
         return -(spriteInfo[10 + i] - s2 + s);
      case 4:
      case 6:
         return s1;
      case 5:
      case 7:
         return -(spriteInfo[20 + i] - s3 + s1);
      default:
         return s;
      }
   }

   private static final int spriteOffsetY(int i, int i1, int i2) {
      short s = spriteOffsets[i][(i1 << 2) + 2];
      short s1 = spriteOffsets[i][(i1 << 2) + 3];
      short s2 = spriteOffsets[i][(i1 << 2) + 0];
      short s3 = spriteOffsets[i][(i1 << 2) + 1];
      switch (i2) {
      case 1:
      case 3:
         return -(spriteInfo[20 + i] - s3 + s1);
      case 4:
      case 5:
         return s;
      case 6:
      case 7:
         return -(spriteInfo[10 + i] - s2 + s);
      default:
         return s1;
      }
   }

   public static final int spriteWidth(int i) {
      return spriteInfo[10 + i];
   }

   public static final int halfSize(int i) {
      return spriteWidth(i) / 2;
   }

   public static final int spriteDrawWidth(int i, int i1) {
      switch (i1) {
      case 4:
      case 5:
      case 6:
      case 7:
         return spriteInfo[20 + i];
      default:
         return spriteInfo[10 + i];
      }
   }

   public static final int spriteHeight(int i) {
      return spriteInfo[20 + i];
   }

   public static final int spriteDrawHeight(int i, int i1) {
      switch (i1) {
      case 4:
      case 5:
      case 6:
      case 7:
         return spriteInfo[10 + i];
      default:
         return spriteInfo[20 + i];
      }
   }

   public static final int ensureSpriteInfo(int i) {
      // Sprite ids 10–19 fill slots 0–9.
      int i1 = i - 10;
      if (spriteInfo[0 + i1] == 0) {
         loadSpriteSheet(i1, i);
      }
      return i1;
   }

   /**
    * The array is sized by counting separators first, so "a|b" gives two entries. A trailing
    * separator gives an empty last entry.
    */
   public static final String[] splitString(String s, char separator) {
      int i = 1;
      int length = s.length();
      while (--length >= 0) {
         if (s.charAt(length) == separator) {
            ++i;
         }
      }
      String[] ss = new String[i];
      int i1 = 0;

      for (int i2 = 0; i1 <= s.length(); ++i2) {
         int indexOf;
         if ((indexOf = s.indexOf(separator, i1)) == -1) {
            ss[i2] = s.substring(i1);
            break;
         }
         ss[i2] = s.substring(i1, indexOf);
         i1 = indexOf + 1;
      }

      return ss;
   }

   private static final String wrapLine(String s, int i, int i1) {
      StringBuffer buffer = new StringBuffer(s.length());
      int spacing = fontSpacing(i);
      int i2 = 0;

      int end;
      for (int i3 = 0; i3 < s.length(); i3 = end) {
         while (i3 < s.length() && "".indexOf(s.charAt(i3)) != -1) {
            ++i3;
         }

         if ((end = indexOfAny(s, "", i3)) == -1) {
            end = s.length();
         }

         String word;
         int wordWidth;
         // A word too wide for the line is cut one character at a time until it fits. The cut tail
         // is dropped, not carried to the next line.
         while ((wordWidth = stringWidth(i, word = s.substring(i3, end))) > i1) {
            --end;
         }

         // Gap placed before every word after the first on a line: one space width plus the
         // spacing on both sides.
         int i4 = i2 > 0 ? charWidth(i, ' ') + 2 * spacing : 0;
         if (i2 + i4 + wordWidth > i1) {
            buffer.append('\n');
            i2 = 0;
         }
         if (i2 > 0) {
            buffer.append(' ');
            i2 += i4;
         }

         buffer.append(word);
         i2 += wordWidth;
      }

      return buffer.toString();
   }

   /**
    * Each '\n'-separated line is wrapped on its own and the original breaks are kept, so explicit
    * line breaks always survive.
    */
   public static final String wrapText(String s, int i, int i1) {
      StringBuffer buffer = new StringBuffer(s.length());
      int indexOf;
      for (int i2 = 0; i2 <= s.length(); i2 = indexOf + 1) {
         if ((indexOf = s.indexOf(10, i2)) == -1) {
            indexOf = s.length();
         }
         buffer.append(wrapLine(s.substring(i2, indexOf), i, i1));
         if (indexOf < s.length()) {
            buffer.append(s.charAt(indexOf));
         }
      }
      return buffer.toString();
   }

   public static final int indexOfAny(String s, String s1, int i) {
      int length = s.length();
      int length1 = s1.length();
      while (--length1 >= 0) {
         int indexOf;
         if ((indexOf = s.indexOf(s1.charAt(length1), i)) > 0) {
            length = Math.min(indexOf, length);
         }
      }
      if (length < s.length()) {
         return length;
      }
      return -1;
   }

   /**
    * Replaces every occurrence from left to right. Inserted text is not searched again, so
    * replacing "%" with "%%" still terminates.
    */
   public static final String replaceAll(String s, String s1, String s2) {
      int indexOf;
      if ((indexOf = s.indexOf(s1)) < 0) {
         return s;
      }
      return new StringBuffer().append(s.substring(0, indexOf)).append(s2).append(replaceAll(s.substring(indexOf + s1.length()), s1, s2)).toString();
   }

   /**
    * padLeft("7", 3, '0') gives "007". A string already at least i long is returned unchanged.
    */
   public static final String padLeft(String s, int i, char pad) {
      StringBuffer buffer = new StringBuffer(i);
      int i1 = i - s.length();
      while (--i1 >= 0) {
         buffer.append(pad);
      }
      return buffer.append(s).toString();
   }

   public static final String formatText(String s, String s1) {
      // "%%" is collapsed first, then "%1" is replaced by s1: formatText("Этап %1", "3") gives
      // "Этап 3".
      return replaceAll(replaceAll(s, "%%", "%"), "%1", s1);
   }

   private static final void setCellSheet(int i, int i1, int i2, int i3) {
      cellSheets[20 + i] = i1;
      cellSheets[4 + i] = i2;
      cellSheets[8 + i] = i3;
      // Cell size is the image size divided by the column and row counts; a 192-pixel-wide image
      // with 8 columns gives 24-pixel cells. A count of zero would divide by zero.
      cellSheets[12 + i] = imageWidth(i1) / i2;
      cellSheets[16 + i] = imageHeight(i1) / i3;
   }

   private static final void loadCellSheet(int i, int i1) {
      try {
         InputStream stream = openResource(i1);
         cellSheets[0 + i] = readInt(stream);
         stream.close();
         setCellSheet(i, ensureImage(i1), cellColumns[i], cellRows[i]);
      } catch (Exception e) {
         return;
      }
   }

   public static final int sheetCellWidth(int i) {
      return cellSheets[12 + i];
   }

   public static final int sheetCellHeight(int i) {
      return cellSheets[16 + i];
   }

   public static final void drawSpriteCell(int i, Graphics graphics, int i1, int i2, int i3) {
      // Cells are numbered row by row. With 8 columns, cell 10 is column 2 of row 1.
      int i4 = i1 % cellSheets[4 + i] * cellSheets[12 + i];
      int i5 = i1 / cellSheets[4 + i] * cellSheets[16 + i];
      drawImagePart(cellSheets[20 + i], graphics, i4, i5, cellSheets[12 + i], cellSheets[16 + i], i2, i3, 20);
   }

   public static final int ensureSpriteCells(int i) {
      // Cell sheet ids 6–9 fill layout slots 0–3.
      int i1 = i - 6;
      if (cellSheets[0 + i1] == 0) {
         loadCellSheet(i1, i);
      }
      return i1;
   }

   public static final void setStartLevel(int level) {
      startLevel = level;
   }

   public static final void startGame() {
      setMusicTrack(-1);
      totalScore = 0;
      flashTimer = 0;
      startLevel(startLevel);
   }

   private static final void startLevel(int i) {
      // isUnlocked is true when a bit is cleared. Level 0 sets every bit, so the actions gated on
      // sweepLock and flyLock stay off until something clears them. Later levels clear all three
      // bits.
      if (i == 0) {
         lockAll();
      } else {
         unlock(allLocks);
      }

      gamePhase = 1;
      sweepScore = 0;
      bonusScore = 0;
      introPending = true;
      // The timer counts ticks, 12 per second shown on the HUD.
      timer = levelTimeLimits[levelMaps[i] - 31] * 12;
      queueLevelLoad(i, true);
   }

   public static final void setGameplayLoaded(int i) {
      gameplayLoaded = i;
   }

   public static final boolean gameplayUnloaded() {
      if (gameplayLoaded == 0) {
         return true;
      }
      return false;
   }

   public static final void nextLevel() {
      // There are 12 levels; passing the last one ends the game as won. Progress is written only
      // when a new best level is reached.
      if (++startLevel == 12) {
         finishAllLevels(true);
         return;
      }

      if (startLevel > bestLevel) {
         bestLevel = startLevel;
         saveProgress();
      }

      startLevel(startLevel);
   }

   public static final int levelsAvailable() {
      // Option 2 unlocks all 12 levels in the level select.
      if (optionEnabled(2)) {
         return 12;
      }
      return bestLevel + 1;
   }

   public static final void finishLevel(boolean won) {
      // introPending is reused here to remember whether the level was won until the result delay
      // ends.
      introPending = won;
      // Leftover time becomes points: 600 ticks (50 s) add 600 × 5 / 12 = 250.
      bonusScore += timer * 5 / 12;
      gamePhase = 2;
      // 36 ticks (3 s) pass before the result screen or game over.
      resultTimer = 36;
      setMusicTrack(-1);
      requestSound(won ? 51 : 52);
   }

   public static final void finishAllLevels(boolean z) {
      gamePhase = 3;
      closeLevel();
      queueMenuAssets();
      openGameEnd(z);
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
         if (introPending) {
            introPending = false;
            requestSound(50);
         }

         // In the last 10 seconds the warning sound is requested once per whole second.
         if (timer <= 120 && timer % 12 == 0) {
            requestSound(49);
         }

         drainTime(1);
      } else if (gamePhase == 2) {
         if (--resultTimer == 0) {
            if (introPending) {
               openResultMenu();
            } else {
               // On a loss the level score is added directly, because no result tally will run.
               totalScore += sweepScore + bonusScore;
               finishAllLevels(false);
            }
         }
      }
   }

   public static final void enemyDefeated() {
      if (--enemiesLeft == 0) {
         finishLevel(true);
      }
   }

   public static final void addTime(int i) {
      timer += i;
      flashTimer = 12;
   }

   public static final void hurtTime(int i) {
      flashTimer = 12;
      drainTime(i);
   }

   public static final void drainTime(int i) {
      // Option 0 freezes the timer. Time gained through addTime still counts.
      if (!optionEnabled(0)) {
         timer = maxInt(timer - i, 0);
         if (timer == 0) {
            finishLevel(false);
         }
      }
   }

   /**
    * Goes to sweepScore, which is the first row of the result tally.
    */
   public static final void addSweepScore(int i) {
      sweepScore += i;
   }

   /**
    * Goes to bonusScore, which is the second row of the result tally and also receives the
    * leftover-time bonus.
    */
   public static final void addBonusScore(int i) {
      bonusScore += i;
   }

   public static final void continueGame() {
      setGameplayLoaded(1);
      startTransition(13, 211, 2);
   }

   public static final String expandKeyNames(String s) {
      return replaceAll(replaceAll(replaceAll(replaceAll(replaceAll(s, "%L", "4"), "%R", "6"), "%U", "2"), "%D", "8"), "%F", "5");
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
    * The old store is deleted and rebuilt so the single record gets id 1 again, which is the id
    * loadProgress reads. Failures in either half are swallowed; if the write fails, no saved
    * progress remains.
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
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            DataOutputStream stream1;
            writeSave(stream1 = new DataOutputStream(stream));
            stream1.close();
            byte[] bs = stream.toByteArray();
            (store = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(bs, 0, bs.length);
            store.closeRecordStore();
         } catch (Exception e) {
            try {
               store.closeRecordStore();
            } catch (Exception e1) {}
         }
      }
   }

   /**
    * A missing store or record leaves bestLevel unchanged. store may still be null in the catch,
    * and that second error is ignored too.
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

   public static final void showHelpPage(String s) {
      int slot;
      // Help pages sit in popup slot 1 over the game, with no backdrop (mode 0) and the logo
      // hidden.
      hideLogo(slot = allocMenuWithBackdrop(13, 0));
      setMenuChild(slot, allocTextPane(null, new String[]{expandKeyNames(s)}));
      setMenuEntry(slot, 0, "Next", 14);
      setOverlayLayer(slot);
   }

   public static final void nextHelp() {
      if (++helpIndex < helpLines.length) {
         showHelpPage(helpLines[helpIndex]);
      } else {
         // After the last page the overlay is removed and play resumes.
         helpLines = null;
         setOverlayLayer(-1);
         gamePhase = 1;
      }
   }

   public static final void showHelpText(int i) {
      // A triple line break marks a page break, and each page is shown with a Next key.
      helpLines = splitString(replaceAll(expandKeyNames(helpTexts[i]), "\n\n\n", "|"), '|');
      helpIndex = 0;
      showHelpPage(helpLines[0]);
      gamePhase = 4;
   }

   // Maps a letter to the phone key that carries it.
   private static final int charKeyIndex(char ch) {
      if (ch >= 'W') {
         return 57;
      }
      if (ch >= 'P') {
         // 'P'–'V' fall on keys 7 and 8: 'T' gives 55 + (84 - 80) / 4 = 56, the '8' key code.
         // Letters below 'P' go three per key starting at '2' (50).
         return 55 + (ch - 80) / 4;
      }
      return 50 + (ch - 65) / 3;
   }

   /**
    * Each code keeps its own progress. A mismatching key resets that code to 0 and is not retried
    * as its first letter. The first three codes toggle options; the last two act only during play.
    */
   public static final void matchCheatKey(int i) {
      int i1 = 5;
      while (--i1 >= 0) {
         if (charKeyIndex(cheatCodes[i1].charAt(cheatProgress[i1])) == i) {
            if (++cheatProgress[i1] == cheatCodes[i1].length()) {
               cheatProgress[i1] = 0;
               // The confirmation shows only when the toggle or action actually took effect.
               if (i1 < 3 ? toggleOption(i1) : runCheatAction(i1)) {
                  cheatIndex = i1;
                  cheatTimer = 12;
               }
            }
         } else {
            cheatProgress[i1] = 0;
         }
      }
   }

   public static final boolean cheatPopupActive() {
      if (cheatTimer > 0) {
         return true;
      }
      return false;
   }

   public static final void paintCheatPopup(Graphics graphics) {
      // The counter drops on every paint, so the confirmation lasts 12 painted frames, during
      // which currentScreen reports 3.
      --cheatTimer;
      fillColorRect(graphics, 0, 0, 176, 208, 0);
      StringBuffer buffer = new StringBuffer(cheatLabels[cheatIndex]);
      if (cheatIndex < 3) {
         buffer.append(' ').append(optionFlags[cheatIndex] ? "есть" : "нет");
      }
      graphics.setColor(16777215);
      // Centre of the 176×208 screen. Anchor 65 is HCENTER | BASELINE.
      drawText(ensureFont(27), graphics, buffer.toString(), 88, 104, 65);
   }

   public static final boolean optionEnabled(int i) {
      return optionFlags[i];
   }

   /**
    * Code 3 starts the hero's phase and code 4 ends the level as won. Both work only while
    * playing.
    */
   private static final boolean runCheatAction(int i) {
      if (gamePhase == 1) {
         if (i == 3) {
            hero.becomeSuperhero();
            return true;
         }
         if (i == 4) {
            finishLevel(true);
            return true;
         }
      }
      return false;
   }

   private static final boolean toggleOption(int i) {
      if (i < 3) {
         optionFlags[i] = !optionFlags[i];
         return true;
      }
      return false;
   }

   /**
    * Soft key icon cell: Back (11) uses cell 2, Next (14) uses cell 0, and every other action uses
    * cell 1.
    */
   public static final int softkeyIconCell(int i) {
      switch (i) {
      case 11:
         return 2;
      case 14:
         return 0;
      default:
         return 1;
      }
   }

   /**
    * Two stacked popup slots: 0 holds the current screen and 1 an overlay such as help pages. -1
    * means empty.
    */
   public static final void clearLayers() {
      int i = 2;
      while (--i >= 0) {
         layerSlots[i] = -1;
      }
   }

   private static final void setLayer(int i, int i1) {
      // Replacing a slot frees the previous one, and for a menu frame its child as well.
      if (layerSlots[i] != -1) {
         freeSlot(layerSlots[i]);
      }
      layerSlots[i] = i1;
   }

   public static final void setScreenLayer(int i) {
      setLayer(0, i);
      transitionTimer = 0;
   }

   public static final void openMenu(int i, int i1, int i2) {
      setScreenLayer(i);
      if (i1 != 0) {
         startTimedTransition(i1, i2);
      }
   }

   public static final void setOverlayLayer(int i) {
      setLayer(1, i);
   }

   public static final void paintMenus(Graphics graphics) {
      for (int i = 0; i < 2; ++i) {
         if (layerSlots[i] != -1) {
            paintSlot(layerSlots[i], graphics);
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
    * Keys go to the overlay first, then to the screen beneath; the first slot that returns true
    * stops it. Keys are ignored while a transition runs.
    */
   public static final void handleLayerSoftKey(int i) {
      if (transitionTimer <= 0) {
         int i1 = 2;
         while (--i1 >= 0) {
            if (layerSlots[i1] != -1 && slotSoftKey(layerSlots[i1], i)) {
               break;
            }
         }
      }
   }

   public static final void dispatchLayerKey(int i) {
      if (transitionTimer <= 0) {
         for (int i1 = 0; i1 < 2; ++i1) {
            if (layerSlots[i1] != -1) {
               slotKey(layerSlots[i1], i);
            }
         }
      }
   }

   /**
    * While a transition runs, the slots are frozen. A mode-1 popup fires its stored action when
    * its timer reaches 0.
    */
   public static final void updateMenus() {
      if (transitionTimer > 0) {
         if (--transitionTimer == 0 && transitionMode == 1) {
            runMenuAction(transitionAction, transitionArg);
         }
      } else {
         int i = 2;
         while (--i >= 0) {
            if (layerSlots[i] != -1) {
               slotTick(layerSlots[i]);
            }
         }
      }
   }

   public static final void runMenuAction(int i, int i1) {
      onMenuAction(i, i1);
   }

   public static final void startColoredTransition(int i, int i1, int i2, int color) {
      startTransition(i, i1, i2);
      transitionColor = color;
   }

   /**
    * Starts a 12-tick fade that calls onMenuAction(i, i1) when it ends. The colour is reset to 51
    * every time.
    */
   public static final void startTransition(int i, int i1, int type) {
      transitionType = type;
      transitionAction = i;
      transitionArg = i1;
      transitionLength = 12;
      transitionTimer = 12;
      transitionMode = 1;
      transitionColor = 51;
   }

   /**
    * A timed transition with no follow-up action, counting down from duration.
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
    * The transition's progress as a 16.16 fraction. Mode 0 falls from 65536 to 0 and mode 1 rises
    * from 0. Mode 1 with max 12 and 3 ticks left gives 9 × 65536 / 12 = 49152, which is 0.75.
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

   public static final void handleIntroEvent(int i) {
      switch (i) {
      case 0:
         // Loads map 5 without objects, only as a backdrop. Steps 1–3 depend on the tile set it
         // selects.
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
         // A 16.16 tile position: 1671168 is 25.5 tiles across and 851968 is 13 tiles down.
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

   public static final void paintIntro(Graphics graphics) {
      int backdrop = ensureImageLoaded(backdropImages[tileSet]);
      // The backdrop strip is centred vertically and tiled across the width, with flat colour
      // above and below it.
      int i = (208 - imageHeight(backdrop)) / 2;
      fillColorRect(graphics, 0, 0, 176, i, topColors[tileSet]);
      for (int i1 = 0; i1 < 176; i1 += imageWidth(backdrop)) {
         drawImageSlot(backdrop, graphics, i1, i, 20);
      }
      int i1 = i + imageHeight(backdrop);
      fillColorRect(graphics, 0, i1, 176, 208 - i1, bottomColors[tileSet]);
   }

   public static final void paintIntroWithHero(Graphics graphics) {
      paintIntro(graphics);
      // The hero is centred horizontally and kept above the room for 2.5 text lines at the bottom.
      // Both offsets are clamped to the map, whose size in pixels is tiles × 24.
      int i = 184 - 5 * fontHeight(ensureFont(27)) / 2;
      int offsetX = clampInt(fixedToPixelsX(1671168) - 88, 0, worldWidthTiles * 24 - 176);
      int offsetY = clampInt(fixedToPixelsY(851968) - i, 0, worldHeightTiles * 24 - 208);
      graphics.translate(-offsetX, -offsetY);
      paintClipTiles(graphics);
      titleHero.paintBlink(graphics);
      // Updating the hero during paint keeps it animating while a menu frame is shown.
      titleHero.updateState();
      graphics.translate(offsetX, offsetY);
   }

   public static final void startTitleSweep(boolean z) {
      titleHero.setFacing(z);
      titleHero.startSweeping();
   }

   public static final void stopTitleSweep() {
      titleHero.stopSweeping();
   }

   /**
    * Fills with the first colour, then draws one outline per extra colour, each one pixel further
    * out.
    */
   public static final void fillBands(Graphics graphics, int i, int i1, int i2, int i3, int i4) {
      graphics.setColor(panelColors[i4][0]);
      graphics.fillRect(i, i1, i2, i3);
      for (int i5 = 0; i5 < panelColors[i4].length - 1; ++i5) {
         graphics.setColor(panelColors[i4][1 + i5]);
         graphics.drawRect(i - i5 - 1, i1 - i5 - 1, i2 + 2 * i5 + 1, i3 + 2 * i5 + 1);
      }
   }

   public static final int panelFillColor(int i) {
      return panelColors[i][0];
   }

   public static final void drawBanner(Graphics graphics, String s, int i) {
      int font = ensureFont(27);
      int i1 = 3 * fontHeight(font) / 2;
      fillBands(graphics, 8, i, 160, i1, 0);
      graphics.setColor(16763904);
      drawText(font, graphics, s, 88, i + i1 / 2, 3);
   }

   public static final void drawBannerDefault(Graphics graphics, String s) {
      drawBanner(graphics, s, 8);
   }

   public static final void drawLogo(Graphics graphics) {
      drawImageSlot(ensureImageLoaded(1), graphics, 88, 0, 17);
   }

   /**
    * Progress bar frame. i4 is the filled width in pixels: columns 0..i4 get colour i7 and the
    * rest get i8.
    */
   public static final void drawProgressBar(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
      graphics.setColor(i5);
      graphics.drawLine(i - 1, i1 - 2, i + i2 + 1, i1 - 2);
      graphics.drawLine(i - 1, i1 + i3 + 1, i + i2 + 1, i1 + i3 + 1);
      graphics.drawLine(i - 2, i1, i - 2, i1 + i3);
      graphics.drawLine(i + i2 + 2, i1, i + i2 + 2, i1 + i3);
      graphics.drawLine(i - 1, i1 - 1, i + i2 + 1, i1 - 1);
      graphics.drawLine(i - 1, i1 - 1, i - 1, i1 + i3);
      graphics.setColor(i6);
      graphics.drawLine(i, i1 + i3, i + i2, i1 + i3);
      graphics.drawLine(i + i2 + 1, i1, i + i2 + 1, i1 + i3);
      graphics.setColor(i7);
      graphics.fillRect(i, i1, i4 + 1, i3);
      graphics.setColor(i8);
      graphics.fillRect(i + i4 + 1, i1, i2 - i4, i3);
   }

   public static final void drawScrollBar(Graphics graphics, int i, int i1, int i2, int i3) {
      int i4 = 38 + i1;
      graphics.setColor(barColors[i][0]);
      // The track starts 38 + i1 down and loses i1 of its height, so it stays inside the pane.
      graphics.fillRoundRect(158, i4, 4, 142 - i1, 4, 4);
      graphics.setColor(barColors[i][1]);
      graphics.fillRoundRect(157, i4 + i2, 6, i3 - i2, 4, 4);
   }

   private static final void drawSoftkeyIcon(Graphics graphics, int i, String s, int i1, int i2, int i3) {
      int cells;
      int cellWidth = sheetCellWidth(cells = ensureSpriteCells(8));
      // Bit 8 (RIGHT) places the icon 5 pixels in from the right edge; otherwise it goes 5 pixels
      // in from the left. Bit 32 (BOTTOM) lifts it 4 pixels.
      if ((i3 & 8) != 0) {
         i1 -= 5 + cellWidth;
      } else {
         i1 += 5;
      }

      if ((i3 & 32) != 0) {
         i2 -= 4;
      }

      drawSpriteCell(cells, graphics, softkeyIconCell(i), i1, i2 - sheetCellHeight(cells));
   }

   public static final void drawSoftkey(Graphics graphics, int i, String s, int i1) {
      // 8 is the right soft key and 4 the left. 40 is RIGHT | BOTTOM and 36 is LEFT | BOTTOM.
      if (i1 == 8) {
         drawSoftkeyIcon(graphics, i, s, 176, 208, 40);
      } else if (i1 == 4) {
         drawSoftkeyIcon(graphics, i, s, 0, 208, 36);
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

   public static final void handleWorldEvent(int i) {
      switch (i) {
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
         // Allocates empty floating-text arrays. addFloatingText called before this step would
         // fail on null.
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

   private static final void drawWorldBackdrop(Graphics graphics) {
      int i = (208 - imageHeight(backdropId)) / 2;
      fillColorRect(graphics, 0, 0, 176, i, topColors[tileSet]);
      for (int i1 = 0; i1 < 176; i1 += imageWidth(backdropId)) {
         drawImageSlot(backdropId, graphics, i1, i, 20);
      }
      int i1 = i + imageHeight(backdropId);
      fillColorRect(graphics, 0, i1, 176, 208 - i1, bottomColors[tileSet]);
   }

   public static final void paintWorld(Graphics graphics, int i, int i1) {
      collectVisibleObjects();
      drawWorldBackdrop(graphics);
      // Tiles, objects and texts are drawn in world pixels, so the origin is moved by the camera
      // and restored afterwards.
      graphics.translate(-i, -i1);
      paintClipTiles(graphics);
      paintObjects(graphics);
      paintFloatingText(graphics);
      graphics.translate(i, i1);
   }

   public static final void updateWorld() {
      followCamera();
      tickFloatingText();
   }

   public static final void openGameplayView(int i, int i1) {
      // i and i1 are the type and length of the entering transition; 0 means none.
      openMenu(allocGameplaySlot(), i, i1);
   }

   public static final void openLevelSelect() {
      int menu = allocMenu(7);
      int list = allocMenuList(7);
      int count;
      String[] ss = new String[count = levelsAvailable()];
      int[] is = new int[count];
      // Values are 100 + level so onMenuAction can tell a level pick from Back (11).
      int i = count;
      while (--i >= 0) {
         ss[i] = formatText("Этап %1", Integer.toString(i + 1));
         is[i] = 100 + i;
      }
      setMenuItems(list, ss, is);
      setMenuChild(menu, list);
      setMenuEntry(menu, 1, "Back", 11);
      // The list starts on the highest unlocked level.
      setMenuSelectionByValue(menu, is[count - 1]);
      setScreenLayer(menu);
   }

   public static final void openIntroMenu(int i, int i1) {
      setMusicTrack(43);
      int menu;
      // The true flag makes the label blink.
      setMenuEntry(menu = allocMenu(0), 0, "Next", 14, true);
      openMenu(menu, i, i1);
   }

   public static final void openResultMenu() {
      setScreenLayer(allocResultTable(9));
   }

   public static final void openMainMenu(int i, int i1) {
      setMusicTrack(43);
      int menu = allocMenu(1);
      mainMenuId = allocMenuList(1);
      fillMainMenu();
      setMenuChild(menu, mainMenuId);
      setMenuEntry(menu, 1, "Back", 11);
      openMenu(menu, i, i1);
   }

   private static final void fillMainMenu() {
      int length = mainMenuIds.length;
      // Continue (id 0) exists only inside a level, so the array is one shorter outside it.
      if (!inLevel()) {
         --length;
      }

      String[] ss = new String[length];
      int[] is = new int[length];
      int i = 0;
      for (int i1 = 0; i1 < mainMenuLabels.length; ++i1) {
         if (mainMenuIds[i1] != 0 || inLevel()) {
            ss[i] = mainMenuLabels[i1];
            is[i] = mainMenuIds[i1];
            ++i;
         }
      }
      setMenuItems(mainMenuId, ss, is);
   }

   private static final void refreshSoundMenu() {
      String[] ss = {formatText("Эффекты: %1", soundOn ? "есть" : "нет"), formatText("Музыка: %1", musicOn ? "есть" : "нет")};
      setMenuItems(soundMenuId, ss, soundMenuIds);
   }

   public static final void openSoundMenu() {
      int menu = allocMenu(2);
      soundMenuId = allocMenuList(2);
      refreshSoundMenu();
      setMenuChild(menu, soundMenuId);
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

   public static final void openRecords(boolean z) {
      int menu;
      setMenuTitle(menu = allocMenu(11), "Рекорды");
      setMenuChild(menu, allocTextPane(null, new String[]{formatHighScores()}));
      if (z) {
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

   public static final void openGameEnd(boolean z) {
      int menu;
      setMenuTitle(menu = allocMenu(8), z ? "Браво!" : "Конец Игры!");
      setMenuChild(menu, allocTextPane(null, new String[]{z ? "Вы только что\nстали лучшим\nуборщиком\nв мире:)\n...\nперевёл NightOwl\nбольше игр\nна mobile.games.example" : "Время вышло!\nПопробуй снова!"}));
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

   public static final void openNameInput() {
      int menu;
      setMenuTitle(menu = allocMenu(12), "Введи имя");
      nameInputSlot = allocNameSlot(6, "", 12, 12);
      setMenuChild(menu, nameInputSlot);
      setScreenLayer(menu);
   }

   /**
    * i is the owner code of the slot and i1 the action. Owners: 0 intro, 1 main menu, 2 sound
    * options, 3 help, 4 credits, 5 new-game confirmation, 7 level select, 8 game end, 9 result, 10
    * new record, 11 records, 12 name entry, 13 follow-ups of timed popups.
    */
   public static final void onMenuAction(int i, int i1) {
      if (i == 0) {
         if (i1 == 14) {
            openMainMenu(1, 12);
         }
      } else if (i == 7) {
         if (i1 == 11) {
            openMainMenu(0, 0);
         } else if (i1 >= 100) {
            // The level starts only after the fade, through action 216.
            startTransition(13, 216, 2);
            setStartLevel(i1 - 100);
         }
      } else if (i == 1) {
         if (i1 == 11) {
            // Back from the main menu fades out and returns to the intro screen via 202.
            startTransition(13, 202, 1);
         } else if (i1 == 0) {
            continueGame();
         } else if (i1 == 1) {
            // During play a new game needs confirmation first.
            if (inLevel()) {
               openNewGame();
            } else {
               openLevelSelect();
            }
         } else if (i1 == 4) {
            openCredits();
         } else if (i1 == 2) {
            openSoundMenu();
         } else if (i1 == 3) {
            openHelpPages();
         } else if (i1 == 5) {
            exitApp();
         } else if (i1 == 6) {
            openRecords(false);
         }
      } else if (i == 2) {
         if (i1 == 41) {
            toggleSound();
            refreshSoundMenu();
            requestSound(46);
         } else if (i1 == 42) {
            toggleMusic();
            requestSound(46);
            refreshSoundMenu();
         } else if (i1 == 11) {
            // Settings are written once, on leaving this menu, not on each toggle.
            saveSettings();
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuId, 2);
         }
      } else if (i == 3) {
         openMainMenu(0, 0);
         setMenuSelectionByValue(mainMenuId, 3);
      } else if (i == 4) {
         openMainMenu(0, 0);
         setMenuSelectionByValue(mainMenuId, 4);
      } else if (i == 5) {
         if (i1 == 15) {
            openLevelSelect();
         } else if (i1 == 11) {
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuId, 1);
         }
      } else if (i == 9) {
         closeLevel();
         startTransition(13, 219, 2);
      } else if (i == 11) {
         if (i1 == 11) {
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuId, 6);
         } else if (i1 == 14) {
            openIntroMenu(0, 0);
         }
      } else if (i == 8) {
         // Only a score that beats a table entry leads to name entry.
         if (isHighScore(totalScore)) {
            openNewRecord();
         } else {
            openMainMenu(0, 0);
            setMenuSelectionByValue(mainMenuId, 1);
         }
      } else if (i == 10) {
         openNameInput();
      } else if (i == 12) {
         addHighScore(totalScore, nameText(nameInputSlot));
         openRecords(true);
      } else if (i == 13) {
         if (i1 == 201) {
            openIntroMenu(2, 12);
         } else if (i1 == 202) {
            openIntroMenu(0, 0);
         } else if (i1 == 203) {
            openMainMenu(1, 12);
         } else if (i1 == 213) {
            openPauseMenu();
         } else if (i1 == 215) {
            startTimedTransition(2, 6);
            queueMenuEvents();
         } else if (i1 == 211) {
            reloadLevel();
         } else if (i1 == 216) {
            startGame();
         } else if (i1 == 219) {
            nextLevel();
         } else if (i1 == 14) {
            nextHelp();
         }
      }
   }

   public static final int wrapIndex(int i, int i1, int i2) {
      int i3;
      // Wraps i into [i1, i2). Java's % keeps the sign of the dividend, so negative results are
      // shifted up: wrapIndex(-1, 0, 3) = 2. i2 must differ from i1.
      if ((i3 = i1 + (i - i1) % (i2 - i1)) >= i1) {
         return i3;
      }
      return i3 + (i2 - i1);
   }

   public static final int minInt(int i, int i1) {
      if (i < i1) {
         return i;
      }
      return i1;
   }

   public static final int maxInt(int i, int i1) {
      if (i > i1) {
         return i;
      }
      return i1;
   }

   public static final int clampInt(int i, int i1, int i2) {
      return Math.max(i1, Math.min(i, i2));
   }

   public static final boolean rangeOverlap(int i, int i1, int i2, int i3) {
      // The ranges are closed, so ranges that only touch count as overlapping.
      if (i2 >= i && i2 <= i1 || i >= i2 && i <= i3) {
         return true;
      }
      return false;
   }

   public static final boolean rectsOverlap(int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
      if (rangeOverlap(i, i + i2, i4, i4 + i6) && rangeOverlap(i1, i1 + i3, i5, i5 + i7)) {
         return true;
      }
      return false;
   }

   public static final int absDiff(int i, int i1) {
      return Math.abs(i - i1);
   }

   public static final int randomRange(int i, int i1) {
      // The result lies in [i, i1), and i1 must be greater than i. randomRange(0, 100) gives 0–99,
      // so chance(30) is true about 30% of the time.
      return i + Math.abs(random.nextInt() % (i1 - i));
   }

   public static final boolean randomBool() {
      if ((random.nextInt() & 1) == 1) {
         return true;
      }
      return false;
   }

   public static final boolean chance(int i) {
      if (randomRange(0, 100) < i) {
         return true;
      }
      return false;
   }

   public static final Sprite[] copyObjectArray(Sprite[] source, int i) {
      // Copies into a new array of size i. Entries past i are dropped, and added entries are null.
      Sprite[] copy = new Sprite[i];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, i));
      return copy;
   }

   public static final Sprite[] copyPileArray(Sprite[] source, int i) {
      Sprite[] copy = new Sprite[i];
      System.arraycopy(source, 0, copy, 0, Math.min(source.length, i));
      return copy;
   }

   /**
    * Takes the highest free slot of the eight and returns its index, or -1 when all are taken. The
    * owner stays -1 until the caller sets it.
    */
   public static final int allocSlot(int i) {
      int i1 = 8;
      while (--i1 >= 0) {
         if (menuStates[i1] == 0) {
            menuStates[i1] = i;
            menuOwners[i1] = -1;
            break;
         }
      }
      return i1;
   }

   public static final void freeSlot(int i) {
      // A menu frame owns its child slot and frees it first.
      if (menuStates[i] == 3) {
         freeSlotChild(i);
      }
      menuStates[i] = 0;
   }

   public static final void paintSlot(int i, Graphics graphics) {
      switch (menuStates[i]) {
      case 1:
         paintGameplay(i, graphics);
         return;
      case 2:
         paintMenuList(i, graphics);
         return;
      case 3:
         paintMenuFrame(i, graphics);
         return;
      case 4:
         paintNameInput(i, graphics);
         break;
      case 5:
         paintScrollPane(i, graphics);
         return;
      case 6:
         paintResult(i, graphics);
      default:
         return;
      }
   }

   public static final void slotKey(int i, int i1) {
      switch (menuStates[i]) {
      case 1:
         gameplayKey(i, i1);
         return;
      case 2:
         handleMenuListKey(i, i1);
         return;
      case 3:
         menuFrameKey(i, i1);
         return;
      case 4:
         handleNameKey(i, i1);
         break;
      case 5:
         handleScrollPaneKey(i, i1);
         return;
      case 6:
         resultKey(i, i1);
      default:
         return;
      }
   }

   public static final boolean slotSoftKey(int i, int i1) {
      switch (menuStates[i]) {
      case 1:
         return gameplaySoftKey(i, i1);
      case 2:
         return selectMenuListItem(i, i1);
      case 3:
         return menuFrameSoftKey(i, i1);
      case 4:
         return nameSoftKey(i, i1);
      case 6:
         return resultSoftKey(i, i1);
      default:
         return false;
      }
   }

   public static final void slotTick(int i) {
      switch (menuStates[i]) {
      case 1:
         tickGameplay(i);
         return;
      case 2:
         tickMenuList(i);
         return;
      case 3:
         tickMenuFrame(i);
         return;
      case 4:
         tickNameInput(i);
         break;
      case 5:
         tickScrollPane(i);
         return;
      case 6:
         tickResult(i);
      default:
         return;
      }
   }

   public static final void slotAction(int i, int i1) {
      // Passes action i1 to onMenuAction together with this slot's owner code.
      runMenuAction(menuOwners[i], i1);
   }

   public static final int slotState(int i) {
      return menuStates[i];
   }

   public static final int allocGameplaySlot() {
      return allocSlot(1);
   }

   public static final void paintGameplay(int i, Graphics graphics) {
      paintWorld(graphics, cameraX, cameraY);
      if (inLevel()) {
         drawHud(graphics);
      }
   }

   public static final void tickGameplay(int i) {
      // While help pages are up (phase 4), the game does not advance.
      if (gamePhase != 4) {
         if (inLevel()) {
            tickTap();
         }

         tickObjects();
         updateWorld();
         updateLevel();
      }
   }

   public static final boolean gameplaySoftKey(int i, int i1) {
      // Any soft key during play opens the pause menu through action 213.
      startTransition(13, 213, 2);
      return true;
   }

   public static final void gameplayKey(int i, int i1) {
      if (inLevel()) {
         handleHeroKey(i1);
      }
   }

   /**
    * Frame fields such as titleText, backdropMode and menuBlink are single statics, so only the most
    * recently allocated frame keeps its title and mode.
    */
   public static final int allocMenu(int i) {
      int slot = allocSlot(3);
      String[] labels = menuLabels[slot];
      menuLabels[slot][1] = null;
      labels[0] = null;
      int[] actions = menuActions[slot];
      menuActions[slot][1] = -1;
      actions[0] = -1;
      boolean[] enabled = menuEnabled[slot];
      menuEnabled[slot][1] = false;
      enabled[0] = false;
      menuChildren[slot] = -1;
      titleText = null;
      logoShown = true;
      backdropMode = 1;
      menuBlink = 0;
      menuOwners[slot] = i;
      return slot;
   }

   public static final int allocMenuWithBackdrop(int i, int mode) {
      // backdropMode values: 0 no background, 1 intro scene with hero, 2 plain white.
      int slot = allocMenu(i);
      backdropMode = mode;
      return slot;
   }

   public static final void setMenuTitle(int i, String title) {
      MainMidlet.titleText = title;
   }

   public static final void hideLogo(int i) {
      logoShown = false;
   }

   public static final void freeSlotChild(int i) {
      if (menuChildren[i] != -1) {
         freeSlot(menuChildren[i]);
         menuChildren[i] = -1;
      }
   }

   public static final void paintMenuFrame(int i, Graphics graphics) {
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
      if (menuChildren[i] != -1) {
         paintSlot(menuChildren[i], graphics);
      }
      if (transitionTimer == 0) {
         // Enabled entries blink: drawn for 4 ticks, then hidden for 4.
         if (menuLabels[i][0] != null && (!menuEnabled[i][0] || menuBlink / 4 % 2 != 0)) {
            drawSoftkey(graphics, menuActions[i][0], menuLabels[i][0], 4);
         }
         if (menuLabels[i][1] != null && (!menuEnabled[i][1] || menuBlink / 4 % 2 != 0)) {
            drawSoftkey(graphics, menuActions[i][1], menuLabels[i][1], 8);
         }
      }
   }

   public static final void menuFrameKey(int i, int i1) {
      if (!transitionActive()) {
         // Action bit 32 presses the left soft key directly when there is no child or the child is
         // a text pane or result tally (types 5 and 6). Other children receive the key themselves.
         if (GameScreen.gameActionBit(i1) == 32 && (menuChildren[i] == -1 || slotState(menuChildren[i]) >= 5)) {
            menuFrameSoftKey(i, 0);
            return;
         }
         if (menuChildren[i] != -1) {
            slotKey(menuChildren[i], i1);
         }
      }
   }

   public static final void tickMenuFrame(int i) {
      menuBlink++;
      if (menuChildren[i] != -1) {
         slotTick(menuChildren[i]);
      }
   }

   public static final boolean menuFrameSoftKey(int i, int i1) {
      if (!transitionActive()) {
         if (menuChildren[i] != -1 && slotSoftKey(menuChildren[i], i1)) {
            return true;
         }
         if (menuActions[i][i1] != -1) {
            slotAction(i, menuActions[i][i1]);
         }
      }
      // Always returns true, so a key never reaches the slot beneath a menu frame.
      return true;
   }

   public static final void setMenuEntry(int i, int i1, String s, int i2) {
      menuLabels[i][i1] = s;
      menuActions[i][i1] = i2;
   }

   public static final void setMenuEntry(int i, int i1, String s, int i2, boolean z) {
      menuLabels[i][i1] = s;
      menuActions[i][i1] = i2;
      menuEnabled[i][i1] = z;
   }

   public static final void setMenuChild(int i, int i1) {
      if (menuChildren[i] != -1) {
         freeSlot(menuChildren[i]);
         menuChildren[i] = -1;
      }
      menuChildren[i] = i1;
   }

   public static final int allocMenuList(int i) {
      // The list state is static too, so only one carousel list exists at a time.
      menuListNames = null;
      menuListValues = null;
      menuListShown = 0;
      menuListTarget = 0;
      resetMenuList(0);
      int slot = allocSlot(2);
      menuOwners[slot] = i;
      return slot;
   }

   private static final void resetMenuList(int mode) {
      MainMidlet.menuListMode = mode;
      menuListFade = 0;
   }

   public static final void setMenuItems(int i, String[] names, int[] values) {
      menuListNames = names;
      menuListValues = values;
   }

   public static final void setMenuSelection(int i, int i1) {
      // Clamped to the item range. Current and target move together, so no animation plays.
      menuListShown = clampInt(i1, 0, menuListValues.length - 1);
      menuListTarget = menuListShown;
   }

   public static final void setMenuSelectionByValue(int i, int i1) {
      int length = menuListValues.length;
      do {
         if (--length < 0) {
            return;
         }
      } while (menuListValues[length] != i1);
      setMenuSelection(i, length);
   }

   public static final void paintMenuList(int i, Graphics graphics) {
      int i1 = 8;
      if (slideTransitionActive()) {
         // While a type-1 transition runs, the panel slides in with its progress; at 0.5 it starts
         // 88 pixels in.
         i1 = mulFix(176, transitionProgress());
      }

      int font = ensureFont(27);
      int i2 = 2 * fontHeight(font);
      int i3 = 184 - i2;
      fillBands(graphics, i1, i3, 160, i2, 0);
      int base = panelFillColor(0);
      int i4 = 16763904;
      // Fade fraction: menuListFade counts 0–3, giving 0 to 65536 in thirds.
      int i5 = 65536 * menuListFade / 3;
      if (menuListMode == 1) {
         i4 = lerpColor(i4, base, i5);
      } else if (menuListMode == 2) {
         i4 = lerpColor(base, i4, i5);
      }

      graphics.setColor(i4);
      int i6 = i3 + i2 / 2;
      // menuListShown can run past either end, and wrapIndex turns it into an item index.
      int index = wrapIndex(menuListShown, 0, menuListValues.length);
      drawText(font, graphics, menuListNames[index], i1 + 80, i6, 3);
      int cells = ensureSpriteCells(9);
      int i7 = i6 - sheetCellHeight(cells) / 2;
      i1 += 4;
      // The arrows use cells 0–1 normally and cells 2–3 while the list is changing.
      int i8 = menuListMode == 0 ? 0 : 2;
      drawSpriteCell(cells, graphics, i8++, i1, i7);
      drawSpriteCell(cells, graphics, i8, i1 + 152 - sheetCellWidth(cells), i7);
      if (transitionTimer == 0) {
         drawSoftkey(graphics, 15, "Select", 4);
      }
   }

   public static final void handleMenuListKey(int i, int i1) {
      int action;
      if ((action = GameScreen.gameActionBit(i1)) == 32) {
         if (menuListMode == 0) {
            selectMenuListItem(i, 0);
         }
      } else {
         if (action == 4) {
            requestSound(45);
            // Only the target changes here. tickMenuList moves the shown item one step per fade
            // cycle.
            menuListTarget--;
         } else if (action == 8) {
            requestSound(45);
            menuListTarget++;
         }
      }
   }

   public static final boolean selectMenuListItem(int i, int i1) {
      if (i1 == 0) {
         int i2 = menuListValues[wrapIndex(menuListShown, 0, menuListValues.length)];
         requestSound(46);
         slotAction(i, i2);
         return true;
      }
      return false;
   }

   private static final int menuDirection() {
      int i;
      if ((i = menuListTarget - menuListShown) < 0) {
         return -1;
      }
      if (i > 0) {
         return 1;
      }
      return 0;
   }

   /**
    * Each step is one cycle. Mode 0 notices the target differs from the shown item. Mode 1 fades
    * the label out over 4 ticks, then moves one item. Mode 2 fades it back in. The title hero
    * grabs at the start of the cycle and drops at the end.
    */
   public static final void tickMenuList(int i) {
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

   public static final int allocTextPane(String[] titles, String[] texts) {
      int slot = allocSlot(5);
      MainMidlet.paneTitles = titles;
      MainMidlet.paneTexts = texts;
      paneFadeTicks = 0;
      paneStyle = 0;
      initScrollPane(slot, 0);
      return slot;
   }

   public static final void initScrollPane(int i, int page) {
      MainMidlet.panePage = page;
      paneScroll = 0;
      paneTarget = 0;
      // One row is reserved for the page title when there is more than one page.
      int i1 = 142 - (paneTexts.length > 1 ? fontHeight(paneFont) : 0);
      setPaneText(paneTexts[page], 152, i1);
      // If the text needs more rows than fit, it is wrapped again 7 pixels narrower to leave room
      // for the scroll bar.
      paneWide = paneVisibleRows() < paneRowCount();
      if (paneWide) {
         setPaneText(paneTexts[page], 145, i1);
      }
   }

   public static final void paintScrollPane(int i, Graphics graphics) {
      int i1;
      int i2 = (i1 = paneTexts.length > 1 ? fontHeight(paneFont) : 0) + paneHeightPixels + 8;
      int i3 = 34 + (150 - i2) / 2;
      fillBands(graphics, 8, i3, 160, i2, paneStyle);
      i3 += 4;
      if (paneTitles != null && paneTexts.length > 1) {
         // The page title and text fade in from the panel colour over 12 ticks.
         graphics.setColor(lerpColor(panelColors[paneStyle][0], 16711680, clampInt(paneFadeTicks * 65536 / 12, 0, 65536)));
         drawText(paneFont, graphics, new StringBuffer().append("< ").append(paneTitles[panePage]).append(" >").toString(), 12, i3, 20);
      }

      graphics.setColor(lerpColor(panelColors[paneStyle][0], listHighlight[paneStyle], clampInt(paneFadeTicks * 65536 / 12, 0, 65536)));
      setPaneOffset(paneScroll);
      drawPaneLines(graphics, 12, i3 + i1);
      if (paneWide) {
         // Thumb position, scaled from 16.16 lines to pixels: a target of 2 lines out of 10 in a
         // 60-pixel pane gives 2 × 60 / 10 = 12.
         int i4 = paneTarget * paneHeightPixels / paneRowsFixed();
         int i5 = (paneTarget + paneVisibleFixed()) * paneHeightPixels / paneRowsFixed();
         drawScrollBar(graphics, paneStyle, i1, i4, i5);
      }
   }

   public static final void tickScrollPane(int i) {
      ++paneFadeTicks;
      if (paneScroll < paneTarget) {
         // Scrolls a quarter line per tick toward the target.
         paneScroll = minInt(paneScroll + 16384, paneTarget);
      } else if (paneScroll > paneTarget) {
         paneScroll = maxInt(paneScroll - 16384, paneTarget);
      }
   }

   public static final void handleScrollPaneKey(int i, int i1) {
      int action = GameScreen.gameActionBit(i1);
      if (paneWide) {
         // The largest target leaves the last line at the bottom of the pane.
         int i2 = paneRowsFixed() - paneVisibleFixed();
         if (action == 1) {
            paneTarget = clampInt(paneTarget - 65536, 0, i2);
         } else if (action == 2) {
            paneTarget = clampInt(paneTarget + 65536, 0, i2);
         }
      }
      
      // Left and right (bits 4 and 8) flip pages with wraparound, restarting each page at the top.
      if (paneTitles != null && paneTitles.length > 1) {
         if (action == 4) {
            initScrollPane(i, wrapIndex(panePage - 1, 0, paneTexts.length));
         } else if (action == 8) {
            initScrollPane(i, wrapIndex(panePage + 1, 0, paneTexts.length));
         }
      }
   }

   public static final void setTileView(int mapWidth, int mapHeight, int sheet, byte[] tiles, byte[] attributes, int i, int i1) {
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
    * Draws the tiles that overlap the world rectangle (i2, i3, i4 × i5) at screen position (i,
    * i1). Each tile id has two attribute bytes: [id × 2] is the cell number plus one (0 draws
    * nothing) and [id × 2 + 1] holds the collision bits read by tileAt.
    */
   private static final void drawTileMap(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5) {
      int cellWidth = sheetCellWidth(tileSheet);
      int cellHeight = sheetCellHeight(tileSheet);
      // The range is clamped to the map, so partly visible edge tiles are drawn and nothing
      // outside the map is.
      int max = Math.max(i2 / cellWidth, 0);
      int min = Math.min((i2 + i4 - 1) / cellWidth, tileMapWidth - 1);
      int max1 = Math.max(i3 / cellHeight, 0);
      int min1 = Math.min((i3 + i5 - 1) / cellHeight, tileMapHeight - 1);
      int i6 = i1 + (max1 * cellHeight - i3);

      for (int i7 = max1; i7 <= min1; i6 += cellHeight) {
         int i8 = i + (max * cellWidth - i2);
         int i9 = i7 * tileMapWidth + max;

         for (int i10 = max; i10 <= min; i8 += cellWidth) {
            int i11;
            if ((i11 = tileAttributes[(tileData[i9] & 0xff) << 1] & 0xff) != 0) {
               drawSpriteCell(tileSheet, graphics, i11 - 1, i8, i6);
            }
            ++i9;
            ++i10;
         }

         ++i7;
      }

   }

   public static final void paintClipTiles(Graphics graphics) {
      // With the graphics already translated by the camera, the clip is in world pixels, so it
      // serves as both source and destination.
      drawTileMap(graphics, graphics.getClipX(), graphics.getClipY(), graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
   }

   public static final void setPaneText(String s, int width, int i) {
      MainMidlet.paneWidth = width;
      paneFont = ensureFont(27);
      paneLines = splitString(wrapText(s, paneFont, width), '\n');
      paneJoinedLines = 0;
      // Lines starting with '|' share the previous row (see drawPaneLines), so they are not
      // counted in the height.
      int length = s.length();
      while (--length >= 0) {
         if (s.charAt(length) == '|') {
            ++paneJoinedLines;
         }
      }
      // Height in pixels of the counted lines, capped at i.
      paneHeightPixels = Math.min(i, fontHeight(paneFont) * (paneLines.length - paneJoinedLines));
      paneOffset = 0;
   }

   public static final void drawPaneLines(Graphics graphics, int i, int i1) {
      graphics.setClip(i, i1, paneWidth, paneHeightPixels);
      // paneOffset is in 16.16 lines. Its fraction shifts the first line partly above the clip.
      int i2 = i1 - (paneOffset & 0xffff) * fontHeight(paneFont) / 65536;
      for (int i3 = paneOffset >> 16; i3 < paneLines.length; i2 += fontHeight(paneFont)) {
         if (i3 >= 0) {
            String s;
            // A line starting with '|' is drawn right-aligned on the previous row.
            if ((s = paneLines[i3]).startsWith("|")) {
               i2 -= fontHeight(paneFont);
               drawText(paneFont, graphics, s.substring(1), i + paneWidth, i2, 24);
            } else {
               drawText(paneFont, graphics, s, i, i2, 20);
            }
         }
         ++i3;
      }
      // The clip is reset to the full 176×208 screen, not to the caller's clip.
      graphics.setClip(0, 0, 176, 208);
   }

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

   public static final void toggleMusic() {
      musicOn = !musicOn;
      stopAllSounds();
      applyMusic();
   }

   public static final void loadSettings() {
      // These defaults apply when no settings were saved or the record cannot be read.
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

   public static final void saveSettings() {
      RecordStore store = null;
      try {
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream stream1;
         (stream1 = new DataOutputStream(stream)).writeBoolean(soundOn);
         stream1.writeBoolean(musicOn);
         stream1.writeBoolean(vibrationOn);
         stream1.close();
         byte[] bs = stream.toByteArray();
         // Overwrites record 1 when it exists, so the store never holds more than one record.
         if ((store = RecordStore.openRecordStore("SettingsStore", true)).getNumRecords() >= 1) {
            store.setRecord(1, bs, 0, bs.length);
         } else {
            store.addRecord(bs, 0, bs.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}
      }
   }

   public static final byte[] readAllBytes(InputStream stream) {
      try {
         ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
         byte[] bs = new byte[256];
         int read;
         while ((read = stream.read(bs, 0, 256)) > 0) {
            stream1.write(bs, 0, read);
         }
         return stream1.toByteArray();
      } catch (Throwable e) {
         throw rethrow(e);
      }
   }

   private static final InputStream openClassResource(String s) {
      // Class.getResourceAsStream returns null for a missing resource.
      return resourcePaths.getClass().getResourceAsStream(s);
   }

   // Packed files start with a table of (offset, length) pairs, one per entry.
   private static final byte[] readPackedResource(String s, int i) throws IOException {
      // The file starts with a table of unsigned-short pairs (offset, length). This skips to entry
      // i's pair, then to the offset, which counts from the start of the file. For i = 2 it skips
      // 8 bytes, reads 4, then skips offset - 12.
      DataInputStream stream;
      (stream = new DataInputStream(openClassResource(s))).skip(i << 2);
      int readUnsignedShort = stream.readUnsignedShort();
      int readUnsignedShort1 = stream.readUnsignedShort();
      stream.skip(readUnsignedShort - (i << 2) - 4);
      byte[] bs = new byte[readUnsignedShort1];
      stream.readFully(bs);
      stream.close();
      return bs;
   }

   public static final InputStream openResource(int i) {
      String s;
      // 58 is ':', which marks a packed entry; such entries are read fully into memory first.
      if ((s = resourcePaths[i]).indexOf(58) != -1) {
         return new ByteArrayInputStream(readResourceBytes(i));
      }
      return openClassResource(s);
   }

   public static final byte[] readResourceBytes(int i) {
      try {
         String s;
         if ((s = resourcePaths[i]).indexOf(58) != -1) {
            return readPackedResource(s.substring(0, s.indexOf(58)), Integer.parseInt(s.substring(s.indexOf(58) + 1)));
         }
         InputStream stream = openResource(i);
         ByteArrayOutputStream stream1 = new ByteArrayOutputStream();
         byte[] bs = new byte[256];
         int read;
         while ((read = stream.read(bs, 0, bs.length)) > 0) {
            stream1.write(bs, 0, read);
         }
         stream.close();
         return stream1.toByteArray();
      } catch (Exception e) {
         // Any failure gives null.
         return null;
      }
   }

   public static final void loadFontFallback(int i, int i1) {
      if (i1 == 27) {
         // 64, 1 and 8 are Font.FACE_PROPORTIONAL, STYLE_BOLD and SIZE_SMALL.
         loadFont(i, 64, 1, 8);
      } else if (i1 == 28) {
         // Font 28 is a bitmap font: glyphs come from sprite sheet 10, widths from resource 54 and
         // the character map from resource 53.
         loadBitmapFont(i, 10, 0, 0, readResourceBytes(54), readResourceBytes(53));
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
         short readShort = stream.readShort();
         int i = 0;
         // Both lists start at the object count and double when full.
         objects = new Sprite[readShort];
         piles = new Sprite[readShort];
         objectCount = 0;
         visibleCount = 0;
         pileCount = 0;
         for (int i1 = 0; i1 < readShort; ++i1) {
            int readUnsignedByte = stream.readUnsignedByte();
            int i2 = (stream.readUnsignedShort() << 16) + 32768;
            int i3 = stream.readUnsignedShort() + 1 << 16;
            if (readUnsignedByte == 255) {
               hero = new Hero();
               hero.spawnHero(i2, i3);
               controlledHero = hero;
            } else if (readUnsignedByte >= 253) {
               Sprite sprite;
               (sprite = new Sprite()).initPile(readUnsignedByte - 253, i2, i3, null);
               addPile(sprite);
            } else if (readUnsignedByte == 252) {
               Enemy enemy;
               (enemy = new Enemy()).place(i2, i3);
               addObject(enemy);
            } else if (readUnsignedByte >= 250) {
               Enemy enemy;
               (enemy = new Enemy()).spawnOfType(readUnsignedByte - 250, i2, i3);
               addObject(enemy);
               ++i;
            } else if (readUnsignedByte >= 247) {
               Sprite sprite;
               (sprite = new Sprite()).initItem(readUnsignedByte - 247, i2, i3);
               addObject(sprite);
            } else if (readUnsignedByte == 246) {
               Enemy enemy;
               (enemy = new Enemy()).beginChase(i2, i3);
               addObject(enemy);
            } else if (readUnsignedByte == 245) {
               Sprite sprite;
               (sprite = new Sprite()).initBin(i2, i3);
               addObject(sprite);
            } else if (readUnsignedByte >= 238) {
               Sprite sprite;
               (sprite = new Sprite()).initItem(readUnsignedByte - 238 + 3, i2, i3);
               addObject(sprite);
            }
         }
         // The number of type 250/251 enemies. enemyDefeated wins the level when it reaches 0, and
         // the HUD prints it at the bottom left.
         enemiesLeft = i;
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

   public static final void collectVisibleObjects() {
      // The visible list is reused and only grows when objects has grown.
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

   public static final void addObject(Sprite sprite) {
      int i;
      // Reuses the first empty slot, and the array doubles when none is free, so existing objects
      // never change index.
      for (i = 0; i < objects.length && objects[i] != null; ++i) {}
      if (i >= objects.length) {
         objects = copyObjectArray(objects, 2 * objects.length);
      }
      ++objectCount;
      objects[i] = sprite;
   }

   public static final void removeObject(Sprite sprite) {
      int length = objects.length;
      // Searches from the end and clears only the first match. A sprite not in the list is
      // ignored.
      do {
         if (--length < 0) {
            return;
         }
      } while (objects[length] == null || objects[length] != sprite);
      --objectCount;
      objects[length] = null;
   }

   public static final void addPile(Sprite sprite) {
      int i;
      for (i = 0; i < piles.length && piles[i] != null; ++i) {}
      if (i >= piles.length) {
         piles = copyPileArray(piles, 2 * piles.length);
      }
      ++pileCount;
      piles[i] = sprite;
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

   public static final void loadLevel(int i, boolean z) {
      int i1;
      // Map ids 31–36 select tile set 0 and 37–42 select set 1. The set picks cell sheet 6 + set
      // and attribute resource 29 + set. Example: level 0 uses map 42, set 1, sheet 7 and resource
      // 30.
      int i2 = ((i1 = levelMaps[i]) - 31) / 6;
      tileCellSheet = 6 + i2;
      tileSet = i2;

      try {
         DataInputStream stream;
         readLevelHeader(stream = new DataInputStream(openResource(29 + i2)));
         stream.close();
         DataInputStream stream1;
         readLevelTiles(stream1 = new DataInputStream(openResource(i1)));
         // Objects follow the tiles in the same stream, so they can only be read after them.
         if (z) {
            readLevelObjects(stream1);
         }
         stream1.close();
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
      worldWidthFixed = worldWidthTiles << 16;
      worldHeightTiles = stream.readUnsignedShort();
      worldHeightFixed = worldHeightTiles << 16;
      stream.readFully(mapTiles = new byte[worldWidthTiles * worldHeightTiles]);
   }

   private static final void readLevelHeader(DataInputStream stream) throws IOException {
      // Two attribute bytes per tile id; the number of ids comes from the first unsigned short.
      stream.readFully(mapAttributes = new byte[2 * stream.readUnsignedShort()]);
   }

   public static final int tileAt(int i, int i1) {
      if (i >= 0 && i < worldWidthTiles && i1 >= 0 && i1 < worldHeightTiles) {
         // Outside the map every tile reports bit 1, so the map edges block like walls.
         return mapAttributes[((mapTiles[worldWidthTiles * i1 + i] & 0xff) << 1) + 1] & 0xff;
      }
      return 1;
   }

   /**
    * Converts a 16.16 tile coordinate to pixels at 24 pixels per tile: 1671168 (25.5 tiles) gives
    * 612. The product fits in an int up to about 1365 tiles.
    */
   public static final int fixedToPixelsX(int i) {
      return i * 24 >> 16;
   }

   public static final int fixedToPixelsY(int i) {
      return i * 24 >> 16;
   }

   /**
    * A 32-entry ring buffer. Each call resets the progress count and switches to the loading
    * screen. queueLevelLoad queues 26 events in one go.
    */
   public static final void queueEvent(int i) {
      eventQueue[queueWrite] = i;
      queueWrite = (queueWrite + 1) % 32;
      queueProgress = 0;
      queueSize = wrapIndex(queueWrite - queueRead, 0, 32);
      setState(1);
   }

   public static final void tickLoadScreen() {
      if (transitionTimer > 0) {
         --transitionTimer;
      }
      updateLoadQueue();
   }

   /**
    * Runs one event per tick so the progress bar is painted between steps. The state returns to 2
    * once the queue is empty.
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
      // Bar width out of 146 pixels: 26 queued with 12 done gives 13 × 146 / 26 = 73.
      int i = queueSize > 0 ? (queueProgress + 1) * 146 / queueSize : 0;

      if (loadScreenMode == 0) {
         fillColorRect(graphics, 0, 0, 176, 208, 51);
         drawProgressBar(graphics, 15, 187, 146, 6, i, 16777215, 2307919, 16122422, 10160655);
      } else if (loadScreenMode == 1) {
         fillColorRect(graphics, 0, 0, 176, 208, 16777215);
         drawImageSlot(ensureImageLoaded(0), graphics, 88, 104, 3);
         drawProgressBar(graphics, 15, 187, 146, 6, i, 491968, 7785976, 173033, 16777215);
      }

      if (message != null) {
         drawBanner(graphics, message, 104);
      }

      paintTransitionOverlay(graphics);
   }

   // The high 16 bits select what kind of resource or step to run, the low 16 bits its id.
   private static final void dispatchEvent(int i) {
      if (i != 0) {
         if ((i & ~0xffff) == 65536) {
            ensureImageLoaded(i & 0xffff);
         } else if ((i & ~0xffff) == 131072) {
            ensureSound(i & 0xffff);
         } else if ((i & ~0xffff) == 196608) {
            ensureSpriteInfo(i & 0xffff);
         } else if ((i & ~0xffff) == 262144) {
            ensureAnimTable(i & 0xffff);
         } else if ((i & ~0xffff) == 327680) {
            ensureFont(i & 0xffff);
         } else if ((i & ~0xffff) == 458752) {
            handleWorldEvent(i & 0xffff);
         } else if ((i & ~0xffff) == 589824) {
            handleIntroEvent(i & 0xffff);
         } else if ((i & ~0xffff) != 524288) {
            if ((i & ~0xffff) == 393216) {
               ensureSpriteCells(i & 0xffff);
            } else if (i == 1) {
               loadSettings();
               loadProgress();
            } else if (i == 2) {
               loadHighScores();
            } else if (i == 3) {
               startColoredTransition(13, 215, 2, 51);
            } else if (i == 4) {
               startTransition(13, 201, 2);
            } else if (i == 5) {
               openGameplayView(2, 12);
            } else if (i == 6) {
               openMainMenu(2, 12);
            } else if (i == 7) {
               loadLevel(pendingLevel, pendingWithObjects);
            }
         }
      }
   }

   public static final void queueMenuAssets() {
      // Queues image 1 (the logo), cell sheets 8 and 9 (soft key icons and list arrows), sounds
      // 43, 45 and 46, then the intro scene.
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

   private static final void queueGameplayEvents() {
      queueWorldEvents();
      queueHudEvents();
      // Sprite sheets 12–19 and animation tables 21–26 are needed for gameplay.
      for (int i = 12; i <= 19; ++i) {
         queueEvent(0x30000 | i);
      }
      for (int i = 21; i <= 26; ++i) {
         queueEvent(0x40000 | i);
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

   public static final void queueLevelLoad(int level, boolean withObjects) {
      loadScreenMode = 0;
      message = null;
      closeIntroAndMusic();
      // Frees the previous level before the new one is loaded.
      System.gc();
      MainMidlet.pendingLevel = level;
      MainMidlet.pendingWithObjects = withObjects;
      queueEvent(7);
      queueGameplayEvents();
      // Sound 50 (0x20032), the same sound updateLevel requests at level start.
      queueEvent(131122);
      queueEvent(5);
   }

   public static final void openPauseMenu() {
      closeLevel();
      System.gc();
      queueMenuAssets();
      queueEvent(6);
   }

   public static final void reloadLevel() {
      queueLevelLoad(startLevel, false);
   }

   public static final void queueHudEvents() {
      // HUD images 4 and 5 and font 28, then a no-op marker event.
      queueEvent(65541);
      queueEvent(65540);
      queueEvent(327708);
      queueEvent(524288);
   }

   public static final void drawHud(Graphics graphics) {
      int icons;
      // A strip of square icons as wide as the image is high: icons 0 and 1 form the meter, 2 sits
      // by the enemy count and 3 by the timer.
      int iconSize = imageHeight(icons = ensureImageLoaded(5));
      int bars;
      // The bar image holds four equal parts: background and fill for phase 0, then background and
      // fill for phase 1.
      int i = imageWidth(bars = ensureImageLoaded(4)) / 4;
      int barHeight = imageHeight(bars);
      int i1 = 0;
      int i2 = hero.sweepCount * 65536 / 20;
      if (hero.phase == 1) {
         i1 = 2;
         i2 = hero.superTimer * 65536 / 120;
      }

      // Fill width runs from 2 to 68 pixels: sweepCount 10 of 20 gives 2 + 33 = 35.
      int i3 = 2 + lerpFix(0, 66, i2);
      drawImagePart(bars, graphics, i * i1, 0, i, barHeight, 2, 2, 20);
      drawImagePart(bars, graphics, i * (i1 + 1), 0, i3, barHeight, 2, 2, 20);
      int font = ensureFont(28);
      int i4 = 174 - iconSize - stringWidth(font, "000");
      // The timer icon blinks while flashTimer runs; it is hidden on odd values.
      if (flashTimer == 0 || flashTimer % 2 == 0) {
         drawImagePart(icons, graphics, iconSize * 3, 0, iconSize, iconSize, i4, 2, 20);
      }

      // Seconds left, zero-padded to three digits.
      drawText(font, graphics, padLeft(Integer.toString(timer / 12), 3, '0'), i4 + iconSize, 2 + iconSize / 2, 6);
      int i5 = 206 - iconSize;
      if (hero.flightTime < 30) {
         int i6 = 174 - iconSize;
         // Below 10 the meter shows empty, except in pose 2, where the actual value is shown.
         int i7 = hero.flightTime < 10 ? 0 : hero.flightTime;
         if (hero.pose == 2) {
            i7 = hero.flightTime;
         }

         // 30 ticks fill the meter from 2 pixels to iconSize - 2.
         int fill = lerpFix(2, iconSize - 2, i7 * 65536 / 30);
         drawImagePart(icons, graphics, iconSize * 1, 0, iconSize, iconSize, i6, i5, 20);
         drawImagePart(icons, graphics, iconSize * 0, iconSize - fill, iconSize, fill, i6, i5 + iconSize - fill, 20);
      }

      drawImagePart(icons, graphics, iconSize << 1, 0, iconSize, iconSize, 2, i5, 20);
      drawText(font, graphics, Integer.toString(enemiesLeft), 2 + iconSize, i5 + iconSize / 2, 6);
   }

   public static final void lockAll() {
      lockMask = allLocks;
   }

   public static final void unlock(int i) {
      lockMask &= ~i;
   }

   public static final boolean isUnlocked(int i) {
      if ((lockMask & i) == 0) {
         return true;
      }
      return false;
   }

   public static final void tickTap() {
      // A second press within 4 ticks counts as a double tap.
      if (++tapCount >= 4) {
         doubleTapArmed = false;
      }

      dispatchHeroKeys();
   }

   public static final void handleHeroKey(int i) {
      int pose = controlledHero.pose;
      int action;
      if ((action = GameScreen.gameActionBit(i)) == 2) {
         if (pose == 2) {
            // In pose 2 the second of two quick presses cancels flight; the first press only arms
            // it.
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
    * Remaps key bits: 8 becomes 2, 4 becomes 1, 1 becomes 4 and 2 becomes 8.
    */
   private static int flightKeyMask(int i) {
      int i1 = 0;
      if ((i & 8) != 0) {
         i1 = 2;
      }

      if ((i & 4) != 0) {
         i1 |= 1;
      }

      if ((i & 1) != 0) {
         i1 |= 4;
      }

      if ((i & 2) != 0) {
         i1 |= 8;
      }

      return i1;
   }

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
      // direction and releases the jump.
      int i = GameScreen.keys == 8 ? 1 : 0;
      int i1 = GameScreen.keys == 4 ? 1 : 0;
      // flyLock gates flight (key bit 1) in poses 0 and 1.
      if (isUnlocked(flyLock) && (GameScreen.keys & 1) != 0) {
         controlledHero.tryFly();
      } else if (i == 0 && i1 == 0) {
         controlledHero.releaseJump();
      } else {
         controlledHero.steer(i != 0 ? 2 : 1);
      }
   }

   private static void dispatchFallKeys() {
      int i = (GameScreen.keys & 8) != 0 ? 1 : 0;
      int i1 = (GameScreen.keys & 4) != 0 ? 1 : 0;
      if (isUnlocked(flyLock) && (GameScreen.keys & 1) != 0) {
         controlledHero.tryFly();
      } else if (i != 0 || i1 != 0) {
         controlledHero.steerFalling(i != 0 ? 2 : 1);
      }
   }

   private static void dispatchFlightKeys() {
      int i;
      if ((i = flightKeyMask(GameScreen.keys)) != 0) {
         controlledHero.steerFlight(i);
      }
   }

   public static final void playRequestedSound() {
      // Effects are dropped while music plays. Only one effect waits at a time, and the latest
      // request wins.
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

   /**
    * Restarts or stops the current track after musicOn changes.
    */
   public static final void applyMusic() {
      if (currentMusic != -1 && musicOn) {
         playSound(ensureSound(currentMusic), -1);
      } else if (currentMusic != -1) {
         stopSound(ensureSound(currentMusic));
      }
   }

   public static final void requestSound(int sound) {
      if (currentMusic == -1 || !musicOn) {
         pendingSfx = sound;
      }
   }

   public static final void setMusicTrack(int track) {
      // Switching tracks stops the old one first, and -1 means silence. Asking for the track
      // already playing does nothing.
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

   public static final void paintTransition(Graphics graphics, int i, int i1, int i2, int i3) {
      // Only type 2 draws: an 8×8 grid of rectangles, each growing from its top-left corner. Cells
      // toward the bottom right grow faster: at progress 0.5, cell (7, 7) gets 0.5 + 49/64 ≈ 1.27,
      // capped at 1.
      if (i == 2) {
         graphics.setColor(i3);
         for (int i4 = 0; i4 < 8; ++i4) {
            for (int i5 = 0; i5 < 8; ++i5) {
               int i6 = i5 * 176 / 8;
               int i7 = i4 * 208 / 8;
               int i8 = (i5 + 1) * 176 / 8 - i6;
               int i9 = (i4 + 1) * 208 / 8 - i7;
               int min = Math.min(i1 + 2 * i1 * (i4 * i5) / 64, 65536);
               graphics.fillRect(i6, i7, i8 * min / 65536, i9 * min / 65536);
            }
         }
      } else {
         return;
      }
   }

   public static final int lerpColor(int i, int i1, int i2) {
      // Blends each colour channel separately and keeps the alpha byte of i. t = 32768 between
      // 0x000000 and 0xFF0000 gives 0x7F0000.
      return i & ~0xffffff | lerpFix((i & 0xff0000) >> 16, (i1 & 0xff0000) >> 16, i2) << 16 | lerpFix((i & 0xff00) >> 8, (i1 & 0xff00) >> 8, i2) << 8 | lerpFix(i & 0xff, i1 & 0xff, i2);
   }

   /**
    * Horizontal move check for a body at (i, i1), bottom centre in 16.16, moving by i2 with height
    * i3. The column at the new x is tested at the feet, the middle and the head. On a solid tile
    * (bit 1), pushOutX is set to the correction that puts the body flush with the tile edge. Bit
    * 2 is removed from the result.
    */
   public static final int moveX(int i, int i1, int i2, int i3) {
      int i4 = i + i2;
      int i5 = i1 - i3;
      // 2730 is one pixel in 16.16 tile units (65536 / 24), so the feet row is taken just above
      // the bottom.
      int i6 = i1 - 2730;
      int i7 = i5 < 0 ? 0 : i5 >> 16;
      int i8;
      if ((i8 = i6 >= worldHeightFixed ? worldHeightTiles - 1 : i6 >> 16) < 0) {
         i8 = 0;
      } else if (i7 >= worldHeightTiles) {
         i7 = i8;
      }

      int i9 = i7 + (i8 - i7) / 2;
      pushOutX = 0;
      int i10;
      int i11;
      if (((i11 = (tileAt(i10 = i4 >> 16, i8) | tileAt(i10, i9) | tileAt(i10, i7)) & 0x11) & 1) != 0) {
         if (i2 < 0) {
            pushOutX = floorFix(i4 + 65536) - i4;
         } else if (i2 > 0) {
            pushOutX = floorFix(i4) - i4 - 2730;
         }
      }
      return i11 & ~2;
   }

   /**
    * The surface of a bit-2 tile runs diagonally: at x fraction f inside the tile it lies at row +
    * 1 - f, so in row 5 at f = 0.25 it is at 5.75. The tile is reported only when that surface
    * lies between the start height i1 and the end height i2, and pushOutY is then set to move
    * the body onto it.
    */
   private static final boolean findSlope(int i, int i1, int i2) {
      int i3 = i1 >> 16;
      int i4 = i2 >> 16;
      int i5 = i >> 16;
      for (int i6 = i3; i6 <= i4; ++i6) {
         int i7;
         if ((tileAt(i5, i6) & 2) != 0 && ((i7 = (i6 << 16) + 65536 - (i - (i5 << 16))) > i1 || i1 == i7) && i2 >= i7) {
            pushOutY = i7 - i2;
            return true;
         }
      }
      pushOutY = 0;
      return false;
   }

   /**
    * Vertical move check that tests the left, middle and right columns under the body's width i3
    * at the new y. Landing (bits 1, 4 and 8) is checked only when the move reached or crossed a
    * tile top; pushOutY then pulls the body back to that top. If nothing solid is hit, a slope
    * under the centre column is tried.
    */
   public static final int moveY(int i, int i1, int i2, int i3) {
      int i4 = i1 + i2;
      int i5 = i - i3 / 2;
      int i6 = i + i3 / 2;
      pushOutY = 0;
      int i7 = i5 < 0 ? 0 : i5 >> 16;
      int i8;
      if ((i8 = i6 >= worldWidthFixed ? worldWidthTiles - 1 : i6 >> 16) < 0) {
         i8 = 0;
      } else if (i7 >= worldWidthTiles) {
         i7 = i8;
      }

      int i9 = i7 + (i8 - i7) / 2;
      int i10 = i4 >> 16;
      int i11 = tileAt(i7, i10) | tileAt(i9, i10) | tileAt(i8, i10);
      if (i1 <= floorFix(i4)) {
         if ((i11 & 0xd) != 0) {
            pushOutY = floorFix(i4) - i4;
         }
      } else {
         i11 = 0;
      }

      if ((i11 & ~2) != 0) {
         return i11 & ~2;
      }

      if (findSlope(i, i1, i1 + i2)) {
         return 2;
      }

      return 0;
   }

   /**
    * The upward version: a solid (bit 1) tile at the new y pushes the body down to the bottom of
    * that tile.
    */
   public static final int moveUpY(int i, int i1, int i2, int i3) {
      int i4 = i1 + i2;
      int i5 = i - i3 / 2;
      int i6 = i + i3 / 2;
      pushOutY = 0;
      int i7 = i5 < 0 ? 0 : i5 >> 16;
      int i8;
      if ((i8 = i6 >= worldWidthFixed ? worldWidthTiles - 1 : i6 >> 16) < 0) {
         i8 = 0;
      } else if (i7 >= worldWidthTiles) {
         i7 = i8;
      }

      int i9 = i7 + (i8 - i7) / 2;
      int i10 = i4 >> 16;
      int i11;
      if (((i11 = tileAt(i7, i10) | tileAt(i9, i10) | tileAt(i8, i10)) & 1) != 0) {
         pushOutY = floorFix(i4 + 65536) - i4;
      }

      return i11 & ~2;
   }

   public static final boolean isSolidAt(int i, int i1) {
      // Because of ceilFix, y = 2.5 and y = 3.0 both test row 3, the row whose top is at or just
      // below y.
      if ((tileAt(i >> 16, ceilFix(i1) >> 16) & 0xf) != 0) {
         return true;
      }
      return false;
   }

   public static final boolean overlapSprites(Sprite first, Sprite second) {
      // Positions are bottom centre: each box spans x ± width/2 horizontally and from y - height
      // down to y.
      return rectsOverlap(first.posX - first.width / 2, first.posY - first.height, first.width, first.height, second.posX - second.width / 2, second.posY - second.height, second.width, second.height);
   }

   public static final Sprite findNearbyPile() {
      // Returns null whenever gameplayLoaded is 0. An item matches only if it shares the hero's exact
      // y and lies within one tile across.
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

   public static final void updateCamera() {
      cameraLimitX = worldWidthTiles * 24 - 176;
      cameraLimitY = worldHeightTiles * 24 - 208;
      snapCamera(true);
      cameraX = computeCameraX();
      cameraY = computeCameraY();
   }

   private static final int computeCameraX() {
      // The view centres on the lagging point but stays within 154 pixels of the target, and is
      // then clamped to the map edges.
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

   private static final void snapCamera(boolean z) {
      int x = hero.posX;
      int y = hero.posY;
      if (z) {
         setCameraPos(x, y);
      } else {
         // The target leads one tile in the facing direction.
         setCameraTarget(x + (hero.facingLeft ? -65536 : 65536), y);
      }
   }

   public static final void followCamera() {
      snapCamera(false);
      // Closes a sixth of the remaining gap each tick.
      cameraFollowX += (cameraTargetX - cameraFollowX) / 6;
      cameraFollowY += (cameraTargetY - cameraFollowY) / 6;
      cameraX = computeCameraX();
      cameraY = computeCameraY();
   }

   /**
    * The tally rows count up: A to sweepScore, B to bonusScore, and C from totalScore to the sum of
    * all three.
    */
   public static final int allocResultTable(int i) {
      int slot = allocSlot(6);
      menuOwners[slot] = i;
      resultCounter = 0;
      resultScoreB = 0;
      resultScoreC = totalScore;
      resultEndC = resultScoreC + sweepScore + bonusScore;
      resultScoreA = 0;
      resultEndA = sweepScore;
      resultEndB = bonusScore;
      resultStep = 0;
      return slot;
   }

   public static final void paintResult(int i, Graphics graphics) {
      paintIntro(graphics);
      drawBanner(graphics, "Результат", 8);
      int font = ensureFont(27);
      int numberFont = ensureFont(28);
      int i1 = 3 * maxInt(fontHeight(font), fontHeight(numberFont)) / 2;
      int i2 = 3 * i1;
      int i3 = 34 + (150 - i2) / 2;
      fillBands(graphics, 8, i3, 160, i2, 0);
      int i4 = i3 + i1 / 2;
      graphics.setColor(16777215);
      if (resultStep >= 1) {
         drawText(font, graphics, "За Мусор", 12, i4, 6);
         drawText(numberFont, graphics, Integer.toString(resultScoreA), 164, i4, 10);
         i4 += i1;
      }

      if (resultStep >= 3) {
         drawText(font, graphics, "За Бонусы", 12, i4, 6);
         drawText(numberFont, graphics, Integer.toString(resultScoreB), 164, i4, 10);
         i4 += i1;
      }

      if (resultStep >= 5) {
         drawText(font, graphics, "Всего", 12, i4, 6);
         drawText(numberFont, graphics, Integer.toString(resultScoreC), 164, i4, 10);
      }

      if (resultStep == 0) {
         paintTransition(graphics, 2, (12 - resultCounter) * 65536 / 12, 12, 0);
      } else {
         if (transitionTimer == 0) {
            drawSoftkey(graphics, 14, "Next", 4);
         }
      }
   }

   /**
    * A key before the end jumps straight to step 7 with all totals shown. A key at step 7 moves
    * on.
    */
   public static final void resultKey(int i, int i1) {
      if (resultStep != 0) {
         if (resultStep != 7) {
            finishResultSteps();
            resultStep = 7;
            return;
         }

         resultSoftKey(i, 0);
      }
   }

   /**
    * Steps: 0 fades in over 12 ticks. Steps 1, 3 and 5 count their row up by 100 per tick. Steps
    * 2, 4 and 6 pause for 12 ticks. Step 7 waits for Next. A row of 250 takes 3 ticks: 100, 200,
    * 250.
    */
   public static final void tickResult(int i) {
      switch (resultStep) {
      case 0:
         if (++resultCounter >= 12) {
            ++resultStep;
         }
         break;
      case 1:
         resultScoreA = minInt(resultScoreA + 100, resultEndA);
         if (resultScoreA == resultEndA) {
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
         resultScoreB = minInt(resultScoreB + 100, resultEndB);
         if (resultScoreB == resultEndB) {
            requestSound(46);
            resultCounter = 0;
            resultStep = 4;
         }
         break;
      case 5:
         resultScoreC = minInt(resultScoreC + 100, resultEndC);
         if (resultScoreC == resultEndC) {
            requestSound(46);
            resultCounter = 0;
            resultStep = 6;
         }
      default:
         break;
      }
   }

   private static final void finishResultSteps() {
      resultScoreA = resultEndA;
      resultScoreB = resultEndB;
      resultScoreC = resultEndC;
      // totalScore takes the new sum only here, so both skipping and finishing the tally commit
      // it.
      totalScore = resultEndC;
   }

   public static final boolean resultSoftKey(int i, int i1) {
      if (resultStep != 0) {
         if (resultStep != 7) {
            finishResultSteps();
            resultStep = 7;
            // The first press only completes the tally. Returning false lets the key reach the
            // slot below.
            return false;
         }
         totalScore = resultEndC;
         slotAction(i, 14);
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

   public static final void addFloatingText(int i, int i1, String s) {
      // At most 8 texts; any extra text is dropped.
      if (floatCount < floatingText.length) {
         floatingText[floatCount] = s;
         floatLife[floatCount] = 6;
         floatX[floatCount] = i;
         floatY[floatCount] = i1;
         ++floatCount;
      }
   }

   public static final void paintFloatingText(Graphics graphics) {
      int font = ensureFont(28);
      int count = MainMidlet.floatCount;
      while (--count >= 0) {
         drawText(font, graphics, floatingText[count], fixedToPixelsX(floatX[count]), fixedToPixelsY(floatY[count]) - fontHeight(font), 3);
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

   public static final String formatHighScores() {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < 3; ++i) {
         buffer.append(i + 1);
         buffer.append(". ");
         buffer.append(highNames[i]);
         // "\n|" starts the score on a new line that begins with '|', and drawPaneLines prints
         // that line right-aligned on the name's row.
         buffer.append("\n|");
         // Six digits, zero-padded.
         buffer.append(padLeft(Integer.toString(highScores[i]), 6, '0'));
         if (i < 2) {
            buffer.append('\n');
         }
      }
      return buffer.toString();
   }

   public static final int highScoreRank(int i) {
      // A tie does not beat an entry, so an equal score ranks below the existing one.
      for (int i1 = 0; i1 < 3; ++i1) {
         if (i > highScores[i1]) {
            return i1;
         }
      }
      return -1;
   }

   private static final void insertHighScore(int i, String s, int i1) {
      int i2 = 3;
      // Entries below the new rank move down one place, and the last one falls off.
      while (--i2 > i1) {
         highNames[i2] = highNames[i2 - 1];
         highScores[i2] = highScores[i2 - 1];
      }

      highNames[i1] = s;
      highScores[i1] = i;
      saveHighScores();
   }

   public static final void addHighScore(int i, String s) {
      int i1;
      if ((i1 = highScoreRank(i)) != -1) {
         insertHighScore(i, s, i1);
      }
   }

   public static final boolean isHighScore(int i) {
      if (highScoreRank(i) != -1) {
         return true;
      }
      return false;
   }

   public static final void loadHighScores() {
      int i = 0;
      RecordStore store = null;
      try {
         byte[] record = (store = RecordStore.openRecordStore("HighScoresStore", false)).getRecord(1);
         DataInputStream stream = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));

         for (int i1 = 0; i1 < 3; ++i1) {
            highNames[i1] = stream.readUTF();
            highScores[i1] = stream.readInt();
         }
         stream.close();
         store.closeRecordStore();
         i = 1;
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}
      }

      // The defaults fill the table when nothing readable was stored.
      if (i == 0) {
         System.arraycopy(highScoreDefaults, 0, highScores, 0, 3);
         System.arraycopy(defaultNames, 0, highNames, 0, 3);
      }
   }

   public static final void saveHighScores() {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore("HighScoresStore", true);
         ByteArrayOutputStream stream = new ByteArrayOutputStream();
         DataOutputStream stream1 = new DataOutputStream(stream);

         for (int i = 0; i < 3; ++i) {
            stream1.writeUTF(highNames[i]);
            stream1.writeInt(highScores[i]);
         }
         stream1.close();

         byte[] bs = stream.toByteArray();
         if (store.getNumRecords() >= 1) {
            store.setRecord(1, bs, 0, bs.length);
         } else {
            store.addRecord(bs, 0, bs.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            store.closeRecordStore();
         } catch (Exception e1) {}

         // If writing fails, the store is deleted so the next load falls back to the defaults.
         try {
            RecordStore.deleteRecordStore("HighScoresStore");
         } catch (Exception e1) {}
      }
   }

   /**
    * maxLength caps the name, s is the starting text, i is the owner code and nextId is the action
    * sent when Save is pressed.
    */
   public static final int allocNameSlot(int maxLength, String s, int i, int nextId) {
      int slot = allocSlot(4);
      MainMidlet.nameMaxLen = maxLength;
      nameBuffer = new StringBuffer(s);
      nameCursor = nameBuffer.length();
      nameIdleTicks = 0;
      MainMidlet.nameSaveAction = nextId;
      menuOwners[slot] = i;
      return slot;
   }

   public static final void paintNameInput(int i, Graphics graphics) {
      int font;
      int height = fontHeight(font = ensureFont(27));
      int i1 = 34 + (150 - height) / 2;
      fillBands(graphics, 8, i1 - 4, 160, height + 8, 0);
      String s = nameText(i);
      int i2 = (176 - stringWidth(font, s)) / 2;
      graphics.setColor(16777215);
      drawText(font, graphics, s, i2, i1, 20);
      int cursor = MainMidlet.nameCursor;
      // The cursor block is one pixel wider than the character under it, or than a space at the
      // end of the text.
      int i3 = charWidth(font, cursor < s.length() ? s.charAt(cursor) : ' ') + 1;
      int i4 = i2 + stringWidth(font, s.substring(0, cursor));
      if (nameCursorVisible()) {
         fillColorRect(graphics, i4, i1, i3, height, 16777215);
      }

      if (nameText(i).length() > 0) {
         drawSoftkey(graphics, 12, "Save", 4);
      }

      drawSoftkey(graphics, 11, "Delete", 8);
   }

   public static final String nameText(int i) {
      return nameBuffer.toString();
   }

   // Repeated presses of the same key cycle through its letters, as on a phone keypad.
   private static final void typeNameKey(int i) {
      int i1 = i - 48;
      if (nameCursor < nameBuffer.length()) {
         for (int i2 = 0; i2 < keypadChars[i1].length(); ++i2) {
            if (keypadChars[i1].charAt(i2) == nameBuffer.charAt(nameCursor)) {
               // Pressing the same key on the letter under the cursor cycles to the next one,
               // wrapping: key '2' gives A, B, C, 2, A.
               nameBuffer.setCharAt(nameCursor, keypadChars[i1].charAt(wrapIndex(i2 + 1, 0, keypadChars[i1].length())));
               return;
            }
         }

         // A different key adds its first letter at the end and moves the cursor onto it.
         if (nameBuffer.length() < nameMaxLen) {
            nameBuffer.append(keypadChars[i1].charAt(0));
         }
         advanceNameCursor();
      } else {
         // At the end of the text the new letter is appended under the cursor, which stays on it.
         if (nameBuffer.length() < nameMaxLen) {
            nameBuffer.append(keypadChars[i1].charAt(0));
         }
      }
   }

   public static final void handleNameKey(int i, int i1) {
      if (i1 >= 48 && i1 <= 57) {
         typeNameKey(i1);
         nameIdleTicks = 0;
      } else if (i1 == -8) {
         deleteNameChar();
      }
   }

   public static final boolean nameSoftKey(int i, int i1) {
      if (i1 == 0) {
         if (nameText(i).length() > 0) {
            slotAction(i, nameSaveAction);
         }
      } else if (i1 == 1) {
         deleteNameChar();
      }
      return true;
   }

   public static final void tickNameInput(int i) {
      ++nameBlink;
      // After 12 idle ticks the cursor steps past the letter, so the next press of the same key
      // starts a new letter.
      if (++nameIdleTicks > 12) {
         advanceNameCursor();
      }
   }

   /**
    * With the cursor past the end it steps back one first. The name is then cut at the cursor,
    * removing the letter under it and everything after.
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

   private static final boolean nameCursorVisible() {
      // On for 4 ticks, off for 4.
      if ((nameBlink >> 2 & 1) != 0) {
         return true;
      }
      return false;
   }

   /**
    * Throws any Throwable without declaring it; the unchecked cast lets a checked exception pass
    * through. The return type lets callers write "throw rethrow(e)" so control flow visibly ends
    * there.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }
}
