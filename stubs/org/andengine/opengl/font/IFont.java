// Stand-in for AndEngine GLES2-AnchorCenter IFont: measures a line of text.
package org.andengine.opengl.font;

public interface IFont {

	float getLineHeight();

	float measureText(CharSequence pText);
}
