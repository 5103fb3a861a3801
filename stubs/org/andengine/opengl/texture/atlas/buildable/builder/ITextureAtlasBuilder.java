// Stand-in for AndEngine GLES2-AnchorCenter ITextureAtlasBuilder.
package org.andengine.opengl.texture.atlas.buildable.builder;

import org.andengine.util.exception.AndEngineException;

/**
 * Declares no build method, unlike AndEngine's.
 */
public interface ITextureAtlasBuilder<S, A> {

	class TextureAtlasBuilderException extends AndEngineException {
	}
}
