// Stand-in for AndEngine GLES2-AnchorCenter IEntity: the members entities use on each other.
package org.andengine.entity;

public interface IEntity {

	int TAG_INVALID = Integer.MIN_VALUE;

	void setParent(IEntity pEntity);

	int getTag();

	boolean detachChild(IEntity pEntity);

	void reset();

	float[] convertSceneCoordinatesToLocalCoordinates(float pX, float pY);
}
