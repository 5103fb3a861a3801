/*
 * Runs one round of a 4x4 number-cube board: the player drags across neighbouring cubes, a running
 * sum is written as "a + b + c" in a sum bar with the total beside it, and on release the total is
 * checked against NumbsGameActivity.gameTarget. createScene builds the backgrounds, the target and
 * sum bars, then the board below the sum bar, and registers this scene as both the area and the
 * scene touch listener. onCubeTouched and onCubeReleased share the drag state (last row and
 * column, touched list, sum, text cursor), and every release resets it. A new combination that
 * hits the target is scored and stored in gameCombinations. Later drags use those stored
 * combinations to highlight the cube that would repeat one.
 */
package welbenix.game.numbs.board;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;

import org.andengine.entity.scene.IOnAreaTouchListener;
import org.andengine.entity.scene.IOnSceneTouchListener;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.scene.Scene;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.IFont;
import org.andengine.util.adt.align.HorizontalAlign;

import welbenix.game.numbs.util.NumbsUtil;
import welbenix.game.numbsandroid.R;

public class NumbsGameScene extends NumbsBaseScene implements IOnAreaTouchListener, IOnSceneTouchListener {

    /**
     * Layout reference sizes: the sum bar's left margin is CAMERA_WIDTH * 20 / 480. For example,
     * with a camera width of 1080 the margin is 45.
     */
    private static final int REFERENCE_BOARD_WIDTH = 480;
    private static final int REFERENCE_SPACE_WIDTH = 20;

    private boolean isSoundEnabled;

    /**
     * Indexed [row][column] and filled by loadGameBoard. NumbsCubeIndex rows and columns from
     * cubesTouched are used directly as indices here.
     */
    private NumbsGameCubeSprite [][] gameCubes;
    /**
     * Pieces of the sum text in display order. Numbers sit at even indices and "+" signs at odd
     * ones, which moveTextOnSum relies on.
     */
    private ArrayList <NumbsGameSumText> textOnSum;
    /**
     * Cubes of the current drag, in touch order. It is used to ignore repeat touches and to score,
     * and it is cleared on every release.
     */
    private ArrayList <NumbsCubeIndex> cubesTouched;
    private NumbsGameCubeSprite lastGameCube;
    /**
     * Cubes currently drawn with tile index 2, which marks a cube that would complete an already
     * found combination.
     */
    private ArrayList <NumbsGameCubeSprite> cubesPredicted;
    /**
     * Every accepted combination found so far. getGameCombinations hands out this same list.
     */
    private ArrayList <NumbsCombination> gameCombinations;
    /**
     * Found combinations that contain every cube of the current drag plus exactly one more. The
     * list builds up during a drag and is cleared on release.
     */
    private ArrayList <NumbsCombination> gamePredictions;

    private Sprite gameSumBar;
    private Text equalText;
    private Text resultText;
    private NumbsGameSumText sumText;

    /**
     * A value of -1 in lastRow and lastColumn means no cube has been accepted yet in this drag, so
     * the adjacency check is skipped.
     */
    private int lastRow = -1;
    private int lastColumn = -1;
    /**
     * Chooses which cube sound plays next. It rises by one per accepted cube and stays at the last
     * sound once it reaches it.
     */
    private int cubeSoundIndex = 0;
    private int currentSum = 0;
    /**
     * Position of the last placed sum piece. Both values are -1 while the sum bar is empty.
     */
    private float textX = -1;
    private float textY = -1;
    /**
     * Once textX passes this value, new numbers scroll the sum left instead of being appended; it
     * is set in setupText.
     */
    private float limitX;

    private boolean isTouchingCube = false;
    private boolean isSmallerBoard = false;
    /**
     * Set on release so the finished sum stays visible until the first touch of the next drag
     * clears it.
     */
    private boolean shouldClearText = true;

    /**
     * setupText must run before loadGameBoard, because the board's position and size depend on
     * gameSumBar. initObjects must run first so the lists exist.
     */
    @Override
    public void createScene() {

        isSoundEnabled = NumbsUtil.isSoundEnabled(activity);

        initObjects();
        setupBackground();
        setupText();
        loadGameBoard();

        setOnSceneTouchListener(this);
        setOnAreaTouchListener(this);

    }

    @Override
    public void resetText() {
        clearText();
    }

    /**
     * Both teardown methods queue work on the update thread, the cube teardown first. The resource
     * manager's textures and fonts are unloaded immediately in disposeScene, not in the queued
     * work.
     */
    public void endGame() {
        unloadResources();
        disposeScene();
        System.gc();
    }

    /**
     * Unregisters, detaches and disposes all 16 cubes, then nulls the four row arrays of
     * gameCubes.
     */
    private void unloadResources(){

        engine.runOnUpdateThread(new Runnable(){
            @Override
            public void run() {
                for(int i=0; i<4; i++){
                    for(int j=0; j<4; j++){
                        unregisterTouchArea(gameCubes[i][j]);
                        detachChild(gameCubes[i][j]);
                        gameCubes[i][j].dispose();
                    }
                }

                // Fills the outer array, so gameCubes[i] becomes null and any later
                // gameCubes[i][j] access throws.
                Arrays.fill(gameCubes, null);
                cubesTouched.clear();
            }
        });
    }

    @Override
    public void disposeScene() {

        engine.runOnUpdateThread(new Runnable(){
            @Override
            public void run() {
                clearChildScene();
                detachChildren();
                reset();
                detachSelf();
                dispose();
            }
        });

        NumbsResourceManager.getInstance().unloadGameTextures();
        NumbsResourceManager.getInstance().unloadGameFonts();
    }

    public ArrayList<NumbsCombination> getGameCombinations(){
        return gameCombinations;
    }

    private void initObjects(){
        cubesPredicted = new ArrayList<NumbsGameCubeSprite>();
        gamePredictions = new ArrayList<NumbsCombination>();
        gameCombinations = new ArrayList<NumbsCombination>();
        gameCubes = new NumbsGameCubeSprite[4][4];
        cubesTouched = new ArrayList<NumbsCubeIndex>();
        textOnSum = new ArrayList<NumbsGameSumText>();
    }

    /**
     * Lays four half-size background sprites over the screen, placed at 0.25 and 0.75 of the
     * camera width and height, one per quarter.
     */
    private void setupBackground(){

        Sprite [] backgrounds = new Sprite[4];

        final int array_size = resourcesManager.backgroundTextureRegion.length;
        for(int i=0; i<array_size; i++){
            backgrounds[i] = new Sprite(0, 0, resourcesManager.backgroundTextureRegion[i], vbom);
            backgrounds[i].setWidth(NumbsGameActivity.CAMERA_WIDTH * 0.5f);
            backgrounds[i].setHeight(NumbsGameActivity.CAMERA_HEIGHT * 0.5f);
        }

        backgrounds[0].setPosition(NumbsGameActivity.CAMERA_WIDTH*0.25f, NumbsGameActivity.CAMERA_HEIGHT-NumbsGameActivity.CAMERA_HEIGHT*0.25f);
        attachChild(backgrounds[0]);
        backgrounds[1].setPosition(NumbsGameActivity.CAMERA_WIDTH*0.25f, NumbsGameActivity.CAMERA_HEIGHT*0.25f);
        attachChild(backgrounds[1]);
        backgrounds[2].setPosition(NumbsGameActivity.CAMERA_WIDTH-NumbsGameActivity.CAMERA_WIDTH*0.25f, NumbsGameActivity.CAMERA_HEIGHT-NumbsGameActivity.CAMERA_HEIGHT*0.25f);
        attachChild(backgrounds[2]);
        backgrounds[3].setPosition(NumbsGameActivity.CAMERA_WIDTH-NumbsGameActivity.CAMERA_WIDTH*0.25f, NumbsGameActivity.CAMERA_HEIGHT*0.25f);
        attachChild(backgrounds[3]);

    }

    /**
     * Sizes bar sprites from a 1080x2000 design. For example, a sum bar texture 540 wide on a
     * 720-wide camera becomes 360 wide.
     */
    private void setupText(){

        Text gameTarget = new Text(0, 0, NumbsResourceManager.getInstance().fontGameTarget, NumbsGameActivity.gameTarget + "", new TextOptions(HorizontalAlign.CENTER), vbom);
        int gameBarHeight = ((NumbsGameActivity) activity).getGameBarHeight();
        gameTarget.setPosition(NumbsGameActivity.CAMERA_WIDTH*0.5f, NumbsGameActivity.CAMERA_HEIGHT - gameBarHeight*1.65f);
        attachChild(gameTarget);

        Sprite bubble = new Sprite(0, 0, NumbsResourceManager.getInstance().gameBubbleRegion, vbom);
        // bubble_resize_factor is a percentage, so 80 gives 0.8 times the texture size.
        bubble.setWidth(bubble.getWidth() * (activity.getResources().getInteger(R.integer.bubble_resize_factor)/100f));
        bubble.setHeight(bubble.getHeight() * (activity.getResources().getInteger(R.integer.bubble_resize_factor)/100f));
        bubble.setPosition(gameTarget.getX() - gameTarget.getWidth() - 20, gameTarget.getY() + 10);
        attachChild(bubble);

        Text bubbleText = new Text(0, 0, NumbsResourceManager.getInstance().fontGameBubble, activity.getResources().getString(R.string.str_bubble), new TextOptions(HorizontalAlign.CENTER), vbom);
        bubbleText.setPosition(bubble.getX()-bubbleText.getWidth()*0.12f, bubble.getY());
        attachChild(bubbleText);

        gameSumBar = new Sprite(0, 0, NumbsResourceManager.getInstance().gameSumBar, vbom);

        // The margin keeps the sum bar's left edge REFERENCE_SPACE_WIDTH in from the side, scaled
        // to the camera.
        int spaceSizeSumBar = Math.round(NumbsGameActivity.CAMERA_WIDTH * REFERENCE_SPACE_WIDTH / REFERENCE_BOARD_WIDTH);
        gameSumBar.setWidth(Math.round(NumbsGameActivity.CAMERA_WIDTH * gameSumBar.getWidth() / 1080f));
        gameSumBar.setHeight(Math.round(NumbsGameActivity.CAMERA_HEIGHT * gameSumBar.getHeight() / 2000f));
        gameSumBar.setPosition(spaceSizeSumBar+gameSumBar.getWidth()*0.48f, gameTarget.getY()-gameTarget.getHeight()*0.7f);

        Sprite gameResultBar = new Sprite(0, 0, NumbsResourceManager.getInstance().gameResultBar, vbom);
        gameResultBar.setWidth(Math.round(NumbsGameActivity.CAMERA_WIDTH * gameResultBar.getWidth() / 1080f));
        gameResultBar.setHeight(Math.round(NumbsGameActivity.CAMERA_HEIGHT * gameResultBar.getHeight() / 2000f));
        // Places the result bar so it starts where the sum bar ends, on the same y.
        gameResultBar.setPosition(gameSumBar.getX()+gameSumBar.getWidth()*0.50f+gameResultBar.getWidth()*0.5f, gameSumBar.getY());

        attachChild(gameSumBar);
        attachChild(gameResultBar);

        // The first sum piece starts at x - width*0.35. For example, with a width of 600 and x of
        // 345 the start is 135, and limitX is 600 - 135 = 465.
        limitX = gameSumBar.getWidth()-(gameSumBar.getX()-gameSumBar.getWidth()*0.35f);

        equalText = new Text(gameResultBar.getX()-gameResultBar.getWidth()*0.3f, gameResultBar.getY(), NumbsResourceManager.getInstance().fontResultNormal, "=", vbom);
        // The initial "= 99" is there because an AndEngine Text sized from its first string can
        // hold only that many characters, which here is four. The text is blanked just below.
        resultText = new Text (equalText.getX()+equalText.getWidth()*1.8f, equalText.getY(), NumbsResourceManager.getInstance().fontResultNormal, "= 99", vbom);


        attachChild(equalText);
        attachChild(resultText);

        equalText.setVisible(false);
        resultText.setText("");

    }

    /**
     * For a BitmapDrawable it returns that drawable's own bitmap and ignores width and height. For
     * any other drawable it draws into a new ARGB_8888 bitmap of the given size.
     */
    public static Bitmap drawableToBitmap (Drawable drawable, int width, int height) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }
        else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }

        return bitmap;
    }

    /**
     * Cubes take 80% of the camera width split four ways and gaps 20% split five ways, which
     * covers four cubes and five gaps. For example, a width of 720 gives cubes of 144 and gaps of
     * 29.
     */
    private void loadGameBoard(){

        int cubeSize = Math.round((NumbsGameActivity.CAMERA_WIDTH * 0.80f) / 4.0f);
        int spaceSize = Math.round((NumbsGameActivity.CAMERA_WIDTH * 0.20f) / 5.0f);

        float factor =  1.1f;
        // If the space below the sum bar is not taller than the camera width, the board shrinks to
        // 75% and 25%. At a width of 720 that gives cubes of 135 and gaps of 36. It is also pushed
        // further down, with a factor of 1.1 instead of 1.25.
        if(gameSumBar.getY() - gameSumBar.getHeight() > NumbsGameActivity.CAMERA_WIDTH){
            factor =  1.25f;
        }else{
            isSmallerBoard = true;
            cubeSize = Math.round((NumbsGameActivity.CAMERA_WIDTH * 0.75f) / 4.0f);
            spaceSize = Math.round((NumbsGameActivity.CAMERA_WIDTH * 0.25f) / 5.0f);
        }

        // Set for screens at least 1080 wide and 1920 high, and passed to each cube sprite.
        boolean needNexus5Fix = false;
        if (NumbsUtil.getScreenWidth(activity) >= 1080 && NumbsUtil.getScreenHeight(activity) >= 1920)
            needNexus5Fix = true;

        float y = gameSumBar.getY() - gameSumBar.getHeight() * factor;
        float x;

        for(int i=0; i<4; i++){
            // x is the centre of the first cube in a row: one gap plus half a cube.
            x = spaceSize + cubeSize / 2.0f;

            for(int j=0; j<4; j++){
                // Each cube copies its number and bonus from NumbsGameActivity.numbsBoard at the
                // same row and column.
                NumbsGameCubeSprite gameCube = new NumbsGameCubeSprite(x, y, cubeSize, cubeSize, vbom, i, j, NumbsGameActivity.numbsBoard[i][j].getNumb(), NumbsGameActivity.numbsBoard[i][j].getBonus(), isSmallerBoard, needNexus5Fix);
                registerTouchArea(gameCube);
                attachChild(gameCube);

                gameCubes[i][j] = gameCube;
                x += (spaceSize + cubeSize);

                // After the fourth cube, y moves down one cube plus 0.8 of a gap for the next row,
                // so rows are packed tighter than columns.
                if(j==3){
                    y -= (spaceSize*0.8f) + cubeSize;
                }
            }
        }
    }

    /**
     * Cubes already in the current drag are ignored and false is returned. The event then reaches
     * onSceneTouchEvent, which handles a release that lands on such a cube.
     */
    @Override
    public boolean onAreaTouched(TouchEvent pSceneTouchEvent, ITouchArea pTouchArea, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        boolean processed = false;

        if(pTouchArea instanceof NumbsGameCubeSprite){
            NumbsGameCubeSprite gameCube = (NumbsGameCubeSprite)pTouchArea;

            //check if it is already in the array
            int cubesTouched_size = cubesTouched.size();
            for(int i=0; i<cubesTouched_size; i++){
                NumbsCubeIndex tmp_index = cubesTouched.get(i);
                if(tmp_index.getRow() == gameCube.getRow() && tmp_index.getColumn() == gameCube.getColumn()){
                    return processed;
                }
            }

            // DOWN and MOVE both add cubes, so a drag picks up each cube it enters, while UP ends
            // the drag.
            switch(pSceneTouchEvent.getAction()){
                case TouchEvent.ACTION_DOWN:
                    onCubeTouched(gameCube);
                    break;
                case TouchEvent.ACTION_MOVE:
                    onCubeTouched(gameCube);
                    break;
                case TouchEvent.ACTION_UP:
                    onCubeReleased();
                    break;
                default:
                    break;
            }
            processed = true;
        }


        return processed;
    }

    /**
     * Handles a finger lifted outside any cube while a drag is active. Other scene events are
     * reported as not handled.
     */
    @Override
    public boolean onSceneTouchEvent(Scene pScene, TouchEvent pSceneTouchEvent) {
        boolean processed = true;

        if(pSceneTouchEvent.getAction() == TouchEvent.ACTION_UP && isTouchingCube){
            onCubeReleased();
        }else{
            processed = false;
        }

        return processed;
    }

    /**
     * Removes every sum piece and resets the cursor to -1, so the next number starts again at the
     * left of the bar.
     */
    private void clearText() {
        int textOnSumSize = textOnSum.size();
        for(int i=0; i<textOnSumSize; i++){
            detachChild(textOnSum.get(i));
        }

        textOnSum.clear();
        sumText = null;
        textX = -1;
        textY = -1;

        equalText.setVisible(false);
        resultText.setText("");
    }

    private void onCubeTouched(NumbsGameCubeSprite gameCube){
        // The previous sum is cleared lazily, on the first touch of a new drag.
        if(shouldClearText){
            shouldClearText = false;
            clearText();
        }

        // Removes the previous step's hints. Cubes the player has since touched now show tile 1
        // and are left alone.
        for(int i=0; i<cubesPredicted.size(); i++){
            if(cubesPredicted.get(i).getCurrentTileIndex() == 2){
                cubesPredicted.get(i).setCurrentTileIndex(0);
            }
        }

        // This is set before the adjacency check, so a release after a rejected touch is still
        // processed.
        isTouchingCube = true;

        int cubeRow = gameCube.getRow();
        int cubeColumn = gameCube.getColumn();

        // only cubes adjacent to the last touched one can be added
        if(lastRow != -1 && lastColumn != -1) {
            // Neighbours include diagonals. For example, with last (1,1), a touch on (2,2) is
            // accepted and a touch on (3,2) is ignored, and the drag is left unchanged.
            if ((Math.abs(cubeRow - lastRow) > 1) || (Math.abs(cubeColumn - lastColumn) > 1)) {
                return;
            }
        }

        if(isSoundEnabled)
            resourcesManager.cubeSounds[cubeSoundIndex].play();

        // Tile 1 with a 1.1 scale marks a selected cube. calculateScore and playErrorSound undo
        // both.
        gameCube.setCurrentTileIndex(1);
        gameCube.setScale(1.1f);
        if(lastGameCube != null){
            // The link is stored on whichever cube comes first in row-major order. Moving from
            // (1,1) to (1,2) sets it on (1,1), while moving from (1,1) to (0,1) sets it on (0,1)
            // pointing back to (1,1).
            if( (lastGameCube.getRow() == gameCube.getRow() && lastGameCube.getColumn() < gameCube.getColumn()) ||
                    (lastGameCube.getRow() < gameCube.getRow() && lastGameCube.getColumn() == gameCube.getColumn()) ||
                    (lastGameCube.getRow() < gameCube.getRow() && lastGameCube.getColumn() < gameCube.getColumn()) ||
                    (lastGameCube.getRow() < gameCube.getRow() && lastGameCube.getColumn() > gameCube.getColumn()) ){

                lastGameCube.setCubeUnion(gameCube.getRow(), gameCube.getColumn());

            }else{
                gameCube.setCubeUnion(lastRow, lastColumn);
            }
        }

        cubesTouched.add(new NumbsCubeIndex(gameCube.getNumber(), cubeRow, cubeColumn, gameCube.getBonus()));
        lastRow = cubeRow;
        lastColumn = cubeColumn;
        lastGameCube = gameCube;
        currentSum += gameCube.getNumber();


        equalText.setVisible(true);
        resultText.setText("" + currentSum);

        // For example, with three sounds the drag plays indices 0, 1, 2, 2, 2, and so on.
        cubeSoundIndex++;
        if(cubeSoundIndex == resourcesManager.cubeSounds.length){
            cubeSoundIndex = resourcesManager.cubeSounds.length -1;
        }


        String bonusType = gameCube.getBonus();
        String bonus = "";
        int font = 0;

        // DC and TC are multipliers on the whole combination, drawn in parentheses with font 2. DD
        // and TD are digit bonuses with font 1. Any other bonus uses the plain font with no bonus
        // text.
        if(bonusType.equals("DC")) {
            bonus = "(x2)";
            font = 2;
        }else if(bonusType.equals("DD")) {
            bonus = "x2";
            font = 1;
        }else if(bonusType.equals("TC")) {
            bonus = "(x3)";
            font = 2;
        }else if(bonusType.equals("TD")) {
            bonus = "x3";
            font = 1;
        }


        IFont bonusFont = null;
        IFont numbFont;

        if (font == 0){
            numbFont = NumbsResourceManager.getInstance().fontSumNormal;
        }else if(font == 1){
            numbFont = NumbsResourceManager.getInstance().fontSumNormalD;
            bonusFont = NumbsResourceManager.getInstance().fontSumDigit;
        }else{
            numbFont = NumbsResourceManager.getInstance().fontSumNormalC;
            bonusFont = NumbsResourceManager.getInstance().fontSumCombination;
        }

        if(textX > limitX){
            moveTextOnSum(gameCube, numbFont, bonusFont, bonus);
        }else{
            // The first number of a drag goes at the left start of the sum bar.
            if (textX == -1 && textY == -1) {
                textX = gameSumBar.getX() - gameSumBar.getWidth() * 0.35f;
                textY = gameSumBar.getY();
            } else {

                // A "+" is placed 1.2 of its own width after the cursor, and the next number goes
                // 1.2 widths further on.
                sumText = new NumbsGameSumText(0f, 0f, NumbsResourceManager.getInstance().fontSumNormal, null, "+", new TextOptions(HorizontalAlign.CENTER), vbom, "");
                textX += sumText.getWidth() + sumText.getWidth() * 0.2f;
                sumText.setPosition(textX, textY);
                textOnSum.add(sumText);
                attachChild(sumText);

                textX += sumText.getWidth() + sumText.getWidth() * 0.2f;
            }

            sumText = new NumbsGameSumText(textX, textY, numbFont, bonusFont, gameCube.getNumber() + "", new TextOptions(HorizontalAlign.CENTER), vbom, bonus);
            textOnSum.add(sumText);
            attachChild(sumText);

            // A stored combination counts as predicted when it contains every touched cube and has
            // exactly one cube more. Matching relies on NumbsCubeIndex equality through contains.
            boolean isPredictible = false;

            int gameCombinationsSize = gameCombinations.size();
            for (int i=0; i<gameCombinationsSize; i++){
                ArrayList <NumbsCubeIndex> combinationCubes = gameCombinations.get(i).getCombinations();

                for(int j=0; j<cubesTouched.size(); j++){
                    if(combinationCubes.contains(cubesTouched.get(j)) && (combinationCubes.size() == cubesTouched.size()+1)){
                        isPredictible = true;
                    }else{
                        isPredictible = false;
                        break;
                    }
                }
                if(isPredictible){
                    if(!gamePredictions.contains(gameCombinations.get(i)))
                        gamePredictions.add(gameCombinations.get(i));
                }
            }

            if(gamePredictions.size() > 0){
                int gamePredictionsSize = gamePredictions.size();
                for (int i=0; i<gamePredictionsSize; i++){
                    ArrayList <NumbsCubeIndex> tmpCubes = gamePredictions.get(i).getCombinations();

                    // The size check skips predictions left over from earlier steps of this drag.
                    // The single cube left after removeAll is hinted only if it neighbours the
                    // cube just touched. For example, with a stored {A,B,C} after touching A then
                    // B, C is hinted if it is next to B.
                    if(cubesTouched.size() == (tmpCubes.size()-1)){

                        ArrayList <NumbsCubeIndex> combinationsToCompare = new ArrayList<NumbsCubeIndex>();
                        combinationsToCompare.addAll(tmpCubes);
                        combinationsToCompare.removeAll(cubesTouched);
                        cubeRow = combinationsToCompare.get(0).getRow();
                        cubeColumn = combinationsToCompare.get(0).getColumn();

                        if((Math.abs(cubeRow - gameCube.getRow()) <= 1) && (Math.abs(cubeColumn - gameCube.getColumn()) <= 1)){
                            NumbsGameCubeSprite cubePredicted = gameCubes[cubeRow][cubeColumn];
                            cubePredicted.setCurrentTileIndex(2);
                            cubesPredicted.add(cubePredicted);
                        }
                    }
                }
            }
        }

    }

    /**
     * Drops the first number and shifts each later number into the slot of the number before it,
     * so the sum scrolls left by one term. The "+" signs stay where they are. For example, with
     * [n0,+,n1,+,n2], n1 takes n0's place at index 0, n2 takes n1's at index 2, and the new number
     * takes n2's place at index 4.
     */
    private void moveTextOnSum(NumbsGameCubeSprite gameCube, IFont numbFont, IFont bonusFont, String bonus){

        NumbsGameSumText tmpGameSumText = textOnSum.get(0);
        float tmpX = tmpGameSumText.getX();
        float tmpY = tmpGameSumText.getY();

        detachChild(tmpGameSumText);

        int textOnSumSize = textOnSum.size();
        for(int i=2; i<textOnSumSize; i++){
            if(i%2 ==0){

                NumbsGameSumText gameSumText = textOnSum.get(i);
                float tmpX2 = gameSumText.getX();
                float tmpY2 = gameSumText.getY();
                gameSumText.setX(tmpX);
                gameSumText.setY(tmpY);

                tmpX = tmpX2;
                tmpY = tmpY2;

                textOnSum.set(i-2, gameSumText);
            }
        }

        tmpGameSumText = new NumbsGameSumText(tmpX, tmpY, numbFont, bonusFont, gameCube.getNumber() + "", new TextOptions(HorizontalAlign.CENTER), vbom, bonus);
        textOnSum.set((textOnSumSize-1), tmpGameSumText);

        attachChild(tmpGameSumText);

    }

    /**
     * A drag is rejected unless its sum equals the target and its set of cubes differs from every
     * stored combination. Either way, the touched cubes are reset and the drag state is cleared.
     */
    private void onCubeReleased(){
        isTouchingCube = false;
        boolean targetAcquired = true;

        if(currentSum != NumbsGameActivity.gameTarget){
            targetAcquired = false;
        }

        if(targetAcquired){

            boolean combinationExist = false;
            int gameCombinationsSize = gameCombinations.size();
            for (int i=0; i<gameCombinationsSize; i++){

                ArrayList <NumbsCubeIndex> tmpCubes = gameCombinations.get(i).getCombinations();
                // Two combinations match when they have the same size and removeAll leaves
                // nothing, so the order the cubes were touched in does not matter.
                if(cubesTouched.size() == tmpCubes.size()){

                    ArrayList <NumbsCubeIndex> combinationsToCompare = new ArrayList<NumbsCubeIndex>();
                    combinationsToCompare.addAll(tmpCubes);
                    combinationsToCompare.removeAll(cubesTouched);

                    if(combinationsToCompare.size() == 0){
                        combinationExist = true;
                    }

                }
            }

            if(combinationExist){
                playErrorSound();
            }else{

                // Sound 0 plays for scores under 3, sound 1 for scores under 6, and sound 2
                // otherwise.
                int currentScore = calculateScore();
                if(isSoundEnabled){
                    //possible sounds 0,1,2
                    if(currentScore < 3)
                        resourcesManager.combinationSounds[0].play();
                    else if(currentScore < 6)
                        resourcesManager.combinationSounds[1].play();
                    else
                        resourcesManager.combinationSounds[2].play();
                }
                ((NumbsGameActivity)activity).setScore(currentScore);
                NumbsCombination combination = new NumbsCombination();
                // The stored combination takes a copy of the list, because cubesTouched is cleared
                // just below.
                ArrayList <NumbsCubeIndex> tmpCubes = new ArrayList<NumbsCubeIndex>();
                tmpCubes.addAll(cubesTouched);
                combination.setCombinations(tmpCubes);
                combination.setScore(currentScore);
                gameCombinations.add(combination);
            }
        }else{
            playErrorSound();
        }

        lastRow = -1;
        lastColumn = -1;
        lastGameCube = null;
        cubeSoundIndex = 0;
        currentSum = 0;
        cubesTouched.clear();
        shouldClearText = true; // at next move will be drawn new values

        for(int j=0; j<cubesPredicted.size(); j++){
            cubesPredicted.get(j).setCurrentTileIndex(0);
        }
        cubesPredicted.clear();
        gamePredictions.clear();
    }

    /**
     * Each cube adds 1, except DD adds 2 and TD adds 3. Each DC doubles the total and each TC
     * triples it. For example, plain, DC and TC give 3 * 2 * 3 = 18. It also resets each scored
     * cube's look and links.
     */
    private int calculateScore(){

        int score = 0;
        int TC = 1;
        int DC = 1;

        int cubesTouched_size = cubesTouched.size();
        for(int i=0; i<cubesTouched_size; i++){
            NumbsCubeIndex tmp_index = cubesTouched.get(i);
            NumbsGameCubeSprite tmp_cube = gameCubes[tmp_index.getRow()][tmp_index.getColumn()];

            String bonus = tmp_cube.getBonus();
            if(bonus.equals("DD"))
                score += 2;
            else if(bonus.equals("TD"))
                score += 3;
            else if(bonus.equals("DC")){
                score ++;
                DC *= 2;
            }else if(bonus.equals("TC")){
                score ++;
                TC *= 3;
            }else{
                score ++;
            }

            tmp_cube.setCurrentTileIndex(0);
            tmp_cube.setScale(1);
            tmp_cube.removeCubeUnions();
        }

        return (score * TC * DC);

    }


    /**
     * Besides the error sound, it returns every touched cube to tile 0 at scale 1 and removes its
     * links.
     */
    private void playErrorSound(){

        int cubesTouched_size = cubesTouched.size();
        for(int i=0; i<cubesTouched_size; i++){
            NumbsCubeIndex tmp_index = cubesTouched.get(i);
            NumbsGameCubeSprite tmp_cube = gameCubes[tmp_index.getRow()][tmp_index.getColumn()];

            tmp_cube.setCurrentTileIndex(0);
            tmp_cube.setScale(1);
            tmp_cube.removeCubeUnions();
        }

        if(isSoundEnabled)
            resourcesManager.combinationErrorSound.play();

    }
}
