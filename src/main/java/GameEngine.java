/*
 * Loads game assets and holds the game's shared state, all in static members. Named entries are
 * read from numbered bin resources through an index that loadIndex builds, so loadIndex must run
 * before any loader that goes through loadBytes. PNGs become packed 4444 ARGB short arrays for
 * DirectGraphics. Sprite scripts are loaded after initScript and then run one tick per runScript
 * call, which drives each Sprite's frame, velocity and flags. Settings, counters and a bit set of
 * stage flags are kept in a single RecordStore record.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameEngine{


	/**
	 * Sheet that drawFrame and drawFrameAt read from, with a row stride of 96 pixels.
	 */
	public static short[] spritePixels;
	public static short[] enemyPixels;
	public static Sound[] sounds;
	public static PlayerSprite activePlayer;


	/**
	 * saveProgress stores each of these counters as one byte, so only the low 8 bits survive a
	 * save and load.
	 */
	public static LevelMap screen;
	public static int respawns; 
	public static int stageIndex;
	public static int saveSlot;
	public static int gold = 0;
	public static int score = 0;
	public static int health = 0; 
	public static int ammo = 0;
	public static int keys = 0;
	/**
	 * Filled by countStageFlags from flags 0-3, 4-7 and 8-11 of the current stage's block.
	 */
	public static int easyCleared = 0;
	public static int mediumCleared = 0;
	public static int hardCleared = 0;

	public static byte playerScript;
	public static byte pickupScript;
	public static byte enemyScript;
	public static byte[] objectData;

	public static boolean easyDirty;
	public static boolean mediumDirty;
	public static boolean hardDirty;
	public static boolean keysDirty;
	public static boolean respawnsDirty;
	public static boolean ammoDirty;
	public static boolean energyDirty;
	public static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Scratch values for drawStringCentered. Its recursive call gets a line narrower than 129
	 * pixels, which takes the direct path and writes only charIndex, so lineStart and nextSpace
	 * keep their values across it.
	 */
	private static int charIndex;
	private static int nextSpace;
	private static int lineStart;
	private static String lineString;
	public static short[] playerPixels;
	public static short[] iconPixels;
	/**
	 * One byte array per sheet, with a 4-byte record per frame. Only slots 0 and 2 are loaded
	 * here.
	 */
	public static byte[][] frameTable;
	/**
	 * Set on every playSound call, even when sound is off.
	 */
	public static int currentSound;
	private static byte soundCount = 6;
	/**
	 * 0 lets playSound play; any other value mutes it.
	 */
	public static int soundMode;
	public static int speed;
	/**
	 * A value of 1 sets fullGame when progress is loaded.
	 */
	public static byte unlockFlag;
	public static boolean fullGame;
	public static byte lives;
	public static int hint;
	/**
	 * 64 slots: 0-54 come from the text resource, 55 holds the caption and is also scratch for
	 * drawStringCentered, and 56-63 are built from text 32.
	 */
	public static String[] texts;
	/**
	 * Script bodies stored back to back in 2048 bytes. indexBuffer holds each script's start
	 * offset, nodeCount counts the loaded scripts and dataPos is the next free byte.
	 */
	private static byte[] dataBuffer;
	private static short[] indexBuffer;
	private static byte nodeCount;
	private static short dataPos;
	private static short eventValue; 
	/**
	 * Interpreter registers. scriptPos is an offset inside the script that starts at scriptBase in
	 * dataBuffer.
	 */
	static byte scriptIndex;
	private static short scriptPos;
	private static short opcode;
	private static boolean running;
	private static int scriptBase;
	static short hiByte;
	static short loByte;
	/**
	 * Parallel tables from the index, one slot per entry: name, byte length, bin file where the
	 * entry starts, and bytes to skip in that file.
	 */
	private static String[] names;
	private static int[] lengths;
	private static int[] binIndexes;
	private static int[] skipCounts;
	private static int entryCount;
	private static InputStream binStream;
	/**
	 * Bytes consumed from the open bin file, compared against 9000 by readByte.
	 */
	private static int readPos;
	private static int entryIndex;
	private static int binIndex;

	
	/**
	 * 25 bytes give 200 flag bits. With 13 header bytes this makes the 38-byte save record.
	 */
	public static void resetFlags() {
		flagBits = new byte[25];
	}

	/**
	 * Flag i lives in byte i>>3 at bit i%8. For example, flag 29 is byte 3, mask 0x20.
	 */
	public static void setFlag(int i) {
		flagBits[i >> 3] |= 1 << i % 8; }

	public static boolean isFlagSet(int i) {
		if ((flagBits[i >> 3] & 1 << i % 8) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Each stage owns a block of 13 flags. For stage 2, flag 4 is bit 30.
	 */
	public static boolean isStageFlagSet(int i) {
		return isFlagSet(stageIndex * 13 + i);
	}

	public static void setStageFlag(int i) {
		setFlag(stageIndex * 13 + i);
	}

	/**
	 * Only flags 0-11 are counted, so the 13th flag of each block never adds to the totals.
	 */
	public static void countStageFlags() {
		easyCleared = 0;
		mediumCleared = 0;
		hardCleared = 0;
		for (int i = 0; i < 12; i++) {
			if (isStageFlagSet(i)) {
				if (i < 4) {
					easyCleared++;
				} else if (i < 8) {
					mediumCleared++;
				} else {
					hardCleared++;
				}
			}
		}
	}

	/**
	 * Takes the stage as an argument instead of using stageIndex, and checks the same 12 flags
	 * that countStageFlags counts.
	 */
	public static boolean allStageFlagsSet(int stage) {
		for (int j = 0; j < 12; j++) {
			if (!isFlagSet(stage * 13 + j)) {
				return false;
			}
		}
		return true;
	}

	public static void drawStringRight(Graphics g, String s, int colour, int unusedColour, int y) {
		// A 30 pixel string starts at 90, so its right edge is at 120.
		drawText(smallFont, g, s, colour, unusedColour, 116 - (smallFont.stringWidth(s) + 2) + 6, y, false);
	}

	/**
	 * Centres across a 116-pixel area that starts at x 6. A 40-pixel string gives (116-40)>>1 =
	 * 38, plus 6, so it is drawn at x 44. Subtraction binds tighter than the shift.
	 */
	public static void drawStringCentered(Graphics g, String s, int colour, int unusedColour, int y, Font font, boolean shadow) {
		charIndex = font.stringWidth(s);
		if (charIndex <= 128) {
			drawText(font, g, s, colour, unusedColour, (116 - charIndex >> 1) + 6, y, shadow);
			return;
		}
		// The trailing '|' ends the last line. wrapText adds a leading '|', so the piece before it
		// is empty and is skipped by the lineStart check. Each line is drawn 10 pixels below the
		// one before.
		texts[55] = wrapText(s + "|", font, 108);
		lineStart = 0;
		while (texts[55].indexOf("|", lineStart) != -1) {
			nextSpace = texts[55].indexOf("|", lineStart);
			lineString = texts[55].substring(lineStart, nextSpace);
			if (lineStart != 0) {
				drawStringCentered(g, lineString, colour, unusedColour, y, font, shadow);
				y += 10;
			}
			lineStart = nextSpace + 1; 
		}
	}


	/**
	 * With shadow set, a copy is drawn one pixel down and right first, so the text covers it.
	 */
	public static void drawText(Font font, Graphics g, String s, int colour, int unusedColour, int x, int y, boolean shadow) {
		g.setFont(font);
		if (shadow) {
			g.setColor(6307864);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(colour);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/* Loads an image and returns it as an array of packed 4444 pixels.
			With mod set, pixels of the key colour 0x0f0f become 0x0000 and all others are made opaque with 0xf000
		*/ 
	public static short[] loadImage(String s, boolean mod){
		byte[] pngData = loadBytes(s);
		Image img = Image.createImage(pngData, 0, pngData.length);
		int width = img.getWidth();
		int height = img.getHeight();
		System.gc();
		// One-row scratch image. Each row is drawn shifted up by y, read into buffer[0..width-1]
		// and copied to its final place.
		Graphics graphics = Image.createImage(width,1).getGraphics();
		DirectGraphics db = DirectUtils.getDirectGraphics(graphics);
		short[] buffer = new short[width * height];
		int writePos = buffer.length - 1;

		// Rows go from bottom to top and writePos counts down, so buffer's first row, which serves
		// as the read area, is written last, when row 0 is copied onto itself.
		for(int y = height - 1; y >= 0; y--){
			// Filling first means pixels the PNG leaves transparent show the fill colour instead
			// of the previous row's pixels.
			graphics.setColor(0x0f0f);
			graphics.fillRect(0,0,width,1);
			graphics.drawImage(img,0,-y,Graphics.LEFT | Graphics.TOP);
			db.getPixels(buffer,0,width,0,0,width, 1, DirectGraphics.TYPE_USHORT_4444_ARGB);
			for(int x = width - 1; x >= 0 ; x--){
				buffer[writePos--] = buffer[x] ;
			}
		}
		if(mod){
			for(int i = 0; i < buffer.length; i++){
				// The alpha nibble is masked off before the colour is compared.
				if((buffer[i] & 0x0FFF) == 0x0f0f) buffer[i] = 0x0000 ;
				else buffer[i] |= 0xf000;
			}
		}
		System.gc();
		return buffer;
	}

	/** Loads a png and returns it as an array of packed 4444 pixels
	 * @param s name of the png
	 * @param w width in pixels of the png
	 * @param h height in pixels of the png
	 * @param tw width in pixels of the tiles
	 * @param th height in pixels of the tiles
	 * @param setTrans whether the key colour becomes transparent and all other pixels opaque
	 * @return a packed 4444 array of the loaded png*/
	public static short[] loadTiledImage(String s, int w, int h, int tw, int th, boolean setTrans){
		byte[] pngData = loadBytes(s);
		Image img = Image.createImage(pngData, 0, pngData.length);
		System.gc();
		// Tiles are read one at a time and stored whole, tw*th pixels each, instead of as image
		// rows. buffer must hold at least one tile, because its start is the read area.
		Graphics graphics = Image.createImage(tw,th).getGraphics();
		DirectGraphics db = DirectUtils.getDirectGraphics(graphics);
		graphics.setColor(0x0f0f);
		short[] buffer = new short[w * h];
		int writePos = buffer.length - 1;
		// Tiles are read from last to first with a falling write cursor, so the result lists them
		// row by row from the top left. For a 24x12 image of 12x12 tiles, tile (0,0) fills 0-143
		// and tile (12,0) fills 144-287.
		for(int y = h - th; y >= 0; y-= th){
			for(int x = w - tw; x >= 0; x -= tw){
				graphics.fillRect(0,0,tw,th);
				graphics.drawImage(img,-x,-y,Graphics.LEFT | Graphics.TOP);
				db.getPixels(buffer,0,tw,0,0,tw, th, DirectGraphics.TYPE_USHORT_4444_ARGB);
				for(int n = (tw * th) - 1; n >= 0 ; n--){
					buffer[writePos--] = buffer[n] ;
				}
			}
		}
		System.gc();
		if(setTrans){
			for(int i = 0; i < buffer.length; i++){
				if((buffer[i] & 0x0FFF) == 0x0f0f) buffer[i] = 0x0000 ;
				else buffer[i] |= 0xf000;
			}
		}

		return buffer;
	}

	/**
	 * The menu (-1) uses two sheets, and stages use those two plus a pair chosen by stage number.
	 * The result is 192x108 pixels cut into 12x12 tiles, so 144 tiles of 144 pixels each.
	 */
	public static short[] loadBackground(int i){
		String[] files = new String[4];
		files[0] = "c0";
		files[1] = "c1";
		switch (i) {
		case -1:
			System.out.println("loading menu bg");
			files = new String[] {"c0","c1"};
			break;
		case 0:
		case 1:
		case 3:
		case 5:
			files[2] = "sp0";
			files[3] = "sp1";
			break;
		case 2:
		case 4:
		case 6:
		case 7:
			files[2] = "su0";
			files[3] = "su1";
			break;
		default:
			break;
		}
		return loadTiles(files,192,108,12,12, true);
	}

	/**
	 * Loads several tiled PNGs into one buffer of i*j pixels, cut into k-by-l tiles. All files
	 * share one write cursor and are read from last to first, so the tiles of as[0] come first in
	 * the buffer.
	 */
	public static short[] loadTiles(String[] as, int i, int j, int k, int l, boolean flag) {
		int rw = as.length;
		short[] buffer = new short[i * j];
		int writePos = buffer.length - 1;
		int m1 = rw - 1;
		do{
			// The loop leaves only through this return, after every file has been read.
			if(m1 < 0) {
				if(flag){
					for(int i1 = 0; i1 < buffer.length; i1++){
						if((buffer[i1] & 0xfff) == 0x0f0f) buffer[i1] = 0;
						else buffer[i1] |= 0xf000;
					}
				}
				return buffer;
			}
			byte[] abyte0 = loadBytes(as[m1]);
			Image image = Image.createImage(abyte0, 0, abyte0.length);
			System.gc();
			Graphics graphics = Image.createImage(k, l).getGraphics();
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
			graphics.setColor(0x0f0f);
			// Each file is cut by its own image size, so files of different sizes simply take more
			// or fewer tiles.
			for(int yPos = image.getHeight() - l; yPos >= 0; yPos -= l){
				for(int xPos = image.getWidth() - k; xPos >= 0; xPos -= k){
					graphics.fillRect(0, 0, k, l);
					graphics.drawImage(image, -xPos, -yPos, Graphics.LEFT | Graphics.TOP);
					directGraphics.getPixels(buffer, 0, k, 0, 0, k, l, DirectGraphics.TYPE_USHORT_4444_ARGB);
					for(int n = k * l - 1; n >= 0; n--) buffer[writePos--] = buffer[n]; // smooshes together the array so that it becomes a simple width-height array, instead of small tile WxH buffers

				}
			}
			System.gc();
			m1--;
		} while(true);

	}

	public static void loadFrames() {


		frameTable = new byte[3][];
			frameTable[0] = loadBytes("f0");
			frameTable[2] = loadBytes("f1");

		
	}

	/**
	 * Record i1 starts at byte i1*4 and holds source x, source y, width and height, each stored
	 * doubled. Bytes 20, 40, 16 and 32 give a 8x16 frame read from offset 10 + 20*96 = 1930.
	 */
	public static void drawFrame(DirectGraphics db, int i, int i1, int x, int x2) {
		int index = (i1 << 2);
		int n = (frameTable[i][index++] & 0xff) >> 1;
		int tx = (frameTable[i][index++] & 0xff) >> 1;
		int w = (frameTable[i][index++] & 0xff) >> 1;
		int h = (frameTable[i][index] & 0xff) >> 1;
		db.drawPixels(spritePixels, true, n + tx * 96, 96, x, x2, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	
	}

	/**
	 * Same record as drawFrame, but the source start moves right by index pixels and x3 pixels are
	 * drawn, so a horizontal slice of the frame is shown.
	 */
	public static void drawFrameAt(DirectGraphics db, int i, int i1, int x, int x2, int index, int x3) {
		int pos = (i1 << 2); // each frame entry is 4 bytes: x, y, width, height
		int n = (frameTable[i][pos++] & 0xff) >> 1;
		int tx = (frameTable[i][pos++] & 0xff) >> 1;
		pos++; // the stored width is replaced by x3
		int h = (frameTable[i][pos] & 0xff) >> 1;
	
		db.drawPixels(spritePixels, true, n + tx * 96 + index, 96, x, x2, x3, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
	}

	public static void loadSounds() {
		// Sounds come from the entries s0 to s5. Three of them get a lower gain of 48.
		sounds = new Sound[soundCount];
		for (int i = 0; i < soundCount; i++) {
			byte[] sound = loadBytes("s" + i);
			sounds[i] = new Sound(sound, 1);
		}

		sounds[0].setGain(48);
		sounds[1].setGain(48);
		sounds[5].setGain(48);

	}

	
	/**
	 * Each sound plays once, through play(1). Any exception from playback is ignored.
	 */
	public static void playSound(int i, byte loop) {
		currentSound = i;
		if (soundMode != 0)
			return;
		try {
			sounds[i].play(1);
		} catch (Exception exception) {}
	}

	/**
	 * Defaults for a new game. flagBits is reallocated, so every stage flag is cleared.
	 */
	public static void resetState() {
		soundMode = 0;
		speed = 1;
		fullGame = false;
		respawns = 3;
		stageIndex = 0;
		saveSlot = 0;
		gold = 0;
		score = 0;
		health = 0;
		ammo = 0;
		keys = 0;
		lives = 3;
		unlockFlag = 0;
		hint = 0;
		resetFlags();
		fullGame = false;
	}

	/**
	 * Reads record 1 of the store. The layout is 13 single-byte fields, then one byte for each
	 * entry of flagBits, so flagBits must already be allocated. If the store has no records, the
	 * fields keep their values and the method still returns true.
	 */
	public static boolean loadProgress() {
		RecordStore recordStore;
		byte saveData[] = new byte[38];
		int numRecords;
		try {
			recordStore = RecordStore.openRecordStore("MHJR",true);
			numRecords = recordStore.getNumRecords();
		} catch (Exception exception) {
			return false;
		}
		if (numRecords != 0) {
			try {
				recordStore.getRecord(1,saveData,0);
			}
			catch (Exception exception2) {
				return false;
			}

			// Bytes are signed, so a value saved as 200 comes back as -56.
			soundMode = saveData[0];
			speed = saveData[1];
			respawns = saveData[2];
			stageIndex = saveData[3];
			gold = saveData[4];
			score = saveData[5];
			health = saveData[6];
			ammo = saveData[7];
			keys = saveData[8];
			unlockFlag = saveData[9];
			saveSlot = saveData[10];
			lives = saveData[11];
			hint = saveData[12];
			if (unlockFlag == 1)
				fullGame = true;
			int index = 13;
			for (int i = 0; i < flagBits.length; i++) {
				flagBits[i] = saveData[index++];
			}
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception exception1) {
			return false;
		}
		System.gc();
		return true;
	}

	
	/**
	 * Writes the layout that loadProgress reads, 13 fields plus 25 flag bytes. Casting to byte
	 * keeps the low 8 bits, so a score of 300 is stored as 44.
	 */
	public static boolean saveProgress() {
		RecordStore recordStore = null;
		byte data[] = new byte[38];
		int index = 0;
		data[index++] = (byte)soundMode;
		data[index++] = (byte)speed;
		data[index++] = (byte)respawns;
		data[index++] = (byte)stageIndex;
		data[index++] = (byte)gold;
		data[index++] = (byte)score;
		data[index++] = (byte)health;
		data[index++] = (byte)ammo;
		data[index++] = (byte)keys;
		data[index++] = unlockFlag;
		data[index++] = (byte)saveSlot;
		data[index++] = lives;
		data[index++] = (byte)hint;
		for (int i = 0; i < flagBits.length; i++) {
			data[index++] = flagBits[i];
		}


		try {
			recordStore = RecordStore.openRecordStore("MHJR", true);
			int numRecords = recordStore.getNumRecords();
			// Overwrites record 1 when there is exactly one record, and adds a record otherwise.
			if(numRecords == 1){
				recordStore.setRecord(1, data,0,data.length);
			}
			else recordStore.addRecord(data,0,data.length);
		} catch (Exception exception) {
			return false;
		} finally {
			// Runs on success and on failure, so the store is closed either way.
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception exception1) {}
			}
		}
		System.gc();
		return true;
	}

	public static void appendFooter() {

		loadTexts("tx");
		// Adds more '|'-separated lines to text 0, ending with the MIDlet-Version application
		// property.
		texts[0] += "|www.|gamestudio|.example|"+"|v" + MHJR.instance.getAppProperty("MIDlet-Version") + "|";
	}

	public static void wrapTexts(){

		// Pre-wraps the longer texts to 108 pixels. wrapText leaves a text alone once it starts
		// with '|', so running this twice changes nothing.
		for (int i = 14; i <= 29; i++){
			texts[i] = wrapText(texts[i], smallFont, 108);}
		for (int i = 33; i < 41; i++) 
			texts[i] = wrapText(texts[i], smallFont, 108);


		for (int i = 53; i <= 54; i++)
			texts[i] = wrapText(texts[i], smallFont, 108);

	}


	/**
	 * Reads 55 lines ending in CR LF into slots 0-54. It returns false if the resource is missing
	 * or a read throws.
	 */
	private static boolean loadTexts(String path) {
		texts = new String[64];
		InputStream inputStream = null;
		try {
			inputStream = MHJR.instance.getResource(path);
			if (inputStream == null) {
				return false;
			}
			for (int i = 0; i < 55; i++) {
				texts[i] = readLine(inputStream);
			}
			inputStream.close();
			System.gc();
			for (int i = 0; i < 8; i++) {
				// Slots 56-63 become text 32 followed by " 1" to " 8".
				texts[56 + i] = texts[32] + " " + (i + 1);
			}
			return true;
		} catch (Exception exception) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception exception1) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Each byte becomes one char. The byte after '\r' is skipped as the line feed.
	 */
	private static String readLine(InputStream inputStream) throws Exception {
		String line = "";
		int charCode;
		do {
			charCode = inputStream.read();
			if (charCode != '\r') {
				line += (char) charCode;
			}
		} while (charCode != '\r');
		inputStream.skip(1); // skip line feed
		return line;
	}

	/* Breaks the text into lines of less than index pixels by turning spaces into '|' */
	public static String wrapText(String string, Font font, int index) {
		if (string.charAt(0) == '|') {
			return string;
		}
		StringBuffer stringBuffer = new StringBuffer(string);
		int i = 0;
		int n = 0;
		// i is the last break candidate, n is the scan position and start is the first character
		// of the current line. Each new line starts just after the break that was set.
		for (int start = 0; start < stringBuffer.length(); start = i) {
			while (true) {
				if (n < stringBuffer.length() && stringBuffer.charAt(n) != ' ') {
					if (stringBuffer.charAt(n) == '|' && font.substringWidth(stringBuffer.toString(), start, n - start) < index) {
						i = n;
						break;
					}
				} else {
					if (font.substringWidth(stringBuffer.toString(), start, n - start) >= index || n >= stringBuffer.length()) {
						stringBuffer.setCharAt(i, '|');
						break;
					}
					i = n;
				}
				n++;
			}
			i++;
			n = i;
		}
		stringBuffer.insert(0, '|');
		return stringBuffer.toString();
	}

	public static void setCaption(String string) {
		// Shares slot 55 with the scratch text of drawStringCentered, so a centred multi-line draw
		// replaces the caption.
		texts[55] = string;
	}

	/**
	 * Clears all loaded scripts. Must run before loadScript, which writes into these buffers.
	 */
	public static void initScript() {
		dataBuffer = null;
		indexBuffer = null;
		System.gc();
		dataBuffer = new byte[2048];
		indexBuffer = new short[81];
		dataPos = 0;
		nodeCount = 0;
	}

	/**
	 * Appends the file's scripts after those already loaded and returns the number of the first
	 * new one. With 5 scripts loaded and 3 in the file, it returns 5 and the new scripts are 5, 6
	 * and 7.
	 */
	public static byte loadScript(String string) {
		byte[] buffer = loadBytes(string);
		// each script is a length byte followed by that many script bytes
		short src = 1;
		byte count = buffer[0];
		for (int i =0; i < count; i++) {
			final byte chunkSize = buffer[src++];
			indexBuffer[nodeCount] = dataPos;
			for (int n = 0; n < chunkSize; n++) {
				dataBuffer[dataPos++] = buffer[src++];
			}
			nodeCount++;
		}
		System.gc();
		return (byte) (nodeCount - count);
	}

	public static void runScript(Sprite sprite) {
		try {
			// A sprite whose script number works out at -1 has no script.
			scriptIndex = (byte) (sprite.state + sprite.kind);
			if (scriptIndex == -1) {
				return;
			}
			running = true;
			scriptBase = 0;
			sprite.drawable = true;
			
			// Resumes at the position saved by the previous call. phase is a byte, so a script can
			// reach offsets up to 255.
			scriptPos = (short) (sprite.phase & 0xFF);
			scriptBase = indexBuffer[scriptIndex];
			// Opcodes run until one ends the tick: a frame opcode, 207, 224, or a wait in 202, 203
			// or 230 that is not yet met.
			do {
				opcode = dataBuffer[scriptBase + scriptPos++];
				opcode &= 0xFF;
				// 0x00-0x7f set a frame, 0x80-0xbf set packed values, the rest are commands
				if ((opcode & 0x80) == 0) {
					// Setting a frame ends this tick. The next call continues after this opcode.
					sprite.setFrame(opcode & 0x7f); running = false;
				}

				else if (opcode >= 128 && opcode <= 159) {
					sprite.mode = (byte) (opcode & 0x1f);
				}

				else if (opcode >= 160 && opcode <= 175) {
					sprite.subMode = (byte) (opcode & 0x0f);
				}
				else if (opcode >= 176 && opcode <= 191) sprite.frameCounter = (byte) (opcode & 0x0f); // counter
				else {
					switch (opcode) {
					case 192 : 
						break;
					// Operands are 16-bit big-endian and then halved. Bytes 0xFF 0xF8 give -8, so
					// the velocity becomes -4.
					case 193 : sprite.setTargetVelocityX(readScriptShort() >> 1);
					continue;
					case 194 : sprite.targetVelocityY = readScriptShort() >> 1;
					continue;
					case 195 : sprite.setVelocityX(readScriptShort() >> 1);
					continue;
					case 196 : sprite.velocityY = readScriptShort() >> 1;
					continue;
					// Relative jump by the signed byte at the current position, counted from that
					// byte. An offset of 3 read at position 10 moves to 13.
					case 197 : scriptPos += dataBuffer[scriptBase + scriptPos];
					continue;
					case 198 : sprite.subPhase = dataBuffer[scriptBase + scriptPos++];
					continue;
					// Loop opcode. It falls through, past its offset byte, once the counter loaded
					// by 198 reaches 0. Until then it counts down and jumps, usually back with a
					// negative offset.
					case 199 : if (sprite.subPhase == 0) {
						scriptPos++;
						continue;
					}
					sprite.subPhase--;
					scriptPos += dataBuffer[scriptBase + scriptPos];
					continue;
					// Jumps to the start of another script of the same sprite type. The operand is
					// left unread because scriptPos is reset anyway.
					case 200 : scriptIndex = (byte) (dataBuffer[scriptBase + scriptPos] + sprite.kind);
					scriptPos = 0;
					scriptBase = indexBuffer[scriptIndex];
					continue;
					case 201 : scriptIndex = (byte) (dataBuffer[scriptBase + scriptPos++] + sprite.kind);
					scriptPos = dataBuffer[scriptBase + scriptPos];
					scriptBase = indexBuffer[scriptIndex];
					continue;
					// Waits while bit 8 is set. Stepping back onto the opcode makes the next call
					// test it again.
					case 202 : if ((sprite.flags & 8) != 0) {
						scriptPos--;
						running = false;
					}
					continue;
					case 203 : if ((sprite.flags & 8) == 0) {
						scriptPos--;
						running = false;
						sprite.flags &= ~8;
					}
					continue;
					case 204 : sprite.flags &= ~8;
					continue;
					case 205 : sprite.flags |= 8;
					continue;
					case 207 : running = false;
					continue;
					// One-level call. The relative return script, the position after the operand
					// and the loop counter are saved, so a second call before 215 overwrites them.
					case 214 : sprite.returnScript = (byte) (scriptIndex - sprite.kind);
					scriptIndex = (byte) (dataBuffer[scriptBase + scriptPos++] + sprite.kind);
					sprite.returnPos = (byte) (scriptPos & 0xFF);
					scriptPos = 0;
					sprite.returnLoopCount = sprite.subPhase;
					scriptBase = indexBuffer[scriptIndex];
					continue;
					case 215 : scriptIndex = (byte) (sprite.returnScript + sprite.kind);
					scriptPos = sprite.returnPos;
					sprite.subPhase = sprite.returnLoopCount;
					scriptBase = indexBuffer[scriptIndex];
					continue;
					// Jumps when bit 8 is set, and otherwise skips the offset byte. 217 does the
					// reverse.
					case 216 : if ((sprite.flags & 8) == 0) {
						scriptPos++;
						continue;
					}
					scriptPos += dataBuffer[scriptBase + scriptPos];
					continue;
					case 217 : if ((sprite.flags & 8) != 0) {
						scriptPos++;
						continue;
					}
					scriptPos += dataBuffer[scriptBase + scriptPos];
					continue;
					// Changes the active player's energy. A loss also plays sound 2.
					case 218 : eventValue = readScriptShort();
					activePlayer.adjustEnergy(eventValue);
					if (eventValue < 0) {
						playSound(2, (byte) 1);
					}
					continue;
					case 219 : sprite.savedSubMode = sprite.subMode;
					continue;
					case 220 : sprite.subMode = sprite.savedSubMode;
					continue;
					case 221 : sprite.savedTargetVelocityX = sprite.targetVelocityX;
					sprite.savedTargetVelocityY = sprite.targetVelocityY;
					sprite.savedVelocityX = sprite.velocityX;
					sprite.savedVelocityY = sprite.velocityY;
					sprite.targetVelocityX = 0;
					sprite.targetVelocityY = 0;
					sprite.velocityX = 0;
					sprite.velocityY = 0;
					continue;
					case 222 : sprite.targetVelocityX = sprite.savedTargetVelocityX;
					sprite.targetVelocityY = sprite.savedTargetVelocityY;
					sprite.velocityX = sprite.savedVelocityX;
					sprite.velocityY = sprite.savedVelocityY;
					// 221 saves all four velocities and zeroes them, and 222 puts them back.
					continue;
					case 223 : sprite.mode = dataBuffer[scriptBase + scriptPos++];
					continue;
					case 224 : sprite.active = false;
					sprite.subMode = 0x63;
					running = false;
					continue;
					case 225 : sprite.flashTimer = 0xFF;
					continue;
					case 226 : sprite.hitOffsetY = (byte) (dataBuffer[scriptBase + scriptPos++] >> 1);
					continue;
					case 227 : sprite.visible = false;
					continue;
					case 228 : sprite.hitOffsetX = (byte) (dataBuffer[scriptBase + scriptPos++] >> 1);
					continue;
					case 229 : sprite.velocityX = -sprite.velocityX;
					sprite.targetVelocityX = -sprite.targetVelocityX;
					break;
					// Waits until cycleTick masked by the first operand equals the second.
					// Otherwise it steps back two bytes onto the opcode. A mask of 3 and a value
					// of 0 let the script go on every fourth tick.
					case 230 : if ((GameScreen.cycleTick & dataBuffer[scriptBase + scriptPos++]) == dataBuffer[scriptBase + scriptPos]) {
						scriptPos++;
						continue;
					}
					scriptPos -= 2;
					running = false;
					continue;
					case 231 : sprite.boxTop = (byte) (dataBuffer[scriptBase + scriptPos++] >> 1);
					continue;
					// Unknown opcodes are taken as one byte with no operand and skipped.
					default :
						continue;
					}
					// 192 and 229 also toggle the direction bit
					sprite.flags ^= 1;
				}
			} while (running);
			// Saves the script and position so the next call resumes here. If anything throws, the
			// catch ends the call and state and phase keep their old values.
			sprite.state = (byte) (scriptIndex - sprite.kind);
			sprite.phase = (byte) (scriptPos & 0xFF);
		} catch (Exception exception) {

		}
	}

	/**
	 * Reads the high byte first. Bytes 0x01 0x02 give 258.
	 */
	private static short readScriptShort() {
		hiByte = dataBuffer[scriptBase + scriptPos++];
		loByte = dataBuffer[scriptBase + scriptPos++];
		return (short) ((hiByte & 0xFF) << 8 | (loByte & 0xFF));
	}
	/**
	 * Same bookkeeping as opcode 214 but started from code. The sprite begins stype at position 0
	 * on its next runScript, and opcode 215 returns to where it was.
	 */
	public static void enterScript(Sprite sprite, byte stype) {
		sprite.returnScript = sprite.state;
		sprite.state = stype;
		sprite.returnPos = sprite.phase;
		sprite.phase = 0;
		sprite.returnLoopCount = sprite.subPhase;
	}

	// The methods below allow you to load the entries from the bin files
	public static void loadIndex(String index) {
		try {
			InputStream ind = MHJR.instance.getResource(index);
			if (ind != null) {
				entryCount = readInt(ind);
				names = new String[entryCount];
				lengths = new int[entryCount];
				binIndexes = new int[entryCount];
				skipCounts = new int[entryCount];
				for (int i = 0; i < entryCount; i++) {
					names[i] = readString(ind);
					lengths[i] = readInt(ind);
					binIndexes[i] = readInt(ind);
					skipCounts[i] = readInt(ind);
				}
				ind.close();
			}
			System.gc();
		} catch (Exception exception) {}
	}

	/**
	 * Decimal digits up to '\r', then the line feed is skipped. "123\r\n" gives 123.
	 */
	private static int readInt(InputStream is) throws Exception {
		int i;
		int j = 0;
		do {
			i = is.read();
			if (i != '\r')
				j = j * 10 + i - 48;
		} while (i != '\r');
		is.read();
		return j;
	}

	public static String readString(InputStream is) throws Exception {
		String s = "";
		int i;
		do {
			i = is.read();
			if (i != '\r')
				s += (char) i;
		} while (i != '\r');
		is.read();
		return s;
	}

	/**
	 * Linear search by name that returns -1 when nothing matches.
	 */
	private static int findEntry(String s) {
		for (int i = 0; i < entryCount; i++)
			if (names[i] != null && s.equals(names[i]))
				return i;
		return -1;
	}

	/**
	 * Returns null on any failure. An unknown name also ends here, because openEntry then indexes
	 * with -1.
	 */
	public static byte[] loadBytes(String s) {
		byte abyte0[];
		try {
			openEntry(s);
			abyte0 = new byte[lengths[entryIndex]];
			for (int i = 0; i < abyte0.length; i++)
				abyte0[i] = readByte();
			closeEntry();
		} catch (Exception exception) {
			return null;
		}
		return abyte0;
	}

	public static short[] loadShorts(String s) {
		short aword0[];
		try {
			openEntry(s);
			// Two bytes per short, read little-endian by readShort, so an odd last byte is left
			// unread.
			aword0 = new short[lengths[entryIndex] >> 1];
			for (int i = 0; i < aword0.length; i++)
				aword0[i] = readShort();
			closeEntry();
		} catch (Exception exception) {
			return null;
		}
		return aword0;
	}

	/**
	 * Opens the bin file where the entry starts and skips to it one byte at a time, setting
	 * readPos so that readByte knows how much of the file is used.
	 */
	public static void openEntry(String s) throws Exception {
		entryIndex = findEntry(s);
		binStream = MHJR.instance.getResource("bin" + binIndexes[entryIndex]);
		binIndex = binIndexes[entryIndex];
		if (binStream != null) {
			for (int i = 0; i < skipCounts[entryIndex]; i++)
				binStream.read();
			readPos = skipCounts[entryIndex];
		}
	}

	/**
	 * An entry may cross file ends. With a skip of 8990 and a length of 20, ten bytes come from
	 * binN and ten from binN+1.
	 */
	public static byte readByte() throws Exception {
		// each bin file holds 9000 bytes; reading continues in the next one
		if (readPos != 9000) {
			readPos++;
			return (byte) binStream.read();
		}
		closeEntry();
		try {
			binStream = MHJR.instance.getResource("bin" + ++binIndex);
			readPos = 0;
		} catch (Exception exception) {}
		// After opening the next file, the call repeats so the byte returned is that file's first.
		return readByte();
	}

	public static short readShort() throws Exception {
		// Little-endian: Java evaluates the left operand first, so bytes 0x34 0x12 give 0x1234.
		return (short) (readByte() & 0xff | readByte() << 8 & 0xff00);
	}

	public static void closeEntry() throws Exception {
		if (binStream != null) {
			binStream.close();
			binStream = null;
		}
		System.gc();
	}

 

	/**
	 * Stage flag bits, allocated by resetFlags. Flag reads, flag writes, loadProgress and
	 * saveProgress all need it allocated first.
	 */
	public static byte[] flagBits;

}
