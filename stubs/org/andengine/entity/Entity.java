// Stand-in for AndEngine GLES2-AnchorCenter Entity: kept in memory only (tree, tag, centre position,
// size, scale about the centre); nothing is drawn, so visibility and colour are not kept. A child's
// position is in its parent's local coordinates, whose origin is the parent's bottom-left corner; y points up.
package org.andengine.entity;

import java.util.ArrayList;

import org.andengine.util.adt.color.Color;

public class Entity implements IEntity {

	protected float mX, mY, mWidth, mHeight;
	private float mScale = 1;
	private int mTag = TAG_INVALID;
	private IEntity mParent;
	private final ArrayList<IEntity> mChildren = new ArrayList<IEntity>();

	public Entity() {
	}

	public Entity(final float pX, final float pY, final float pWidth, final float pHeight) {
		mX = pX;
		mY = pY;
		mWidth = pWidth;
		mHeight = pHeight;
	}

	public void setParent(final IEntity pEntity) {
		mParent = pEntity;
	}

	public int getTag() {
		return mTag;
	}

	public void setTag(final int pTag) {
		mTag = pTag;
	}

	/**
	 * There is no parent check here. AndEngine throws IllegalStateException when the entity
	 * already has a parent, but this stub silently re-parents it.
	 */
	public void attachChild(final IEntity pEntity) {
		mChildren.add(pEntity);
		pEntity.setParent(this);
	}

	public boolean detachChild(final IEntity pEntity) {
		if (!mChildren.remove(pEntity)) {
			return false;
		}
		pEntity.setParent(null);
		return true;
	}

	public IEntity detachChild(final int pTag) {
		final IEntity child = getChildByTag(pTag);
		if (child != null) {
			detachChild(child);
		}
		return child;
	}

	public void detachChildren() {
		for (final IEntity child : mChildren) {
			child.setParent(null);
		}
		mChildren.clear();
	}

	public boolean detachSelf() {
		return mParent != null && mParent.detachChild(this);
	}

	public IEntity getChildByTag(final int pTag) {
		for (final IEntity child : mChildren) {
			if (child.getTag() == pTag) {
				return child;
			}
		}
		return null;
	}

	public int getChildCount() {
		return mChildren.size();
	}

	public IEntity getChildByIndex(final int pIndex) {
		return mChildren.get(pIndex);
	}

	public float getX() {
		return mX;
	}

	public float getY() {
		return mY;
	}

	public void setX(final float pX) {
		mX = pX;
	}

	public void setY(final float pY) {
		mY = pY;
	}

	public void setPosition(final float pX, final float pY) {
		mX = pX;
		mY = pY;
	}

	public float getWidth() {
		return mWidth;
	}

	public float getHeight() {
		return mHeight;
	}

	public void setWidth(final float pWidth) {
		mWidth = pWidth;
	}

	public void setHeight(final float pHeight) {
		mHeight = pHeight;
	}

	public void setScale(final float pScale) {
		mScale = pScale;
	}

	public void setVisible(final boolean pVisible) {
	}

	public void setColor(final Color pColor) {
	}

	/**
	 * Only the scale is restored here. AndEngine's reset also restores visibility, rotation, skew
	 * and colour.
	 */
	public void reset() {
		mScale = 1;
		for (final IEntity child : mChildren) {
			child.reset();
		}
	}

	public void dispose() {
	}

	public float[] convertSceneCoordinatesToLocalCoordinates(float pX, float pY) {
		if (mParent != null) {
			final float[] parent = mParent.convertSceneCoordinatesToLocalCoordinates(pX, pY);
			pX = parent[0];
			pY = parent[1];
		}
		return new float[] { (pX - mX) / mScale + mWidth * 0.5f, (pY - mY) / mScale + mHeight * 0.5f };
	}
}
