// Stand-in for AndEngine GLES2-AnchorCenter ITexture.
package org.andengine.opengl.texture;

public interface ITexture {
}
