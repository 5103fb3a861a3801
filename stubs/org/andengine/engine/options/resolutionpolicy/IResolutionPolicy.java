// Stand-in for AndEngine GLES2-AnchorCenter IResolutionPolicy.
package org.andengine.engine.options.resolutionpolicy;

public interface IResolutionPolicy {
}
