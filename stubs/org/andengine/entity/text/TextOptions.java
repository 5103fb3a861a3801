// Stand-in for AndEngine GLES2-AnchorCenter TextOptions: alignment has no effect without rendering.
package org.andengine.entity.text;

import org.andengine.util.adt.align.HorizontalAlign;

public class TextOptions {

	public TextOptions(final HorizontalAlign pHorizontalAlign) {
	}
}
