// Stand-in for AndEngine GLES2-AnchorCenter Color: only the WHITE constant the callers set.
package org.andengine.util.adt.color;

public class Color {

	public static final Color WHITE = new Color();
}
