// Stand-in for AndEngine GLES2-AnchorCenter Text (one line): its size is the text's width and the line
// height in its font.
package org.andengine.entity.text;

import org.andengine.entity.Entity;
import org.andengine.opengl.font.IFont;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class Text extends Entity {

	private final IFont mFont;

	public Text(final float pX, final float pY, final IFont pFont, final CharSequence pText, final VertexBufferObjectManager pVertexBufferObjectManager) {
		this(pX, pY, pFont, pText, null, pVertexBufferObjectManager);
	}

	public Text(final float pX, final float pY, final IFont pFont, final CharSequence pText, final TextOptions pTextOptions, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, 0, 0);
		mFont = pFont;
		setText(pText);
	}

	/**
	 * Any length is accepted here. AndEngine throws OutOfCharactersException when the text exceeds
	 * the character capacity fixed at construction.
	 */
	public void setText(final CharSequence pText) {
		mWidth = mFont.measureText(pText);
		mHeight = mFont.getLineHeight();
	}
}
