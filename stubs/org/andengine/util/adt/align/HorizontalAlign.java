// Stand-in for AndEngine GLES2-AnchorCenter HorizontalAlign.
package org.andengine.util.adt.align;

public enum HorizontalAlign {
	/**
	 * Only CENTER exists here. AndEngine also has LEFT and RIGHT.
	 */
	CENTER
}
