// Stand-in for AndEngine GLES2-AnchorCenter IUpdateHandler: called by the engine on every tick.
package org.andengine.engine.handler;

public interface IUpdateHandler {

	/**
	 * Lacks AndEngine's reset().
	 */
	void onUpdate(float pSecondsElapsed);
}
