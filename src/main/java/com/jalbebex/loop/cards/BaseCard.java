/*
 * Common state for every card: title, description, id, type, entry animation and context.
 * Subclasses supply the inflated view through getCardContentsView, usually with the
 * getViewForLayout helpers.
 */
package com.jalbebex.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseCard {
	
	public enum CardType {
		/**
		 * The number passed to each constant is returned by getPriority: GENERIC is 0 and INFO is
		 * 1.
		 */
		GENERIC(0), INFO(1);
		
		private final int mPriority;

		CardType(int priority) {
			mPriority = priority;
		}

		public int getPriority() {
			return mPriority;
		}
	}

	/**
	 * Static, so one lock object is shared by every card instance.
	 */
	protected static final Object sLock = new Object();
	protected String mTitle;
	protected String mDesc;
	protected int mId;
	protected Context mContext;
	protected CardType mType;
	protected int mAnimation;
	
	public BaseCard(Context context) {
		mContext = context;
	}
	
	public Context getContext() {
		return mContext;
	}
	
	public int getAnimation() {
		return mAnimation;
	}
	
	public void setAnimation(int animation) {
		mAnimation = animation;
	}
	
	public int getId() {
		return mId;
	}
	
	public void setId(int id) {
		mId = id;
	}
	
	public void setType(CardType type) {
		mType = type;
	}
	
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}
	
	public String getDesc() {
		return mDesc;
	}
	
	public void setDesc(String desc) {
		mDesc = desc;
	}
	
	/**
	 * With a null root the inflated layout's own root view is returned and is not attached to any
	 * parent.
	 */
	public View getViewForLayout(LayoutInflater inflater, int resource, ViewGroup root) {
		return inflater.inflate(resource, root);
	}
	
	public View getViewForLayout(LayoutInflater inflater, int resource) {
		return getViewForLayout(inflater, resource, null);
	}

	public abstract View getCardContentsView(LayoutInflater inflater);
}
