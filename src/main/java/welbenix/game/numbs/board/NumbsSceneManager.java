/*
 * Holds one shared scene manager that loads game resources, builds the game scene, records it as
 * current and passes it to the engine's create-scene callback.
 */
package welbenix.game.numbs.board;

import org.andengine.ui.IGameInterface;

public class NumbsSceneManager {

	private static final NumbsSceneManager INSTANCE = new NumbsSceneManager();

	private NumbsBaseScene currentScene;
	private NumbsBaseScene gameScene;

	public void createGameScene(IGameInterface.OnCreateSceneCallback pOnCreateSceneCallback) {
		// Needs NumbsResourceManager.prepareManager to have run first.
		NumbsResourceManager.getInstance().loadGameResources();
		gameScene = new NumbsGameScene();
		currentScene = gameScene;
		pOnCreateSceneCallback.onCreateSceneFinished(gameScene);
	}

	public static NumbsSceneManager getInstance() {
		return INSTANCE;
	}

	public NumbsBaseScene getCurrentScene() {
		return currentScene;
	}
}
