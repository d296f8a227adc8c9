package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen extends Canvas implements Runnable {

	static int counter;

	static boolean paused;

	static boolean debugMode;

	private static int[][] barPalettes;

	static Animation[] animations;

	private static Widget dialogPanel;

	private static Widget settingsPanel;

	private static Widget bottomBar;

	private static Widget[] fontArray;

	private static Widget backSprite;

	private static Image backgroundTile;

	private static Image blankImage;

	private static Image bgImage;

	private static Image hudImage;

	private static Image bigDigits;

	static Character activeScene;

	static Character[] bulletPool;

	static Character[] backSprites;

	static Character[] actors;

	static Character[] effectPool;

	static Character focusSprite;

	static Character[] effectSprites;

	static Character[] dynamicSprites;

	private static Character[] allActors;

	static int currentIndex2;

	private static int helpPage;

	private static int gameState;

	static int levelIndex;

	static int currentLevel;

	static int animIndex;

	private static int menuSelection;

	private static Image[] tileImages;

	private static boolean hasSpecialEvent;

	private static int pendingAction;

	static Level tileMap;

	private static Level[] tileMaps;

	private static Image[][] spriteImages;

	private static int mapOffsetX;

	private static int mapOffsetY;

	private static int cameraX;

	private static int cameraY;

	private static int[] frameXs;

	private static int[] frameYs;

	private static int helpScrollIndex;

	private static Image helpImage;

	private static int fadeTimer;

	private static String[] helpLines;

	static int animTick;

	static boolean inMap;

	static int pendingCue;

	private static int clearCounter;

	static int drawCountB;

	private static long updateTimeMs;

	private static long renderTimeMs;

	private static int digitCount;

	private static int currentDigit;

	private static byte[][] levelBytes;

	private static long logicTimeMs;

	private static boolean[][] levelFlags;

	private int touchTargetedMode;

	private static void drawScene(Graphics g) {
		clearScreen(g, 0);
		long t1, t2;

		// Marks this sub-level as visited even when the early return below skips the rest of the
		// frame.
		levelFlags[currentLevel][levelIndex] = true;

		// With no camera actor for this sub-level, only the cleared screen is shown.
		if (actors[levelIndex] == null)
			return;
		if (inMap) {

			t1 = 0L;
			t2 = t1;
			final long pickup_start = currentMillis();

			pendingCue = 6;
			// Debug skip: moves to the next sub-level. After the last one it wraps to 0 and
			// replaces the actors array with an empty one of the same length.
			if (testFlag(262144) && debugMode) {
				if (++levelIndex < actors.length) {
					animIndex = 0;
					tileMap.loadFromBytes(levelBytes[levelIndex]);
					actors[levelIndex] = null;
					activeScene = null;
					buildLevel();
					Character hero = null;
					// Places the hero at the state-9 actor, centred horizontally and one pixel
					// above its bottom edge.
					for (int i = 0; i < allActors.length; ++i)
						if (allActors[i].state == 9) {
							hero = allActors[i];
							break;
						}
					getHero(currentIndex2).x = hero.x + hero.width / 2;
					getHero(currentIndex2).y = hero.y + hero.height - 1;
					resetKeys(0);
				} else {
					levelIndex = 0;
					animIndex = 0;
					tileMap.loadFromBytes(levelBytes[levelIndex]);
					focusSprite = null;
					Character[] actors2 = new Character[actors.length];
					actors = actors2;
					activeScene = null;
					buildLevel();
				}
			} else {

				t1 = 0L;
				t2 = t1;
				final long update_start = currentMillis();

				resetSpriteFlags();

				getHero(currentIndex2).done = false;
				if (Character.sharedEffect != null)
					Character.sharedEffect.update();
				if (getHero(currentIndex2) != null &&
						!getHero(currentIndex2).done)
					getHero(currentIndex2).update();
				if (actors[levelIndex] != null)
					actors[levelIndex].update();
				for (int i = 0; i < allActors.length; ++i) {

					// State-39 actors update even when done. All others skip states 0 and 101,
					// action -88, and done actors.
					if (allActors[i].state == 39) {
						allActors[i].update();
					} else if (allActors[i].state != 0 &&
							allActors[i].state != 101 &&
							allActors[i].action != -88 &&
							!allActors[i].done)
						allActors[i].update();
				}
				for (int i = 0; i < bulletPool.length; ++i)
					bulletPool[i].update();
				for (int i = 0; i < backSprites.length; ++i)
					backSprites[i].update();
				for (int i = 0; i < effectSprites.length; ++i)
					effectSprites[i].update();
				for (int i = 0; i < effectPool.length; ++i)
					effectPool[i].update();
				for (int i = 0; i < dynamicSprites.length; ++i)
					if (dynamicSprites[i] != null)
						dynamicSprites[i].update();
				if (Character.flashEffect != null)
					Character.flashEffect.update();
				if (Character.dustEffect != null)
					Character.dustEffect.update();
				if (Character.shadowFx != null)
					Character.shadowFx.update();
				if (Character.dustCloud != null)
					Character.dustCloud.update();
				if (hasSpecialEvent && Character.lockIcon != null)
					Character.lockIcon
							.update();

				t1 = 0L;
				t2 = t1;

				logicTimeMs = currentMillis() -
						update_start;
				if (gameState == 8) {
					if (testFlag(131072)) {
						inMap = false;
						pendingAction = 0;
						setState(14);
						resetKeys(0);
					}
					if (testFlag(262144)) {
						// Levels 0 and 1 ignore this key apart from clearing it.
						if (currentLevel == 0 || currentLevel == 1)
							;
						else
							setState(31);
						resetKeys(0);
					}
					if (testFlag(1024)) {
						inMap = false;
						cameraX =
								getHero(currentIndex2).x / 20 + frameXs[levelIndex] + mapOffsetX;
						cameraY =
								getHero(currentIndex2).y / 20 + frameYs[levelIndex] + mapOffsetY - 1;
						if (currentLevel == 7 && levelIndex == 1) {
							short cols = tileMap.layers[0].cols;
							// This stage wraps horizontally, so the hero's column is taken modulo
							// the layer width.
							cameraX = getHero(currentIndex2).x / 20 % cols +
									frameXs[levelIndex] + mapOffsetX;
						}
						// Pins cameraX to 120 and cameraY to 160, moving the map offset by the
						// same amount so their difference is kept. For example, a cameraX of 100
						// gives diff 20, so cameraX becomes 120 and mapOffsetX grows by 20.
						if (cameraX < 120) {
							int diff = 120 - cameraX;
							cameraX += diff;
							mapOffsetX += diff;
						} else if (cameraX > 120) {
							int diff = cameraX - 120;
							cameraX -= diff;
							mapOffsetX -= diff;
						}
						if (cameraY < 160) {
							int diff = 160 - cameraY;
							cameraY += diff;
							mapOffsetY += diff;
						} else if (cameraY > 160) {
							int diff = cameraY - 160;
							cameraY -= diff;
							mapOffsetY -= diff;
						}
						setState(40);
						resetKeys(0);
					}
				}
			}

			t1 = 0L;
			t2 = t1;

			updateTimeMs = currentMillis() -
					pickup_start;
		}

		t1 = 0L;
		t2 = t1;
		final long draw_start = currentMillis();

		if (actors[levelIndex] != null) {
			int w = actors[levelIndex].width;
			int h = actors[levelIndex].height;
			MapLayer layer = tileMaps[0].layers[0];
			Image imgs[][] = spriteImages;
			if (layer.kind == 1 || layer.kind == 0) {
				int originX = layer.originCol * layer.tileWidth;
				int originY = layer.originRow * layer.tileHeight;
				// Covers the view height in tiles plus one partial tile, clipped to the layer. For
				// example, h 320 with 20-pixel tiles gives 17 rows.
				for (int y = (0) / layer.tileHeight; y <
						(0) / layer.tileHeight + h / layer.tileHeight + 1 && y <
						layer.rows; ++y) {
					for (int x = (0) / layer.tileWidth; x <
							(0) / layer.tileWidth + w / layer.tileWidth + 1 && x <
							layer.cols; ++x) {
						if (layer.tiles[y][x] != -1) {
							short type2 = layer.tiles[y][x];
							int sx = x * layer.tileWidth + originX;
							int sy = y * layer.tileHeight + originY;
							// Flip codes map to Sprite transforms: 1 to TRANS_MIRROR (2), 2 to
							// TRANS_MIRROR_ROT180 (1), and 3 to TRANS_ROT180 (3). Anchor 20 is
							// TOP|LEFT. drawCountB counts only the transformed draws.
							switch (layer.flips[y][x]) {
								case 1:
									drawCountB++;
									g.drawRegion(imgs[0][type2], 0, 0,
											imgs[0][type2].getWidth(),
											imgs[0][type2].getHeight(),
											2, sx, sy,
											20);
									break;
								case 2:
									drawCountB++;
									g.drawRegion(imgs[0][type2], 0, 0,
											imgs[0][type2].getWidth(),
											imgs[0][type2].getHeight(),
											1, sx, sy,
											20);
									break;
								case 3:
									drawCountB++;
									g.drawRegion(imgs[0][type2], 0, 0,
											imgs[0][type2].getWidth(),
											imgs[0][type2].getHeight(),
											3, sx, sy,
											20);
									break;
								default:
									g.drawImage(imgs[0][type2], sx,
											sy, Graphics.TOP | Graphics.LEFT);
									break;
							}
						}
					}
				}
			}
		}
		clearCounter++;
		if (actors[levelIndex] == null)
			return;

		drawSprites(g, -1);

		for (int i = 0; i < tileMap.layers.length; ++i) {
			if (i <= 2) {
				if (i == 0) {
					// Splits the camera x into a quarter and the remaining three quarters. For
					// example, x 400 gives 100 and 300.
					int wx = actors[levelIndex].x -
							(actors[levelIndex].x >> 2);
					int wy = actors[levelIndex].y;
					drawTileLayer(g, i, actors[levelIndex].x >> 2, 0, wx,
							wy, actors[levelIndex].width, actors[levelIndex].height);
				} else if (currentLevel == 7 && levelIndex == 1) {
					// this stage wraps horizontally: draw the layer twice, side by side
					int mapPixelW = tileMap.layers[0].cols * tileMap.layers[0].tileWidth;
					// Draws the wrapped map twice, at k*W - W and at k*W, where k = ceil(x / W).
					// For example, with W 800 and x 1000, k is 2, the offsets are 800 and 1600,
					// and the first copy uses x % W = 200.
					drawTileLayer(g, i, mapPixelW * ((actors[levelIndex].x + mapPixelW - 1) / mapPixelW) -
							mapPixelW, 0, actors[levelIndex].x % mapPixelW,
							actors[levelIndex].y, actors[levelIndex].width, actors[levelIndex].height);
					drawTileLayer(g, i, mapPixelW * ((actors[levelIndex].x + mapPixelW - 1) / mapPixelW), 0, 0, actors[levelIndex].y,
							actors[levelIndex].width, actors[levelIndex].height);
				}

				else {
					drawTileLayer(g, i, 0, 0, actors[levelIndex].x, actors[levelIndex].y,

							actors[levelIndex].width, actors[levelIndex].height);
				}
				if (i == 0)
					drawSprites(g, 0);
				if (i == 1) {
					drawSprites(g, 1);
				}
			}
		}

		// Layers 2 to 7 interleave pooled bullets, back sprites and layer sprites. Only layer 5
		// also draws the hero (when heroOnTop) and a layer-5 activeScene.
		for (int layer = 2; layer < 8; layer++) {
			for (int i = 0; i < bulletPool.length; i++) {
				if (bulletPool[i].layer == layer)
					Character.drawCharacter(g, bulletPool[i]);
			}
			for (int i = 0; i < backSprites.length; i++) {
				if (backSprites[i].layer == layer)
					Character.drawCharacter(g, backSprites[i]);
			}
			switch (layer) {
				case 5:
					drawSprites(g, layer);
					if (Character.heroOnTop)
						Character.drawCharacter(g, getHero(currentIndex2));
					if (activeScene != null &&
							activeScene.layer == 5)
						Character.drawCharacter(g, activeScene);
					break;
				default:
					drawSprites(g, layer);
					break;
			}
		}

		// The backdrop is anchored bottom-centre at world point (250, 220). It is mirrored
		// (transform 2) once the hero passes x 250.
		if ((currentLevel == 0 || currentLevel == 1) && levelIndex == 0)
			if (getHero(currentIndex2).x > 250) {
				g.drawRegion(bgImage, 0, 0, bgImage.getWidth(),
						bgImage.getHeight(), 2, 250 -
								actors[levelIndex].x, 220 - actors[levelIndex].y,
						Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.drawImage(bgImage, 250 -
								actors[levelIndex].x, 220 -
								actors[levelIndex].y,
						Graphics.BOTTOM | Graphics.HCENTER);
			}
		for (int i = 0; i < bulletPool.length; i++) {
			if (bulletPool[i].layer == 0)
				Character.drawCharacter(g, bulletPool[i]);
		}
		Graphics g2 = g;
		for (int i = 0; i < allActors.length; i++) {
			if (allActors[i].state == 28)
				Character.drawCharacter(g2, allActors[i]);
		}
		if (hasSpecialEvent) {

			if (!Character.heroOnTop)
				Character.drawCharacter(g, getHero(currentIndex2));

			drawSprites(g, 8);

			for (int i = 0; i < allActors.length; ++i) {
				if (allActors[i].state ==
						98) {
					// Subtracting -20 steps by +20. Cells are drawn only when they overlap the
					// 240x320 screen with a 20-pixel margin.
					for (int _y = allActors[i].y; _y < allActors[i].y +
							allActors[i].height; _y -= -20) {
						for (int _x = allActors[i].x; _x < allActors[i].x +
								allActors[i].width; _x -= -20) {
							if (animTick % 2 == 0) {
								if (_x - actors[levelIndex].x >
										-20 && _x - actors[levelIndex].x <
										240 && _y - actors[levelIndex].y >
										-20 && _y - actors[levelIndex].y < 320)
									g.drawImage(blankImage, _x -
											actors[levelIndex].x, _y -
											actors[levelIndex].y,
											20);

							} else if (_x - actors[levelIndex].x >
									-20 && _x - actors[levelIndex].x <
									240 && _y - actors[levelIndex].y >
									-20 && _y - actors[levelIndex].y < 320)
								g.drawImage(blankImage, _x -
										actors[levelIndex].x, _y -
										actors[levelIndex].y, 20);
						}
					}
					Character.drawCharacter(g, allActors[i]);
				}
			}
			if (!Character.wideView) {
				drawBackground(g);

			} else {
				if (hasSpecialEvent && Character.wideView && Character.lockIcon != null) {
					Character.drawCharacter(g, Character.lockIcon);
				}
				final int real_cx = getHero(currentIndex2).x - actors[levelIndex].x;
				final int real_cy = getHero(currentIndex2).y - actors[levelIndex].y - 20;
				// Covers everything outside a 160x160 window around the hero with 80-pixel tiles.
				// Columns to the right start at cx+80, columns to the left end at cx-80, and
				// full-width rows fill above and below.
				for (int startX = real_cx + 80; startX < 240; startX += 80) {
					for (int startY = real_cy - 80; startY < real_cy + 80; startY += 80) {
						g.drawImage(backgroundTile, startX, startY, 20);
						clearCounter++;
					}
				}
				for (int startX = real_cx - 160; startX > -80; startX -= 80) {
					for (int startY = real_cy - 80; startY < real_cy + 80; startY += 80) {
						g.drawImage(backgroundTile, startX, startY, 20);
						clearCounter++;
					}
				}
				for (int startY = real_cy + 80; startY < 320; startY += 80) {
					for (int startX = 0; startX < 240; startX += 80) {
						g.drawImage(backgroundTile, startX, startY, 20);
						clearCounter++;
					}
				}
				for (int startY = real_cy - 160; startY > -80; startY -= 80) {
					for (int startX = 0; startX < 240; startX += 80) {
						g.drawImage(backgroundTile, startX, startY, 20);
						clearCounter++;
					}
				}
			}

			for (int i = 0; i < allActors.length; ++i) {
				if (allActors[i].state == 10 ||
						allActors[i].state == 16 ||
						allActors[i].state == 26)
					Character.drawCharacter(g, allActors[i]);
			}
			Character.drawCharacter(g, getHero(currentIndex2));
		} else {
			if (!Character.heroOnTop) {
				Character.drawCharacter(g, getHero(currentIndex2));
			}
			drawSprites(g, 8);

			for (int i = 0; i < allActors.length; ++i) {
				if (allActors[i].state ==
						98)

				{
					for (int _y = allActors[i].y; _y < allActors[i].y +
							allActors[i].height; _y -= -20) {
						for (int _x = allActors[i].x; _x < allActors[i].x +
								allActors[i].width; _x -= -20) {
							if (animTick % 2 == 0) {
								if (_x - actors[levelIndex].x >
										-20 && _x - actors[levelIndex].x <
										240 && _y - actors[levelIndex].y >
										-20 && _y - actors[levelIndex].y < 320)
									g.drawImage(blankImage, _x -
											actors[levelIndex].x, _y -
											actors[levelIndex].y,
											20);

							} else if (_x - actors[levelIndex].x >
									-20 && _x - actors[levelIndex].x <
									240 && _y - actors[levelIndex].y >
									-20 && _y - actors[levelIndex].y < 320)
								g.drawImage(blankImage, _x -
										actors[levelIndex].x, _y -
										actors[levelIndex].y, 20);
						}
					}
					Character.drawCharacter(g, allActors[i]);
				}
			}
		}
		for (int i = 0; i < bulletPool.length; i++) {
			if (bulletPool[i].layer == 8)
				Character.drawCharacter(g, bulletPool[i]);
		}

		for (int i = 0; i < effectSprites.length; i++)
			Character.drawCharacter(g, effectSprites[i]);
		for (int i = 0; i < dynamicSprites.length; i++)
			Character.drawCharacter(g, dynamicSprites[i]);

		for (int i = 0; i < allActors.length; i++) {
			Character.drawCharacterFront(g, allActors[i]);
		}

		if (Character.flashEffect != null)
			Character.drawCharacter(g, Character.flashEffect);

		if (Character.dustCloud != null)
			Character.drawCharacter(g, Character.dustCloud);

		if (Character.shadowFx != null)
			Character.drawCharacter(g, Character.shadowFx);
		for (int i = 0; i < effectPool.length; i++)
			Character.drawCharacter(g, effectPool[i]);

		t1 = 0L;
		t2 = t1;

		renderTimeMs = currentMillis() -
				draw_start;
	}

	/**
	 * Digits are 5-pixel slices of hudImage, with digit d at x = d*5 and the glyph at x 50 drawn
	 * at x. exp is drawn right of it as exactly three digits with leading zeros. lvl ends at x
	 * with leading zeros suppressed. For example, lvl 7 and exp 45 show 7, the glyph, then 045.
	 */
	private static void drawSmallNumber(Graphics g, int x, int y, int lvl, int exp) {
		g.drawRegion(hudImage, 50, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x, y,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hudImage, exp / 100 * 5, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x + 5, y,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hudImage, exp / 10 % 10 * 5, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x + 10, y,
				Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hudImage, exp % 10 * 5, 0, 5, hudImage.getHeight(),
				Sprite.TRANS_NONE, x + 15, y, Graphics.BOTTOM | Graphics.LEFT);
		if (lvl / 100 > 0)
			g.drawRegion(hudImage, lvl / 100 * 5, 0, 5, hudImage.getHeight(),
					Sprite.TRANS_NONE, x - 15, y, Graphics.BOTTOM | Graphics.LEFT);
		if (lvl / 10 % 10 > 0 || lvl / 100 > 0)
			g.drawRegion(hudImage, lvl / 10 % 10 * 5, 0, 5, hudImage.getHeight(),
					Sprite.TRANS_NONE, x - 10, y, Graphics.BOTTOM | Graphics.LEFT);
		if (lvl >= 0)
			g.drawRegion(hudImage, lvl % 10 * 5, 0, 5, hudImage.getHeight(),
					Sprite.TRANS_NONE, x - 5, y, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * The digit count comes from the decimal string, and tx is x plus half the total width. Digits
	 * are drawn right to left, 14 pixels apart, right-anchored and shifted by the camera. For
	 * example, 305 gives tx = x+21, with 5 ending at tx, 0 at tx-14 and 3 at tx-28.
	 */
	public static void drawScoreNumber(Graphics g, int x, int y, int num) {
		digitCount = String.valueOf(num).length();
		int tx = x + (14 * digitCount >> 1);
		for (int i = 0; i < digitCount; i++) {
			currentDigit = num % 10;
			g.drawRegion(bigDigits, 14 * currentDigit, 0, 14, 17, Sprite.TRANS_NONE,
					tx - i * 14 - actors[levelIndex].x,
					y - actors[levelIndex].y, Graphics.VCENTER | Graphics.RIGHT);
			num /= 10;
		}
	}

	private static void drawHelpMenu(Graphics g) {

		drawPanel(g, 20);

		TextDraw.setColors(16777215, 16777215);
		Widget.drawLabel(g, "\u6e38\u620f\u5e2e\u52a9", 12, 4, Graphics.TOP | Graphics.LEFT);
		TextDraw.resetColors();

		for (int i = 0; i < 3; i++) {
			setSpriteVisible(fontArray[i], true);
			drawWidget(g, fontArray[i], 120, 115 + i * 30);
			Widget.drawLabel(g, GameData.mainMenuTitles[i], 120,
					115 + i * 30 + 1, Graphics.VCENTER | Graphics.HCENTER);
		}
		Widget.drawLabel(g, "\u786e\u5b9a", 19, 301, Graphics.TOP | Graphics.HCENTER);
		Widget.drawLabel(g, "\u8fd4\u56de", 222, 301, Graphics.TOP | Graphics.HCENTER);
		// Selection wraps: moving up from 0 goes to 2, and moving down from 2 goes to 0. The old
		// entry is given 69 before the index changes, and the new one is given 5 afterwards.
		if (testFlag(16388)) {
			fontArray[menuSelection].select(69);
			switch (menuSelection) {
				case 0:
					menuSelection = 2;
					break;
				case 1:
				case 2:
					--menuSelection;
					break;
			}
			fontArray[menuSelection].select(5);
		} else if (testFlag(33024)) {
			fontArray[menuSelection].select(69);
			switch (menuSelection) {
				case 0:
				case 1:
					++menuSelection;
					break;
				case 2:
					menuSelection = 0;
					break;
			}
			fontArray[menuSelection].select(5);
		} else if (testFlag(262144)) {
			// Back only acts in states 5 and 12. Other states ignore it.
			switch (gameState) {
				case 5:
					setState(2);
					menuSelection = 0;
					return;
				case 12:
					setState(14);
					menuSelection = 0;
					return;
			}
		} else if (testFlag(196640)) {
			switch (menuSelection) {
				case 0:
					setState(9);
					break;
				case 1:
					setState(10);
					break;
				case 2:
					setState(11);
					break;
			}
			// Wraps the chosen entry's help text (12, 170) for the page state just set and
			// restarts scrolling.
			int selected = menuSelection;
			helpLines = TextDraw.wrapText(GameData.helpTexts[selected],
					12, 170);
			helpScrollIndex = 0;
		}
	}

	private static void drawGradientLines(Graphics g, int x, int y, int width, int[] colorFrames) {
		for (int i = 0; i < colorFrames.length; i++) {
			g.setColor(colorFrames[i]);
			g.drawLine(x, y + i, x + width, y + i);
		}
	}

	private static void drawHelpPage(Graphics g) {
		TextDraw.setOutline(false);
		// Loaded on first use. It is dropped before each path that loads level 0.
		if (helpImage == null)
			helpImage = loadImage("/jme/23.ani");
		g.drawImage(helpImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		clearCounter++;
		// Each page lasts 200 frames. The alpha rises by 12 per frame for the first 19 frames (up
		// to 228), holds, then falls from frame 181 (228 down to 12). For example, fadeTimer 10
		// gives 120 << 24.
		if (++fadeTimer < 20) {
			TextDraw.setBaseColor(fadeTimer * 12 << 24);
		} else if (fadeTimer > 180) {
			TextDraw.setBaseColor((200 - fadeTimer) * 12 << 24);
		} else {
			TextDraw.resetBaseColor();
		}
		for (int i = 0; i < helpLines.length; i++) {
			// Only lines before helpScrollIndex + 12 are drawn, at y = 140 + 20 * (i -
			// helpScrollIndex).
			if (i < helpScrollIndex + 12) {
				int y = (20 + (i - helpScrollIndex) * 20) + 120;
				Widget.drawLabel(g, helpLines[i], 50, y, Graphics.TOP | Graphics.LEFT);
			}

		}

		TextDraw.resetBaseColor();
		// The prompt blinks: it is shown for 17 of every 20 ticks.
		if (animTick % 20 <= 16) {
			Widget.drawLabel(g, "\u6309\uff15\u952e\u7ffb\u9875", 120, 280, Graphics.TOP | Graphics.HCENTER);
			Widget.drawLabel(g, "\u6309\uff10\u952e\u8df3\u8fc7", 120, 300, Graphics.TOP | Graphics.HCENTER);
		}
		// A timeout advances the page like the advance key. After the last page, level 0 loads.
		if (fadeTimer >= 200) {
			fadeTimer = 0;
			helpPage++;
			if (helpPage < GameData.storyIntro.length)
				loadText(GameData.storyIntro[helpPage]);
			else {
				helpImage = null;
				drawLoadingScreen(g);
				loadLevel(0, false);
				return;
			}
		}
		// Skip loads level 0 at once, whatever page is showing.
		if (testFlag(1)) {
			helpImage = null;

			drawLoadingScreen(g);
			loadLevel(0, false);
		} else if (testFlag(65568)) {
			fadeTimer = 0;
			helpPage++;
			if (helpPage < GameData.storyIntro.length) {
				loadText(GameData.storyIntro[helpPage]);
			} else {
				helpImage = null;

				drawLoadingScreen(g);
				loadLevel(0, false);
			}
		}
	}
}
