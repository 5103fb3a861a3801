/*
 * Subclasses implement createScene, resetText and disposeScene; the constructor fills the shared
 * engine fields first and then calls createScene.
 */
package welbenix.game.numbs.board;

import org.andengine.engine.Engine;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.ui.activity.BaseGameActivity;

/**
 * Base of the board scenes: takes the engine, activity and vertex buffer manager from
 * NumbsResourceManager, which must be prepared first, and then builds the scene.
 */
public abstract class NumbsBaseScene extends Scene {

	protected Engine engine;
	protected BaseGameActivity activity;
	protected VertexBufferObjectManager vbom;
	protected NumbsResourceManager resourcesManager;

	/**
	 * Because createScene runs inside this constructor, it can use the shared fields, but a
	 * subclass's own field initialisers have not yet run at that point.
	 */
	public NumbsBaseScene() {
		resourcesManager = NumbsResourceManager.getInstance();
		engine = resourcesManager.engine;
		activity = resourcesManager.activity;
		vbom = resourcesManager.vbom;
		createScene();
	}

	public abstract void createScene();

	public abstract void resetText();

	public abstract void disposeScene();
}
