/*
 * Draws one numbered cube of the game board, with an optional corner bonus badge and a connector
 * piece that links it visually to a neighbouring cube. The constructor stores the cube's grid
 * position, number and bonus code, then attaches the number text and, for a known bonus code, the
 * badge. setCubeUnion later adds one connector toward a given neighbour, and it uses one of three
 * size and offset tables picked by the two layout flags. Every child gets an integer tag so that
 * removeCubeUnions can detach the connectors while the number and badge stay.
 */
package welbenix.game.numbs.board;

import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.sprite.TiledSprite;
import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.align.HorizontalAlign;

public class NumbsGameCubeSprite extends TiledSprite {
	
	/**
	 * Child tags: 0 and 1 mark the permanent number and badge, and 2 to 5 mark the removable
	 * connector kinds.
	 */
	private final int ID_NUMBER = 0, ID_BONUS = 1, ID_UNION_VERTICAL = 2, ID_UNION_HORIZONTAL = 3, ID_UNION_DIAGONAL_1 = 4, ID_UNION_DIAGONAL_2 = 5;
	
	private final VertexBufferObjectManager vbom;
	private final int row, column, numb;
	private final String bonusType;
	/**
	 * needNexus5Fix takes priority over isSmallerBoard when setCubeUnion picks a layout, so the
	 * smaller-board table applies only when the fix flag is false.
	 */
	private final boolean isSmallerBoard, needNexus5Fix;
	
	public NumbsGameCubeSprite(final float cubeX, final float cubeY, final float cubeWidth, final float cubeHeight, final VertexBufferObjectManager vbom
			, final int row, final int column, final int numb, final String bonusType, final boolean isSmallerBoard, final boolean needNexus5Fix)
	{
		// The cube texture and every other region used here come from the NumbsResourceManager
		// singleton, so those regions must be loaded before any cube is built.
		super(cubeX, cubeY, cubeWidth, cubeHeight, NumbsResourceManager.getInstance().gameCubeRegion, vbom);
		
		this.vbom = vbom;
		this.row = row;
		this.column = column;
		this.numb = numb;
		this.bonusType = bonusType;
		this.isSmallerBoard = isSmallerBoard;
		this.needNexus5Fix = needNexus5Fix;
		
		// The number is attached before the badge, so the badge is the later child and sits over
		// the number where they overlap.
		setCubeNumb();
		setCubeBonusIfNecessary();
	}
	
	private void setCubeNumb() {
		final Text numbText = new Text(0f, 0f, NumbsResourceManager.getInstance().fontCubeNumber, ""+numb, new TextOptions(HorizontalAlign.CENTER), vbom);
		// AndEngine places entities by their centre here, so the text is centred in the cube and
		// raised by one unit.
		numbText.setPosition(this.getWidth() * 0.5f, this.getHeight() * 0.5f + 1f);
		numbText.setTag(ID_NUMBER);
		attachChild(numbText);
	}
	
	private void setCubeBonusIfNecessary() {
		int bonusIndex;
		// Maps the bonus code to a tile of the bonus texture: DC 0, DD 1, TC 2, TD 3; any other
		// string adds no badge. bonusType must not be null, because equals is called on it.
		if(bonusType.equals("DC"))
			bonusIndex = 0;
		else if(bonusType.equals("DD"))
			bonusIndex = 1;
		else if(bonusType.equals("TC"))
			bonusIndex = 2;
		else if(bonusType.equals("TD"))
			bonusIndex = 3;
		else
			return;
		
		final TiledSprite bonusSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameBonusRegion, vbom);
		bonusSprite.setWidth(this.getWidth() * 0.45f);
		bonusSprite.setHeight(this.getHeight() * 0.45f);
		bonusSprite.setCurrentTileIndex(bonusIndex);
		bonusSprite.setTag(ID_BONUS);
		// The badge is 45% of the cube and its centre is set in from the top-right corner by badge
		// size / 1.6; for a 100 x 100 cube it is 45 x 45, centred at (71.875, 71.875), and it
		// spans 49.375 to 94.375 on each axis.
		bonusSprite.setPosition(this.getWidth() - (bonusSprite.getWidth() / 1.6f), this.getHeight() - (bonusSprite.getHeight() / 1.6f));
		attachChild(bonusSprite);
	}
	
	/**
	 * Adds one connector toward the cube at (lastRow, lastColumn) and keeps any connectors already
	 * attached; call removeCubeUnions first to clear them. A -1 in either coordinate adds nothing.
	 */
	public void setCubeUnion(final int lastRow, final int lastColumn) {
		
		if(needNexus5Fix)
		{
			// Devices needing special treatment of the board layout
			setFixBoardUnion(lastRow, lastColumn);
		}
		else if(isSmallerBoard)
		{
			setSmallerBoardUnion(lastRow, lastColumn);
		}
		else
		{
			setNormalBoardUnion(lastRow, lastColumn);
		}
	}
	
	/**
	 * In this layout the diagonal connectors are built only when lastRow > row, which is the
	 * neighbour below; each of them is 0.9 of the diagonal texture's own size.
	 */
	private void setFixBoardUnion(final int lastRow, final int lastColumn) {
		
		Sprite unionSprite = null;
		TiledSprite diagonalSprite = null;
		
		if(lastRow != -1 && lastColumn != -1)
		{
			// The neighbour's column picks the side: a smaller column is to the left, a larger one
			// to the right, and an equal column means a straight vertical link.
			if(lastColumn < column)
			{
				if(lastRow == row) // union (left)
				{
					unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionVertical, vbom);
					unionSprite.setWidth(this.getWidth() * 0.19f);
					unionSprite.setHeight(this.getHeight() * 0.43f);
					// The bar's centre sits just outside the left edge, at -0.28 of its own width;
					// with a 100-wide cube the bar is 19 x 43 and its centre is at (-5.32, 50).
					unionSprite.setPosition(0f - (unionSprite.getWidth() * 0.28f), this.getHeight() * 0.5f);
					unionSprite.setTag(ID_UNION_VERTICAL);
				}
				else if(lastRow > row) // diagonal ( |\ )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					// The size comes from the diagonal sprite's own texture size, not the cube's,
					// so this connector does not scale with the cube.
					diagonalSprite.setWidth(diagonalSprite.getWidth() * 0.9f);
					diagonalSprite.setHeight(diagonalSprite.getHeight() * 0.9f);
					diagonalSprite.setPosition(0f - (diagonalSprite.getWidth() * 0.085f), 0f - (diagonalSprite.getHeight() * 0.048f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_2);
					// Tile 1 is the |\ slant and always carries tag ID_UNION_DIAGONAL_2, while
					// tile 0 (/|) always carries ID_UNION_DIAGONAL_1, in all three layouts.
					diagonalSprite.setCurrentTileIndex(1);
				}
			}
			else if(lastColumn > column)
			{
				if(lastRow == row) // union (right)
				{
					unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionVertical, vbom);
					unionSprite.setWidth(this.getWidth() * 0.19f);
					unionSprite.setHeight(this.getHeight() * 0.43f);
					// Mirrors the left bar: its centre is 0.448 of the bar's width past the right
					// edge; with a 100-wide cube that is 100 + 8.512 = 108.512.
					unionSprite.setPosition(this.getWidth() + (unionSprite.getWidth() * 0.448f), this.getHeight() * 0.5f);
					unionSprite.setTag(ID_UNION_VERTICAL);
				}
				else if(lastRow > row) // diagonal ( /| )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(diagonalSprite.getWidth() * 0.9f);
					diagonalSprite.setHeight(diagonalSprite.getHeight() * 0.9f);
					diagonalSprite.setPosition(this.getWidth() + (diagonalSprite.getWidth() * 0.065f), 0f - (diagonalSprite.getHeight() * 0.04f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_1);
					diagonalSprite.setCurrentTileIndex(0);
				}
			}
			else
			{
				// union (just up or down)
				unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionHorizontal, vbom);
				unionSprite.setWidth(this.getWidth() * 0.43f);
				unionSprite.setHeight(this.getHeight() * 0.19f);
				// Up: the bar's centre is half its height above the top edge; for a 100 x 100 cube
				// the bar is 19 high and centred at y = 109.5. Down puts it at -0.45 x 19 = -8.55.
				if(lastRow < row) // up
					unionSprite.setPosition(this.getWidth() * 0.5f, this.getHeight() + (unionSprite.getHeight() * 0.5f)); 
				else // down
					unionSprite.setPosition(this.getWidth() * 0.5f, 0f - (unionSprite.getHeight() * 0.45f));
				unionSprite.setTag(ID_UNION_HORIZONTAL);
			}
			
			// Each branch that builds a piece fills exactly one of the two variables, and this
			// picks the filled one.
			if(unionSprite == null)
				this.attachChild(diagonalSprite);
			else
				this.attachChild(unionSprite);
		}
	}
	
	/**
	 * Covers all eight neighbour directions with thicker bars than the other layouts (0.25 left,
	 * 0.23 right, 0.23 high when vertical) and lower diagonals at 0.6 of their texture size.
	 */
	private void setSmallerBoardUnion(final int lastRow, final int lastColumn) {
		
		Sprite unionSprite = null;
		TiledSprite diagonalSprite = null;
		
		if(lastRow != -1 && lastColumn != -1)
		{
			if(lastColumn < column)
			{
				if(lastRow == row) // union (left)
				{
					unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionVertical, vbom);
					unionSprite.setWidth(this.getWidth() * 0.25f);
					unionSprite.setHeight(this.getHeight() * 0.43f);
					unionSprite.setPosition(0f - (unionSprite.getWidth() * 0.33f), this.getHeight() * 0.5f);
					unionSprite.setTag(ID_UNION_VERTICAL);
				}
				else if(lastRow > row) // diagonal ( |\ )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(diagonalSprite.getWidth() * 0.6f);
					diagonalSprite.setHeight(diagonalSprite.getHeight() * 0.6f);
					diagonalSprite.setPosition(0f - (diagonalSprite.getWidth() * 0.075f), 0f - (diagonalSprite.getHeight() * 0.045f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_2);
					diagonalSprite.setCurrentTileIndex(1);
				}
				else // diagonal ( |/ )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					// Upper diagonals scale with the cube instead (0.58); for a 100 cube that is
					// 58 x 58, centred at (-5.278, 103.944), just beyond the top-left corner.
					diagonalSprite.setWidth(this.getWidth() * 0.58f);
					diagonalSprite.setHeight(this.getHeight() * 0.58f);
					diagonalSprite.setPosition(0f - (diagonalSprite.getWidth() * 0.091f), this.getHeight() + (diagonalSprite.getHeight() * 0.068f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_1);
					diagonalSprite.setCurrentTileIndex(0);
				}
			}
			else if(lastColumn > column)
			{
				if(lastRow == row) // union (right)
				{
					unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionVertical, vbom);
					unionSprite.setWidth(this.getWidth() * 0.23f);
					unionSprite.setHeight(this.getHeight() * 0.43f);
					unionSprite.setPosition(this.getWidth() + (unionSprite.getWidth() * 0.454f), this.getHeight() * 0.5f);
					unionSprite.setTag(ID_UNION_VERTICAL);
				}
				else if(lastRow > row) // diagonal ( /| )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(diagonalSprite.getWidth() * 0.6f);
					diagonalSprite.setHeight(diagonalSprite.getHeight() * 0.6f);
					diagonalSprite.setPosition(this.getWidth() + (diagonalSprite.getWidth() * 0.075f), 0f - (diagonalSprite.getHeight() * 0.045f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_1);
					diagonalSprite.setCurrentTileIndex(0);
				}
				else // diagonal ( \| )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(this.getWidth() * 0.58f);
					diagonalSprite.setHeight(this.getHeight() * 0.58f);
					// The upper-right diagonal sits just beyond the top-right corner; for a 100
					// cube its centre is (104.64, 102.9).
					diagonalSprite.setPosition(this.getWidth() + (diagonalSprite.getWidth() * 0.08f), this.getHeight() + (diagonalSprite.getHeight() * 0.05f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_2);
					diagonalSprite.setCurrentTileIndex(1);
				}
			}
			else
			{
				// union (just up or down)
				unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionHorizontal, vbom);
				unionSprite.setWidth(this.getWidth() * 0.43f);
				unionSprite.setHeight(this.getHeight() * 0.23f);
				if(lastRow < row) // up
					unionSprite.setPosition(this.getWidth() * 0.5f, this.getHeight() + (unionSprite.getHeight() * 0.5f)); 
				else // down
					unionSprite.setPosition(this.getWidth() * 0.5f, 0f - (unionSprite.getHeight() * 0.468f));
				unionSprite.setTag(ID_UNION_HORIZONTAL);
			}
			
			if(unionSprite == null)
				this.attachChild(diagonalSprite);
			else
				this.attachChild(unionSprite);
		}
	}
	
	/**
	 * Same cases and placements as the smaller-board layout, but with 0.19-thick bars and lower
	 * diagonals at 0.8 of their texture size; the upper diagonals use the same 0.58 cube-based
	 * size.
	 */
	private void setNormalBoardUnion(final int lastRow, final int lastColumn) {
		
		Sprite unionSprite = null;
		TiledSprite diagonalSprite = null;
		
		if(lastRow != -1 && lastColumn != -1)
		{
			if(lastColumn < column)
			{
				if(lastRow == row) // union (left)
				{
					unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionVertical, vbom);
					unionSprite.setWidth(this.getWidth() * 0.19f);
					unionSprite.setHeight(this.getHeight() * 0.43f);
					unionSprite.setPosition(0f - (unionSprite.getWidth() * 0.28f), this.getHeight() * 0.5f);
					unionSprite.setTag(ID_UNION_VERTICAL);
				}
				else if(lastRow > row) // diagonal ( |\ )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(diagonalSprite.getWidth() * 0.8f);
					diagonalSprite.setHeight(diagonalSprite.getHeight() * 0.8f);
					diagonalSprite.setPosition(0f - (diagonalSprite.getWidth() * 0.07f), 0f - (diagonalSprite.getHeight() * 0.04f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_2);
					diagonalSprite.setCurrentTileIndex(1);
				}
				else // diagonal ( |/ )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(this.getWidth() * 0.58f);
					diagonalSprite.setHeight(this.getHeight() * 0.58f);
					diagonalSprite.setPosition(0f - (diagonalSprite.getWidth() * 0.091f), this.getHeight() + (diagonalSprite.getHeight() * 0.068f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_1);
					diagonalSprite.setCurrentTileIndex(0);
				}
			}
			else if(lastColumn > column)
			{
				if(lastRow == row) // union (right)
				{
					unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionVertical, vbom);
					unionSprite.setWidth(this.getWidth() * 0.19f);
					unionSprite.setHeight(this.getHeight() * 0.43f);
					unionSprite.setPosition(this.getWidth() + (unionSprite.getWidth() * 0.448f), this.getHeight() * 0.5f);
					unionSprite.setTag(ID_UNION_VERTICAL);
				}
				else if(lastRow > row) // diagonal ( /| )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(diagonalSprite.getWidth() * 0.8f);
					diagonalSprite.setHeight(diagonalSprite.getHeight() * 0.8f);
					diagonalSprite.setPosition(this.getWidth() + (diagonalSprite.getWidth() * 0.065f), 0f - (diagonalSprite.getHeight() * 0.04f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_1);
					diagonalSprite.setCurrentTileIndex(0);
				}
				else // diagonal ( \| )
				{
					diagonalSprite = new TiledSprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionDiagonalRegion, vbom);
					diagonalSprite.setWidth(this.getWidth() * 0.58f);
					diagonalSprite.setHeight(this.getHeight() * 0.58f);
					diagonalSprite.setPosition(this.getWidth() + (diagonalSprite.getWidth() * 0.08f), this.getHeight() + (diagonalSprite.getHeight() * 0.05f));
					diagonalSprite.setTag(ID_UNION_DIAGONAL_2);
					diagonalSprite.setCurrentTileIndex(1);
				}
			}
			else
			{
				// union (just up or down)
				unionSprite = new Sprite(0f, 0f, NumbsResourceManager.getInstance().gameUnionRegionHorizontal, vbom);
				unionSprite.setWidth(this.getWidth() * 0.43f);
				unionSprite.setHeight(this.getHeight() * 0.19f);
				if(lastRow < row) // up
					unionSprite.setPosition(this.getWidth() * 0.5f, this.getHeight() + (unionSprite.getHeight() * 0.5f)); 
				else // down
					unionSprite.setPosition(this.getWidth() * 0.5f, 0f - (unionSprite.getHeight() * 0.45f));
				unionSprite.setTag(ID_UNION_HORIZONTAL);
			}
			
			if(unionSprite == null)
				this.attachChild(diagonalSprite);
			else
				this.attachChild(unionSprite);
		}
	}
	
	/**
	 * Detaches by tag, one call for each of the four connector kinds; children tagged ID_NUMBER
	 * and ID_BONUS stay attached.
	 */
	public void removeCubeUnions() {
		this.detachChild(ID_UNION_DIAGONAL_1);
		this.detachChild(ID_UNION_DIAGONAL_2);
		this.detachChild(ID_UNION_VERTICAL);
		this.detachChild(ID_UNION_HORIZONTAL);
	}
	
	///////////////////////
	// Getters 
	///////////////////////
	
	public int getRow() {
		// The grid coordinates are fixed at construction and are the values setCubeUnion compares
		// against lastRow and lastColumn.
		return row;
	}
	
	public int getColumn() {
		return column;
	}
	
	public int getNumber() {
		return numb;
	}
	
	/**
	 * Returns the raw bonus code as passed in, including codes that produced no badge.
	 */
	public String getBonus() {
		return bonusType;
	}
}
