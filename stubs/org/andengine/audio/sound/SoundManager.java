// Stand-in for AndEngine GLES2-AnchorCenter SoundManager: a type only.
package org.andengine.audio.sound;

public class SoundManager {
}
