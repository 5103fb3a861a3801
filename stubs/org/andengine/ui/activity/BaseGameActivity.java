// Stand-in for AndEngine GLES2-AnchorCenter BaseGameActivity: creates the engine in onCreate, builds the
// game (resources, scene, population) when the render view is first laid out, as the real one does when
// its GL surface is created, and pauses/resumes the engine with the activity.
package org.andengine.ui.activity;

import java.io.IOException;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewTreeObserver;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.opengl.view.RenderSurfaceView;
import org.andengine.ui.IGameInterface;

public abstract class BaseGameActivity extends Activity implements IGameInterface {

	protected Engine mEngine;
	protected RenderSurfaceView mRenderSurfaceView;
	private boolean mGameCreated;
	private boolean mGamePaused;

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// The options are not applied to the window here. AndEngine also requests fullscreen and
		// the configured orientation from them.
		mEngine = onCreateEngine(onCreateEngineOptions());
		onSetContentView();
		mRenderSurfaceView.setEngine(mEngine);
		mRenderSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new GameCreator());
	}

	protected abstract void onSetContentView();

	public Engine onCreateEngine(final EngineOptions pEngineOptions) {
		return new Engine(pEngineOptions);
	}

	private class GameCreator implements ViewTreeObserver.OnGlobalLayoutListener, OnCreateResourcesCallback, OnCreateSceneCallback, OnPopulateSceneCallback {

		/**
		 * This runs on the UI thread during layout. AndEngine runs these steps on its GL thread.
		 */
		public void onGlobalLayout() {
			mRenderSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			try {
				onCreateResources(this);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void onCreateResourcesFinished() {
			try {
				onCreateScene(this);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void onCreateSceneFinished(final Scene pScene) {
			mEngine.setScene(pScene);
			try {
				onPopulateScene(pScene, this);
			} catch (final IOException e) {
				throw new RuntimeException(e);
			}
		}

		public void onPopulateSceneFinished() {
			// AndEngine calls onGameCreated here before resuming. This stub resumes straight away.
			mGameCreated = true;
			onResumeGame();
		}
	}

	public void onResumeGame() {
		mEngine.start();
		mGamePaused = false;
	}

	public void onPauseGame() {
		mGamePaused = true;
		mEngine.stop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mGameCreated && mGamePaused) {
			onResumeGame();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!mGamePaused) {
			onPauseGame();
		}
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return mEngine.getVertexBufferObjectManager();
	}

	public TextureManager getTextureManager() {
		return mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return mEngine.getFontManager();
	}
}
