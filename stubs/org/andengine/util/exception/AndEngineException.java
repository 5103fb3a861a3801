// Stand-in for AndEngine GLES2-AnchorCenter AndEngineException.
package org.andengine.util.exception;

public class AndEngineException extends Exception {
}
