// Stand-in for AndEngine GLES2-AnchorCenter VertexBufferObjectManager: a type only, nothing is drawn.
package org.andengine.opengl.vbo;

public class VertexBufferObjectManager {
}
