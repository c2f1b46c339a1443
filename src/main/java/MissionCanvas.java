/*
 * Runs a top-down squad game on a MIDP canvas, where menus, text screens, squad selection and the
 * play field are all states of one machine held in state. Outside play, key presses change the
 * menu state at once; during play they are stored in pendingKey for the timer thread to read. A
 * java.util.Timer fires DelayedCall tasks into onTimer, and task 0 is the 50 ms game tick. That
 * tick decays bodies, advances effects, moves the selected soldier, camera, followers and enemies,
 * then schedules itself again. startMission builds soldiers, objects and the tile map from a
 * mission resource, the map is drawn into an off-screen buffer that scrolls as a ring, and paint
 * composes every frame from this shared state. Progress, sound and best times are kept in one
 * record of the record store "cod".
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

class MissionCanvas extends Canvas 
{
    /**
     * Passes the pause notice on to the owning MIDlet without touching game state.
     */
    public final void notifyPauseGame() 
    {
    	midlet.notifyPaused();
    }
    
    /**
     * Asks the owning MIDlet to quit; settings are not written here.
     */
    public final void exitGame() 
    {
        midlet.quit();
    }

    /**
     * Called when the platform pauses the MIDlet. During play the next tick opens the pause menu,
     * as the right soft key does; other screens stay as they are.
     */
    public final void pauseGame()
    {
        // The key is injected instead of switching state here, so the change happens inside the
        // synchronized tick; a key the player is holding is overwritten.
        if (state == STATE_PLAYING)
            pendingKey = BACK_KEY;
    }
        
    /**
     * Sets up fonts, screen metrics, saved settings, images and the scrolling map buffer, then
     * starts the intro with task 1. The instance initializer has already run, so bestTimes and the
     * other arrays exist before settings are read into them.
     */
    public MissionCanvas(COD g) 
    {
    	this.midlet = g;
        
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // fontHeight sizes message and HUD text, and smallFontHeight sizes soft key labels and the
        // default menu line height.
        this.fontHeight = (short) this.font.getHeight();
        this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.smallFontHeight = (short) this.smallFont.getHeight();
		
        this.screenWidth = this.getWidth();
        this.screenHeight = this.getHeight();
        // Screen centre, used to place titles, backdrops and centred text.
        this.centerX = screenWidth >> 1;
        this.centerY = screenHeight >> 1;
		
        // Default Settings
		
        this.missionIndex = 0;
        // Defaults kept if no saved settings can be read; loadSettings overwrites them otherwise.
        this.unlockedMissions = 0;
        this.soundOn = false;
		
        // Scores
		
		for (int i=0; i<=MISSION_COUNT; i++)
        	bestTimes[i] = 0;
        try 
        {
            // listRecordStores returns null when the suite owns no record store yet, so a first
            // run writes the defaults; loadSettings itself falls back to saveSettings if "cod" is
            // missing.
            if (RecordStore.listRecordStores() == null)
            	this.saveSettings();
            else
            	this.loadSettings();
        } 
        catch (Exception e) 
        {
            // On any failure the defaults set above stay in use.
            System.out.println("Record Store not found");
        }
		
        // Load Images
		
    	try 
    	{
	    	// Images load in this order, and one failure skips all later ones, leaving them null;
	    	// only the single message below is printed.
	    	groundImage = Image.createImage("/ground.png");
	    	playerImage = Image.createImage("/player.png");
	    	axisImage = Image.createImage("/axis.png");
	    	specialImage = Image.createImage("/special.png");
	    	craterImage = Image.createImage("/craters.png");
	    	explosionImage = Image.createImage("/explosion.png");
	    	smokeImage = Image.createImage("/smoke.png");
	    	symbolsImage = Image.createImage("/symbols.png");
			backdropImage = Image.createImage("/activision.png");
			titleImage = Image.createImage("/title.png");
			selectImage = Image.createImage("/select.png");
	    	arrowsImage = Image.createImage("/arrows.png");
			menuImage = Image.createImage("/menu.png");
			// hudImage is mutable: drawHud and setHidden draw into it, and paint copies
			// it every frame.
			hudImage = Image.createImage(66, fontHeight);
    	}
    	catch (Exception e)
    	{
        	System.out.println("Images not found");
    	}

        // Create Map Graphics
        
        int rowsFit = (screenHeight >> 4) + 1;
        // Buffer rows are the whole screen rows plus one, plus another when the screen height is
        // not a multiple of 16. Example: height 208 gives 13 + 1 = 14 rows; height 180 gives 11 +
        // 1 + 1 = 13 rows.
        if ((screenHeight&(TILE_SIZE-1)) > 0)
        {
		    rowsFit++;
		}
        // The buffer stays at least one full tile row taller than the screen, so scrollUp and
        // scrollDown can add a single row per call while the view moves at most MOVE_STEP pixels
        // per tick.
        bufferHeight = rowsFit << 4;
        // 176 px wide, all 11 map columns, so only vertical scrolling needs redrawing; horizontal
        // camera moves only shift where the buffer is drawn.
        mapBuffer = Image.createImage(MAP_PIXEL_WIDTH, bufferHeight);
        mapGraphics = mapBuffer.getGraphics();
	
		// selectedType counts intro phases here (0, 1, 2); task 1 advances it until the main menu
		// opens.
		state = STATE_LOGO;
        timer = new Timer();
		selectedType = 0;
		scheduleTask((short) 1, INTRO_DELAY);
    }

    ////////////////////////////////////////////////////
    // Resource Manager
    ////////////////////////////////////////////////////

	private Image loadPng(String s)
	{
		// Unlike the constructor's loads, a missing image is replaced by a blank 1x1 image, so
		// callers always get something drawable.
		try
		{
			return Image.createImage("/"+s+".png");
		}
		catch (Exception e)
    	{
        	System.out.println(s+".png not found");
			return Image.createImage(1, 1);
		}
	}

    /**
     * The MIDlet that owns this canvas, used for pause notices and quitting.
     */
    private COD midlet;

    /**
     * Raw key codes compared directly with keyPressed's argument, not through getGameAction.
     */
    private static final short FIRE_KEY = -1;
    private static final short BACK_KEY = -4;
    
    private static final byte SQUAD_LIMIT = 4;

    /**
     * The map is 128 rows by 11 columns of 16 px tiles, 2048 by 176 px. Positions are world
     * pixels, and >>4 turns them into tile indices.
     */
    private static final int MAP_ROWS = 128;
    private static final int MAP_COLUMNS = 11;
    private static final int MAP_PIXEL_HEIGHT = 2048;
    private static final int MAP_PIXEL_WIDTH = 176;
    /**
     * Margin kept between the selected soldier and the screen edge behind it. Walking up, the
     * soldier's bottom stays 55 px above the screen bottom; walking down, its top stays 55 px
     * below the screen top, so most of the view lies ahead.
     */
    private static final int HORIZON_Y = 55;
    /**
     * Largest vertical camera shift per tick; being under TILE_SIZE is what lets the map buffer
     * add one row per scroll call.
     */
    private static final byte MOVE_STEP = 6;
    private static final byte SQUAD_SIZE = 3;
    /**
     * Character code of '*' as a raw key code, the key for class specials.
     */
    private static final byte STAR_KEY = 42;
    /**
     * Size of the pool shared by bullets and effects; spawns are dropped while it is full.
     */
    private static final byte LIST_CAPACITY = 40;
    private static final byte SHOT_RANGE = 30;
    private static final byte OBJECT_CAPACITY = 40;
    /**
     * Much of the code shifts by 4 and masks with 0xf instead of using this constant, so it must
     * stay 16.
     */
    private static final byte TILE_SIZE = 16;
    private static final byte HALF_TILE = 8;
    private static final byte MAX_EFFECTS = 38;
    
    private static final byte CLASS_COUNT = 2;
    private static final byte WEAPON_TYPES = 4;
    private static final byte ANIMATION_LENGTH = 14;
    private static final byte MARKER_CAPACITY = 30;
    private static final byte ICON_PIXELS = 20;
    private static final byte ROUTE_STEP = 10;
    private static final byte GRID_STEP = 10;
    private static final byte BLAST_RADIUS = 10;
    private static final byte FIRE_DELAY = 10;
    private static final byte ORDER_DELAY = 60;
    /**
     * Ticks an engineer stays hidden after setHidden(true), about 9 s at 50 ms per tick.
     */
    private static final int COVER_TIME = 180;
    /**
     * Charges per special, reached through WEAPON_INDEX: class 0 gets 10, classes 1 and 2 get 5.
     */
    private static final byte SPECIAL_CHARGES[] = {10,5,5};
    /**
     * Starting and maximum health per class 0..4. It also picks the armor label as value - 1 and
     * caps healing.
     */
    private static final byte CLASS_ARMOR[] = {2,1,3,2,3};
    
    /**
     * Cooldown in ticks after a class 4 leader heals someone.
     */
    private static final byte RELOAD_TIME = 60;
    
    private static final byte SPRITE_FRAMES = 66;
    private static final byte SOLDIER_HEIGHT = 14;
    private static final byte SPAWN_DELAY = 50;
    private static final int BRIEF_TIME = 180;
    
    // Game States
    
    private static final short STATE_LOGO = 0;
    /**
     * Help text pages use state 100 + page index, above all these codes; help topic n opens state
     * 99 + n.
     */
    private static final short STATE_MAIN_MENU = 1;
    private static final short STATE_PLAYING = 2;
    private static final short STATE_HELP = 3;
    private static final short STATE_OPTIONS = 4;
    private static final short STATE_PAUSE_OPTIONS = 5;
    private static final short STATE_BRIEFING = 6;
    private static final short STATE_MISSION_INFO = 7;
    private static final short STATE_MISSION_END = 8;
    private static final short STATE_ORDERS = 9;
    private static final short STATE_SQUAD_CONFIRM = 10;
    private static final short STATE_MISSION_OVER = 11;
    private static final short STATE_LOSE = 12;
    private static final short STATE_RESET_CONFIRM = 13;
    private static final short STATE_CONTINUE = 14;
    
    /**
     * Indexes into squadClass. Class 4 has no constant but is handled on its own: when selected it
     * heals squad members it walks into, and it forces take cover when switched to with '#'.
     * Neither class 4 nor the engineer has charges.
     */
    private static final short CLASS_RIFLE = 0;
    private static final short CLASS_ASSAULT = 1;
    private static final short CLASS_GRENADIER = 2;
    private static final short CLASS_ENGINEER = 3;
    /**
     * Game tick period in ms. The next tick is scheduled only at the end of the current one, so
     * real ticks run a little longer.
     */
    private static final int TICK_SHORT = 50;
    /**
     * Delays in ms for the timer tasks: intro phases, menu cursor animation, and the input lock
     * after a mission ends.
     */
    private static final int INTRO_DELAY = 2500;
    private static final int SPLASH_DELAY = 2000;
    private static final int SPLASH_DELAY_LONG = 3000;
    private static final int MENU_DELAY = 100;
    private static final int END_DELAY = 750;
    /**
     * Tile kinds with special drawing: roads are drawn over a dirt tile and water over black.
     */
    private static final byte TILE_DIRT = 0;
    private static final byte TILE_ROAD = 26;
    private static final byte TILE_WATER = 28;

    private int screenHeight;
    private int screenWidth;
    private int centerY;
    private int centerX;
    
    private short fontHeight;
    private short smallFontHeight;
    private Font font;
    private Font smallFont;

    private Timer timer;
    /**
     * The task scheduled last. Each scheduleTask replaces it, so cancel reaches only the most
     * recent one.
     */
    private DelayedCall pendingTask;
    
    /**
     * One of the STATE_ codes, or 100 and up while a help page is shown.
     */
    private short state;
    
    // Campaign
    
	private byte missionIndex;
    /**
     * Highest mission index open to play; missions 0..unlockedMissions appear in the briefing list
     * and in the saved record.
     */
    private byte unlockedMissions;
    /**
     * Index of the last mission, so there are ten missions, 0..9.
     */
    private static final byte MISSION_COUNT = 9;
    /**
     * Set by useObject when the leader reaches a type 8 object; the tick checks it after moving
     * the leader.
     */
    private boolean missionEnded;
       
    // Graphics Resources
    
	private Image groundImage;
	private Image playerImage;
	private Image axisImage;
	private Image mapBuffer;
	private Image specialImage;
	private Image craterImage;
	private Image smokeImage;
	private Image explosionImage;
	private Image symbolsImage;
    private Image hudImage;
	private Image backdropImage;
	private Image titleImage;
	private Image selectImage;
	private Image arrowsImage;
	private Image menuImage;
	
    // Menu and Text
    
    private short firstMenuItem;
    /**
     * Set by enterState to the number of lines that fit. Lines are counted from 1 in firstMenuItem
     * and menuSelection but stored from 0 in menuItems, hence the - 1 when drawing; menuSelection
     * is 0 on text pages, which have no cursor.
     */
    private short visibleMenuItems;
    private short menuTop;
    private short menuLineHeight;
    private short menuItemCount;
    private short menuSelection;
    private String[] menuItems;
    
    // Camera
    
    private Graphics mapGraphics;
    
	/**
	 * World pixel at the screen's top-left corner. The scroll functions keep cameraX in 0..176 -
	 * screenWidth and cameraY in 0..2048 - screenHeight.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * mapBuffer is a ring of bufferHeight pixels split at bufferScrollRow. Buffer rows above the
	 * split show world y = bufferOffsetY + row; rows from the split down show world y =
	 * bufferOffsetY - bufferHeight + row. That is why paint draws the buffer twice, the second
	 * copy one buffer height higher.
	 */
	private int bufferHeight;
	private int bufferOffsetY;
	private int bufferScrollRow;
    
    /**
     * Effects and bullets share one array pool. entityHead starts the active list and entityFree
     * the free list, both linked through entityNext with -1 as the end. The timer thread and
     * paint, which adds smoke puffs, both change the lists, so onTimer and paint are synchronized.
     */
    private byte[] entityNext;
    private byte entityHead;
    private byte entityFree;
    private int[] entityX;
    private int[] entityY;
    /**
     * Movement direction 0..8 of moving effects and bullets, in the same layout as soldierDir.
     */
    private byte[] entitySubtype;
    /**
     * Ticks since spawn. Removal times and animation frames are both read from it, and
     * damageStructure resets it when a blast begins.
     */
    private byte[] entityTimer;
    /**
     * An FX_ code or TYPE_BULLET.
     */
    private byte[] entityType;
    
    // Soldiers
    
    private byte squadEnd;
    /**
     * All soldiers form one list through squadNext: squad indices 0..2 first, then enemies from
     * index 3. squadHead is the first member still listed and squadEnd the first enemy, -1 when
     * there is none. Squad loops run from squadHead until squadEnd, and enemy loops run from
     * squadEnd until -1.
     */
    private byte[] squadNext;
    private byte squadHead;
    /**
     * The soldier the player controls; followers and the camera work relative to it.
     */
    private byte selectedSoldier;
    /**
     * When set, followers go to the cover spots from reroutePath or hold position instead of
     * trailing the leader.
     */
    private boolean takeCover;
    /**
     * Top-left corner in world pixels; each soldier fills a 16 px square from there.
     */
    private int[] soldierX;
    private int[] soldierY;
    /**
     * Facing 0..8, also used as the sprite row.
     */
    private byte[] soldierDir;
    private boolean[] soldierMoved;
    /**
     * 0 and up means alive, the value being armor left. A negative value marks a body, counting
     * down one per tick from -1 until it is unlinked below -30.
     */
    private byte[] soldierHealth;
    /**
     * Tick after which the soldier may shoot or use its special again.
     */
    private int[] soldierNextFire;
    /**
     * Waypoints for the two followers: slot 0 for the first after the leader in ring order, slot 1
     * for the second; -1 means none.
     */
    private int[] pathX;
    private int[] pathY;
	/**
	 * Class 0..4 of each squad slot, or -1 for an empty slot on the squad screen.
	 */
	private byte[] squadClass;
	/**
	 * For classes 0..2 the special charges left. For engineers, the tick when hiding ends, or 0
	 * when not hidden.
	 */
	private int[] squadAmmo;
	/**
	 * Tick until which hurtSoldier ignores damage to that squad member.
	 */
	private int[] suppressUntil;
    /**
     * Engineer flag flipped by toggleHold when both edges of the soldier step onto class 1 or
     * class 5 tiles.
     */
    private boolean[] squadHolding;
    /**
     * Tick until which the small status bar is drawn under that squad member.
     */
    private int[] squadCallTime;

	// Environment Objects
    
    private byte[] objectNext;
	/**
	 * objectNext and objectPrev make a doubly linked list from objectHead, so useObject can unlink
	 * an object without a search.
	 */
	private byte[] objectPrev;
	private byte objectHead;
	/**
	 * Object where damageStructure and paint's top-layer pass start walking objectNext. It is set
	 * during object creation from the first point of kind 6 or lower, or -1 when there is none.
	 */
	private byte structureHead;
	private int[] objectX;
	private int[] objectY;
	/**
	 * Sprite type 0..9. A destroyed object holds -1 - type and is drawn as a crater.
	 */
	private byte[] objectType;
	/**
	 * Hits left. It starts at 2, so one fire blast (factor 2) or two spark blasts (factor 1)
	 * destroy an object.
	 */
	private byte[] objectHealth;
	
	// Cover Markers
	
	private byte[] markerSoldier;
	/**
	 * Per-frame list of cover markers, rebuilt by drawCoverTiles during each play frame and drawn
	 * by paint.
	 */
	private byte[] markerRow;
	private byte[] markerCol;
	private byte markerCount;
	
	// Keys
	
	private int lastKey;
	/**
	 * keyPressed and keyReleased write pendingKey, and the tick copies it once into lastKey, so
	 * each tick acts on a single key. Held movement keys stay until release; one-shot actions
	 * clear the key themselves.
	 */
	private int pendingKey;
	/**
	 * Shared counter: intro phase, menu cursor frame 0..2 (task 2), walk frame 0..5 during play
	 * (task 0), and the class shown on the squad screen. State changes that reuse it reset it
	 * first.
	 */
	private byte selectedType;
	
	// Misc.
    
    private int tick;
    /**
     * Tick until which the Take Cover or Follow Me text shows.
     */
    private int messageUntil;
    private boolean soundOn;
    /**
     * False during the END_DELAY lock after a mission ends, when keyPressed ignores every key.
     */
    private boolean inputEnabled;
    private Random random;
    private byte[] scratchBuffer;
    /**
     * Best mission times in tenths of a second, indexed by mission; 0 means no time yet.
     */
    private int[] bestTimes;
    /**
     * System time when the mission started, used for the elapsed time on the debriefing.
     */
    private long missionStartTime;
    /**
     * True when the device reports '#' as the FIRE action; the tick then uses the alternate digit
     * layout for movement.
     */
    private final boolean keypadNavigation = (getGameAction(Canvas.KEY_POUND) == Canvas.FIRE);
    
	private final int ZERO_KEY = KEY_NUM0;
    
    // Map
    
	private byte[][] mapTiles = new byte[MAP_ROWS][MAP_COLUMNS];
    /**
     * mapTiles holds per-map tile indices. tileKinds gives each index its column in groundImage,
     * tileClass its behaviour, and tileOwner the object it triggers (-1 for none). Class 0 blocks
     * everyone and sight, class 1 blocks sight and everyone but engineers, class 2 is cover drawn
     * over soldiers, class 3 is wading at half speed, class 4 is open, and class 5 is open and
     * releases an engineer's hold.
     */
    private byte[] tileKinds;
    private byte[] tileClass;
    private byte[] tileOwner;
	
    /**
     * Directions form a 3x3 grid: dir/3 is the row (0 up, 1 level, 2 down) and dir%3 the column (0
     * left, 1 none, 2 right), so 4 means standing still. The per-direction tables below follow
     * this order.
     */
    private static final byte MOVE_NW = 0;
    private static final byte MOVE_N = 1;
    private static final byte MOVE_NE = 2;
    private static final byte MOVE_W = 3;
    private static final byte MOVE_STAY = 4;
    
    private static final byte ACT_NONE = 0;
    private static final byte ACT_WALK = 1;
    private static final byte ACT_RUN = 2;
    private static final byte ACT_CROUCH = 3;
    private static final byte ACT_FIRE = 4;
    private static final byte ACT_RELOAD = 5;
    private static final byte ACT_HEAL = 6;
    private static final byte ACT_ORDER = 7;
    private static final byte ACT_CALL = 8;
    private static final byte ACT_EXTRA = 9;
    
    /**
     * Source offsets in specialImage and footprint sizes per sprite type 0..9. Widths and heights
     * are multiples of 16, so >>4 gives the footprint in tiles.
     */
    private static final byte[] SPRITE_OFFSET_X
        = { 0,0,32,80,80,0,16,32 };	
    private static final byte[] SPRITE_OFFSET_Y
        = { 0,32,32,0,64,64,64,64 };
    private static final byte[] SPRITE_WIDTHS
        = { 64,32,16,64,32,16,16,16,16,32 };
    private static final byte[] SPRITE_HEIGHTS
        = { 32,32,32,64,16,16,16,16,16,16 };
    /**
     * Crater counterparts for destroyed sprite types 0..4: source offset in craterImage, clip
     * size, and CLIP_BASE, the vertical offset of the visible part from the object's y.
     */
    private static final byte[] CLIP_OFFSET_X
        = { 0,0,32,0,32 };	
    private static final byte[] CLIP_OFFSET_Y
        = { 0,32,48,0,32 };
    private static final byte[] CLIP_WIDTHS
        = { 64,32,16,64,32 };	
    private static final byte[] CLIP_HEIGHTS
        = { 32,32,32,32,16 };
    private static final byte[] CLIP_BASE
        = { 0,0,16,23,0 };
	private static final byte SMOKE_SIZE = 48;
    private static final byte HIT_SIZE = 32;
    private static final byte BOMB_SIZE = 48;
	private static final byte FLASH_SIZE = 48;
	private static final byte FRAME_BIG = 64;
    private static final byte HEAD_SPRITE_X = 82;
    private static final byte DEATH_SPRITE_Y = 72;
    private static final byte STEP_SIZE = 6;
	private static final byte BLAST_SPRITE_X = 74;
	private static final byte BLAST_HALF = 15;
    /**
     * The entity type of bullets.
     */
    private static final byte TYPE_BULLET = 99;
    /**
     * FX_SPARK moves and blasts after 8 ticks, FX_SMALL_BLAST shows for 3 ticks, FX_FIRE stays put
     * and blasts after 38, FX_EXPLOSION plays 5 frames, and FX_SMOKE_PUFF drifts for 15 ticks.
     */
    private static final byte FX_SPARK = 0;
    private static final byte FX_SMALL_BLAST = 1;
    private static final byte FX_FIRE = 2;
    private static final byte FX_EXPLOSION = 10;
    private static final byte FX_SMOKE_PUFF = 11;
    private static final byte DIR_LEFT = 1; 
    private static final byte DIR_UP = 2;
    private static final byte DIR_DOWN = 2;
    private static final byte DIR_FIRST = 0;
    private static final byte DIR_SECOND = 1;
    private static final byte DIR_THIRD = 2;
    private static final byte DIR_FOURTH = 3;
    private static final byte DIR_FIFTH = 4;
    private static final byte DIR_SIXTH = 5;
    /**
     * Maps class to SPECIAL_CHARGES index. Classes 3 and 4 have no charges and must never reach
     * SPECIAL_CHARGES; class 4's entry is -1.
     */
    private static final byte[] WEAPON_INDEX = { 0,1,2,0,-1 };
    /**
     * Per-tick movement of moving entities by direction: 6 px in a straight line, 4 px on each
     * axis diagonally.
     */
    private static final byte[] STEP_DX =
        { -4,0,4,-6,0,6,-4,0,4 };
    private static final byte[] STEP_DY =
        { -4,-6,-4,0,0,0,4,6,4 };
    /**
     * Clip rectangle of a bullet sprite relative to its position, and with SPRITE_ORIGIN where its
     * frame sits in specialImage, per direction.
     */
    private static final byte[] HIT_OFFSET_X =
        { 11,1,0,13,0,0,11,1,0 };
    private static final byte[] HIT_OFFSET_Y =
        { 11,13,11,1,0,1,0,0,0 };
    private static final byte[] SPRITE_ORIGIN_X =
        { 69,54,66,61,0,48,77,54,58 };
    private static final byte[] SPRITE_ORIGIN_Y =
        { 80,77,80,70,0,70,69,64,69 };
    private static final byte[] HIT_WIDTH =
        { 11,3,11,13,0,13,11,3,11 };
    private static final byte[] HIT_HEIGHT =
        { 11,13,11,3,0,3,11,13,11 };
    /**
     * Offset from a bullet's position to the point tested for hits, per direction.
     */
    private static final byte[] PROJ_DX =
        { -11,0,11,-13,0,13,-11,0,11 };
    private static final byte[] PROJ_DY =
        { -11,-13,-11,0,0,0,11,13,11 };
    /**
     * Where an auto-aimed shot appears relative to the shooter's top-left, per facing.
     */
    private static final byte[] SPAWN_DX =
        { 0,8,15,0,0,15,0,8,15 };
    private static final byte[] SPAWN_DY =
        { 5,0,5,9,0,9,10,11,10 };

    {
	    // Instance initializer, run before the constructor body: allocates every pool once, and
	    // missions reuse them.
	    entityNext = new byte[LIST_CAPACITY];
	    entityX = new int[LIST_CAPACITY];
	    entityY = new int[LIST_CAPACITY];
	    entitySubtype = new byte[LIST_CAPACITY];
	    entityTimer = new byte[LIST_CAPACITY];
	    entityType = new byte[LIST_CAPACITY];
	    
		// 45 soldier slots: indices 0..2 are the squad and 3..44 the enemies read from a mission.
		squadNext = new byte[45];
	    soldierX = new int[45];
	    soldierY = new int[45];
	    soldierDir = new byte[45];
	    soldierMoved = new boolean[45];
	    soldierHealth = new byte[45];
	    soldierNextFire = new int[45];	    
	    
	    pathX = new int[2]; // Follow me support
	    pathY = new int[2];
	    squadClass = new byte[SQUAD_SIZE];
	    squadAmmo = new int[SQUAD_SIZE];
	    suppressUntil = new int[SQUAD_SIZE];
	    squadHolding = new boolean[SQUAD_SIZE];
	    squadCallTime = new int[SQUAD_SIZE];
	    
	    objectNext = new byte[OBJECT_CAPACITY];
	    objectPrev = new byte[OBJECT_CAPACITY];
	    objectX = new int[OBJECT_CAPACITY];
	    objectY = new int[OBJECT_CAPACITY];
	    objectType = new byte[OBJECT_CAPACITY];
	    objectHealth = new byte[OBJECT_CAPACITY];
	    
	    markerSoldier = new byte[MARKER_CAPACITY];
	    markerRow = new byte[MARKER_CAPACITY];
	    markerCol = new byte[MARKER_CAPACITY];
        
        // Keys are accepted from the start; only the end of a mission turns this off.
        inputEnabled = true;
        random = new Random();
        
        bestTimes = new int[MISSION_COUNT+1];
    }

    /**
     * Resets the entity pool and squad, then reads mission resource "m" + missionIndex in this
     * order: enemy points, the squad start and other points, tile kinds, and the packed tile map.
     * It then gives every object footprint private tile indices, links the objects, and paints the
     * visible part of the map buffer. Read errors are only logged, leaving whatever was read
     * before.
     */
    private void startMission() 
    {
        entityHead = -1;
        entityFree = 0;
        
        // Free list 0 -> 1 -> ... -> 39 -> -1; the active list starts empty.
        for (int i = LIST_CAPACITY-2; i >= 0; i--) {
            entityNext[i] = (byte) (i+1);
        }
        
        entityNext[LIST_CAPACITY-1] = -1;
        cameraX = 0;

        // Squad stats restart each mission from the class tables; positions come later from the
        // kind 7 entry.
        for (int i = 0; i < SQUAD_SIZE; i++) 
        {
        	if (squadClass[i] != 4 && squadClass[i] != CLASS_ENGINEER)
        	{
        		// Charges come from SPECIAL_CHARGES. Classes 3 and 4 have none, and for engineers 0 also
        		// means not hidden.
        		squadAmmo[i] = SPECIAL_CHARGES[WEAPON_INDEX[squadClass[i]]];
        	}
        	else
        	{
        		squadAmmo[i] = 0;
        	}
        	soldierHealth[i] = CLASS_ARMOR[squadClass[i]];
        	soldierNextFire[i] = 0;
            soldierDir[i] = MOVE_N;
            soldierMoved[i] = false;
            suppressUntil[i] = 0;
            squadHolding[i] = false;
            // The caller resets tick to 0 afterwards, so status bars show for the first 60 ticks.
            squadCallTime[i] = ORDER_DELAY;
        }
        
        Vector pointKinds = new Vector();
        Vector pointXs = new Vector();
        Vector pointYs = new Vector();
        Vector newTiles = new Vector();
        Vector newClass = new Vector();
        Vector newOwner = new Vector();        
        try 
        {
	    	// Each entry byte holds the kind in its high nibble and the column in its low nibble,
	    	// and a row byte follows it. Entries of kind 0 or 1 come first and are enemies; the
	    	// first entry of a higher kind starts the point section.
	    	InputStream stream = this.getClass().getResourceAsStream("m"+missionIndex);
	        DataInputStream input = new DataInputStream(stream);
	        int entry = input.read();
	        while (true)
	        {
	        	int entryKind = entry >>> 4 & 0xf;
		        int column = entry & 0xf;
	        	// The point section has begun: place the enemies collected so far and read the
	        	// rest of the file in this branch, which leaves the outer loop for good.
	        	if (entryKind > 1)
	        	{
			        // Enemies read so far follow the three squad members
			        
			        byte enemy = SQUAD_SIZE;
			        // Enemies are placed starting from the last one read, so the last entry gets
			        // index 3. Positions are tiles, shifted to pixels.
			        for (int counter = pointXs.size()-1; counter >= 0; counter--) {
			        	soldierX[enemy] = ((Integer)pointXs.elementAt(counter)).intValue() << 4;
			        	soldierY[enemy] = ((Integer)pointYs.elementAt(counter)).intValue() << 4;
			        	soldierNextFire[enemy] = 0;
		                int threat;
			        	// Enemy health is random in 0..threat, where threat is missionIndex/3, or
			        	// 2 in the last mission. Example: mission 7 gives threat 2, so health 0, 1
			        	// or 2.
			        	if (missionIndex == MISSION_COUNT)
		                    threat = 2;
		                else
		                    threat = missionIndex/3;
		                if (threat == 0)
			            	soldierHealth[enemy] = 0;
			            else
			            	soldierHealth[enemy] = (byte) (Math.abs(random.nextInt())%(threat+1));
			            // Enemies start facing down (7).
			            soldierDir[enemy] = 7;
			            enemy++;
			        }
			        
			        // Links soldiers 0 -> 1 -> ... -> last enemy -> -1; with no enemies squadEnd
			        // is -1 and the list ends after index 2.
			        squadNext[enemy-1] = -1;
			       	for (int i = enemy-2; i >= 0; i--)
			            squadNext[i] = (byte) (i+1);
			       	if (enemy > SQUAD_SIZE)
			       		squadEnd = SQUAD_SIZE;
			       	else
				        squadEnd = -1;	
			        pointXs = new Vector();
			        pointYs = new Vector();
			        // Points continue until the end byte 240. Kind 7 is the squad start, and every
			        // other kind is stored with its tile position for object creation.
			        while (entry != 240) 
			        {
				        int row = input.read();
			        	if (entryKind == 7)
			        	{
			        		// Centres the camera on the start column, clamped to the map. Example:
			        		// column 10 on a 132 px screen gives 168 - 66 = 102, clamped to 176 -
			        		// 132 = 44.
			        		cameraX = (column<<4) + HALF_TILE - screenWidth/2;
			        		if (cameraX < 0)
			        			cameraX = 0;
			        		else if (cameraX+screenWidth > MAP_PIXEL_WIDTH)
			        			cameraX = MAP_PIXEL_WIDTH-screenWidth;
					        
					        selectedSoldier = 0;
							squadHead = 0;
							takeCover = false;
							// Leader on the start tile; the other two one row below, one column
							// left and one right.
							soldierX[0] = column<<4;
							soldierY[0] = row<<4;
					        soldierX[1] = (column-1)<<4;
							soldierY[1] = (row+1)<<4;
			        		soldierX[2] = (column+1)<<4;
			        		soldierY[2] = soldierY[1];
			        	}
			        	else 
			        	{
			        		pointKinds.addElement(new Integer(entryKind));
							pointXs.addElement(new Integer(column));
							pointYs.addElement(new Integer(row));
			        	}           
			            entry = input.read();
			            entryKind = entry >>> 4 & 0xf;
			        	column = entry & 0xf;
		        	}
		            
		            // Read Tile Kinds
		            
		            int code = input.read();
		            // Each tile kind byte holds the kind in its high 6 bits and a walk code in the
		            // low 2 bits. Kind 63 ends the list and starts the packed map. Kinds are
		            // stored as kind - 1.
		            while (true)
		            {
		            	int kind = code >>> 2 & 0x3f;
		            	int walk = code & 3;
		            	if (kind == 63)
		            	{
				            // Read run-length packed tile map, four 6-bit codes per 3 bytes
		
					       	int scratchBits = -1;
					        int scratchValue = 0;
					        int repeatPending = 0;
				        	int currentCode = -1;
				            int maxTiles = 0;
				            while (true) 
				            {
				                // Loads 3 bytes, high byte first, as a 24-bit value; scratchBits
				                // 3..0 then takes the four 6-bit codes from the top down.
				                if (scratchBits < 0) 
				                {
				                    scratchValue = 0;
				                    for (int i = 2; i >= 0; i--)
				                    {
				                        scratchValue += input.read() << i*8;
				                    }
				                    scratchBits = 3;
				                }
				                // A fresh tile code; 63 here ends the map.
				                if (currentCode == -1) 
				                {
				                    currentCode = scratchValue >>> scratchBits*6 & 0x3f;
				                    if (currentCode == 63) 
				                    {
				                        input.close();
				                        stream.close();
				                        break;
				                    }
				                }
				                else 
				                {
				                	int nextCode = scratchValue >>> scratchBits*6 & 0x3f;
						            // Without a pending repeat, code 63 means the next code is a
						            // count. Any other code emits the current tile once and
						            // becomes the new current tile.
						            if (repeatPending == 0) 
						            {
						                if (nextCode == 63)
						                	repeatPending = 1;
						            	else
						            	{
							                // Tiles fill row by row, 11 to a row, stored minus 1
							                // as indices into the tile kind list.
							                mapTiles[maxTiles/MAP_COLUMNS][maxTiles%MAP_COLUMNS] = (byte) (currentCode-1);
							                maxTiles++;
							                currentCode = nextCode;
						            	}
						            }
						            else
						            {
						            	// After a repeat marker the code is a count: 0 emits the
						            	// current tile once and ends the map, and n emits it n
						            	// times, after which the next code starts fresh. Example:
						            	// codes 5, 63, 3, 7, 63, 0 store tile 4 three times, then
						            	// tile 6 once, and stop.
						            	if (nextCode == 0) 
						                {
						                    mapTiles[maxTiles/MAP_COLUMNS][maxTiles%MAP_COLUMNS] = (byte) (currentCode-1);
						                    maxTiles++;
						                    input.close();
					                        stream.close();
						                    break;
						                }
								        for (int i = nextCode; i > 0; i--) 
								        {
							                mapTiles[maxTiles/MAP_COLUMNS][maxTiles%MAP_COLUMNS] = (byte) (currentCode-1);
							                maxTiles++;
								        }
								        repeatPending = 0;
					                    currentCode = -1;
						            }
				                }
				                scratchBits--;
				            }
		                	break;
		            	}
		                newTiles.addElement(new Integer(kind-1));
				        // Walk codes 0..3 become tile classes 4, 0, 2 and 3.
				        switch (walk) 
				        {
				            case 0: 
				            	newClass.addElement(new Integer(4)); 
				            	break;
				            case 1:
					            newClass.addElement(new Integer(0));
				            	break;
				            case 2: 
				            	newClass.addElement(new Integer(2)); 
				            	break;
				            case 3:
					            newClass.addElement(new Integer(3));
				                break;
				        }
				        // Shared tiles trigger no object.
				        newOwner.addElement(new Integer(-1));
		                code = input.read();
		            } 
		            break;
	        	}
	        	int row = input.read();
				pointXs.addElement(new Integer(column));
				pointYs.addElement(new Integer(row));
				entry = input.read();
	        }
        }
        catch (Exception e) 
        {
        	System.out.println("Exception: "+e.toString());
        }
        
        // Create Objects and their private tiles
        
        byte objectCount = 0;
        byte newSize = (byte) newTiles.size();
        structureHead = -1;
        byte tileCache[] = new byte[16];
        byte cacheIndex[] = new byte[16];
        // Objects are built from the points in reverse reading order. Each footprint tile gets a
        // private tile index with its own class and owner, so changing it never affects the same
        // kind elsewhere on the map.
        for (int counter = pointKinds.size()-1; counter >= 0; counter--)
        {
        	int kind = ((Integer)pointKinds.elementAt(counter)).intValue();
        	if (structureHead < 0 && kind <= 6)
        		structureHead = objectCount;
        	int spriteType;
        	int coveredClass;
        	// Each object kind maps to a sprite type and to the class its covered tiles take. Kind 12
        	// only gives its tiles class 5 and creates no object.
        	switch (kind) 
	       	{
			    case 2:
		        	spriteType = 4;
			        coveredClass = 1;
			        break;
			    case 3:
			        spriteType = 0;
			        coveredClass = 0;
			        break;
			    case 4:
			        spriteType = 1;
			        coveredClass = 0;
			        break;
			    case 5:
			        spriteType = 3;
			        coveredClass = 0;
			        break;
			    case 6:
			        spriteType = 2;
			        coveredClass = 0;
			        break;
			    case 8:
			        spriteType = 8;
			        coveredClass = 4;
			        break;
			    case 9:
			        spriteType = 6;
			        coveredClass = 4;
			        break;
			    case 10:
			        spriteType = 5;
			        coveredClass = 4;
			        break;
			    case 11:
			        spriteType = 7;
			        coveredClass = 4;
			        break;
			    case 12:
			        spriteType = 9;
			        coveredClass = 5;
			        break;
	       		default: 
	       			spriteType = -1;
	       			coveredClass = -1;
	       			break;
	       	}
	       	if (spriteType >= 0)
	       	{
			    int structureX = ((Integer) pointXs.elementAt(counter)).intValue();
		        int structureY = ((Integer) pointYs.elementAt(counter)).intValue();
			    byte index = 0;
		        // Walks the footprint from the point's tile: SPRITE_WIDTHS/16 columns by
		        // SPRITE_HEIGHTS/16 rows.
		        for (int i=(SPRITE_WIDTHS[spriteType]>>4)-1; i >= 0; i--) 
		        {
			        for (int j=(SPRITE_HEIGHTS[spriteType]>>4)-1; j >= 0; j--) 
			        {
			        	byte k;
		            	// Within one object, tiles with the same base index share one new index.
		            	// The cache holds 16 entries, enough for the largest footprint, 64x64.
		            	for (k = 0; k < index; k++) 
		            	{
		                	if (tileCache[k] == mapTiles[structureY+j][structureX+i]) 
		                	{
		                   		mapTiles[structureY+j][structureX+i] = cacheIndex[k];
		                   		break;
		                	}
		            	}
		            	if (k == index) 
		            	{
		                	tileCache[index] = mapTiles[structureY+j][structureX+i];
		                	cacheIndex[index] = newSize;
		                	index++;
		                	// The new index copies the kind of the base tile.
		                	newTiles.addElement(newTiles.elementAt(mapTiles[structureY+j][structureX+i]));
		            		newClass.addElement(new Integer(coveredClass));
		            		if (coveredClass == 5)
		            			newOwner.addElement(new Integer(-1));
		            		else
		                		newOwner.addElement(new Integer(objectCount));
		                	mapTiles[structureY+j][structureX+i] = newSize;
                        	newSize++;
		            	}
			        }
		        }
			    // Sprite type 9 (kind 12) only reclassifies its tiles and makes no object.
			    if (spriteType != 9) {
			        objectX[objectCount] = structureX << 4;
			        objectY[objectCount] = structureY << 4;
			        objectType[objectCount] = (byte) spriteType;
			        // Two hits; see objectHealth.
			        objectHealth[objectCount] = 2;
			        objectCount++;
			    }
	       	}
        }
        tileKinds = new byte[newSize];
        tileClass = new byte[newSize];
        tileOwner = new byte[newSize];
        for (int i = 0; i < newSize; i++) 
        {
            tileKinds[i] = (byte) ((Integer)newTiles.elementAt(i)).intValue();
            tileClass[i] = (byte) ((Integer)newClass.elementAt(i)).intValue();
            tileOwner[i] = (byte) ((Integer)newOwner.elementAt(i)).intValue();
        }
        // Objects are linked both ways in creation order.
        if (objectCount > 0) 
        {
	        objectHead = 0;
	        objectNext[objectCount-1] = -1;
	        objectPrev[0] = -1;
	        if (objectCount > 1) 
	        {
		        for (int i = objectCount-2; i >= 0; i--) 
		        {
		            objectNext[i] = (byte) (i+1);
		            objectPrev[i+1] = (byte) i;
		        }   
	        }
        }
        else
        {
        	objectHead = -1;
        }
        
        // Init Pathing
        
        pathY[1] = pathY[0] = -1;
        pathX[1] = pathX[0] = -1;

        // Calculate Camera Position
        
        int bottom = Math.min(soldierY[selectedSoldier] + TILE_SIZE + HORIZON_Y, MAP_PIXEL_HEIGHT);
        // The camera starts with the leader's bottom HORIZON_Y above the screen bottom, or at the
        // map bottom. Example: a leader at y 1968 gives bottom 1968 + 16 + 55 = 2039.
        cameraY = bottom - screenHeight;
        
        // Init Map Graphics
        
        // Buffer height is already a multiple of TILE_SIZE, as ensured in 
        // constructor. The bottom is rounded up to a whole tile row.
        
        bottom = (bottom+TILE_SIZE-1)>>4<<4;
        // Buffer row 0 maps to world y bottom - bufferHeight, and the split sits at the buffer's
        // end, so only the upper copy in paint shows anything yet.
        bufferOffsetY = bottom-bufferHeight;
        bufferScrollRow = bufferHeight;
        
        int tileRow = bottom>>4;
        // Fills the buffer from its bottom row up: buffer row i holds world row bottom/16 - rows +
        // i.
        for (int i=(bufferHeight>>4)-1; i >= 0; i--) 
        {
            tileRow--;
            for (int j=MAP_COLUMNS-1; j >= 0; j--)
            {
                mapGraphics.setClip(j<<4,i<<4,TILE_SIZE,TILE_SIZE);
                byte kind = tileKinds[mapTiles[tileRow][j]];
                if (kind == TILE_ROAD)
                {
                    mapGraphics.drawImage(groundImage,j-TILE_DIRT<<4,i<<4,
                    	Graphics.TOP|Graphics.LEFT);
                }
                else if (kind == TILE_WATER)
                {
        			mapGraphics.setColor(0x000000);
	        		mapGraphics.fillRect(j<<4,i<<4,TILE_SIZE,TILE_SIZE);
                }
                // (j - kind) << 4 shifts the groundImage strip so that column kind lands under the
                // clip at column j.
                mapGraphics.drawImage(groundImage,j-kind<<4,
               		i<<4,Graphics.TOP|Graphics.LEFT);
            }
        }
    }    

    /**
     * Record 1 layout: byte 0 is unlockedMissions, byte 1 the sound flag, then four bytes per
     * mission 0..unlockedMissions, high byte first.
     */
    private final void loadSettings()
    {
		try 
		{
            RecordStore store = RecordStore.openRecordStore("cod", false);
            byte[] buffer = store.getRecord(1);
            store.closeRecordStore();
            unlockedMissions = buffer[0];
            soundOn = buffer[1] > 0;
            // Times are rebuilt high byte first; & 0xff keeps each byte unsigned.
            for (int i=0; i<=unlockedMissions; i++)
            {
            	bestTimes[i] = 0;
            	for (int j=0; j<4; j++) 
            	{
                	bestTimes[i] = (bestTimes[i]<<8)+(buffer[2+4*i+j]&0xff);
            	}
            }
        } 
        catch (RecordStoreNotFoundException e) 
        {
        	// A missing store is created with the current values. Other errors are ignored and
        	// leave the defaults.
        	this.saveSettings();
        }
        catch (Exception e) {}	  
    }	
   
    private final void saveSettings()
    {
		try 
		{
            // Size is 2 + 4 * (unlockedMissions + 1). Example: 2 missions unlocked gives 14 bytes.
            byte[] recData = new byte[4*unlockedMissions+6];
            recData[0] = unlockedMissions;
            recData[1] = (byte) ((soundOn) ? 1 : 0);
            for (int i=0; i<=unlockedMissions; i++)
            {
            	for (int j=0; j<4; j++) 
            	{
            		recData[2+4*i+j] = (byte) ((bestTimes[i]>>>(3-j)*8)&0xff);
                }
            }
            RecordStore store = RecordStore.openRecordStore("cod", true);
            // The first record added to a new store gets ID 1, which later saves overwrite.
            if (store.getNumRecords() == 0) 
            {
                store.addRecord(recData, 0, recData.length);
            }
            else
            {
                store.setRecord(1, recData, 0, recData.length);
            }
            store.closeRecordStore();
        } 
        catch (Exception e) {} 
    }	
    
	/**
	 * During play it draws, in order: the map buffer, objects and craters, fires and bullets,
	 * soldiers with cover repainted over them, cover markers, type 4 objects on top, timed
	 * effects, squad status bars, then the HUD and message. Other states draw black, the backdrop
	 * and that state's text. It is synchronized with onTimer because both read and change the
	 * entity lists.
	 */
	public final synchronized void paint(Graphics g) 
	{
		if (state == STATE_PLAYING) 
		{
	        // Draw Tiles
	        
	        g.drawImage(mapBuffer,-cameraX,bufferOffsetY-cameraY,
	        	Graphics.TOP|Graphics.LEFT);
		    // The second copy covers the part of the ring below bufferScrollRow, one buffer height
		    // higher in the world.
		    g.drawImage(mapBuffer,-cameraX,bufferOffsetY-cameraY
		    	-bufferHeight,Graphics.TOP|Graphics.LEFT);
		
	        // Draw Fixed Objects and Craters
	    
	        boolean noCover = true;
	        for (byte obj = objectHead; obj >= 0; obj = objectNext[obj]) 
	        {
	        	byte itemType = objectType[obj];
	            // A negative type is a destroyed structure, drawn from craterImage and skipped
	            // when off screen.
	            if (itemType < 0)
	            {
	            	byte spriteType = (byte) (-1-itemType);
	                int visibleTop = objectY[obj]-cameraY+CLIP_BASE[spriteType];
	                if (visibleTop < screenHeight && visibleTop+CLIP_HEIGHTS[spriteType] >= 0) 
	                {
	                    noCover = false;
	                    g.setClip(objectX[obj]-cameraX,visibleTop,
	                    	CLIP_WIDTHS[spriteType],CLIP_HEIGHTS[spriteType]);
	                    g.drawImage(craterImage,objectX[obj]-cameraX-CLIP_OFFSET_X[spriteType],
	                    	visibleTop-CLIP_OFFSET_Y[spriteType],
	                    	Graphics.TOP|Graphics.LEFT);
	                    // Each visible crater spawns a smoke puff in about 1 frame of 40, at a
	                    // random point inside it in world coordinates.
	                    if (Math.abs(random.nextInt())%40 < 1) 
	                    {
	                        spawnDust(objectX[obj]+Math.abs(random.nextInt())
	                        	%CLIP_WIDTHS[spriteType],
	                        	visibleTop+cameraY+Math.abs(random.nextInt())
	                        	%CLIP_HEIGHTS[spriteType]);
	                    }
	                }
	        	}
	            else if (itemType != 4)
	            {
					// Type 4 objects are skipped here and drawn after the soldiers.
					g.setClip(objectX[obj]-cameraX,objectY[obj]-cameraY,
						SPRITE_WIDTHS[itemType],SPRITE_HEIGHTS[itemType]);
					// Type 8 flips between two frames 16 px apart as selectedType&1 alternates
					// each tick.
					if (itemType == 8)
						g.drawImage(specialImage,objectX[obj]-cameraX-
							((selectedType&1)<<4)-48,
							objectY[obj]-cameraY-48,
							Graphics.TOP|Graphics.LEFT);
					else
	                	g.drawImage(specialImage,objectX[obj]-cameraX
	                		-SPRITE_OFFSET_X[itemType],objectY[obj]
	                		-cameraY-SPRITE_OFFSET_Y[itemType],
	                		Graphics.TOP|Graphics.LEFT);
	            }
	        }
	        // With no crater visible, a puff may instead appear at a random spot on screen.
	        if (noCover && Math.abs(random.nextInt())%40 < 1)
	        {
	            spawnDust(Math.abs(random.nextInt())%screenWidth,
	            	cameraY+Math.abs(random.nextInt())%screenHeight);
	        }
	        
	        // Draw Fires and Bullets

	        for (byte ent = entityHead; ent >= 0; ent = entityNext[ent])
	        {
	        	switch (entityType[ent])
	        	{
	                // Fire uses the same two-frame flicker.
	                case FX_FIRE: 
	                    {
		                    int flameX = entityX[ent]-cameraX-HALF_TILE;
		                    int flameY = entityY[ent]-cameraY-HALF_TILE;
		                    g.setClip(flameX,flameY,TILE_SIZE,TILE_SIZE);
		                    g.drawImage(specialImage,flameX
		                    	-((selectedType&1)<<4)-48,flameY-32,
		                    	Graphics.TOP|Graphics.LEFT);
					    }
	                    break;
	                case TYPE_BULLET: 
	                    {
		                    int projX = entityX[ent]-cameraX;
		                    int projY = entityY[ent]-cameraY;
		                    byte index = entitySubtype[ent];
		                    g.setClip(projX-HIT_OFFSET_X[index],
		                    	projY-HIT_OFFSET_Y[index],HIT_WIDTH[index],
		                    	HIT_HEIGHT[index]);
		                    g.drawImage(specialImage,projX-SPRITE_ORIGIN_X[index],
		                    	projY-SPRITE_ORIGIN_Y[index],
		                    	Graphics.TOP|Graphics.LEFT);
		                    // Cover tiles are repainted over the bullet; -1 records no marker.
		                    drawCoverTiles(g,
		                    	entityX[ent]-HIT_OFFSET_X[index],
		                    	entityY[ent]-HIT_OFFSET_Y[index],
		                    	HIT_WIDTH[index],HIT_HEIGHT[index],(byte) -1);
					    }
	                    break;
	            }
	        }            
            
        	// Draw Soldiers and Collect Markers
	        
	        markerCount = 0;
	        byte soldier = squadHead;
	        Image soldierImage = playerImage;
	        // Squad members use playerImage until the walk reaches squadEnd; from there enemies
	        // use axisImage.
	        if (soldier == squadEnd)
	            soldierImage = axisImage;
	        while (soldier >= 0) 
	        {
	        	int soldierTop = soldierY[soldier];
	            // Only soldiers whose 16 px square meets the screen vertically are drawn.
	            if (soldierTop <= cameraY+screenHeight 
	              && soldierTop + TILE_SIZE >= cameraY) 
	            {
                    int soldierLeft = soldierX[soldier];
	                g.setClip(soldierLeft-cameraX,soldierTop-cameraY,TILE_SIZE,TILE_SIZE);
	                if (soldierHealth[soldier] < 0)
	                {
	                    byte decay = (byte) -soldierHealth[soldier];
	                    // Bodies blink, drawn only on odd decay counts. The frame row is
	                    // (decay/2)&7 with row 4 skipped: decay 1 uses row 0, and decay 9 uses row
	                    // 5.
	                    if ((decay&1) == 1) 
	                    {
	                    	byte frameRow = (byte) (decay>>1&7);
	                        if (frameRow > 3)
	                            frameRow++;
	                        g.drawImage(soldierImage,soldierLeft-cameraX-TILE_SIZE,
	                        	soldierTop-cameraY-(frameRow<<4),
	                        	Graphics.TOP|Graphics.LEFT);
	                    }
	                }
	                else
	                {
	                    // A moving soldier takes column selectedType/2 (0..2, changing every
	                    // second tick) and a standing one column 1. The row is the facing.
	                    g.drawImage(soldierImage,soldierLeft-cameraX-(soldierMoved[soldier]?
	                    	selectedType>>1<<4:TILE_SIZE),
	                    	soldierTop-cameraY-(soldierDir[soldier]<<4),
	                    	Graphics.TOP|Graphics.LEFT);
	                }
	                // Repaints class 2 tiles over the soldier and records cover markers for it.
	                drawCoverTiles(g,soldierLeft,
	                	soldierTop,TILE_SIZE-1,TILE_SIZE-1,soldier);
		            // Wading: the soldier's centre is on a class 3 tile.
		            if (tileClass[mapTiles[soldierTop+HALF_TILE>>4][soldierLeft+HALF_TILE>>4]] == 3) 
		            {
		            	// Wading: redraw the ground over the lower body
		            	g.setClip(soldierLeft-cameraX,soldierTop-cameraY+10,TILE_SIZE,6);
		                g.drawImage(mapBuffer,-cameraX,bufferOffsetY-cameraY,
		                	Graphics.TOP|Graphics.LEFT);
				        g.drawImage(mapBuffer,-cameraX,bufferOffsetY-cameraY
				        	-bufferHeight,Graphics.TOP|Graphics.LEFT);
		            }
				}
				soldier = squadNext[soldier];
				if (soldier == squadEnd)
					soldierImage = axisImage;
	        }
		
	        // Draw Markers
	
	        for (byte index=0; index < markerCount; index++) 
	        {
	            // The marker is clipped to the cover tile, so only the part of the 6x6 dot at the
	            // soldier's centre that falls on that tile shows.
	            g.setClip((markerCol[index]<<4)-cameraX,
	            	(markerRow[index]<<4)-cameraY,TILE_SIZE,TILE_SIZE);
	            byte itemType = markerSoldier[index];
	            // Green for squad members, red for enemies.
	            if (itemType < SQUAD_SIZE)
	                g.setColor(0x00FF00);
	            else
	                g.setColor(0xFF0000);
	            g.fillRect(soldierX[itemType]-cameraX+5,
	            	soldierY[itemType]-cameraY+5,6,6);
	        }
	        
			// Type 4 objects are drawn above soldiers and markers.
			for (byte obj = structureHead; obj >= 0; obj=objectNext[obj]) 
			{
				byte spriteType=objectType[obj];
	            if (spriteType == 4) 
	            {
		            g.setClip(objectX[obj]-cameraX,objectY[obj]-cameraY
		            	,SPRITE_WIDTHS[spriteType],SPRITE_HEIGHTS[spriteType]);
		            g.drawImage(specialImage,objectX[obj]-cameraX
		            	-SPRITE_OFFSET_X[spriteType],objectY[obj]-cameraY
		            	-SPRITE_OFFSET_Y[spriteType],Graphics.TOP|Graphics.LEFT);
	            }
			}
	
	        // Draw Timed Entities
	
	        for (byte ent = entityHead; ent >= 0; ent = entityNext[ent])
	        {
	            switch (entityType[ent]) 
	            {
	                case FX_SPARK: 
	                    {
		                    int sparkX = entityX[ent]-cameraX-3;
		                    int sparkY = entityY[ent]-cameraY-5;
		                    g.setClip(sparkX,sparkY,7,10);
		                    g.drawImage(specialImage,sparkX-1-64,sparkY,Graphics.TOP|Graphics.LEFT);
		                }
	                    break;
	                case FX_SMALL_BLAST: 
	                    {
		                    int shotX = entityX[ent]-cameraX-2;
		                    int shotY = entityY[ent]-cameraY-2;
		                    g.setClip(shotX,shotY,5,5);
		                    g.drawImage(specialImage,shotX-BLAST_SPRITE_X,shotY
		                    	-BLAST_HALF,Graphics.TOP|Graphics.LEFT);
		                }
	                    break;
	                case FX_EXPLOSION: 
	                    {
		                    // The explosion frame is the entity timer, 32 px per frame in
		                    // explosionImage.
		                    int blastX = entityX[ent]-cameraX-TILE_SIZE;
		                    int blastY = entityY[ent]-cameraY-TILE_SIZE;
		                    g.setClip(blastX,blastY,TILE_SIZE*2,TILE_SIZE*2);
		                    g.drawImage(explosionImage,blastX-
		                    	(entityTimer[ent]<<5),blastY,
		                    	Graphics.TOP|Graphics.LEFT);
					    }
	                    break;
	                case FX_SMOKE_PUFF: 
	                    {
		                    int puffX = entityX[ent]-cameraX-TILE_SIZE;
		                    int puffY = entityY[ent]-cameraY-TILE_SIZE;
		                    g.setClip(puffX,puffY,TILE_SIZE*2,TILE_SIZE*2);
		                    // Smoke frame is |timer/2 - 3|: timer 0 shows frame 3, timer 6 frame
		                    // 0, and timer 14 frame 4.
		                    int index = (entityTimer[ent]>>1)-3;
		                    if (index < 0) 
		                        index = -index;
		                    g.drawImage(smokeImage,puffX-(index<<5),
		                    	puffY,Graphics.TOP|Graphics.LEFT);
					    }
	                    break;
	            }
	        }
	        
	        // Draw Soldier Status
	        
	        for (byte index=squadHead; index != squadEnd; 
	        	index = squadNext[index]) 
	        {
	            // Shown while squadCallTime is ahead of tick and the member is alive: a black box,
	            // a red bar 4 px per health point, the class symbol, and a marker that differs for
	            // the selected soldier.
	            if (squadCallTime[index] > tick && soldierHealth[index] >= 0) 
	            {
		            int speechX = soldierX[index]-cameraX;
		            int speechY = soldierY[index]-cameraY;
		            g.setClip(speechX-3,speechY+TILE_SIZE,21,7);
		            g.setColor(0x000000);
		            g.fillRect(speechX-3,speechY+TILE_SIZE,21,7);
		            g.setColor(0xFF0000);
		            g.fillRect(speechX+5,speechY+18,
		            	soldierHealth[index]*4,3);
	                g.setClip(speechX-2,speechY+17,5,5);
	                g.drawImage(symbolsImage,speechX-2-squadClass[index]*5,speechY
	                	+17,Graphics.TOP|Graphics.LEFT);
	                g.setClip(speechX+4,speechY+17,13,5);
	                if (index == selectedSoldier)
	                    g.drawImage(symbolsImage,speechX-35,speechY+17,
	                    	Graphics.TOP|Graphics.LEFT);
	                else
	                    g.drawImage(symbolsImage,speechX-22,speechY+17,
	                    	Graphics.TOP|Graphics.LEFT);
	            }
	        }
            
	        g.setClip(0, 0, screenWidth, screenHeight);
            
            g.drawImage(hudImage, 1, screenHeight-14-1, Graphics.TOP | Graphics.LEFT);
            // Extra icon beside the HUD while the selected soldier ignores damage.
            if (suppressUntil[selectedSoldier] > tick) {
                g.setClip(67, screenHeight-14-1, 12, 14);
                g.drawImage(symbolsImage, -15, screenHeight-17, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, screenWidth, screenHeight);
            }
            // Message after a Take Cover or Follow Me toggle; the early returns end the frame.
            if (messageUntil > tick) {
                g.setColor(0xFFFFFF);
                g.setFont(font);
                if (takeCover) {
                    g.drawString("Take Cover", screenWidth-2, screenHeight-fontHeight, Graphics.TOP | Graphics.RIGHT);
                    return;
                }
                g.drawString("Follow Me", screenWidth-2, screenHeight-fontHeight, Graphics.TOP | Graphics.RIGHT);
            }
            return;
        }
    	g.setColor(0x000000);
        g.fillRect(0,0,screenWidth,screenHeight);
		g.drawImage(backdropImage,centerX,centerY, Graphics.VCENTER | Graphics.HCENTER);
		g.setColor(0xffffff);
		g.setFont(smallFont);
    	// Help pages take their title from the topic list and their lines from setMessage.
    	if (state >= 100)
    	{
			g.drawString(Texts.helpTopics[state-100],centerX,4,Graphics.TOP | Graphics.HCENTER);
		    drawSoftKeys(g,null,"BACK");
		    g.setFont(font);
		    drawListScroll(g);
    	}
    	else
    	{
    		switch (state)
    		{
    			case STATE_LOGO:
    				{
    					// The third intro phase adds the title over the backdrop.
    					if (selectedType == 2)
    					{
        					g.drawImage(titleImage,centerX,centerY,Graphics.VCENTER | Graphics.HCENTER);
    					}
    				}
    				break;
    			case STATE_MAIN_MENU:
    				{
    					g.drawImage(titleImage,centerX,4,Graphics.TOP | Graphics.HCENTER);
    					g.drawImage(menuImage,centerX,menuTop,Graphics.TOP | Graphics.HCENTER);
    					// Cursor row: menuTop plus one line height per line below the first
    					// visible one. The two 16 px sprites beside it animate with selectedType
    					// 0..2.
    					int index = menuTop+menuLineHeight*(menuSelection-firstMenuItem);
    	        		g.setClip(4,index,16,16);
    	        		g.drawImage(playerImage,4-(selectedType<<4),index-80,
    	        			Graphics.TOP|Graphics.LEFT);
    	        		g.setClip(screenWidth-4-16,index,16,16);
    	        		g.drawImage(playerImage,screenWidth-4-16-(selectedType<<4),
    	        			index-48,Graphics.TOP|Graphics.LEFT);
    				}
    				break;
    			case STATE_HELP:
    				{
	        			g.drawString("Help",centerX,4,Graphics.TOP | Graphics.HCENTER);	        		
					    drawSoftKeys(g,"SELECT","BACK");
					    drawMenuScroll(g);
    				}
    				break;
    			case STATE_OPTIONS:
    			case STATE_PAUSE_OPTIONS:
    				{
	        			g.drawString("Options",centerX,4,Graphics.TOP | Graphics.HCENTER);
					    drawSoftKeys(g,"SELECT","BACK");
					    drawMenuScroll(g);
    				}
    				break;
    			case STATE_BRIEFING:
    				{
    					g.drawImage(titleImage,centerX,4,Graphics.TOP | Graphics.HCENTER);
					    drawSoftKeys(g,"SELECT","BACK");
					    drawMenuScroll(g);
    				}
    				break;
    			case STATE_MISSION_INFO:
    			case STATE_MISSION_END:
    				{
    					g.drawString(Texts.missionNames[missionIndex],centerX,4,
    						Graphics.TOP | Graphics.HCENTER);
					    drawSoftKeys(g,"CONTINUE",(state != STATE_MISSION_INFO)?"MENU":"BACK");
					    g.setFont(font);
					    drawListScroll(g);
    				}
    				break;
    			case STATE_ORDERS:
    				{
    					// Three squad slot icons 16 px apart; an empty slot (-1) shows the icon at
    					// x - 60.
    					int x = centerX-22;
    					int y = smallFontHeight+6;
    					for (int slot = 0; slot < SQUAD_SIZE; slot++)
    					{
    						g.setClip(x,y,12,12);
    						if (squadClass[slot] >= 0)
        						g.drawImage(symbolsImage,
        								x-12*squadClass[slot],y-5,
        								Graphics.TOP|Graphics.LEFT);
    						else
    							g.drawImage(symbolsImage,
    								x-60,y-5,
    								Graphics.TOP|Graphics.LEFT);
    						x += 16;
    					}
    					x = centerX-24;
    					y += 22;
    					g.setClip(x,y,48,72);
    					// Large portrait of the class under the cursor, 48 px per class in
    					// selectImage.
    					g.drawImage(selectImage,
    							x-48*selectedType,y,
    							Graphics.TOP|Graphics.LEFT);
    					g.setClip(x-15,y+32,5,9);
    					g.drawImage(arrowsImage,x-15,
    							y+28,Graphics.TOP|Graphics.LEFT);
    					g.setClip(x+58,y+32,5,9);
    					g.drawImage(arrowsImage,x+54,
    							y+28,Graphics.TOP|Graphics.LEFT);
    					g.setClip(0,0,screenWidth,screenHeight);
						g.drawString("Select Squad",centerX,4,Graphics.TOP | Graphics.HCENTER);	        		
						// Left label: SELECT when the class is not in the squad and a slot is
						// free, DESELECT when it is in the squad, nothing otherwise. CONTINUE
						// appears once all three slots are filled.
						if (squadClass[0] != selectedType && squadClass[1] != selectedType
        						 && squadClass[2] != selectedType)
						{
							if (squadClass[0] < 0 || squadClass[1] < 0 || squadClass[2] < 0)
							    g.drawString("SELECT",4,screenHeight-1-smallFontHeight,Graphics.TOP | Graphics.LEFT);
						}
						else
						{
						    g.drawString("DESELECT",4,screenHeight-1-smallFontHeight,Graphics.TOP | Graphics.LEFT);
						}
    					if (squadClass[0] >= 0 && squadClass[1] >= 0 && squadClass[2] >= 0)
						    g.drawString("CONTINUE",screenWidth-4,screenHeight-1-smallFontHeight,Graphics.TOP | Graphics.RIGHT);
						g.setFont(font);
						x = centerX;
						y += 80;
        				g.drawString(Texts.classNames[selectedType],x,y, Graphics.TOP | Graphics.HCENTER);
        				// CLASS_ARMOR starts at 1, so - 1 indexes the armor names.
        				g.drawString("Armor: "+Texts.armorNames[CLASS_ARMOR[selectedType]-1], x,
        						y+fontHeight+4, Graphics.TOP | Graphics.HCENTER);
        				g.drawString("Special: "+Texts.specialNames[selectedType],x,
        						y+2*fontHeight+4, Graphics.TOP | Graphics.HCENTER);
    				}
    				break;
    			case STATE_SQUAD_CONFIRM:
    				{
    					g.drawString("Select Squad",centerX,4,Graphics.TOP | Graphics.HCENTER);
				        drawSoftKeys(g,"CONFIRM","CHANGE");
    					for (int index = 0; index < SQUAD_SIZE; index++)
    					{
    						// Portraits are staggered, each slot 42 px right of and 25 px higher
    						// than the one before.
    						g.setClip(centerX-66+42*index,centerY
    								-25*index-10,48,72);
    						g.drawImage(selectImage,centerX-66+42*index-48*squadClass[index],
    								centerY-25*index-10,Graphics.TOP|Graphics.LEFT);
    					}
    				}
    				break;
    			case STATE_MISSION_OVER:
    				{
    					g.drawString(Texts.missionNames[missionIndex],centerX,4,
    						Graphics.TOP | Graphics.HCENTER);
    					// After the last mission there is no next one to continue to.
    					if (missionIndex < MISSION_COUNT)
    					{
				        	drawSoftKeys(g,"CONTINUE","MENU");
    					}
    					else 
    					{
				        	drawSoftKeys(g,null,"MENU");
    					}
					    g.setFont(font);
					    drawListScroll(g);
    				}
    				break;
    			case STATE_LOSE:
    				{
					    drawSoftKeys(g,"RESTART","MENU");
						g.drawString("All units killed",centerX,centerY,Graphics.TOP | Graphics.HCENTER);
    				}
    				break;
    			case STATE_RESET_CONFIRM:
    				{
		        		g.drawString("Reset Game",centerX,4,Graphics.TOP | Graphics.HCENTER);
						g.drawString("Are you sure?",centerX,centerY,Graphics.TOP | Graphics.HCENTER);
					    drawSoftKeys(g,"CONFIRM","BACK");
    				}
    				break;
    			case STATE_CONTINUE:
    				{
						g.drawImage(titleImage,centerX,4,Graphics.TOP | Graphics.HCENTER);
					    drawSoftKeys(g,"CONTINUE",null);
					    g.setFont(font);
						drawListScroll(g);
    				}
    				break;
    		}
    	}
	}
    
    /**
     * Draws the visible lines centred and the animated cursor sprites beside the selection. When
     * the list is longer than the view it adds two arrows, whose image part depends on whether
     * lines lie above or below.
     */
    private void drawMenuScroll(Graphics g) {
        for (int i=0; i<visibleMenuItems; i++)
        {
        	g.drawString(menuItems[firstMenuItem+i-1],centerX,
        		menuTop+1+menuLineHeight*i,Graphics.TOP | Graphics.HCENTER);
        }
        int index = menuTop+menuLineHeight*(menuSelection-firstMenuItem);
		g.setClip(4,index,16,16);
		g.drawImage(playerImage,4-(selectedType<<4),index-80,
				Graphics.TOP|Graphics.LEFT);
		g.setClip(screenWidth-4-16,index,16,16);
		g.drawImage(playerImage,screenWidth-4-16-(selectedType<<4),
				index-48,Graphics.TOP|Graphics.LEFT);
		// firstMenuItem > 1 means lines above; first + visible <= count means lines below.
		if (firstMenuItem > 1 || firstMenuItem+visibleMenuItems <= menuItemCount) {
			g.setClip(centerX-3,screenHeight-4-9,7,4);
			g.drawImage(arrowsImage,centerX-4,screenHeight
					-4-((firstMenuItem != 1)?13:9),Graphics.TOP|Graphics.LEFT);
			g.setClip(centerX-3,screenHeight-4-4,7,4);
			g.drawImage(arrowsImage,centerX-4,screenHeight
					-4-((firstMenuItem+visibleMenuItems <= menuItemCount)?13:17),
					Graphics.TOP|Graphics.LEFT);
		}
    }
    
    /**
     * Text page variant: lines left aligned, with a scrollbar on the right when the text is longer
     * than the view.
     */
    private void drawListScroll(Graphics g) {
        // Draw list with scrollbar
        
        for (int i=0; i<visibleMenuItems; i++)
        {
        	g.drawString(menuItems[firstMenuItem+i-1],4,
        		menuTop+1+menuLineHeight*i,Graphics.TOP|Graphics.LEFT);
        }
        if (firstMenuItem > 1 || firstMenuItem+visibleMenuItems <= menuItemCount) {
        	int theight = visibleMenuItems*menuLineHeight;
        	g.drawRect(screenWidth-4-7,menuTop+5,6,theight-11);
        	if (visibleMenuItems >= menuItemCount)
        		g.fillRect(screenWidth-4-5,menuTop+7,3,theight-14);
        	else
        		g.fillRect(screenWidth-4-5,
        				menuTop+(firstMenuItem-1)*(theight-14)/menuItemCount
        				+7,3,visibleMenuItems*(theight-14)/menuItemCount);
        	g.setClip(screenWidth-4-7,menuTop,7,4);
        	g.drawImage(arrowsImage,screenWidth-4-8,
        		(firstMenuItem != 1)?menuTop-4:menuTop,Graphics.TOP|Graphics.LEFT);
        	g.setClip(screenWidth-4-7,menuTop+theight-4,7,4);
        	g.drawImage(arrowsImage,screenWidth-4-8,
        		menuTop+theight-((firstMenuItem+visibleMenuItems <= menuItemCount)?13:17),
        		Graphics.TOP|Graphics.LEFT);
        }
    }
    
    /**
     * Left and right soft key labels on the bottom line; a null label leaves that side empty.
     */
    private void drawSoftKeys(Graphics g,String s1,String s2)
    {
        if (s1 != null)
        	g.drawString(s1,4,screenHeight-1-smallFontHeight,Graphics.TOP|Graphics.LEFT);
        if (s2 != null)
	        g.drawString(s2,screenWidth-4,screenHeight-1-smallFontHeight,
	        	Graphics.TOP|Graphics.RIGHT);
    }

    ////////////////////
    // Program Actions
    ////////////////////
    
    private void scrollMenu(int k) {
		// Moves only the view window, for text pages, and stops once the last line is in view.
		if (k == UP && firstMenuItem > 1)
		{
	        firstMenuItem--;
		}
		else if (k == DOWN && firstMenuItem+visibleMenuItems <= menuItemCount)
		{
	        firstMenuItem++;
		}
    }
    
    /**
     * Moves the cursor one line and drags the window along when the cursor would leave it; nothing
     * happens at either end.
     */
    private void moveSelection(int k) {
        if (k == UP && menuSelection > 1) 
        {
            menuSelection--;
            if (menuSelection < firstMenuItem) 
            {
                firstMenuItem--;
            }
            repaint();
        } 
        else if (k == DOWN && menuSelection < menuItemCount) 
        {
            menuSelection++;
            if (menuSelection >= firstMenuItem+visibleMenuItems) 
            {
                firstMenuItem++;
            }
            repaint();
        }
    }
    
    /**
     * Renders the selected soldier's panel into hudImage, which paint copies each frame: class
     * icon, three health boxes filled while health > i, and for classes 0..2 the special icon and
     * charges left. Call it whenever the selected soldier, its health or its charges change.
     */
    private void drawHud() {
    	Graphics g = hudImage.getGraphics();
    	g.setColor(0x000000);
    	g.fillRect(0,0,66,14);
    	g.setClip(1,1,12,12);
    	g.drawImage(symbolsImage,1-12*squadClass[selectedSoldier],-4,Graphics.TOP|Graphics.LEFT);
    	g.setClip(0, 0, 66, 14);
        for (int i=0; i < 3; i++) {
            g.setColor(0xFFFFFF);
            g.drawRect(14+i*9,1,9,11);
            // Leave one pixel for border
            if (soldierHealth[selectedSoldier] > i) {
                g.setColor(0xFF0000);
                g.fillRect(15+i*9,2,8,10);
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(43,1,22,12);
        // Engineers and class 4 keep a blank panel; setHidden draws an engineer's hidden icon
        // there.
        if (squadClass[selectedSoldier] != 4 && squadClass[selectedSoldier] != CLASS_ENGINEER) {
        	g.setClip(43,2,10,10);
        	g.drawImage(specialImage,-21,2-10*WEAPON_INDEX[squadClass[selectedSoldier]],Graphics.TOP|Graphics.LEFT);
            g.setClip(0, 0, 66, 14);
            g.setColor(0x000000);
            g.setFont(font);
        	g.drawString(""+squadAmmo[selectedSoldier], 64, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }
    
    /**
     * Hides or shows an engineer by storing the tick when hiding ends in squadAmmo. The tick
     * clears it when tick reaches that value, and enemies skip engineers while it is ahead of
     * tick. Only the selected soldier's HUD panel is redrawn.
     */
    private void setHidden(byte soldier, boolean on) {
        if (on) {
            if (soldier == selectedSoldier) {
            	Graphics g = hudImage.getGraphics();
            	g.setClip(43,2,10,10);
            	g.drawImage(symbolsImage,-29,-4,
            			Graphics.TOP|Graphics.LEFT);
            }
            squadAmmo[soldier] = tick + COVER_TIME;
        } else {
            if (soldier == selectedSoldier) {
            	Graphics g = hudImage.getGraphics();
            	g.setClip(43,2,10,10);
            	g.setColor(0xFFFFFF);
            	g.fillRect(43,2,10,10);
            }
            squadAmmo[soldier] = 0;
        }
    }
    
    /**
     * Repaints every class 2 tile overlapping the rectangle, so anything drawn before it sits
     * behind. For a living soldier behind cover that is not water it records a marker, at most
     * MARKER_CAPACITY (30) per frame.
     */
    private void drawCoverTiles(Graphics g, int positionX, int positionY, int sizeX, int sizeY, byte soldier) {
        // Rows run from y/16 to (y + sizeY)/16. Example: a soldier at (40, 100) with size 15
        // covers rows 6..7 and columns 2..3.
        for (int rowIndex = positionY >> 4; rowIndex <= ((positionY + sizeY) >> 4); rowIndex++) {
            if (rowIndex >= 0 && rowIndex < MAP_ROWS) {
                for (int x = positionX >> 4; x <= ((positionX + sizeX) >> 4); x++) {
                    if (x >= 0 && x < MAP_COLUMNS && tileClass[mapTiles[rowIndex][x]] == 2) {
                        g.setClip((x << 4) - cameraX, (rowIndex << 4) - cameraY, TILE_SIZE, TILE_SIZE);
                        byte kind = tileKinds[mapTiles[rowIndex][x]];
                        g.drawImage(groundImage, (x - kind << 4) - cameraX, (rowIndex << 4) - cameraY,
                        	Graphics.TOP|Graphics.LEFT);
                        // Markers are recorded only for living soldiers, and never under water
                        // tiles.
                        if (soldier >= 0 && kind != TILE_WATER && soldierHealth[soldier] >= 0 && markerCount < MARKER_CAPACITY) {
                            markerSoldier[markerCount] = soldier;
                            markerRow[markerCount] = (byte) rowIndex;
                            markerCol[markerCount] = (byte) x;
                            markerCount++;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Outside play each key acts at once and the screen repaints; during play the key is only
     * stored for the tick.
     */
    protected void keyPressed(int keyIndex)
    {
    	// Keys are ignored for END_DELAY after a mission ends, until task 3 enables them again.
    	if (!inputEnabled)
    		return;
    	if (state == STATE_PLAYING)
    	{
        	// Kept until keyReleased or the tick clears it; repeated events just rewrite it.
        	pendingKey = keyIndex;
    	}
    	else
    	{
        	int gameAction = this.getGameAction(keyIndex);
			// On a help page, BACK returns to the help list with the page's topic selected, state
			// - 99. Example: state 102 selects topic 3. Other keys scroll the text.
			if (state >= 100)
			{
				if (keyIndex == BACK_KEY) {
					short helpItem = (short) (state-99);
					enterState(STATE_HELP);
					scheduleTask((short) 2, MENU_DELAY);
					setSelection(helpItem);
				} else {
					scrollMenu(gameAction);
				}
			}
			else
			{
		        switch (state) {
		            case STATE_LOGO:
		            	// Any key skips the intro; in earlier phases the menu backdrop is not
		            	// loaded yet.
		            	pendingTask.cancel();
                        if (selectedType < 2)
                            backdropImage = loadPng("backdrop");
                        goBack(true);
		            	break;
					case STATE_MAIN_MENU:
					{
					   	// Non-fire keys move the cursor, and FIRE or the raw fire key picks the
					   	// line.
					   	if (keyIndex != FIRE_KEY && gameAction != FIRE)
					   	{
					   		moveSelection(gameAction);
					   		break;
					   	}
				        switch (menuSelection) 
				        {
				            case 1: 
				                // With more than mission 0 open, the player picks from the list;
				                // otherwise play goes straight to mission 0's briefing. The cancel
				                // stops the cursor animation chain, which the briefing text does
				                // not use.
				                if (unlockedMissions > 0)
				            		enterState(STATE_BRIEFING);
				                else {
				                	pendingTask.cancel();
                                    backdropImage = loadPng("brief");
                                    missionIndex = 0;
				                	enterState(STATE_MISSION_INFO);
				                }
								break;
				            case 2:
				        		enterState(STATE_OPTIONS);
				            	break;
				            case 3:
				        		enterState(STATE_HELP);
				            	break;
				            // Exit goes through STATE_CONTINUE, where FIRE quits.
				            case 4:
				            	pendingTask.cancel();
				        		enterState(STATE_CONTINUE);
				                break;
				        }
				    }
					break;
		            case STATE_HELP:
		                // FIRE opens the selected topic as state 99 + n and stops the cursor
		                // animation.
		                if (keyIndex == FIRE_KEY) {                    
		                	pendingTask.cancel();
		                    enterState((short) (99+menuSelection));
		                } else if (keyIndex == BACK_KEY) {
		                    goBack(false);
		                    setSelection(STATE_HELP);
		                } else if (keyIndex == KEY_NUM1) {
		                    if (tick == 0)
		                        tick++;
		                } else if (keyIndex == KEY_NUM3) {
		                    if (tick == 2)
		                        tick++;
		                    else
		                        tick = 0;
		                } else if (keyIndex == KEY_NUM9) {
		                    if (tick == 1)
		                        tick++;
		                    else if (tick == 3) {
		                        unlockedMissions = MISSION_COUNT;
		                        saveSettings();
		                    } else {
		                        tick = 0;
		                    }
		                } else {
		                    moveSelection(gameAction);
		                }
		                break;
		            case STATE_OPTIONS: 
		            	if (keyIndex == FIRE_KEY) 
		                {
		                    switch (menuSelection) 
		                    {
		                        // Sound toggle: the label is patched in place and saved.
		                        case 1:
		                            soundOn = !soundOn;
		                            menuItems[0] = (soundOn) ? "Sound: ON"
		                                                     : "Sound: OFF";
		                            saveSettings();
		                            break;
		                        case 2:
		                        	// State is set directly because the confirm screen uses no
		                        	// menu lines.
		                        	pendingTask.cancel();
		                        	state = STATE_RESET_CONFIRM;
		                            break;
		                    }
		                } else if (keyIndex == BACK_KEY) {
		                    goBack(false);
		                    setSelection((short) 2);
						} else {
		                    moveSelection(gameAction);
		                }					
		                break;
		            case STATE_PAUSE_OPTIONS: 
		            	if (keyIndex == FIRE_KEY) 
		                {
		                    switch (menuSelection) 
		                    {
		                        case 1:
		                            soundOn = !soundOn;
		                            menuItems[0] = (soundOn) ? "Sound: ON"
		                                                     : "Sound: OFF";
		                            saveSettings();
		                            break;
		                        case 2:
		                        	// Restart goes to the confirm screen with the same squad; FIRE
		                        	// there rebuilds the mission.
		                        	pendingTask.cancel();
		                        	state = STATE_SQUAD_CONFIRM;
		                            break;
		                        case 3:
		                            goBack(false);
		                            break;
		                    }
		                } else if (keyIndex == BACK_KEY) {
		                	// Resume: stop the menu animation, reset the walk frame counter, and
		                	// restart the game tick that BACK stopped.
		                	pendingTask.cancel();
		                    selectedType = 0;
		                    scheduleTask((short) 0, TICK_SHORT);
		                    state = STATE_PLAYING;
						} else {
	                    	moveSelection(gameAction);
		                }					
		                break;
		            case STATE_BRIEFING: 
		            	if (keyIndex == FIRE_KEY) 
		                {
		                	pendingTask.cancel();
		                    missionIndex = (byte) (unlockedMissions-menuSelection+1);
		                    backdropImage = loadPng("brief");
		                    enterState(STATE_MISSION_INFO);
		                } else if (keyIndex == BACK_KEY) {
		                    goBack(false);
						} else {
		                    moveSelection(gameAction);
		                }					
		                break;
		            case STATE_MISSION_INFO:
		            case STATE_MISSION_END:
		            	if (keyIndex == FIRE_KEY) 
	                    {
							// Continue to the squad screen with an empty squad.
							backdropImage = loadPng("backdrop");
							squadClass[0] = squadClass[1] = squadClass[2] = -1;
							selectedType = 0;
							state = STATE_ORDERS;
						} else if (keyIndex == BACK_KEY)
	                    {
	                    	// From a briefing chosen in the list, BACK returns to the list. After
	                    	// a finished mission, or with only mission 0 open, it returns to the
	                    	// main menu.
	                    	if (state != STATE_MISSION_END && unlockedMissions != 0)
	                    	{
							    scheduleTask((short) 2, MENU_DELAY);
        						enterState(STATE_BRIEFING);
	                    	}
	                    	else
	                    	{
	                    		goBack(true);
	                    	}
		                } else {
		                	scrollMenu(gameAction);
		                }					
		                break;
					case STATE_ORDERS:
					{
						if (keyIndex == FIRE_KEY) 
	                    {
	                    	// FIRE toggles the class under the cursor. A member is removed and
	                    	// later slots shift left, so filled slots stay first; otherwise the
	                    	// class takes the first free slot and the cursor moves to the next
	                    	// class. Example: squad 0, 3, 1 with 3 deselected becomes 0, 1, -1.
	                    	int blankPos = -1;
	                    	int classPos = -1;
	                    	for (int a=0; a<SQUAD_SIZE; a++)
	                    	{
	                    		if (squadClass[a] < 0 && blankPos < 0)
	                    			blankPos = a;
	                    		if (squadClass[a] == selectedType)
	                    		{
	                    			classPos = a;
	                    			break;
	                    		}
	                    	}                 
	                    	if (classPos >= 0) 
	                    	{
								squadClass[classPos] = -1;
								while (classPos < 2) 
								{
									squadClass[classPos] = squadClass[classPos+1];
									squadClass[classPos + 1] = -1;
									classPos++;
								}
							}
	                        else if (blankPos >= 0) 
	                        {
	                        	squadClass[blankPos] = selectedType;
	                        	selectedType = (byte) ((selectedType+1)%5);
	                        }
                    	}
						else if (keyIndex == BACK_KEY && squadClass[0] >= 0 && squadClass[1] >= 0 && squadClass[2] >= 0)
	                    {
	                    	// BACK, the right soft key labelled CONTINUE, goes on only with all
	                    	// three slots filled.
	                    	state = STATE_SQUAD_CONFIRM;
	                    }
	                    else if (gameAction == LEFT || gameAction == UP)
	                    {
	                        // The cursor wraps over classes 0..4.
	                        if (--selectedType < 0) 
	                            selectedType = 4;
	                    }
						else if (gameAction == RIGHT || gameAction == DOWN)
	                    {
	                        selectedType = (byte) ((selectedType+1)%5);
	                    }
		            }
	                break;
	            case STATE_SQUAD_CONFIRM: 
	            	if (keyIndex == FIRE_KEY) 
	                {
				    	// Mission data is built before the state switches, so the first tick and
				    	// paint see it. tick restarts at 0 after startMission timed the status
				    	// bars from 0, and drawHud needs the new squad.
				    	startMission();
	                	System.gc();
	                    selectedType = 0;
	                    messageUntil = 0;
	                    drawHud();
	                	tick = 0;
	                	missionEnded = false;
	                	state = STATE_PLAYING;
	                	missionStartTime = System.currentTimeMillis();
	                	scheduleTask((short) 0,TICK_SHORT);
	                } else if (keyIndex == BACK_KEY) 
	                {
                        // Back to the squad screen, keeping the current squad.
                        selectedType = 0;
	                    state = STATE_ORDERS;
	                }
					break;
				case STATE_MISSION_OVER:
	            	if (keyIndex == FIRE_KEY && missionIndex < MISSION_COUNT) 
                    {
						// Show the next mission's briefing; its BACK leads to the main menu.
						missionIndex++;
        				enterState(STATE_MISSION_END);
					} else if (keyIndex == BACK_KEY)
                    {
                   		if (missionIndex == MISSION_COUNT)
					    {
                            // The final debriefing replaced the backdrop with the end image.
                            backdropImage = loadPng("backdrop");
                        }
                   		goBack(true);
	                } else {
	                	scrollMenu(gameAction);
	                }					
	                break;
	            case STATE_LOSE:
	            	if (keyIndex == FIRE_KEY) {
                        backdropImage = loadPng("backdrop");
	            		// Restart with the same squad.
	            		state = STATE_SQUAD_CONFIRM;
	            	}
	            	else if (keyIndex == BACK_KEY)
	            	{
                        backdropImage = loadPng("backdrop");
	            		goBack(true);	
	            	}
	            	break;
	            case STATE_RESET_CONFIRM:
	                if (keyIndex == FIRE_KEY) {                    
	                    // Clears progress and times and saves at once.
	                    unlockedMissions = 0;
                        missionIndex = 0;
	                    for (int i=0; i<=MISSION_COUNT; i++)
                    		bestTimes[i] = 0;
	                    saveSettings();
	                    goBack(true); // go to main menu, which is the root
	                } else if (keyIndex == BACK_KEY) 
	                {
	                    // Back to options, restarting the cursor animation that the reset screen
	                    // cancelled.
	                    scheduleTask((short) 2,MENU_DELAY);
	                    state = STATE_OPTIONS;
	                }
	                break;
	            case STATE_CONTINUE:
	                if (keyIndex == FIRE_KEY) {                    
	                    midlet.quit();
	                } else {
	                    scrollMenu(gameAction);
	                }
	                break;
		        }
			}
			// Every key outside play repaints; during play the tick repaints instead.
			repaint();
    	}
    }

    /**
     * Opens the main menu. skipToRoot also starts the cursor animation chain; callers passing
     * false come from screens where that chain still runs.
     */
    private void goBack(boolean skipToRoot) {
        enterState(STATE_MAIN_MENU);
        selectedType = 0;
        if (skipToRoot)
        	scheduleTask((short) 2, MENU_DELAY);
    }

    private void setSelection(short n) {
        firstMenuItem = 1;
        menuSelection = n;
        if (menuSelection >= firstMenuItem+visibleMenuItems) {
            firstMenuItem = (short) (menuSelection-visibleMenuItems+1);
        }
    }

    /**
     * Only the key being held is cleared, so walking stops on release; one-shot actions have
     * cleared it already.
     */
    protected void keyReleased(int k) {
        if (pendingKey == k) {
            pendingKey = 0;
        }
    }

    /**
     * A new DelayedCall is made each time, because a java.util.TimerTask can be scheduled only
     * once.
     */
    private void scheduleTask(short taskCode, int delay) {
    	pendingTask = new DelayedCall (this, taskCode);
    	timer.schedule(pendingTask, delay);
    }

    // Task codes: 0 game tick, 1 intro screens, 2 menu animation, 3 re-enable input
    public synchronized void onTimer(short taskCode)
    {
    	// Game tick.
    	if (taskCode == 0)
    	{
	        tick++;
            // Walk frame counter 0..5; paint uses it /2 for walk columns and &1 for flicker.
            if (selectedType == 5)
                selectedType = 0;
            else
                selectedType++;
            // One key snapshot per tick, since keyPressed may change pendingKey meanwhile.
            lastKey = pendingKey;

            // Let Dead Bodies Decay
            
            byte prevEnt = -1;
            // Bodies decay one step per tick and are unlinked once health drops below -30, about
            // 30 ticks after death. If that empties the squad part of the list, the mission is
            // lost and the tick stops rescheduling.
            for (byte uid = squadHead; uid >= 0; uid = squadNext[uid]) 
            {
                if (soldierHealth[uid] < 0) 
                {
                    soldierHealth[uid]--;
                    if (soldierHealth[uid]+30 < 0) {
                        if (prevEnt >= 0)
                            squadNext[prevEnt] = squadNext[uid];
                        else {
                            squadHead = squadNext[uid];
                            // A new head equal to squadEnd means no squad member is listed.
                            if (squadHead == squadEnd) {
                                backdropImage = loadPng("lose");
                                state = STATE_LOSE;
                                inputEnabled = false;
                                scheduleTask((short) 3, END_DELAY);
                                repaint();
                                return;
                            }
                        }
                        // Removing the first enemy moves squadEnd on to the next one.
                        if (uid == squadEnd)
                            squadEnd = squadNext[uid];
                    } else {
                        // prevEnt only advances past kept soldiers, so it always names the
                        // previous listed one.
                        prevEnt = uid;
                    }
                } else {
                    prevEnt = uid;
                }
            }
            
            for (byte uid = squadHead; uid != squadEnd; 
            	uid = squadNext[uid]) 
            {
                // An engineer's hiding ends on the exact tick stored by setHidden.
                if (squadClass[uid] == CLASS_ENGINEER && tick == squadAmmo[uid])
                {
            		setHidden(uid,false);
                }
            }
            
    		// Handle Projectiles and Effects

            prevEnt = -1;
            byte nextEnt;
            // nextEnt is read before removal can change entityNext.
            for (byte ent=entityHead; ent >= 0; ent = nextEnt) 
            {
                boolean removeObject = false;
            	byte direction = entitySubtype[ent];
                entityTimer[ent]++;
                nextEnt = entityNext[ent];
            	switch (entityType[ent])
            	{
            		case FX_SPARK:
                	{
                		// A spark blasts after 8 ticks. damageStructure turns it into an explosion
                		// in place, so it is not removed here.
                		if (entityTimer[ent] > 8)
                		{
                			damageStructure(ent, 1);
                			break;
                		}
            			entityX[ent] += STEP_DX[direction];
            			entityY[ent] += STEP_DY[direction];
                        // Off the map by more than its sprite margin, so it is dropped.
                        if (entityX[ent] < -3 || entityX[ent] > 179 
                            || entityY[ent] < -4 || entityY[ent] > 2053)
                            removeObject = true;
                	}
                    break;
                    case FX_SMALL_BLAST:
                    if (entityTimer[ent] > 2)
                    	removeObject = true;
                    break;
                    case FX_FIRE:
                	// Fire stays where it was spawned and blasts with factor 2 after 38 ticks.
                	if (entityTimer[ent] > 38)
                   		damageStructure(ent, 2);
                    break;
                    case FX_EXPLOSION:
                    if (entityTimer[ent] > 4)
                    	removeObject = true;
                    break;
                    case FX_SMOKE_PUFF:
                    {
                        if (entityTimer[ent] > 14)
                        {
                            removeObject = true;
                            break;
                        }
                        entityX[ent] += STEP_DX[direction];
                        entityY[ent] += STEP_DY[direction];
                    }
                    break;
                    case TYPE_BULLET:
                	{
                	    // Bullets live at most 16 ticks. After a move the point PROJ_DX/DY ahead
                	    // is tested: over a tile of class above 1 it may hit a soldier and is
                	    // removed if it does, while a blocking tile or the map edge removes it.
                	    if (entityTimer[ent] > 16)
                		{
                	        removeObject = true;
                	        break;
                		}
			            entityX[ent] += STEP_DX[direction];
			            entityY[ent] += STEP_DY[direction];
		                int projX = entityX[ent]+PROJ_DX[direction];
		                int projY = entityY[ent]+PROJ_DY[direction];
		                if (projX >= 0 && projX < MAP_PIXEL_WIDTH 
		                  && projY >= 0 && projY < MAP_PIXEL_HEIGHT 
		                  && tileClass[mapTiles[projY>>4][projX>>4]] > 1) 
                        {
                            removeObject = damageInArea(projX,projX-TILE_SIZE,projY
                                ,projY-TILE_SIZE,(byte) 1);
                        }
                        else
                        {
                            removeObject = true;
                        }
                	}
                	break;
            	}
                // Removed entities go to the head of the free list, and prevEnt stays where it
                // was.
                if (removeObject) 
                {
                    if (prevEnt >= 0)
                        entityNext[prevEnt] = nextEnt;
                    else
                        entityHead = nextEnt;
                    entityNext[ent] = entityFree;
                    entityFree = ent;
                }
                else
                    prevEnt = ent;
            }
            
            // Player Input
            
            soldierMoved[selectedSoldier] = false;
            if (lastKey != 0) {
                int gameAction = this.getGameAction(lastKey);
                // These two keys fire a bullet, handled in the else branch at the end.
                if (lastKey != -26 && lastKey != KEY_NUM5)
                {
	                if (lastKey == STAR_KEY)
	                {
	                	byte soldierClass = squadClass[selectedSoldier];
	                	// Hidden engineer: every living enemy within 16 px on both axes dies at
	                	// once, and the key is used up.
	                	if (soldierClass == CLASS_ENGINEER && tick < squadAmmo[selectedSoldier]) {
	                		int leaderX = soldierX[selectedSoldier];
	                		int leaderY = soldierY[selectedSoldier];
							for (byte victim=squadEnd; victim >= 0; victim = squadNext[victim]) {
								if (soldierHealth[victim] >= 0 && soldierX[victim] <= leaderX+TILE_SIZE && soldierX[victim] >= leaderX-TILE_SIZE
										&& soldierY[victim] <= leaderY+TILE_SIZE && soldierY[victim] >= leaderY-TILE_SIZE)
								{
									soldierHealth[victim] = -1;
								}
							}
							pendingKey = 0;
	                    } else if (tick > soldierNextFire[selectedSoldier] 
	                    	&& squadAmmo[selectedSoldier] > 0) 
	                    {
	                        // Other classes spend a charge when off cooldown; holding the key
	                        // repeats every FIRE_DELAY ticks until the charges run out. Class 4
	                        // and non-hidden engineers have no charges, so nothing happens for
	                        // them.
	                        squadAmmo[selectedSoldier]--;
	                        drawHud();
	            			switch (soldierClass)
	            			{
	        					case CLASS_RIFLE: 
			                        spawnProjectile(selectedSoldier,FX_SPARK);
			                        soldierNextFire[selectedSoldier] = tick + FIRE_DELAY;
	        					break;
			                    case CLASS_ASSAULT: 
			                    	spawnProjectile(selectedSoldier,FX_SMALL_BLAST);
			                        soldierNextFire[selectedSoldier] = tick + FIRE_DELAY;
			                    break;
			                    case CLASS_GRENADIER: 
			                    	spawnProjectile(selectedSoldier,FX_FIRE);
			                        soldierNextFire[selectedSoldier] = tick + FIRE_DELAY;
			                    break;
		                    }
	                    }
	                } else {
	                    // Pause: the return skips the rest of the tick without rescheduling task
	                    // 0, freezing play until resume schedules it.
	                    if (lastKey == BACK_KEY) {
		                    pendingKey = 0;
		                    enterState(STATE_PAUSE_OPTIONS);
		                    selectedType = 0;
		                    scheduleTask((short) 2, MENU_DELAY);
							repaint();
		                    return;
	                    } else if (lastKey == KEY_POUND) {
	                        // '#' selects the next living member. Class 4 turns on take cover.
	                        // With take cover on, cover spots are recomputed around the new
	                        // leader, and all status bars show for 60 ticks.
	                        selectedSoldier = nextAliveSoldier(selectedSoldier);
	                        soldierDir[selectedSoldier] = MOVE_N;
	                        pendingKey = 0;
	                        if (squadClass[selectedSoldier] == 4)
	                        {
	                            takeCover = true;
	                            messageUntil = tick+50;
	                        }
	                        if (takeCover) {
	                            reroutePath(selectedSoldier);
	                        }
	                        drawHud();
	                        for (byte uid = squadHead; uid != squadEnd; uid = squadNext[uid]) {
	                            squadCallTime[uid] = tick + ORDER_DELAY;
	                        }
	                    } else if (lastKey == ZERO_KEY) {
	                        // '0' toggles take cover: on assigns cover spots, off clears both
	                        // waypoints so the followers trail the leader.
	                        takeCover = !takeCover;
	                        if (takeCover) {
	                            reroutePath(selectedSoldier);
	                        } else {
	                            pathY[1] = pathY[0] = pathX[1] = pathX[0] = -1;
	                        }
	                        messageUntil = tick+50;
	                        pendingKey = 0;
	                    } else {
		                    byte move = MOVE_STAY;
			                // In the keypad layout 0 and 9 go up-right, 1 and 2 up-left, 3 and 4
			                // down-left, 7 and 8 down-right; other keys use the game action.
			                if (keypadNavigation) {
			                	switch (lastKey)
			                	{
			                		case KEY_NUM0:
			                		case KEY_NUM9:
			       						move = 2;
			       						break;
			                		case KEY_NUM1:
			                		case KEY_NUM2:
			       						move = 0;
			       						break;
			                		case KEY_NUM3:
			                		case KEY_NUM4:
			       						move = 6;
			       						break;
			                		case KEY_NUM7:
			                		case KEY_NUM8:
			       						move = 8;
			       						break;
			                		default:
			                			switch (gameAction)
			                			{
			                				case UP:
			                    				move = 1;
			                        			break;
			                    			case LEFT:
			                        			move = 3;
			                        			break;
			                    			case RIGHT:
			                        			move = 5;
			                        			break;
			                    			case DOWN:
			                        			move = 7;
			                        			break;
			                			}
			                			break;
			                	}
			                }
			                else
			                {
			                	switch (gameAction)
			                	{
			                		case UP:
			                    		move = 1;
			                        	break;
			                    	case LEFT:
			                        	move = 3;
			                        	break;
			                   		case RIGHT:
			                       		move = 5;
			                       		break;
			                   		case DOWN:
			                       		move = 7;
			                       		break;
			                		default:
			                			// Otherwise digits 1..9 map to directions 0..8 in keypad
			                			// order, 1 being up-left.
			                			if (lastKey >= KEY_NUM1 && lastKey <= KEY_NUM9)
			                				move = (byte) (lastKey-KEY_NUM1);
			                			break;
			                	}
			                }
		                    if (move != MOVE_STAY) {
		                        // The facing changes even when the step is blocked. The step is 2
		                        // px, or 1 px when the soldier's centre is on a class 3 tile.
		                        soldierDir[selectedSoldier] = move;
		                        byte routeStep = (byte) ((tileClass[mapTiles[soldierY[selectedSoldier]+HALF_TILE>>4]
		                            [soldierX[selectedSoldier]+HALF_TILE>>4]] != 3)?2:1);
		                        // Diagonal moves degrade. A blocked vertical part turns the move
		                        // into its horizontal neighbour (0 becomes 3), and a blocked
		                        // horizontal part moves it to the centre column (3 becomes 4).
		                        // Example: up-right 2 blocked upward becomes 5; if right is
		                        // blocked too it becomes 4, and the soldier does not count as
		                        // moving.
		                        if (move < 3) {
		                            int step = tryMoveUp(selectedSoldier,routeStep);
			                        if (step > 0) {
			                            soldierY[selectedSoldier] -= step;
			                        } else {
			                            move += 3;
			                        }
		                        } else if (move > 5) {
		                            int step = tryMoveDown(selectedSoldier,routeStep);
			                        if (step > 0) {
			                            soldierY[selectedSoldier] += step;
			                        } else {
			                            move -= 3;
			                        }
		                        }
		                        if (move%3 == 0) {
		                            int step = tryMoveLeft(selectedSoldier,routeStep);
			                        if (step > 0) {
			                            soldierX[selectedSoldier] -= step;
			                        } else {
			                            move++;
			                        }
		                        } else if (move%3 == 2) {
		                            int step = tryMoveRight(selectedSoldier,routeStep);
			                        if (step > 0) {
			                            soldierX[selectedSoldier] += step;
			                        } else {
			                            move--;
			                        }
		                        }
		                    }
	                        if (move != MOVE_STAY)
		                        soldierMoved[selectedSoldier] = true;
			                // useObject, called from the moves above, sets missionEnded. Finishing
			                // the newest open mission opens the next one. The debriefing follows
			                // with input locked for END_DELAY, and play stops because the tick is
			                // not rescheduled.
			                if (missionEnded)
			                {
			                	if (missionIndex == unlockedMissions && unlockedMissions < MISSION_COUNT)
					            {
					            	unlockedMissions++;
				                	saveSettings();			            	
					            }
			                	if (missionIndex == MISSION_COUNT)
			                        backdropImage = loadPng("end");
		                    	enterState(STATE_MISSION_OVER);
			                	inputEnabled = false;
			                    scheduleTask((short) 3,END_DELAY);
			                	repaint();
			                	return;
			                }
	                    }
	                }
                }
                else
                {
                	// One bullet per press, since the key is cleared; shooting ends an engineer's
                	// hiding.
                	spawnProjectile(selectedSoldier,TYPE_BULLET);
                	if (squadClass[selectedSoldier] == CLASS_ENGINEER && tick < squadAmmo[selectedSoldier])
                		setHidden(selectedSoldier,false);
                	pendingKey = 0;
                }
            }
            
            // Scroll Camera
            
            if (soldierDir[selectedSoldier] < 3) {
                int distance = cameraY+screenHeight-soldierY[selectedSoldier]-TILE_SIZE-HORIZON_Y;
                if (distance > 0) {
                    scrollUp(distance);
                } else if (distance < 0) {
                    scrollDown(-distance);
                }
            } else if (soldierDir[selectedSoldier] > 5)
            {
                int distance = soldierY[selectedSoldier]-cameraY-HORIZON_Y;
                if (distance > 0) {
                    scrollDown(distance);
                } else if (distance < 0) {
                    scrollUp(-distance);
                }
            }
            // The horizontal margin is 22 px, scrolled at up to 3 px per tick.
            if (soldierDir[selectedSoldier]%3 == 0) {
                int distance = cameraX+screenWidth-soldierX[selectedSoldier]-TILE_SIZE-22;
                if (distance > 0) {
                    scrollLeft(distance);
                } else if (distance < 0) {
                    scrollRight(-distance);
                }
            } else if (soldierDir[selectedSoldier]%3 == 2) {
                int distance = soldierX[selectedSoldier]-cameraX-22;
                if (distance > 0) {
                    scrollRight(distance);
                } else if (distance < 0) {
                    scrollLeft(-distance);
                }
            }
            
            // Follow Leader
            
            byte uid = nextAliveSoldier(selectedSoldier);
            byte pointIndex = 0;
            boolean pathWasSet = false;
            while (uid != selectedSoldier) 
            {
                if (soldierHealth[uid] >= 0) 
                {
	                // Shoot at a visible enemy when no friend is in the line of fire
	                
	                byte dir = soldierDir[uid];
	                boolean canWalk = true;
	                // Only followers on screen look for targets: a visible living enemy inside the
	                // follower's facing half-plane, with line of sight.
	                if (soldierY[uid] >= cameraY
	                  && soldierY[uid] <= cameraY+screenHeight-TILE_SIZE
	                  && soldierX[uid] >= cameraX
	                  && soldierX[uid] <= cameraX+screenWidth-TILE_SIZE)
	                {
		                byte uid2 = squadEnd;
		                boolean scanning = uid2 >= 0;
		                while (scanning) 
		                {
		                    if (soldierHealth[uid2] >= 0 
		                      && soldierY[uid2] >= cameraY 
		                      && soldierY[uid2] <= cameraY+screenHeight-TILE_SIZE 
		                      && soldierX[uid2] >= cameraX 
		                      && soldierX[uid2] <= cameraX+screenWidth-TILE_SIZE) 
		                    {
			                    int dx = soldierX[uid2]-soldierX[uid];
			                    int dy = soldierY[uid2]-soldierY[uid];
			                    if (isInDirection(dir,dx,dy) && hasLineOfSight(soldierX[uid]
			                      +HALF_TILE,soldierY[uid]+HALF_TILE,dx,dy)) 
		                        {
		                            byte aim = directionTo(dx,dy);
		                            byte friend = nextAliveSoldier(uid);
		                            // A friend in an 8 px band along the aim line, on the
		                            // shooter's front side, blocks the shot. Example for aim 1
		                            // (up): a friend with dy <= 0 and |dx| <= 8.
		                            boolean lineClear = true;
		                            for (; lineClear && friend != uid; friend = nextAliveSoldier(friend)) 
		                            {
		                            	int friendDx = soldierX[friend]-soldierX[uid];
		                            	int friendDy = soldierY[friend]-soldierY[uid];
		                            	switch (aim) 
		                            	{
		                            		case 0:
		                            			lineClear = !(friendDx <= 0 && friendDy <= friendDx+8 && friendDy >= friendDx-8);
		                            			break;
		                            		case 1:
		                            			lineClear = !(friendDy <= 0 && friendDx <= 8 && friendDx >= -8);
		                            			break;
		                            		case 2:
		                            			lineClear = !(friendDx >= 0 && friendDx+friendDy <= 8 && friendDx+friendDy >= -8);
		                            			break;
		                            		case 3:
		                            			lineClear = !(friendDx <= 0 && friendDy <= 8 && friendDy >= -8);
		                            			break;
		                            		case 5:
		                            			lineClear = !(friendDx >= 0 && friendDy <= 8 && friendDy >= -8);
		                            			break;
		                            		case 6:
		                            			lineClear = !(friendDx <= 0 && friendDx+friendDy <= 8 && friendDx+friendDy >= -8);
		                            			break;
		                            		case 7:
		                            			lineClear = !(friendDy >= 0 && friendDx <= 8 && friendDx >= -8);
		                            			break;
		                            		case 8:
		                            			lineClear = !(friendDx >= 0 && friendDy <= friendDx+8 && friendDy >= friendDx-8);
		                            			break;
		                                }
		                            }
		                            // A clear target ends the scan. The follower shoots and stops
		                            // only when its cooldown has run out; otherwise it keeps
		                            // walking.
		                            if (lineClear) {
		                                if (tick > soldierNextFire[uid]) {
		                                    soldierDir[uid] = aim;
		                                    spawnProjectile(uid,TYPE_BULLET);
		                                    soldierNextFire[uid] = tick+FIRE_DELAY;
		                                    canWalk = false;
		                                }
		                                break;
		                            }
		                        }
		                    }
		                    uid2 = squadNext[uid2];
		                    if (uid2 < 0)
		                        scanning = false;
		                }
	                }
	                if (canWalk)
	                {
	                    // Followers move 2 px, or 1 px when wading, and never past their goal.
	                    byte speed = (byte) (tileClass[mapTiles[soldierY[uid] + HALF_TILE >> 4][soldierX[uid] + HALF_TILE >> 4]] != 3 ? 2 : 1);
	                    int goalX;
	                    int goalY;
	                    // The goal is the slot's waypoint, else the current spot under take cover,
	                    // else a formation spot behind the leader's facing. Facing left, the first
	                    // follower goes one tile right and down and the second right and up;
	                    // facing up they go down-left and down-right; facing down or standing,
	                    // up-right and up-left.
	                    if (pointIndex == 0) 
	                    {
	                        if (pathX[0] >= 0) {
	                            goalX = pathX[0];
	                            goalY = pathY[0];
	                        } else if (takeCover) {
	                            goalX = soldierX[uid];
	                            goalY = soldierY[uid];
	                        } else if (soldierDir[selectedSoldier] == 3) {
	                            goalX = soldierX[selectedSoldier]+TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]+TILE_SIZE;
	                        } else if (soldierDir[selectedSoldier] == 5) {
	                            goalX = soldierX[selectedSoldier]-TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]-TILE_SIZE;
	                        } else if (soldierDir[selectedSoldier] < 3) {
	                            goalX = soldierX[selectedSoldier]-TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]+TILE_SIZE;
	                        } else {
	                            goalX = soldierX[selectedSoldier]+TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]-TILE_SIZE;
	                        }
	                    } else {
	                        if (pathX[1] >= 0) {
	                            goalX = pathX[1];
	                            goalY = pathY[1];
	                        } else if (takeCover) {
	                            goalX = soldierX[uid];
	                            goalY = soldierY[uid];
	                        } else if (soldierDir[selectedSoldier] == 3) {
	                            goalX = soldierX[selectedSoldier]+TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]-TILE_SIZE;
	                        } else if (soldierDir[selectedSoldier] == 5) {
	                            goalX = soldierX[selectedSoldier]-TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]+TILE_SIZE;
	                        } else if (soldierDir[selectedSoldier] < 3) {
	                            goalX = soldierX[selectedSoldier]+TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]+TILE_SIZE;
	                        } else {
	                            goalX = soldierX[selectedSoldier]-TILE_SIZE;
	                            goalY = soldierY[selectedSoldier]-TILE_SIZE;
	                        }
	                    }
	                    // newDir starts at 4 and gains -3 or +3 for a vertical step and -1 or +1
	                    // for a horizontal one, giving the 0..8 facing.
	                    byte newDir = MOVE_STAY;
	                    if (goalY < soldierY[uid]) {
	                        int step = tryMoveUp(uid,Math.min(speed,soldierY[uid]-goalY));
	                        if (step > 0) {
	                            newDir -= 3;
	                            soldierY[uid] -= step;
	                        }
	                    } else if (goalY > soldierY[uid]) {
	                        int step = tryMoveDown(uid,Math.min(speed,goalY-soldierY[uid]));
	                        if (step > 0) {
	                            newDir += 3;
	                            soldierY[uid] += step;
	                        }
	                    }
	                    if (goalX < soldierX[uid]) {
	                        int step = tryMoveLeft(uid,Math.min(speed,soldierX[uid]-goalX));
	                        if (step > 0) {
	                            newDir--;
	                            soldierX[uid] -= step;
	                        }
	                    } else if (goalX > soldierX[uid]) {
	                        int step = tryMoveRight(uid,Math.min(speed,goalX-soldierX[uid]));
	                        if (step > 0) {
	                            newDir++;
	                            soldierX[uid] += step;
	                        }
	                    }
	                    if (newDir == MOVE_STAY) {
	                        if (takeCover) {
	                            soldierDir[uid] = MOVE_N;
	                        } else {
	                            soldierDir[uid] = soldierDir[selectedSoldier];
	                            // At the goal the waypoint is done and cleared.
	                            if (goalX == soldierX[uid] && goalY == soldierY[uid]) {
	                                pathY[pointIndex] = -1;
	                                pathX[pointIndex] = -1;
	                            } else if (pathWasSet && pointIndex == 1 && pathX[1] >= 0) {
	                                pathY[1] = pathY[0] = pathX[1] = pathX[0] = -1;
	                            } else {
	                            	// Blocked: look for a way around the obstacle
	                            	pathWasSet = pathX[pointIndex] >= 0;
				                    int fromX = soldierX[uid];
				                    int fromY = soldierY[uid];
		                        	if (goalY < fromY-TILE_SIZE && fromY >= TILE_SIZE) {
		                            	if ((fromY&0xf) == 0)
		                                	findPathVertical(fromX>>4,fromY>>4,-1,pointIndex);
		                        	} else if (goalX < fromX-TILE_SIZE && fromX >= TILE_SIZE) {
		                            	if ((fromX&0xf) == 0)
		                                	findPathHorizontal(fromX>>4,fromY>>4,-1,pointIndex);
		                        	} else if (goalX > fromX+TILE_SIZE && fromX <= 144) {
		                            	if ((fromX&0xf) == 0)
		                                	findPathHorizontal(fromX>>4,fromY>>4,1,pointIndex);
		                        	} else if (goalY > fromY+TILE_SIZE && fromY <= 2016 && (fromY&0xf) == 0) {
		                                findPathVertical(fromX>>4,fromY>>4,1,pointIndex);
		                        	}
	                            }
	                        }
	                        soldierMoved[uid] = false;
	                    } else {
	                        soldierDir[uid] = newDir;
	                        soldierMoved[uid] = true;
	                    }
	                }
                }
                uid = nextAliveSoldier(uid);
                pointIndex++;
            }
            
            // Enemy AI
            
            for (byte enemy = squadEnd; enemy >= 0; enemy = squadNext[enemy]) {
                // Only living enemies on screen act.
                if (soldierHealth[enemy] >= 0 && soldierY[enemy] >= cameraY
                  && soldierY[enemy] <= cameraY+screenHeight-TILE_SIZE
                  && soldierX[enemy] >= cameraX
                  && soldierX[enemy] <= cameraX+screenWidth-TILE_SIZE)
                {
	                byte dir = soldierDir[enemy];
	                boolean searching = true;
	                boolean sawTarget = false;
	                byte target = selectedSoldier;
	                while (searching) {
	                    // Targets are living squad members on screen, excluding hidden engineers,
	                    // checked from the leader in ring order.
	                    if (soldierHealth[target] >= 0 
	                      && (squadClass[target] != CLASS_ENGINEER || squadAmmo[target] < tick)
	                      && soldierY[target] >= cameraY 
	                      && soldierY[target] <= cameraY+screenHeight-TILE_SIZE 
	                      && soldierX[target] >= cameraX 
	                      && soldierX[target] <= cameraX+screenWidth-TILE_SIZE) {    
					        int dx = soldierX[target]-soldierX[enemy];
					        int dy = soldierY[target]-soldierY[enemy];
	                        sawTarget = true;
	                        if (isInDirection(dir,dx,dy) && hasLineOfSight(soldierX[enemy]
	                          +HALF_TILE,soldierY[enemy]+HALF_TILE,dx,dy)) {
	                            byte aim = directionTo(dx,dy);
	                            // Enemies reload in 20 ticks, twice the squad's FIRE_DELAY, and
	                            // while reloading they step toward the target instead.
	                            if (tick > soldierNextFire[enemy]) {
	                                soldierDir[enemy] = aim;
	                                spawnProjectile(enemy,TYPE_BULLET);
	                                soldierNextFire[enemy] = tick + 20;
	                                break;
	                            }
	                            stepSoldier(enemy,aim);
	                            break;
	                        }
	                    }                    
	                    target = nextAliveSoldier(target);
	                    // After a full ring with no target in its facing, an enemy that saw any
	                    // member walks forward each tick and turns now and then; an enemy that saw
	                    // nobody stands still.
	                    if (target == selectedSoldier)
	                    {
	                    	// Wander now and then, or when the way ahead is blocked
			                if (sawTarget && (Math.abs(random.nextInt())%10 < 1
			                  || !stepSoldier(enemy,soldierDir[enemy])))
			                {
			                    // Rolls 0..3 reverse the facing (8 - dir), 4..5 face down, 6..7
			                    // give down-left or down-right (6, 8), and 8..9 give left or right
			                    // (3, 5).
			                    int roll = Math.abs(random.nextInt())%10;
			                    if (roll < 4)
			                        stepSoldier(enemy,(byte) (8-soldierDir[enemy]));
			                    else if (roll < 6)
			                        stepSoldier(enemy,(byte) 7);
			                    else if (roll < 8)
			                        stepSoldier(enemy,(byte) (roll*2-6));
			                    else
			                        stepSoldier(enemy,(byte) (roll*2-13));
			                }
	                        searching = false;
	                    }
	                }
                }
            }
            // Rescheduled last, so a tick that returns early stops the game loop.
            scheduleTask((short) 0,TICK_SHORT);
    	}
    	else if (taskCode == 1)
    	{
            // Intro: phase 1 shows one image for 2 s, phase 2 shows the menu backdrop with the
            // title for 3 s, then the main menu opens.
            selectedType++;
            if (selectedType == 1)
            {
                backdropImage = loadPng("nGame");
	        	scheduleTask((short) 1, SPLASH_DELAY);
            }
            else if (selectedType == 2)
            {
                backdropImage = loadPng("backdrop");
	        	scheduleTask((short) 1, SPLASH_DELAY_LONG);
            }
            else
            {
				goBack(true);
            }
    	}
    	else if (taskCode == 2)
    	{
    		// Menu cursor animation: selectedType cycles 0, 1, 2 every MENU_DELAY ms until
    		// cancelled.
    		if (selectedType == 2)
    		{
    			selectedType = 0;
    		}
    		else
    		{
    			selectedType++;
    		}
    		scheduleTask((short) 2,MENU_DELAY);
    	}
    	else if (taskCode == 3)
    	{
    		// End of the post-mission input lock.
    		inputEnabled = true;
	  	}
    	// Every task ends with a repaint request.
    	repaint();
    }

    /**
     * Next living squad member after soldier in ring order, or soldier itself when no other lives.
     */
    private byte nextAliveSoldier(byte soldier) {
        return findAliveFrom(soldier,soldier);
    }

    /**
     * Walks the squad ring only, wrapping from squadEnd back to squadHead and skipping the dead.
     * If every other member is dead it comes back to start and returns it, alive or not.
     * Recursion is at most the squad size deep.
     */
    private byte findAliveFrom(byte soldier, byte start)
    {
        byte next = squadNext[soldier];
        if (next == squadEnd)
        	next = squadHead;
        if (soldierHealth[next] < 0 && next != start) {
            return findAliveFrom(next, start);
        } else {
            return next;
        }
    }

    /**
     * Does nothing while the pool is full. The entity takes the shooter's facing as its direction.
     */
    private void spawnProjectile(byte shooter, byte type) 
    {
        if (entityFree >= 0) 
        {
            byte entity = allocEntity(type);
            entitySubtype[entity] = soldierDir[shooter];
            // Auto-aim: the nearest visible living enemy by |dx| + |dy| with line of sight is hit
            // at once for 2, and the shooter turns toward it; the entity is only the short flash
            // at the muzzle. Example: dx -30, dy 20 gives distance 50.
            if (type == FX_SMALL_BLAST) { // Auto-aiming
                byte shotSoldier = -1;
                int bestDistance = 99999999;
                int h = soldierX[shooter];
                int v = soldierY[shooter];
                for (byte uid2 = squadEnd; uid2 >= 0; uid2 = squadNext[uid2]) {
                    if (soldierHealth[uid2] >= 0 
                      && soldierY[uid2] >= cameraY 
                      && soldierY[uid2] <= cameraY+screenHeight-TILE_SIZE 
                      && soldierX[uid2] >= cameraX 
                      && soldierX[uid2] <= cameraX+screenWidth-TILE_SIZE) {
                        int dx = soldierX[uid2]-h;
                        int dy = soldierY[uid2]-v;
                        int absDx = dx > 0 ? dx : -dx;
                        int dist = dy > 0 ? (absDx + dy) 
                                          : (absDx - dy);
                        if (dist < bestDistance 
                          && hasLineOfSight(h+HALF_TILE,v+HALF_TILE,dx,dy)) 
                        {
                            shotSoldier = uid2;
                            bestDistance = dist;
                        }
                    }
                }
                if (shotSoldier >= 0) {
                    soldierDir[shooter] = directionTo(soldierX[shotSoldier]-h,
                    	soldierY[shotSoldier]-v);
                    hurtSoldier(shotSoldier,(byte) 2);
                }
                entityX[entity] = soldierX[shooter] + SPAWN_DX[soldierDir[shooter]];
                entityY[entity] = soldierY[shooter] + SPAWN_DY[soldierDir[shooter]];
                return;
            }
            // Other types start at the shooter's centre and move in the tick.
            entityX[entity] = soldierX[shooter] + HALF_TILE;
            entityY[entity] = soldierY[shooter] + HALF_TILE;
        }
    }

    /**
     * Random direction 0..7 with 4 (standing) replaced by 8, so every puff drifts.
     */
    private void spawnDust(int posX, int posY) 
    {
        if (entityFree >= 0) 
        {
            byte dustIndex = allocEntity(FX_SMOKE_PUFF);
            entitySubtype[dustIndex]=(byte) (Math.abs(random.nextInt())%8);
            if (entitySubtype[dustIndex] == 4)
            {
                entitySubtype[dustIndex] = 8;
            }
            entityX[dustIndex] = posX;
            entityY[dustIndex] = posY;
        }
    }

    /**
     * Callers must check entityFree >= 0 first. The method takes the head of the free list, pushes
     * it onto the active list and resets its timer.
     */
    private byte allocEntity(byte type) {
        byte entityId = entityFree;
        entityFree = entityNext[entityId];
        entityNext[entityId] = entityHead;
        entityHead = entityId;
        entityType[entityId] = type;
        entityTimer[entityId] = 0;
        return entityId;
    }

    /**
     * Each facing accepts a half-plane: cardinal facings split on an axis, diagonal ones on a 45
     * degree line. Example: facing 0 (up-left) accepts dx + dy <= 0. Facing 4 accepts nothing.
     */
    private boolean isInDirection(byte direction, int ex, int ey)
    {
        switch (direction) 
		{
		    case 0: return (ex <= -ey);
		    case 1: return (ey <= 0);
            case 2: return (ex >= ey);
		    case 3: return (ex <= 0);
		    case 5: return (ex >= 0);
		    case 6: return (ey >= ex);
		    case 7: return (ey >= 0);
		    case 8: return (ex >= -ey);
            default: return false;
        }
    }

    /**
     * True if every tile crossed by the segment from (fromX, fromY) by (dx, dy) has class above 1.
     * The segment is first flipped to run left to right.
     */
    private boolean hasLineOfSight(int fromX, int fromY, int dx, int dy) 
    {
    	if (dx < 0) 
    	{
	        fromX += dx;
	        fromY += dy;
	        dx = -dx;
	        dy = -dy;
    	}
    	int srcCol = fromX>>4;
    	int srcRow = fromY>>4;
    	int stepY;
    	if (dy >= 0)
    		stepY = 1;
    	else
    		stepY = -1;
	    // Vertical line: check the column from the start row to the end row.
	    if (dx == 0) {
	    	int endRow = fromY+dy>>4;
	    	if (tileClass[mapTiles[srcRow][srcCol]] <= 1) 
	    		return false;
        	for (; srcRow != endRow; srcRow += stepY)
        	{
        		if (tileClass[mapTiles[srcRow][srcCol]] <= 1)
        			return false;
        	}
        	return true;
	    }
	    // Walk the line column by column in 10-bit fixed point
	    int slope = (dy<<10)/dx;
	    // slope is dy/dx scaled by 1024 and offset the line's y at x = 0 on the same scale, so
	    // (slope*x + offset) >> 14 is the tile row at pixel x. Each column's rows are checked up
	    // to where the line leaves it. Example: from (8, 8) by (40, 20) checks tiles (row, col)
	    // (0,0), (0,1), (1,1), (1,2).
	    int offset = (fromY<<10)-slope*fromX;
	    int endX = fromX+dx;
	    boolean pending = true;
	    columns:
        while (pending) 
        {
	        int nextX = srcCol+1<<4;
	        int rowEnd;
	        if (nextX >= endX) 
	        {
	            rowEnd = fromY+dy>>4;
	            pending = false;
	        }
	        else
	        {
	            rowEnd = nextX*slope+offset>>14;
	        }
	    	if (tileClass[mapTiles[srcRow][srcCol]] <= 1)
	    	{
	    		return false;
	    	}
	    	do
	    	{
	    		if (srcRow == rowEnd)
	    		{
	    			srcCol = nextX>>4;
	    			continue columns;
	    		}
	    		srcRow += stepY;
	    	}
	    	while (tileClass[mapTiles[srcRow][srcCol]] > 1);
	    	return false;
        }
	    return true;
    }
    
    private byte directionTo(int dx, int dy) {
        if (dx == 0)
            return (byte) (dy <= 0 ? 1 : 7);
        // ratio is dy/dx times 1024. 424 and 2472 are tan 22.5 and tan 67.5 degrees times 1024,
        // splitting the circle into eight 45 degree sectors, and 8 - sector mirrors the result for
        // dx < 0. Example: dx -10, dy -10 give ratio 1024, sector 8, result 0 (up-left).
        int ratio = (dy << 10) / dx;
        int sector;
        if (ratio > 2472) {
            sector = 7;
        } else if (ratio > 424) {
            sector = 8;
        } else if (ratio > -424) {
            sector = 5;
        } else if (ratio > -2472) {
            sector = 2;
        } else {
            sector = 1;
        }
        if (dx > 0)
        	return (byte) sector;
        return (byte) (8-sector);
    }

    /**
     * Moves one soldier one step with the same diagonal fallback as the leader. It returns false
     * and keeps the old facing when nothing moved.
     */
    private boolean stepSoldier(byte soldier,byte direction) {
        byte speed = (byte) (tileClass[mapTiles[soldierY[soldier]+HALF_TILE>>4]
			[soldierX[soldier]+HALF_TILE>>4]] != 3 ? 2 : 1);
        if (direction < 3) {
            int step = tryMoveUp(soldier,speed);
            if (step > 0) {
                soldierY[soldier] -= step;
            } else {
                direction += 3;
            }
        } else if (direction > 5) {
            int step = tryMoveDown(soldier,speed);
            if (step > 0) {
                soldierY[soldier] += step;
            } else {
                direction -= 3;
            }
        }
        if (direction%3 == 0) {
            int step = tryMoveLeft(soldier,speed);
            if (step > 0) {
                soldierX[soldier] -= step;
            } else {
                direction++;
            }
        } else if (direction%3 == 2) {
            int step = tryMoveRight(soldier,speed);
            if (step > 0) {
                soldierX[soldier] += step;
            } else {
                direction--;
            }
        }
        if (direction == MOVE_STAY) {
            soldierMoved[soldier] = false;
            return false;
        }
        soldierDir[soldier] = direction;
        soldierMoved[soldier] = true;
        return true;
    }

    /**
     * Sends the followers, in ring order after beginIndex, alternately to cover on the left (slot
     * 0) and the right (slot 1).
     */
    private void reroutePath(byte beginIndex) {
        byte currentSoldier = nextAliveSoldier(beginIndex);
        byte side = -1;
        while (currentSoldier != beginIndex) {
            seekCover(side,currentSoldier);
            currentSoldier = nextAliveSoldier(currentSoldier);
            side = (byte) -side;
        }
    }

    /**
     * Looks for a spot just below a class 0 tile, first on its own side and then on the other.
     * slot is 0 for the left seeker and 1 for the right one, and it does not change when the
     * second pass switches side. The order is: its own column one or two rows up, then the next
     * column outward, then up to four columns outward, scanning rows soldierRow-3 to +3 for the
     * first free tile under a run of class 0. A column whose window ends still inside cover stops
     * the scan. When nothing is found the slot's waypoint is cleared.
     */
    private void seekCover(byte side, byte soldier)
    {
        int slot = (side+1)/2;
        int soldierRow = soldierY[soldier]>>4;
        for (int pass = 0; pass <= 1; pass++) 
        {
            int jpos;
            if (side == -1) 
            {
            	int column = soldierX[soldier]>>4;
            	if (soldierRow >= 1 && tileClass[mapTiles[soldierRow-1][column]] == 0 && setPath(slot,soldierRow<<4,column<<4)) 
                    return;
	            if (soldierRow >= 2 && tileClass[mapTiles[soldierRow-2][column]] == 0 && setPath(slot,soldierRow-1<<4,column<<4)) 
                    return;
	            jpos = column-1;
	        } 
	        else
	        {
            	// The right-side seeker uses the column under its right edge.
            	int column = soldierX[soldier]+15>>4;
	            if (soldierRow >= 1 && tileClass[mapTiles[soldierRow-1][column]] == 0 && setPath(slot,soldierRow<<4,column<<4)) 
                    return;
	            if (soldierRow >= 2 && tileClass[mapTiles[soldierRow-2][column]] == 0 && setPath(slot,soldierRow-1<<4,column<<4)) 
                    return;
	            jpos = column+1;
	        }
	        if (soldierRow >= 1 
	          && jpos >= 0 && jpos < MAP_COLUMNS 
	          && tileClass[mapTiles[soldierRow-1][jpos]] == 0
	          && setPath(slot,soldierRow<<4,jpos<<4)) 
	        {
            	return;
	        }
	        if (soldierRow >= 2 
	          && jpos >= 0 && jpos < MAP_COLUMNS 
	          && tileClass[mapTiles[soldierRow-2][jpos]] == 0
	          && setPath(slot,soldierRow-1<<4,jpos<<4)) 
	        {
            	return;
	        }
	        int tries = 0;
	        while (tries < 4 && jpos >= 0 && jpos < MAP_COLUMNS) 
	        {
	        	int i = 0;
	        	int row = soldierRow-3;
	        	if (row < 0)
	        		row = 0;
	        	boolean trace = false;
	            for (; i < 7 && row < MAP_ROWS; i++, row++) 
	            {
	                // A free tile right below a run of class 0 tiles is a cover spot.
	                if (tileClass[mapTiles[row][jpos]] == 0) 
                    {
	                    trace = true;
	                } else if (trace) 
	                {
 	                    if (setPath(slot,row<<4,jpos<<4)) 
	                    {
	                    	return;
	                    }
	                    trace = false;
	                }
	            }
	            tries++;
	            jpos += side;
	            // A column whose window ends still inside cover stops the search.
	            if (trace)
                {
                	tries = 99;
                }
	        }
	        side = (byte) -side;
        }
        pathX[slot] = -1;
        pathY[slot] = -1;
    }
    
    /**
     * Refuses slot 1 a spot already given to slot 0, which seekCover fills first, so the two
     * followers never share a spot.
     */
    private boolean setPath(int slot, int y, int x) 
    {
        if (slot == 1 && pathX[0] == x && pathY[0] == y) 
        {
        	return false;
        }
        pathX[slot] = x;
        pathY[slot] = y;
        return true;
    }

    /**
     * Sets waypoint slot one row up (side -1) or down (+1). If that tile blocks, it moves
     * sideways along the current row, one column further each round, until a column is free on
     * both rows. A side stops at the map edge or at a blocked tile on the current row. When both
     * sides succeed in the same round the right one wins. If nothing is found the waypoint is left
     * as it was.
     */
    private void findPathVertical(int column, int row,int side, byte slot)
    {
        int targetY = row + side;
        if (tileClass[mapTiles[targetY][column]] <= 1) 
        {
            boolean[] directions = { true, true }; // LEFT, RIGHT
            boolean searching = true;
            int offset = 1;
            while (searching)
            {
                if (directions[0]) 
                {
                	if (column >= offset && tileClass[mapTiles[row][column-offset]] > 1) 
                	{
                        if (tileClass[mapTiles[targetY][column-offset]] > 1) 
                        {
                        	pathX[slot] = column-offset<<4;
                        	pathY[slot] = targetY<<4;
                            searching = false;
                        }
                    }
                    else
                    {
                        directions[0] = false;
                        if (!directions[1]) 
                        	searching = false;
                    }
                }
                if (directions[1]) 
                {
                	if (column < MAP_COLUMNS-offset && tileClass[mapTiles[row][column+offset]] > 1) 
                	{
                        if (tileClass[mapTiles[targetY][column+offset]] > 1) 
                        {
                        	pathX[slot] = column+offset<<4;
                        	pathY[slot] = targetY<<4;
                            searching = false;
                        }
                    }
                    else
                    {
                        directions[1] = false;
                        if (!directions[0]) 
                        	searching = false;
                    }
                }
                offset++;
            }
            return;
        }
        pathX[slot] = column<<4;
        pathY[slot] = targetY<<4;
    }

    /**
     * Sets waypoint slot one column left (side -1) or right (+1). If that tile blocks, it moves
     * along the current column one row further each round until a row is free in both columns. Up
     * is checked first, and down wins when both succeed in the same round. A side stops at the map
     * edge or at a blocked tile in the current column; if nothing is found the waypoint is left as
     * it was.
     */
    private void findPathHorizontal(int column, int row,int side, byte slot) 
    {
        int targetX = column + side;
        if (tileClass[mapTiles[row][targetX]] <= 1) {
            boolean[] directions = { true, true }; // UP, DOWN
            boolean searching = true;
            int offset = 1;
            while (searching) 
            {
                if (directions[0]) 
                {
                	if (row >= offset && tileClass[mapTiles[row-offset][column]] > 1) 
                	{
                        if (tileClass[mapTiles[row-offset][targetX]] > 1) 
                        {
                        	pathX[slot] = targetX<<4;
                        	pathY[slot] = row-offset<<4;
                            searching = false;
                        }
                    }
                    else
                    {
                        directions[0] = false;
                        if (!directions[1]) 
                        	searching = false;
                    }
                }
                if (directions[1]) 
                {
                	if (row < MAP_ROWS-offset && tileClass[mapTiles[row+offset][column]] > 1) 
                	{
                        if (tileClass[mapTiles[row+offset][targetX]] > 1) 
                        {
                        	pathX[slot] = targetX<<4;
                        	pathY[slot] = row+offset<<4;
                            searching = false;
                        }
                    }
                    else
                    {
                        directions[1] = false;
                        if (!directions[0]) 
                        	searching = false;
                    }
                }
                offset++;
            }
            return;
        }
        pathX[slot] = targetX<<4;
        pathY[slot] = row<<4;
    }

    /**
     * Horizontal scrolls move at most 3 px and clamp to the map; the buffer covers the full width,
     * so nothing is redrawn.
     */
    private void scrollLeft(int speed)
    {
        if (cameraX > 0) 
        {
        	if (speed > 3)
            {
        		speed = 3;
            }
	        cameraX -= speed;
	        if (cameraX < 0) 
	        {
	            cameraX = 0;
	        }
        }
    }

    private void scrollRight(int speed)
    {
        // 176 - screenWidth is the rightmost camera position, as in startMission's clamp.
        if (cameraX < MAP_PIXEL_WIDTH-screenWidth) 
        {
        	if (speed > 3) 
	    	{
	    		speed = 3;
	    	}
	        cameraX += speed;
	        if (cameraX > MAP_PIXEL_WIDTH-screenWidth) 
	        {
	            cameraX = MAP_PIXEL_WIDTH-screenWidth; 
	        }
        }
    }

    /**
     * Moves the camera up by at most MOVE_STEP. Once the ring's top edge lies below cameraY, it
     * paints the world row at cameraY into the buffer just above the split.
     */
    private void scrollUp(int speed)
    {
		if (cameraY > 0)
		{
	    	if (speed > MOVE_STEP)
	    	{
	    		speed = MOVE_STEP;
	    	}
	        cameraY -= speed;
	        if (cameraY < 0)
	        {
	            cameraY = 0;
	        }
			// Split at 0: wrap it to the end and move the ring's origin one buffer height up; the
			// covered range stays the same.
			if (bufferScrollRow == 0) 
			{
	            bufferScrollRow += bufferHeight;
	            bufferOffsetY -= bufferHeight;
			}
			// The ring covers world y from bufferOffsetY - (bufferHeight - bufferScrollRow); a
			// cameraY above that needs a new row.
			if (bufferHeight-bufferScrollRow < bufferOffsetY-cameraY) 
			{
	            bufferScrollRow -= TILE_SIZE;
	            int row = cameraY>>4;
	            for (int j=MAP_COLUMNS-1; j >= 0; j--)
	            {
                    mapGraphics.setClip(j<<4,bufferScrollRow,TILE_SIZE,TILE_SIZE);
                    byte index=tileKinds[mapTiles[row][j]];
                    if (index == TILE_ROAD) 
                    {
                        mapGraphics.drawImage(groundImage,j-TILE_DIRT<<4,
                        	bufferScrollRow,Graphics.TOP|Graphics.LEFT);
                    } else if (index == TILE_WATER)
                    {
	        			mapGraphics.setColor(0x000000);
	        			mapGraphics.fillRect(j<<4,bufferScrollRow,TILE_SIZE,TILE_SIZE);
                    }
                    mapGraphics.drawImage(groundImage,j-index<<4,
                    	bufferScrollRow,Graphics.TOP|Graphics.LEFT);
                }
	        }
	    }
    }

    /**
     * Mirror of scrollUp. It paints the row at the screen's bottom into the buffer at the split
     * once the ring's bottom edge, bufferOffsetY + bufferScrollRow, is above the screen's bottom.
     */
    private void scrollDown(int speed)
    {
        if (cameraY < MAP_PIXEL_HEIGHT-screenHeight) 
        {
        	if (speed > MOVE_STEP)
        	{
        		speed = MOVE_STEP;
        	}
	        cameraY += speed;
	        if (cameraY > MAP_PIXEL_HEIGHT-screenHeight) 
	        {
	            cameraY = MAP_PIXEL_HEIGHT-screenHeight;
	        }
	        // Split at the end: wrap it to 0 and move the origin one buffer height down.
	        if (bufferScrollRow == bufferHeight) 
	        {
	            bufferScrollRow -= bufferHeight;
	            bufferOffsetY += bufferHeight;
	        }
	        if (bufferScrollRow < cameraY+screenHeight-bufferOffsetY) 
	        {
	            bufferScrollRow += TILE_SIZE;
	            int row = cameraY+screenHeight>>4;
	            for (int j=MAP_COLUMNS-1; j >= 0; j--) 
	            {
                    mapGraphics.setClip(j<<4,bufferScrollRow-TILE_SIZE,TILE_SIZE,TILE_SIZE);
                    byte index=tileKinds[mapTiles[row][j]];
                    if (index == TILE_ROAD) 
                    {
                        mapGraphics.drawImage(groundImage,j-TILE_DIRT<<4,
                        	bufferScrollRow-TILE_SIZE,Graphics.TOP|Graphics.LEFT);
                    } else if (index == TILE_WATER) 
                    {
	        			mapGraphics.setColor(0x000000);
	        			mapGraphics.fillRect(j<<4,bufferScrollRow-TILE_SIZE,
	        				TILE_SIZE,TILE_SIZE);
                    }
                    mapGraphics.drawImage(groundImage,
                    	j-index<<4,bufferScrollRow-TILE_SIZE,Graphics.TOP|Graphics.LEFT);
                }
	        }
        }
    }

    /**
     * Returns how far the soldier may move up, at most speed. Tiles are checked only when the top
     * edge would enter the row above, at the soldier's left and right edge. Class 0, and class 1
     * for anyone but a squad engineer, stop it at the row boundary. Both edges on class 1 flip an
     * engineer's hold with hiding, both on class 5 without; owned tiles trigger their object for
     * the leader. Other living soldiers in the way then shorten the step.
     */
    private int tryMoveUp(byte soldier,int speed)
    {
        if (soldierY[soldier] >= speed)
        {
        	// (y & 15) < speed means the move leaves the current row.
        	if ((soldierY[soldier] & 0xf) < speed) 
        	{
	            boolean holdEdge = false;
	            boolean releaseEdge = false;
	            for (int edge = 0; edge <= 15; edge += 15) {
	                byte tileId=mapTiles[(soldierY[soldier]>>4)-1][soldierX[soldier]+edge>>4];
	                if (tileClass[tileId] == 1) {
	                    if (soldier >= SQUAD_SIZE || squadClass[soldier] != CLASS_ENGINEER) {
			                return soldierY[soldier] & 0xf;
	                    }
	                    if (holdEdge) {
	                        toggleHold(soldier,true);
	                    } else {
	                        holdEdge = true;
	                    }
	                } else if (tileClass[tileId] == 0) {
		                return soldierY[soldier] & 0xf;
	                } else if (tileClass[tileId] == 5) {
	                    if (soldier < SQUAD_SIZE
	                      && squadClass[soldier] == CLASS_ENGINEER)
	                    {
		                    if (releaseEdge) {
		                        toggleHold(soldier,false);
		                    } else {
		                        releaseEdge = true;
		                    }
	                    }
	                } else if (soldier == selectedSoldier) {
	                    byte objIndex = tileOwner[tileId];
	                    if (objIndex >= 0) 
	                    	useObject(soldier, objIndex);
	                }
	            }
			}
            // Any listed living soldier, squad or enemy, blocks. The step shrinks so the squares
            // just touch, and may become zero or negative, which callers treat as blocked; bumping
            // may also heal.
            for (byte counter = squadHead; counter >= 0 && speed > 0; counter = squadNext[counter]) {
                if (counter != soldier && soldierHealth[counter] >= 0) {
                    if (soldierX[soldier]-soldierX[counter] > -TILE_SIZE && soldierX[soldier]-soldierX[counter] < TILE_SIZE) {
                        if ((soldierY[soldier]-speed-soldierY[counter]) > -TILE_SIZE && (soldierY[soldier]-speed-soldierY[counter]) < TILE_SIZE) {
                            speed = soldierY[soldier]-soldierY[counter]-TILE_SIZE;
                            healSoldier(soldier,counter);
                        }
                    }
                }
            }
            return speed;
        }
        // Near the map top, the remaining distance y is returned.
        return soldierY[soldier];
    }

    /**
     * Mirror of tryMoveUp for the bottom edge; 2032 is the lowest y, 2048 - 16.
     */
    private int tryMoveDown(byte soldier,int speed) {
        if (soldierY[soldier]+speed <= 2032) 
        {
            // (1 - y) & 15 is how many pixels the bottom edge y + 15 needs to enter the next row.
            // Example: y 32 gives 1 and y 47 gives 2.
            if (((1-soldierY[soldier]) & 0xf) <= speed) 
            {
            	boolean holdEdge = false;
            	boolean releaseEdge = false;
                for (int edge = 0; edge <= 15; edge += 15) 
                {
                    byte tileId=mapTiles[soldierY[soldier]+speed+15>>4]
                        [soldierX[soldier]+edge>>4];
                    if (tileClass[tileId] == 1) {
                        if (soldier >= SQUAD_SIZE || squadClass[soldier] != CLASS_ENGINEER) {
			                // Blocked: -y & 15 brings the soldier to the row boundary. Example: y
			                // 40 gives 8.
			                return -soldierY[soldier] & 0xf;
                        }
	                    if (holdEdge) 
	                    {
	                        toggleHold(soldier,true);
	                    } else 
	                    {
	                    	holdEdge = true;
	                    }
	                } else if (tileClass[tileId] == 0) {
		                return -soldierY[soldier] & 0xf;
	                } else if (tileClass[tileId] == 5) {
	                    if (soldier < SQUAD_SIZE
	                      && squadClass[soldier] == CLASS_ENGINEER)
	                    {
		                    if (releaseEdge) {
		                        toggleHold(soldier,false);
		                    } else {
		                        releaseEdge = true;
		                    }
	                    }
	                } else if (soldier == selectedSoldier) {
	                    byte objIndex = tileOwner[tileId];
	                    if (objIndex >= 0) 
	                    	useObject(soldier, objIndex);
	                }
	            }
            }
            for (byte counter = squadHead; counter >= 0 && speed > 0;
            			counter = squadNext[counter]) 
            {
                if (counter != soldier && soldierHealth[counter] >= 0) 
                {
                    if (soldierX[soldier]-soldierX[counter] > -TILE_SIZE 
                      && soldierX[soldier]-soldierX[counter] < TILE_SIZE) 
                    {
                        if ((soldierY[counter]-soldierY[soldier]-speed) > -TILE_SIZE 
                          && (soldierY[counter]-soldierY[soldier]-speed) < TILE_SIZE) 
                        {
                            speed = soldierY[counter]
                                -soldierY[soldier]-TILE_SIZE;
                            healSoldier(soldier,counter);
                        }
                    }
                }
            }
            return speed;
        }
        return 2032-soldierY[soldier];
    }

    /**
     * Mirror of tryMoveUp on the x axis, checking the tiles beside the top and bottom edges.
     */
    private int tryMoveLeft(byte soldier,int speed)
    {
        if (soldierX[soldier] >= speed)
        {
        	if ((soldierX[soldier] & 0xf) < speed) 
        	{
	            boolean holdEdge = false;
	            boolean releaseEdge = false;
	            for (int i = 0; i <= 15; i += 15) 
	            {
	                byte tileId=mapTiles[soldierY[soldier]+i>>4][(soldierX[soldier]>>4)-1];
	                if (tileClass[tileId] == 1) {
	                    if (soldier >= SQUAD_SIZE || squadClass[soldier] != CLASS_ENGINEER) {
			                return soldierX[soldier] & 0xf;
	                    }
	                    if (holdEdge) {
	                        toggleHold(soldier,true);
	                    } else {
	                        holdEdge = true;
	                    }
	                } else if (tileClass[tileId] == 0) {
		                return soldierX[soldier] & 0xf;
	                } else if (tileClass[tileId] == 5) {
	                    if (soldier < SQUAD_SIZE
	                      && squadClass[soldier] == CLASS_ENGINEER)
	                    {
		                    if (releaseEdge) {
		                        toggleHold(soldier,false);
		                    } else {
		                        releaseEdge = true;
		                    }
	                    }
	                } else if (soldier == selectedSoldier) {
	                    byte objIndex = tileOwner[tileId];
	                    if (objIndex >= 0) 
	                    	useObject(soldier, objIndex);
	                }
	            }
			}
            for (byte i = squadHead; i >= 0 && speed > 0; i = squadNext[i]) {
                if (i != soldier
                  && soldierHealth[i] >= 0) {
                    if (soldierY[soldier]-soldierY[i] > -TILE_SIZE 
                      && soldierY[soldier]-soldierY[i] < TILE_SIZE) {
                        if ((soldierX[soldier]-speed-soldierX[i]) > -TILE_SIZE 
                          && (soldierX[soldier]-speed-soldierX[i]) < TILE_SIZE) 
                        {
                            // Subtract TILE_SIZE from distance
                            speed = soldierX[soldier]-soldierX[i]-TILE_SIZE;
                            healSoldier(soldier,i);
                        }
                    }
                }
            }
            return speed;
        }
        return soldierX[soldier];
    }

    /**
     * Mirror of tryMoveDown on the x axis; 160 is the rightmost x, 176 - 16.
     */
    private int tryMoveRight(byte soldier,int speed) 
    {
        if (soldierX[soldier]+speed <= 160) 
        {
            if (((1-soldierX[soldier]) & 0xf) <= speed) 
            {
            	boolean holdEdge = false;		
            	boolean releaseEdge = false;
            	for (int i = 0; i <= 15; i += 15) 
                {
                    byte tileId=mapTiles[soldierY[soldier]+i>>4]
                        [soldierX[soldier]+speed+15>>4];
                    if (tileClass[tileId] == 1) {
                        if (soldier >= SQUAD_SIZE || squadClass[soldier] != CLASS_ENGINEER) {
			                return -soldierX[soldier] & 0xf;
                        }
	                    if (holdEdge) 
	                    {
	                        toggleHold(soldier,true);
	                    } else 
	                    {
	                    	holdEdge = true;
	                    }
	                } else if (tileClass[tileId] == 0) {
		                return -soldierX[soldier] & 0xf;
	                } else if (tileClass[tileId] == 5) {
	                    if (soldier < SQUAD_SIZE
	                      && squadClass[soldier] == CLASS_ENGINEER)
	                    {
		                    if (releaseEdge) {
		                        toggleHold(soldier,false);
		                    } else {
		                        releaseEdge = true;
		                    }
	                    }
	                } else if (soldier == selectedSoldier) {
	                    byte objIndex = tileOwner[tileId];
	                    if (objIndex >= 0) 
	                    	useObject(soldier, objIndex);
	                }
	            }
            }
            for (byte i = squadHead; i >= 0 && speed > 0; i = squadNext[i]) 
            {
                if (i != soldier && soldierHealth[i] >= 0) 
                {
                    if (soldierY[soldier]-soldierY[i] > -TILE_SIZE && soldierY[soldier]-soldierY[i] < TILE_SIZE) 
                    {
                        if ((soldierX[i]-soldierX[soldier]-speed) > -TILE_SIZE 
                          && (soldierX[i]-soldierX[soldier]-speed) < TILE_SIZE) 
                        {
                            // Subtract TILE_SIZE from distance
                            speed = soldierX[i]-soldierX[soldier]-TILE_SIZE;
                            healSoldier(soldier,i);
                        }
                    }
                }
            }
            return speed;
        }
        return 160-soldierX[soldier];
    }

    /**
     * Only a selected class 4 soldier with health left and off cooldown heals a squad member it
     * bumps. It adds its own health to the target, capped at the target's armor, then waits
     * RELOAD_TIME ticks. Example: a healer with 3 and a class 0 member at 0 give the member 2, its
     * cap.
     */
    private void healSoldier(byte soldier,byte target) {
        if (soldier == selectedSoldier
          && squadClass[soldier] == 4
          && target < SQUAD_SIZE && soldierHealth[soldier] > 0  
          && tick > soldierNextFire[soldier]) {
            soldierHealth[target] += soldierHealth[soldier];
            soldierNextFire[soldier] = tick + RELOAD_TIME;
            if (soldierHealth[target] > CLASS_ARMOR[squadClass[target]])
                soldierHealth[target] = CLASS_ARMOR[squadClass[target]];
            squadCallTime[target] = tick + ORDER_DELAY;
        }
    }
    
    /**
     * Applies the object the leader stepped on. Types 5..7 are used up and unlinked, so they are
     * no longer drawn, but 6 and 7 stay when they would have no effect. Type 8 ends the mission
     * and stays.
     */
    private void useObject(byte soldier, byte objectIndex) {
        switch (objectType[objectIndex]) {
            // Damage immunity for 180 ticks.
            case 5: {
                suppressUntil[soldier] = tick + 180;
            } break;
            case 6: {
                if (soldierHealth[soldier] < CLASS_ARMOR[squadClass[soldier]]) {
                    squadCallTime[soldier] = tick + ORDER_DELAY;
                    soldierHealth[soldier]++;
                    drawHud();
                } else
                	return;
            } break;
            case 7: {
                if (squadClass[soldier] != 4 && squadClass[soldier] != CLASS_ENGINEER && squadAmmo[soldier] < SPECIAL_CHARGES[WEAPON_INDEX[squadClass[soldier]]] ) {
                    squadAmmo[soldier] = SPECIAL_CHARGES[WEAPON_INDEX[squadClass[soldier]]];
                    drawHud();
                } else
	            	return;
            } break;
            case 8: {
				missionEnded = true;
            } return;
        }
        // Types 5..7 have 16x16 sprites, so the origin tile is their whole footprint; clearing its
        // owner stops further triggers.
        tileOwner[mapTiles[objectY[objectIndex]>>4][objectX[objectIndex]>>4]] = -1;
        byte prevObj = objectPrev[objectIndex];
        if (prevObj < 0)
            objectHead = objectNext[objectIndex];
        else
        	objectNext[prevObj] = objectNext[objectIndex];
        byte nextObj = objectNext[objectIndex]; 
        if (nextObj >= 0)
            objectPrev[nextObj] = objectPrev[objectIndex];
    }
    
    /**
     * Flips an engineer's hold. Releasing also ends any hiding; taking hold hides only when stop
     * is set (class 1 tiles), not for class 5.
     */
    private void toggleHold(byte soldier, boolean stop) {
        if (squadHolding[soldier]) {
            squadHolding[soldier] = false;
            if (tick < squadAmmo[soldier])
            	setHidden(soldier,false);
        } else {
            squadHolding[soldier] = true;
            if (stop)
            	setHidden(soldier,true);
        }
    }
    
    /**
     * Blast at an entity's position. Every living soldier with its top-left in a 48 px box around
     * it takes 2 damage, and structures within 24 px of their footprint lose factor health. The
     * entity then becomes an explosion.
     */
    private void damageStructure(byte entity, int factor)
    {
        int blastX = entityX[entity];
        int blastY = entityY[entity];
        damageInArea(blastX+TILE_SIZE,blastX-TILE_SIZE*2,blastY+TILE_SIZE,
        	blastY-TILE_SIZE*2,(byte) 2);
        for (byte idx=structureHead; idx >= 0; idx = objectNext[idx])
    	{
            byte spriteType = objectType[idx];
            if (spriteType >= 0 
              && blastY+24>=objectY[idx]
              && blastY-24<=objectY[idx]+SPRITE_HEIGHTS[spriteType]
              && blastX+24>=objectX[idx]
              && blastX-24<=objectX[idx]+SPRITE_WIDTHS[spriteType])
            {
                objectHealth[idx] -= factor;
                // Destroyed: the footprint tiles become open class 4 with no owner, and the object
                // turns into a crater.
                if (objectHealth[idx] <= 0) // Destroyed
                {
                    int structureX = objectX[idx] >> 4;
                    int structureY = objectY[idx] >> 4;
                    for (int i=(SPRITE_WIDTHS[spriteType]>>4)-1; i >= 0; i--)
                    {
                        for (int j=(SPRITE_HEIGHTS[spriteType]>>4)-1; j >= 0; j--)
                        {
                            byte p = mapTiles[structureY+j][structureX+i];
                            tileOwner[p] = -1;
                            tileClass[p] = 4;
                        }
                    }
                    objectType[idx]=(byte) (-1-spriteType);
                }
            }
    	}
        entityType[entity] = FX_EXPLOSION;
        entityTimer[entity] = 0;
    }
    
    /**
     * Hurts every living soldier, squad or enemy, whose top-left lies in (minX, maxX] by (minY,
     * maxY], and returns whether any was hit. From squadEnd on, the box grows 2 px per side.
     * Example: a bullet point at (50, 100) hits squad members with x in 35..50 and enemies with x
     * in 33..52.
     */
    private boolean damageInArea(int maxX, int minX, int maxY, int minY, byte damage) {
        boolean hit = false;
        byte uidv = squadHead;
        while (uidv >= 0) {
            if (soldierHealth[uidv] >= 0 && soldierX[uidv] <= maxX
              && soldierX[uidv] > minX && soldierY[uidv] <= maxY &&
              soldierY[uidv] > minY)
            {
                hurtSoldier(uidv,damage);
                hit = true;
            }
            uidv = squadNext[uidv];
            if (uidv == squadEnd) {
                maxX += 2;
                minX -= 2;
                maxY += 2;
                minY -= 2;
            }
        }
        return hit;
    }
    
    /**
     * Squad members ignore damage until suppressUntil passes. Health is clamped at -1 so body
     * decay starts from there. A hurt member's status bar shows, and a dead leader hands control
     * to the next living member.
     */
    private void hurtSoldier(byte soldier, byte amount) {
        if (soldier >= SQUAD_SIZE || tick > suppressUntil[soldier]) {
	        soldierHealth[soldier] -= amount;
	        if (soldierHealth[soldier] < -1) {
	            soldierHealth[soldier] = -1;
	        }
	        if (soldier < SQUAD_SIZE) {
	            squadCallTime[soldier] = tick + ORDER_DELAY;
	        }
	        if (soldier == selectedSoldier) {
	            if (soldierHealth[soldier] < 0) {
	                selectedSoldier = nextAliveSoldier(soldier);
	                soldierDir[selectedSoldier] = MOVE_N;
	            }
	            drawHud();
	        }
        }
    }
    
    /**
     * Prepares the text or menu lines for a state and lays them out. visibleMenuItems is as many
     * lines as fit above a bottom reserve (bottomReserve: the soft key line, or 4 in the main menu),
     * and half the leftover height is added to menuTop to center the block. Example: screen 208,
     * menuTop 21, reserve 18, line height 14 and 3 items leave (169-42)/2 = 63, so the list starts
     * at 84.
     */
    private void enterState(short stateCode)
    {
        menuTop = (short) (4+smallFontHeight+3);
        menuLineHeight = fontHeight;
        int bottomReserve = smallFontHeight + 4;
        if (stateCode >= 100)
        {
        	// With the keypad layout, page 105 shows page 7 instead.
        	if (keypadNavigation && stateCode == 105)
        		setMessage(Texts.helpPages[7]);
        	else
	            setMessage(Texts.helpPages[stateCode-100]);
        }
        else if (stateCode == STATE_MISSION_INFO || stateCode == STATE_MISSION_END)
        {
        	// Times are in tenths of a second, so 1234 shows as 123.4.
        	if (bestTimes[missionIndex] > 0)
	        setMessage(Texts.missionBriefings[missionIndex]+"~ ~Best time: "
	        	+(bestTimes[missionIndex]/10)
	        	+"."+(bestTimes[missionIndex]%10));
	        else
		        setMessage(Texts.missionBriefings[missionIndex]);
        }
        else if (stateCode == STATE_MISSION_OVER)
        {
        	// Elapsed time in tenths of a second. It becomes the new best when none exists or it
        	// is strictly faster, and is saved at once. Example: 95 s gives 950, shown as 95.0.
        	int currentTime = (int) ((System.currentTimeMillis()-missionStartTime)/100L);
        	if (bestTimes[missionIndex] != 0 && currentTime >= bestTimes[missionIndex])
        	{
        		setMessage(Texts.missionDebriefings[missionIndex]+"~ ~Time: "
        			+(currentTime/10)+"."+(currentTime%10));
        	}
        	else
        	{
        		bestTimes[missionIndex] = currentTime;
			    saveSettings();
        		setMessage(Texts.missionDebriefings[missionIndex]+"~ ~New best time: "
        			+(currentTime/10)+"."+(currentTime%10));
        	}
        }
        else if (stateCode == STATE_CONTINUE)
        {
        	// The text starts below the title image.
        	menuTop = (short) (4+titleImage.getHeight()+3);
	        setMessage("Ported for ~Siemens x65 ~by Kestrel, Springfield, 2004");
        }
        else
        {
	        menuLineHeight = smallFontHeight;
	        if (stateCode == STATE_HELP)
	        {
	        	menuItems = Texts.helpTopics;
	        	tick = 0; // Reset the unlock key sequence
	        }
	        else if (stateCode == STATE_MAIN_MENU)
	        {
	        	menuItems = new String[] {
                    "Play",
                    "Options",
                    "Help",
                    "Exit"
                };
		        // Main menu: tall lines, a small bottom reserve, and the list starting below the
		        // title.
		        bottomReserve = 4;
		        menuTop = (short) (4+titleImage.getHeight()+3);
		        menuLineHeight = 30;
	        }
	        else if (stateCode == STATE_BRIEFING)
	        {
	        	// Newest mission first.
	        	menuItems = new String[unlockedMissions+1];
	        	for (int i=0; i<=unlockedMissions; i++)
	        	{
	        		menuItems[i] = Texts.missionNames[unlockedMissions-i];
	        	}
		        menuTop = (short) (4+titleImage.getHeight()+3);
	        }
	        else if (stateCode == STATE_OPTIONS)
	        {
	        	menuItems = new String[] {
                    soundOn ? "Sound: ON" : "Sound: OFF",
                    "Reset Game"
                };
	        }
	        else if (stateCode == STATE_PAUSE_OPTIONS)
	        {
	        	menuItems = new String[] {
                    soundOn ? "Sound: ON" : "Sound: OFF",
                    "Restart Mission",
                    "Main Menu"
                };
	        }
	        menuSelection = 1;
        }
		menuItemCount = (short) menuItems.length;
        state = stateCode;
        firstMenuItem = 1;
        visibleMenuItems = (short) Math.min((screenHeight-menuTop-bottomReserve)/menuLineHeight,menuItemCount);
        bottomReserve = (screenHeight-menuTop-bottomReserve-visibleMenuItems*menuLineHeight)>>1; // divide by 2
        if (bottomReserve > 0)
        {
        	menuTop += bottomReserve;
        }
    } 
    
    /**
     * Splits s at the positions from wrapText, dropping the character before each next line start.
     * Example: "Go~Now" gives starts 0 and 3 and end 7, so the lines "Go" and "Now".
     */
    private void setMessage(String s)
    {
    	Vector pos = wrapText(s);
    	menuItems = new String[pos.size()-1];
    	for (int i=pos.size()-2; i >= 0; i--)
    	{
    		menuItems[i] = s.substring(((Integer)pos.elementAt(i)).intValue(),
                ((Integer)pos.elementAt(i+1)).intValue()-1);
    	}
		menuSelection = 0;
    }
	
	// Returns the start index of each line; '~' forces a line break
	private Vector wrapText(String inputString) 
	{
    	Vector indexes = new Vector();
    	int i = 0;
    	int length = inputString.length();
    	// Lines may use the screen width less 22 px, which leaves room for the scrollbar.
    	int limit = screenWidth-14-8;
    	while (i < length) 
    	{
    		indexes.addElement(new Integer(i));
    		int lineStart = i;
    		int lineWidth = 0;
    		while (lineWidth < limit && i < length && inputString.charAt(i) != '~') 
    		{
    			lineWidth += font.charWidth(inputString.charAt(i));
    			i++;
    		}
    		// Too wide: back up one character and break after the last space on the line; with no
    		// space, the line is cut at that character.
    		if (lineWidth >= limit) 
    		{
    			i--;
    			int spaceIndex = i;
    			while (spaceIndex > lineStart && inputString.charAt(spaceIndex) != ' ') 
		        {
					spaceIndex--;
		        }
	            if (spaceIndex > lineStart)
	            {
	            	i = spaceIndex+1;
	            }
	            continue;
    		}
    		// Skips the '~' that stopped the line. At the end of the string this makes the final
    		// entry length + 1, so setMessage's - 1 keeps the last character.
    		i++;
    	}
    	indexes.addElement(new Integer(i));
    	return indexes;
    }
}
