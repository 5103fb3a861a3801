// Stand-in for AndEngine GLES2-AnchorCenter FillResolutionPolicy: the render view fills its layout space,
// as a plain view does.
package org.andengine.engine.options.resolutionpolicy;

public class FillResolutionPolicy implements IResolutionPolicy {
}
