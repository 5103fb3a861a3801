// Stand-in for AndEngine GLES2-AnchorCenter TextureManager: a type only, textures upload nothing.
package org.andengine.opengl.texture;

public class TextureManager {
}
