// Stand-in for AndEngine GLES2-AnchorCenter SoundFactory: opens the asset (IOException if it is missing)
// and gives a silent Sound.
package org.andengine.audio.sound;

import java.io.IOException;

import android.content.Context;

public class SoundFactory {

	private static String sAssetBasePath = "";

	public static void setAssetBasePath(final String pAssetBasePath) {
		sAssetBasePath = pAssetBasePath;
	}

	/**
	 * The manager is ignored; AndEngine loads and registers the sound there.
	 */
	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		pContext.getAssets().open(sAssetBasePath + pAssetPath).close();
		return new Sound();
	}
}
