// Stand-in for AndEngine GLES2-AnchorCenter FontManager: a type only, fonts upload nothing.
package org.andengine.opengl.font;

public class FontManager {
}
