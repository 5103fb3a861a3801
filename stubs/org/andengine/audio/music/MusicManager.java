// Stand-in for AndEngine GLES2-AnchorCenter MusicManager: a type only.
package org.andengine.audio.music;

public class MusicManager {
}
