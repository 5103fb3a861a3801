package welbenix.game.numbs.board;

import org.andengine.entity.text.Text;
import org.andengine.entity.text.TextOptions;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.adt.align.HorizontalAlign;
import org.andengine.util.adt.color.Color;

public class NumbsGameSumText extends Text {

	private final VertexBufferObjectManager vbom;

	public NumbsGameSumText(float pX, float pY, IFont pFont, IFont cFont, CharSequence pText,
			TextOptions pTextOptions, VertexBufferObjectManager vbom, String bonus) {
		super(pX, pY, pFont, pText, pTextOptions, vbom);
		this.vbom = vbom;
		this.setBonusIfNecessary(cFont, bonus);
	}

	private void setBonusIfNecessary(IFont cFont, String bonus) {
		// Adds the overlay only when cFont is non-null and bonus is non-empty; with cFont set, a
		// null bonus throws NullPointerException.
		if (cFont != null && !bonus.equals("")) {
			Text numbText = new Text(0, 0, cFont, bonus, new TextOptions(HorizontalAlign.CENTER), vbom);
			// Uses the width super computed for pText, so the bonus sits at the horizontal middle
			// of the sum text.
			numbText.setPosition(this.getWidth() * 0.5f, 0);
			numbText.setColor(Color.WHITE);
			this.attachChild(numbText);
		}
	}
}
