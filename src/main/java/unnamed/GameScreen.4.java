package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas and game loop whose level, sprite and asset state is held in static fields, so every load
 * below replaces the shared state for the whole game.
 */
public final class GameScreen extends Canvas implements Runnable
{
	static int counter;
	static boolean paused;
	static boolean debugMode;
	public static boolean running;
	static TileData[] animations;
	private static AnimState backButton;
	private static AnimState exitSprite;
	private static AnimState bgSprite;
	private static AnimState[] fontArray;
	private static AnimState fontD;
	private static AnimState fontE;
	static AnimState cursorSprite;
	private static Image blankImage;
	static GameState activeScene;
	static GameState[] bulletPool;
	static GameState[] actors;
	static GameState cursorSprite2;
	static GameState focusSprite;
	private static GameState[] buttonSprites;
	static GameState[] dynamicSprites;
	static GameState[] itemSprites;
	private static GameState[] allActors;
	static int currentIndex2;
	static int levelIndex;
	static int currentLevel;
	static int animIndex;
	private static long seed;
	private static Image[] tileImages;
	static int[][] tilePixels;
	private static boolean hasSpecialEvent;
	private static int flagsA;
	private static int flagsB;
	private static int maxDataIndex;
	private static int frameHeight;
	private static int frameWidth;
	private static int[] frameXs;
	private static int[] frameYs;
	private static int[] frameW;
	private static int[] frameH;
	private static Image[] frameImages;
	private static byte[][] frameData;
	private static short[][][] scriptData;
	static byte[][] collisionMaps;
	static byte[] collisionMap;
	private static int helpScrollIndex;
	private static String[] helpLines;
	private static short[] levelIds;
	static boolean allCleared;
	static int bonusCount;
	static int missCount;
	private int mode;

	private static Image[][] loadImageSets(String path, boolean flag)
	{
		// Reads a count of image sets, then per set an int marker and a short. The marker 999999
		// makes the short an index of an earlier set, not a size.
		InputStream input = openResource(new Object().getClass(), path);
		DataInputStream data = new DataInputStream(input);
		int setCount = readUnsignedByteStream(data);
		Image[][] sets = new Image[setCount][];

		for (int set = 0; set < setCount; ++set)
		{
			int marker = readInt32Stream(data);
			int size = readShortStream(data);
			if (marker == 999999)
			{
				// Marker entry: reuses an earlier set and loads the 20x20 tile pixels
				sets[set] = sets[size];
				int tileCount = readShortStream(data);
				tilePixels = new int[tileCount][];
				tileImages = new Image[tileCount];

				for (int tile = 0; tile < tileCount; ++tile)
				{
					int length = readInt32Stream(data);
					byte[] bytes = new byte[length];
					// animIndex is the shared read offset and is reset for each new byte buffer.
					animIndex = 0;

					try
					{
						data.read(bytes, 0, length);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					tileImages[tile] = decodeImage(bytes);
					// Only the 20x20 ARGB pixels are kept (20 * 20 = 400 ints, scan length 20).
					// The decoded image is dropped right after getRGB.
					tilePixels[tile] = new int[400];
					tileImages[tile].getRGB(tilePixels[tile], 0, 20, 0, 0, 20, 20);
					tileImages[tile] = null;
				}
			}
			else
			{
				sets[set] = new Image[size];

				for (int image = 0; image < size; ++image)
				{
					int length = readInt32Stream(data);
					byte[] bytes = new byte[length];
					animIndex = 0;

					try
					{
						data.read(bytes, 0, length);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					sets[set][image] = decodeImage(bytes);
				}
			}
		}

		try
		{
			data.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return sets;
	}

	/**
	 * The three leading shorts are skipped. On any read error this returns quietly, and frame
	 * positions not yet read stay 0 in the arrays already allocated.
	 */
	private static void readFrameLayout(DataInputStream data)
	{
		try
		{
			data.readShort();
			data.readShort();
			data.readShort();
			frameWidth = data.readShort();
			frameHeight = data.readShort();
			int count = data.readShort();
			frameXs = new int[count];
			frameYs = new int[count];

			for (int i = 0; i < count; ++i)
			{
				int frameX = data.readShort();
				int frameY = data.readShort();
				frameXs[i] = frameX;
				frameYs[i] = frameY;
			}
		}
		catch (Exception e)
		{
			return;
		}
	}

	/**
	 * animIndex is not reset here, so reading starts wherever it currently stands. Each frame is
	 * stored inline as frameW * frameH bytes after its four header values.
	 */
	private static void parseFrames(byte[] bytes)
	{
		readUnsignedShort(bytes);
		readUnsignedShort(bytes);
		readUnsignedShort(bytes);
		frameWidth = readUnsignedShort(bytes);
		frameHeight = readUnsignedShort(bytes);
		int count = readUnsignedShort(bytes);
		frameXs = new int[count];
		frameYs = new int[count];
		frameW = new int[count];
		frameH = new int[count];
		frameImages = new Image[count];
		frameData = new byte[count][];

		for (int i = 0; i < count; ++i)
		{
			int frameX = readUnsignedShort(bytes);
			int frameY = readUnsignedShort(bytes);
			frameXs[i] = frameX;
			frameYs[i] = frameY;
			frameW[i] = readUnsignedShort(bytes);
			frameH[i] = readUnsignedShort(bytes);
			frameData[i] = new byte[frameW[i] * frameH[i]];
			// A 16x8 frame copies 128 bytes starting at animIndex, and the next line moves
			// animIndex past them so the next header is read next.
			System.arraycopy(bytes, animIndex, frameData[i], 0, frameW[i] * frameH[i]);
			animIndex += frameW[i] * frameH[i];
		}
	}

	/**
	 * File order: level ids, then per level a list of entries of shorts, then the frame layout.
	 * buttonSprites is emptied to 100 slots on each load.
	 */
	private static void loadLevel(String path)
	{
		try
		{
			buttonSprites = new GameState[100];
			InputStream input = openResource(new Object().getClass(), path);
			DataInputStream data = new DataInputStream(input);
			int idCount = readShortStream(data);
			levelIds = new short[idCount];

			for (int i = 0; i < idCount; ++i)
			{
				levelIds[i] = (short) readShortStream(data);
			}

			int levelCount = readUnsignedByteStream(data);
			actors = new GameState[levelCount];
			scriptData = new short[levelCount][][];

			for (int level = 0; level < levelCount; ++level)
			{
				int entryCount = readShortStream(data);
				scriptData[level] = new short[entryCount][];

				for (int entry = 0; entry < entryCount; ++entry)
				{
					int valueCount = readShortStream(data);
					scriptData[level][entry] = new short[valueCount];

					for (int value = 0; value < valueCount; ++value)
					{
						scriptData[level][entry][value] = (short) readShortStream(data);
						// maxDataIndex tracks the largest entry id (value 0) over all levels so
						// the collision map can be indexed by any id. It is never lowered here, so
						// it only grows across loads.
						if (value == 0 && scriptData[level][entry][value] > maxDataIndex)
						{
							maxDataIndex = scriptData[level][entry][value];
						}
					}
				}
			}

			readFrameLayout(data);
			data.close();
			byte[] saved = AnimState.loadRecord(GameData.saveKeys[currentLevel]);
			// A saved record under 10 bytes counts as no save, and a fresh map of maxDataIndex + 1
			// cells is filled with -101.
			if (saved == null || saved.length < 10)
			{
				collisionMaps[currentLevel] = new byte[maxDataIndex + 1];

				for (int i = 0; i < collisionMaps[currentLevel].length; ++i)
				{
					collisionMaps[currentLevel][i] = 0;
					collisionMaps[currentLevel][i] = -101;
				}
			}
			else
			{
				collisionMaps[currentLevel] = saved;
			}

			// The working map is always a fresh copy of the same length, reset to -101 whether or
			// not a save was found.
			collisionMap = new byte[collisionMaps[currentLevel].length];

			for (int i = 0; i < collisionMap.length; ++i)
			{
				collisionMap[i] = 0;
				collisionMap[i] = -101;
			}
		}
		catch (Throwable thrown)
		{
			// Any failure, checked or not, is passed up instead of leaving a half-loaded level.
			throw rethrow(thrown);
		}
	}

	/**
	 * Copies the first entry of the current level whose id equals sprite.id into the sprite. If
	 * none matches, the sprite is left unchanged.
	 */
	public static void initSprite(GameState sprite)
	{
		for (int entry = 0; entry < scriptData[levelIndex].length; ++entry)
		{
			int index = 0;
			if (scriptData[levelIndex][entry][index++] == sprite.id)
			{
				sprite.state = scriptData[levelIndex][entry][index++];
				// State 97 reads no fields, but the start position is still set and refresh still
				// runs.
				if (sprite.state != 97)
				{
					// State 28 layout is sequential: counter, x, y, width, height, rangeMax,
					// rangeMin, linkCount, then linkCount link ids.
					if (sprite.state == 28)
					{
						sprite.counter = scriptData[levelIndex][entry][index++];
						sprite.x = scriptData[levelIndex][entry][index++];
						sprite.y = scriptData[levelIndex][entry][index++];
						sprite.width = scriptData[levelIndex][entry][index++];
						sprite.height = scriptData[levelIndex][entry][index++];
						sprite.rangeMax = scriptData[levelIndex][entry][index++];
						sprite.rangeMin = scriptData[levelIndex][entry][index++];
						sprite.linkCount = scriptData[levelIndex][entry][index++];
						sprite.links = new short[sprite.linkCount];

						for (int link = 0; link < sprite.links.length; ++link)
						{
							sprite.links[link] = scriptData[levelIndex][entry][index++];
						}
					}
					else
					{
						// Fixed layout, so the entry needs at least 54 values. Unlike spawnActors,
						// angle (22) and persistent (54) are not read here, so they keep their
						// current values.
						sprite.x = scriptData[levelIndex][entry][2];
						sprite.y = scriptData[levelIndex][entry][3];
						sprite.width = scriptData[levelIndex][entry][4];
						sprite.height = scriptData[levelIndex][entry][5];
						sprite.offsetX = scriptData[levelIndex][entry][6];
						sprite.offsetY = scriptData[levelIndex][entry][7];
						sprite.rangeMax = scriptData[levelIndex][entry][8];
						sprite.rangeMin = scriptData[levelIndex][entry][9];
						sprite.delay = scriptData[levelIndex][entry][10];
						sprite.hitPoints = scriptData[levelIndex][entry][11];
						sprite.damage = scriptData[levelIndex][entry][12];
						sprite.timer = scriptData[levelIndex][entry][16];
						sprite.interval = scriptData[levelIndex][entry][17];
						sprite.duration = scriptData[levelIndex][entry][18];
						sprite.radius = scriptData[levelIndex][entry][19];
						sprite.linkCount = scriptData[levelIndex][entry][20];
						sprite.direction = scriptData[levelIndex][entry][21];
						sprite.targetX = scriptData[levelIndex][entry][23];
						sprite.targetY = scriptData[levelIndex][entry][24];
						sprite.strength = scriptData[levelIndex][entry][27];
						sprite.behavior = scriptData[levelIndex][entry][28];
						sprite.score = scriptData[levelIndex][entry][29];
						sprite.layer = scriptData[levelIndex][entry][30];
						sprite.group = scriptData[levelIndex][entry][31];
						sprite.frame = scriptData[levelIndex][entry][32];
						sprite.kind = scriptData[levelIndex][entry][33];
						sprite.distance = scriptData[levelIndex][entry][34];
						sprite.cooldown = scriptData[levelIndex][entry][35];
						sprite.jumpPower = scriptData[levelIndex][entry][36];
						sprite.spawnType = scriptData[levelIndex][entry][39];
						sprite.priority = scriptData[levelIndex][entry][40];
						sprite.dropItem = scriptData[levelIndex][entry][41];
						sprite.bonus = scriptData[levelIndex][entry][42];
						sprite.reward = scriptData[levelIndex][entry][44];
						sprite.counter = scriptData[levelIndex][entry][45];
						sprite.visible = scriptData[levelIndex][entry][46] == 1;
						sprite.solid = scriptData[levelIndex][entry][47] == 1;
						sprite.flipped = scriptData[levelIndex][entry][49] == 1;
						sprite.active = scriptData[levelIndex][entry][51] == 1;
						sprite.action = scriptData[levelIndex][entry][52];
						sprite.effect = scriptData[levelIndex][entry][53];
					}
				}

				sprite.startX = sprite.x;
				sprite.startY = sprite.y;
				sprite.refresh();
				break;
			}
		}

	}

	private static void spawnActors()
	{
		// Rebuilds every actor of levelIndex from scriptData. activeScene and hasSpecialEvent
		// start cleared, so only this level's entries set them.
		initGame();
		activeScene = null;
		hasSpecialEvent = false;
		allActors = null;
		allActors = new GameState[scriptData[levelIndex].length];

		for (int actor = 0; actor < scriptData[levelIndex].length; ++actor)
		{
			allActors[actor] = new GameState();
			int index = 0;
			allActors[actor].id = scriptData[levelIndex][actor][index++];
			allActors[actor].state = scriptData[levelIndex][actor][index++];
			// State 97 is a path: x, y, width, height, layer, pointCount, then pointCount x/y
			// pairs. A pointCount of 2 takes four more values.
			if (allActors[actor].state == 97)
			{
				allActors[actor].x = scriptData[levelIndex][actor][index++];
				allActors[actor].y = scriptData[levelIndex][actor][index++];
				allActors[actor].width = scriptData[levelIndex][actor][index++];
				allActors[actor].height = scriptData[levelIndex][actor][index++];
				allActors[actor].layer = scriptData[levelIndex][actor][index++];
				short pointCount = scriptData[levelIndex][actor][index++];
				allActors[actor].pathPoints = new int[pointCount][2];

				for (int point = 0; point < pointCount; ++point)
				{
					allActors[actor].pathPoints[point][0] = scriptData[levelIndex][actor][index++];
					allActors[actor].pathPoints[point][1] = scriptData[levelIndex][actor][index++];
				}
			}
			else if (allActors[actor].state == 28)
			{
				allActors[actor].counter = scriptData[levelIndex][actor][index++];
				allActors[actor].x = scriptData[levelIndex][actor][index++];
				allActors[actor].y = scriptData[levelIndex][actor][index++];
				allActors[actor].width = scriptData[levelIndex][actor][index++];
				allActors[actor].height = scriptData[levelIndex][actor][index++];
				allActors[actor].rangeMax = scriptData[levelIndex][actor][index++];
				allActors[actor].rangeMin = scriptData[levelIndex][actor][index++];
				allActors[actor].linkCount = scriptData[levelIndex][actor][index++];
				allActors[actor].links = new short[allActors[actor].linkCount];

				for (int link = 0; link < allActors[actor].links.length; ++link)
				{
					allActors[actor].links[link] = scriptData[levelIndex][actor][index++];
				}
			}
			else
			{
				allActors[actor].x = scriptData[levelIndex][actor][2];
				allActors[actor].y = scriptData[levelIndex][actor][3];
				allActors[actor].width = scriptData[levelIndex][actor][4];
				allActors[actor].height = scriptData[levelIndex][actor][5];
				allActors[actor].offsetX = scriptData[levelIndex][actor][6];
				allActors[actor].offsetY = scriptData[levelIndex][actor][7];
				allActors[actor].rangeMax = scriptData[levelIndex][actor][8];
				allActors[actor].rangeMin = scriptData[levelIndex][actor][9];
				allActors[actor].delay = scriptData[levelIndex][actor][10];
				allActors[actor].hitPoints = scriptData[levelIndex][actor][11];
				allActors[actor].damage = scriptData[levelIndex][actor][12];
				allActors[actor].timer = scriptData[levelIndex][actor][16];
				allActors[actor].interval = scriptData[levelIndex][actor][17];
				allActors[actor].duration = scriptData[levelIndex][actor][18];
				allActors[actor].radius = scriptData[levelIndex][actor][19];
				allActors[actor].linkCount = scriptData[levelIndex][actor][20];
				allActors[actor].direction = scriptData[levelIndex][actor][21];
				allActors[actor].angle = scriptData[levelIndex][actor][22];
				allActors[actor].targetX = scriptData[levelIndex][actor][23];
				allActors[actor].targetY = scriptData[levelIndex][actor][24];
				allActors[actor].strength = scriptData[levelIndex][actor][27];
				allActors[actor].behavior = scriptData[levelIndex][actor][28];
				allActors[actor].score = scriptData[levelIndex][actor][29];
				allActors[actor].layer = scriptData[levelIndex][actor][30];
				allActors[actor].group = scriptData[levelIndex][actor][31];
				allActors[actor].frame = scriptData[levelIndex][actor][32];
				allActors[actor].kind = scriptData[levelIndex][actor][33];
				allActors[actor].distance = scriptData[levelIndex][actor][34];
				allActors[actor].cooldown = scriptData[levelIndex][actor][35];
				allActors[actor].jumpPower = scriptData[levelIndex][actor][36];
				allActors[actor].spawnType = scriptData[levelIndex][actor][39];
				allActors[actor].priority = scriptData[levelIndex][actor][40];
				allActors[actor].dropItem = scriptData[levelIndex][actor][41];
				allActors[actor].bonus = scriptData[levelIndex][actor][42];
				allActors[actor].reward = scriptData[levelIndex][actor][44];
				allActors[actor].counter = scriptData[levelIndex][actor][45];
				allActors[actor].visible = scriptData[levelIndex][actor][46] == 1;
				allActors[actor].solid = scriptData[levelIndex][actor][47] == 1;
				allActors[actor].flipped = scriptData[levelIndex][actor][49] == 1;
				allActors[actor].active = scriptData[levelIndex][actor][51] == 1;
				allActors[actor].action = scriptData[levelIndex][actor][52];
				allActors[actor].effect = scriptData[levelIndex][actor][53];
				allActors[actor].persistent = scriptData[levelIndex][actor][54] == 1;
				switch (allActors[actor].state)
				{
					case 0:
						// Only the first state-0 entry becomes the focus sprite and gets the two
						// item sprites (actions 68 and 69) and an off-screen cursor at x = -200.
						// Later state-0 entries are replaced by the hero at currentIndex2.
						if (focusSprite == null)
						{
							focusSprite = allActors[actor];
							itemSprites = new GameState[2];
							itemSprites[0] = new GameState();
							itemSprites[0].animation = animations[allActors[actor].state];
							itemSprites[0].action = 68;
							itemSprites[0].state = 0;
							itemSprites[1] = new GameState();
							itemSprites[1].animation = animations[allActors[actor].state];
							itemSprites[1].action = 69;
							itemSprites[1].state = 0;
							cursorSprite2 = new GameState();
							cursorSprite2.animation = animations[101];
							cursorSprite2.setAnimation(0);
							cursorSprite2.state = 101;
							cursorSprite2.x = -200;
						}
						else
						{
							allActors[actor] = null;
							allActors[actor] = getHero(currentIndex2);
						}
						break;
					case 10:
						hasSpecialEvent = true;
						GameState.specialTarget = null;
						GameState.specialTriggered = false;
						GameState.specialTimer = 200;
						break;
					case 19:
						// Reuse an already registered button with the same id, else register this one
						boolean isNew = true;

						for (int slot = 0; slot < buttonSprites.length; ++slot)
						{
							if (buttonSprites[slot] != null && buttonSprites[slot].id == allActors[actor].id)
							{
								allActors[actor] = buttonSprites[slot];
								isNew = false;
								break;
							}
						}

						if (isNew)
						{
							// If all 100 slots are taken, the button is used but not registered.
							for (int slot = 0; slot < buttonSprites.length; ++slot)
							{
								if (buttonSprites[slot] == null)
								{
									buttonSprites[slot] = allActors[actor];
									break;
								}
							}
						}
						break;
					case 34:
					case 39:
					case 60:
					case 61:
						// With several scene entries, the last one wins.
						activeScene = allActors[actor];
						break;
					case 98:
						loadAnimation(107);
						break;
					case 99:
						// One state-99 actor per level is kept in actors, so respawning the level
						// reuses the same object and its state.
						if (actors[levelIndex] == null)
						{
							actors[levelIndex] = allActors[actor];
						}
						else
						{
							allActors[actor] = actors[levelIndex];
						}
						break;
					default:
						break;
				}

				// state must be below animations.length. A missing animation leaves any earlier
				// one in place.
				if (animations[allActors[actor].state] != null)
				{
					allActors[actor].animation = animations[allActors[actor].state];
				}
			}

			allActors[actor].x = allActors[actor].x;
			allActors[actor].y = allActors[actor].y;
			allActors[actor].refresh();
		}

		// With no state-0 entry, a default 20x50 focus sprite with strength 5 is made. A pending
		// bonusCount/missCount position is used once and then both are set to -1.
		if (focusSprite == null)
		{
			focusSprite = new GameState();
			focusSprite.height = 50;
			focusSprite.width = 20;
			focusSprite.strength = 5;
			focusSprite.animation = animations[0];
			itemSprites = new GameState[2];
			itemSprites[0] = new GameState();
			itemSprites[0].animation = animations[0];
			itemSprites[0].action = 68;
			itemSprites[0].state = 0;
			itemSprites[1] = new GameState();
			itemSprites[1].animation = animations[0];
			itemSprites[1].action = 69;
			itemSprites[1].state = 0;
			cursorSprite2 = new GameState();
			cursorSprite2.animation = animations[101];
			cursorSprite2.setAnimation(0);
			cursorSprite2.state = 101;
			cursorSprite2.x = -200;
			if (bonusCount != -1)
			{
				focusSprite.x = bonusCount;
				bonusCount = -1;
				focusSprite.y = missCount;
				missCount = -1;
			}

			focusSprite.refresh();
		}

		// This runs after the fallback above, so the check can only pass when the focus sprite
		// came from the level data and bonusCount was not consumed.
		if (currentLevel == 7)
		{
			if (bonusCount > 100 && !allCleared)
			{
				focusSprite.x = bonusCount;
				focusSprite.y = missCount;
				cursorSprite2.setAnimation(49);
			}
		}
	}

	private static void loadHelpText(String text)
	{
		helpLines = TextRenderer.wrapText(text, 12, 140);
		// New text always starts scrolled to the top.
		helpScrollIndex = 0;
	}

	private static void createBlankImage2()
	{
		int[] pixels = new int[400];

		for (int i = 0; i < pixels.length; ++i)
		{
			pixels[i] = 0;
			// Every pixel gets alpha 0x99, which is 153 of 255 (about 60% opaque), because
			// createRGBImage is told to keep alpha.
			pixels[i] |= 0x99183250;
		}

		blankImage = Image.createRGBImage(pixels, 20, 20, true);
	}

	private static void initSpriteSlots()
	{
		// Any sprites held in the previous slots are dropped.
		dynamicSprites = new GameState[10];
	}

	/**
	 * True if any bit of mask is set in flagsA. A mask of 0 is always false.
	 */
	public static final boolean testFlag(int mask)
	{
		return (flagsA & mask) != 0;
	}

	public static final boolean testSecondaryFlag(int mask)
	{
		return (flagsB & mask) != 0;
	}

	public static final boolean anyFlagSet()
	{
		return flagsA != 0;
	}

	private static void loadAllAnimations()
	{
		for (int index = 0; index < animations.length; ++index)
		{
			// Index 100 is skipped. State 98 can load 107 on demand instead.
			if (index != 100)
			{
				loadAnimation(index);
			}
		}
	}

	private static void loadAnimation(int index)
	{
		// Loads only once per index. If a resource like /jme/7.ani is missing, the slot stays null
		// and callers must allow for that.
		if (animations[index] == null)
		{
			InputStream input = openResource(new Object().getClass(), new StringBuffer().append("/jme/").append(index).append(".ani").toString());
			if (input != null)
			{
				DataInputStream data = new DataInputStream(input);
				animations[index] = TileData.load(data);
				// The frame count follows the data that TileData.load reads, so that read must
				// take exactly its own bytes.
				int frameCount = readShortStream(data);
				animations[index].frames = new Image[frameCount];

				for (int frame = 0; frame < frameCount; ++frame)
				{
					int length = readInt32Stream(data);
					byte[] bytes = new byte[length];
					animIndex = 0;

					try
					{
						data.read(bytes, 0, length);
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					animations[index].frames[frame] = decodeImage(bytes);
				}

				try
				{
					data.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

}
