// Stand-in for AndEngine GLES2-AnchorCenter ITiledTextureRegion: its size is that of one tile.
package org.andengine.opengl.texture.region;

public interface ITiledTextureRegion extends ITextureRegion {
}
