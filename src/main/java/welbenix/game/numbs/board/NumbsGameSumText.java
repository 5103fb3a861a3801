/*
 * Displays a sum as text and, when a bonus label and its font are both supplied, attaches a white,
 * centred child text showing that bonus. The child is created once in the constructor and is not
 * updated afterwards.
 */
package welbenix.game.numbs.board;

import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;

public class NumbsGameSumText extends Text {

	private final VertexBufferObjectManager vbom;

	public NumbsGameSumText(float pX, float pY, IFont pFont, IFont bonusFont, CharSequence pText,
			TextOptions pTextOptions, VertexBufferObjectManager vbom, String bonus) {
		super(pX, pY, pFont, pText, pTextOptions, vbom);
		this.vbom = vbom;
		this.setBonusIfNecessary(bonusFont, bonus);
	}

	private void setBonusIfNecessary(IFont bonusFont, String bonus) {
		// Adds the overlay only when bonusFont is non-null and bonus is non-empty; with bonusFont set, a
		// null bonus throws NullPointerException.
		if (bonusFont != null && !bonus.equals("")) {
			Text bonusText = new Text(0, 0, bonusFont, bonus, new TextOptions(HorizontalAlign.CENTER), vbom);
			// Child coordinates are local to this text, so x is half the width this text has right
			// after the super constructor set its string.
			bonusText.setPosition(this.getWidth() * 0.5f, 0);
			bonusText.setColor(Color.WHITE);
			this.attachChild(bonusText);
		}
	}
}
