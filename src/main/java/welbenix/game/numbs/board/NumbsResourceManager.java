/*
 * Loads, holds and releases the game's textures, fonts and sounds in one shared instance reached
 * through getInstance. prepareManager must store the engine, activity, camera and buffer manager
 * first, because every loader reads them. loadGameResources then runs graphics, fonts and audio in
 * that order. The graphics step cuts one background image into four tiles, each on its own
 * texture, and packs the board sprites into one buildable atlas. Other classes read the public
 * fields after loading, and unloadGameTextures and unloadGameFonts release the GPU side again.
 */
package welbenix.game.numbs.board;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.andengine.audio.music.Music;
import org.andengine.audio.music.MusicFactory;
import org.andengine.audio.sound.Sound;
import org.andengine.audio.sound.SoundFactory;
import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.font.FontFactory;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.BitmapTextureAtlasTextureRegionFactory;
import org.andengine.opengl.texture.atlas.bitmap.BuildableBitmapTextureAtlas;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.atlas.buildable.builder.BlackPawnTextureAtlasBuilder;
import org.andengine.opengl.texture.atlas.buildable.builder.ITextureAtlasBuilder;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import welbenix.game.numbs.util.BitmapTextureAtlasSource;
import welbenix.game.numbsandroid.R;

public class NumbsResourceManager {

	private static final NumbsResourceManager INSTANCE = new NumbsResourceManager();

	/**
	 * Size of one background tile. decodeBackground cuts a 2x2 grid of these, so the source image
	 * must be at least 1080x1920 pixels or Bitmap.createBitmap throws IllegalArgumentException.
	 */
	private static final int BG_WIDTH = 540, BG_HEIGHT = 960;

	public Engine engine;
	public NumbsGameActivity activity;
	public Camera camera;
	public VertexBufferObjectManager vbom;

	// Backgrounds //
	public final ITextureRegion[] backgroundTextureRegion = new ITextureRegion[4];
	/**
	 * Kept between loads: loadGameGraphics only tops it up to four atlases, and unloadGameTextures
	 * sets it to null so that the next load creates fresh ones.
	 */
	public ArrayList<BitmapTextureAtlas> backgroundTextureAtlas;
	/**
	 * Tile bitmaps exist only between decodeBackground and the end of loadGameGraphics, which sets
	 * this field back to null.
	 */
	private ArrayList<Bitmap> backgroundBitmaps;

	// Game Graphics //
	public BuildableBitmapTextureAtlas boardTextureAtlas;
	public ITextureRegion gameResultBar;
	public ITextureRegion gameSumBar;
	public ITextureRegion gameBubbleRegion;
	public ITiledTextureRegion gameCubeRegion;
	public ITiledTextureRegion gameBonusRegion;
	public ITextureRegion gameUnionRegionVertical;
	public ITextureRegion gameUnionRegionHorizontal;
	public ITiledTextureRegion gameUnionDiagonalRegion;

	// Game Fonts //
	public Font fontCubeNumber;
	public Font fontGameTarget;
	public Font fontGameBubble;
	public Font fontSumNormal;
	public Font fontSumNormalD;
	public Font fontSumNormalC;
	public Font fontSumDigit;
	public Font fontSumCombination;
	public Font fontResultNormal;

	// Game Audio //
	public Sound[] cubeSounds;
	public Sound[] combinationSounds;
	public Sound gameStartSound, combinationErrorSound;
	public Music gameTimeUp;

	/**
	 * Requires prepareManager to have run. The three loaders read only the shared engine and
	 * activity, not each other's results.
	 */
	public void loadGameResources() {
		this.loadGameGraphics();
		this.loadGameFonts();
		this.loadGameAudio();
	}

	private void loadGameGraphics() {
		// Must run before the region loop below, which reads backgroundBitmaps. If decoding
		// produced no tiles the list is empty and get(0) throws IndexOutOfBoundsException.
		this.decodeBackground();
		BitmapTextureAtlas backgroundTexture;
		BitmapTextureAtlasTextureRegionFactory.setAssetBasePath("gfx/game/");

		if (backgroundTextureAtlas == null) {
			backgroundTextureAtlas = new ArrayList<BitmapTextureAtlas>();
		}

		// Adds atlases only until the list holds four, so a reload reuses the existing ones. For
		// example, after unloadGameTextures the list is null, is recreated above and receives four
		// new atlases.
		for (int i = 0; i < 4; i++) {
			if (backgroundTextureAtlas.size() != 4) {
				backgroundTexture = new BitmapTextureAtlas(activity.getTextureManager(), 1024, 1024,
						TextureOptions.BILINEAR);
				backgroundTextureAtlas.add(backgroundTexture);
			} else {
				break;
			}
		}

		for (int i = 0; i < 4; i++) {
			BitmapTextureAtlasSource bgBitmap = new BitmapTextureAtlasSource(backgroundBitmaps.get(i));
			// Places each tile at (0,0); a 540x960 tile fits inside the 1024x1024 atlas.
			backgroundTextureRegion[i] = BitmapTextureAtlasTextureRegionFactory.createFromSource(
					backgroundTextureAtlas.get(i), bgBitmap, 0, 0);
			backgroundTextureAtlas.get(i).load();
		}

		// Memory Clean Up //
		backgroundBitmaps = null;

		// Created once and reused on later loads; unloadGameTextures unloads it but keeps the
		// object.
		if (boardTextureAtlas == null) {
			boardTextureAtlas = new BuildableBitmapTextureAtlas(activity.getTextureManager(), 1024, 1024,
					TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		}

		gameBubbleRegion = BitmapTextureAtlasTextureRegionFactory.createFromAsset(boardTextureAtlas, activity,
				"game_bubble_sprite.png");
		// Tiled regions split an image into columns by rows: three cube frames, four bonus frames
		// and, further down, two diagonal frames, each laid out in a single row.
		gameCubeRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(boardTextureAtlas, activity,
				"game_cube_sprite.png", 3, 1);
		gameBonusRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(boardTextureAtlas, activity,
				"game_bonus_sprite.png", 4, 1);
		gameSumBar = BitmapTextureAtlasTextureRegionFactory.createFromAsset(boardTextureAtlas, activity,
				"game_sub_bar.png");
		gameResultBar = BitmapTextureAtlasTextureRegionFactory.createFromAsset(boardTextureAtlas, activity,
				"game_result_bar.png");
		gameUnionRegionVertical = BitmapTextureAtlasTextureRegionFactory.createFromAsset(boardTextureAtlas, activity,
				"game_union_vertical.png");
		gameUnionRegionHorizontal = BitmapTextureAtlasTextureRegionFactory.createFromAsset(boardTextureAtlas,
				activity, "game_union_horizontal.png");
		gameUnionDiagonalRegion = BitmapTextureAtlasTextureRegionFactory.createTiledFromAsset(boardTextureAtlas,
				activity, "game_diagonal_sprite.png", 2, 1);

		try {
			// The builder must place all sources before load. The arguments give 0 border spacing,
			// 1 pixel between sources and 1 pixel padding per source. If building fails, the trace
			// is printed and load is skipped, so these regions get no texture on the GPU.
			boardTextureAtlas.build(new BlackPawnTextureAtlasBuilder<IBitmapTextureAtlasSource, BitmapTextureAtlas>(0,
					1, 1));
			boardTextureAtlas.load();
		} catch (ITextureAtlasBuilder.TextureAtlasBuilderException e) {
			e.printStackTrace();
		}
	}

	private void loadGameFonts() {
		// 0. Create Bitmap Texture Atlases
		Font fntMain, fntGameTarget, fntBubbleTarget, fntSumNormal, fntSumNormalD, fntSumNormalC, fntSumDigit, fntSumCombination, fntResultNormal;

		FontFactory.setAssetBasePath("fonts/");
		// Fonts are read from assets under fonts/. Each font gets its own texture: 512x512 for the
		// game target font and 256x256 for the others.
		ITexture texMain = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texGameTarget = new BitmapTextureAtlas(activity.getTextureManager(), 512, 512,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texBubbleTarget = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texSumNormal = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texSumNormalD = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texSumNormalC = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texSumDigit = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texSumCombination = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);
		ITexture texResultNormal = new BitmapTextureAtlas(activity.getTextureManager(), 256, 256,
				TextureOptions.BILINEAR_PREMULTIPLYALPHA);

		// 1. Create Fonts using pre created BitmapTextureAtlases
		fntMain = FontFactory.createFromAsset(activity.getFontManager(), texMain, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_cube_number), true,
				android.graphics.Color.BLACK);
		fntGameTarget = FontFactory.createFromAsset(activity.getFontManager(), texGameTarget, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_game_target), true,
				android.graphics.Color.WHITE);
		fntBubbleTarget = FontFactory.createFromAsset(activity.getFontManager(), texBubbleTarget, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_game_bubble), true,
				android.graphics.Color.WHITE);

		// The three sum fonts share the font_sum_normal size and differ only in colour;
		// fntSumDigit and fntSumCombination below likewise share the font_sum_bonus size.
		fntSumNormal = FontFactory.createFromAsset(activity.getFontManager(), texSumNormal, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_sum_normal), true,
				android.graphics.Color.BLACK);
		fntSumNormalD = FontFactory.createFromAsset(activity.getFontManager(), texSumNormalD, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_sum_normal), true,
				android.graphics.Color.parseColor("#E80C48"));
		fntSumNormalC = FontFactory.createFromAsset(activity.getFontManager(), texSumNormalC, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_sum_normal), true,
				android.graphics.Color.parseColor("#56BCDB"));
		fntSumDigit = FontFactory.createFromAsset(activity.getFontManager(), texSumDigit, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_sum_bonus), true,
				android.graphics.Color.parseColor("#E80C48"));
		fntSumCombination = FontFactory.createFromAsset(activity.getFontManager(), texSumCombination, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_sum_bonus), true,
				android.graphics.Color.parseColor("#56BCDB"));
		fntResultNormal = FontFactory.createFromAsset(activity.getFontManager(), texResultNormal, activity.getAssets(),
				"HelveticaRounded-Bold.ttf", activity.getResources().getInteger(R.integer.font_sum_result), true,
				android.graphics.Color.WHITE);

		// 2. Load the Fonts into activity's Texture Manager.
		fontCubeNumber = fntMain;
		// load sends each font's texture to the texture manager; unloadGameFonts releases the same
		// nine fonts.
		fontCubeNumber.load();
		fontGameTarget = fntGameTarget;
		fontGameTarget.load();
		fontGameBubble = fntBubbleTarget;
		fontGameBubble.load();
		fontSumNormal = fntSumNormal;
		fontSumNormal.load();
		fontSumNormalD = fntSumNormalD;
		fontSumNormalD.load();
		fontSumNormalC = fntSumNormalC;
		fontSumNormalC.load();
		fontSumDigit = fntSumDigit;
		fontSumDigit.load();
		fontSumCombination = fntSumCombination;
		fontSumCombination.load();
		fontResultNormal = fntResultNormal;
		fontResultNormal.load();
	}

	private void loadGameAudio() {
		MusicFactory.setAssetBasePath("mfx/");
		SoundFactory.setAssetBasePath("mfx/");

		// Load applicable sounds
		cubeSounds = new Sound[8];
		// cubeSounds has eight slots. With fewer names the remaining slots stay null. With more
		// names, each extra index throws ArrayIndexOutOfBoundsException inside the try; the catch
		// prints it and that name is skipped. A missing asset likewise leaves its slot null.
		String[] cellSoundNames = activity.getResources().getStringArray(R.array.array_cell_sound);
		int cellSoundNamesLength = cellSoundNames.length;
		for (int i = 0; i < cellSoundNamesLength; i++) {
			try {
				cubeSounds[i] = SoundFactory.createSoundFromAsset(engine.getSoundManager(), activity,
						cellSoundNames[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Same pattern with three slots for the combination sounds.
		combinationSounds = new Sound[3];
		String[] combinationSoundNames = activity.getResources().getStringArray(R.array.array_combination_sound);
		int combinationSoundNamesLength = combinationSoundNames.length;
		for (int i = 0; i < combinationSoundNamesLength; i++) {
			try {
				combinationSounds[i] = SoundFactory.createSoundFromAsset(engine.getSoundManager(), activity,
						combinationSoundNames[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// One try covers all three sounds: if the first fails, the other two are not attempted and
		// keep their previous values, which are null on the first load.
		try {
			gameStartSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), activity, "GameStart.ogg");
			gameTimeUp = MusicFactory.createMusicFromAsset(engine.getMusicManager(), activity, "GameTimeUp.ogg");
			combinationErrorSound = SoundFactory.createSoundFromAsset(engine.getSoundManager(), activity,
					"CombinationError.ogg");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must follow loadGameGraphics, otherwise the fields are null and this throws
	 * NullPointerException. The board atlas object is kept for reuse, while the background list is
	 * dropped so that the next load rebuilds it.
	 */
	public void unloadGameTextures() {
		boardTextureAtlas.unload();

		int backgroundTextureAtlasSize = backgroundTextureAtlas.size();
		for (int i = 0; i < backgroundTextureAtlasSize; i++) {
			backgroundTextureAtlas.get(i).unload();
		}
		backgroundTextureAtlas = null;
	}

	/**
	 * Unloads the nine fonts created by loadGameFonts; calling it before that load throws
	 * NullPointerException.
	 */
	public void unloadGameFonts() {
		fontCubeNumber.unload();
		fontGameTarget.unload();
		fontGameBubble.unload();
		fontSumNormal.unload();
		fontSumNormalD.unload();
		fontSumNormalC.unload();
		fontSumDigit.unload();
		fontSumCombination.unload();
		fontResultNormal.unload();
	}

	/**
	 * Sets the shared fields that every loader reads; must be called before loadGameResources.
	 */
	public static void prepareManager(Engine engine, NumbsGameActivity activity, Camera camera,
			VertexBufferObjectManager vbom) {
		getInstance().engine = engine;
		getInstance().activity = activity;
		getInstance().camera = camera;
		getInstance().vbom = vbom;
	}

	public static NumbsResourceManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Reads the whole background asset and cuts it into four tiles. The outer loop steps x and the
	 * inner loop steps y, so the list order is top-left, bottom-left, top-right, bottom-right. For
	 * example, index 1 starts at (0, 960) and index 2 at (540, 0).
	 */
	private void decodeBackground() {
		backgroundBitmaps = new ArrayList<Bitmap>();
		Bitmap source = null;
		try {
			// If opening fails or the stream does not decode, source stays null and no tiles are
			// added.
			InputStream stream = activity.getAssets().open("gfx/game/game_background.png");
			source = BitmapFactory.decodeStream(stream);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (source != null) {
			for (int i = 0; i < 2; i++) {
				for (int j = 0; j < 2; j++) {
					Bitmap bitmap = Bitmap.createBitmap(source, i * BG_WIDTH, j * BG_HEIGHT, BG_WIDTH, BG_HEIGHT);
					backgroundBitmaps.add(bitmap);
				}
			}
		}
	}
}
