/*
 * Builds a panel of four hint slides with a page indicator and a do-not-show checkbox, and shows a
 * separate host view only while the device is disconnected. updateContentView rebuilds the pager
 * and listeners on each call and sets the host view's visibility; tapping the panel slides that
 * host view up or down with an animator on its y position. The checkbox choice is kept in shared
 * preferences and checked on every update. The Context, ViewGroup constructor is the one that sets
 * the host view and preferences that updateContentView uses.
 */
package com.jalbebex.loop.cards;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalbebex.loop.cards.ui.CirclePageIndicator;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;

/**
 * Slide-up panel with hints that is shown while the device is disconnected.
 */
public class DeviceDisconnetcedPopUpCard extends BaseDeviceDetailCard {
	private static final String TAG = "LoopUI." + DeviceDisconnetcedPopUpCard.class.getSimpleName();
	protected View mCardView;
	private final int mLayoutResource;
	private RelativeLayout mDisconnectPanel;
	/**
	 * True after a slide up finishes and false after a slide down finishes; starts false.
	 */
	private boolean isDisconnectVisible;
	private LinearLayout mDisconnectPanelLayout;
	/**
	 * Bottom reference for the slide positions; stays 0 until setDisplayHeight is called.
	 */
	private int displayHeight;
	private ImageView disconnectShowArrow;
    private ViewGroup mAnimateView;
    private CheckBox mDontShow;
	Typeface tf;
	Context mContext;
	
    private SharedPreferences pref;
    private SharedPreferences.Editor editor;
    
	/**
	 * Constructs a new disconnect pop-up card that animates the given view.
	 * @param context
	 */
	public DeviceDisconnetcedPopUpCard(Context context, ViewGroup view) {
		// Delegates to the layout constructor, then adds the animated view and the preferences
		// that updateContentView reads.
		this(context, R.layout.card_disconnected_popup);
		mAnimateView = view;
		pref = context.getSharedPreferences("Verbe", Context.MODE_PRIVATE);
		editor = pref.edit();
	}
	
	/**
	 * Leaves mAnimateView, pref and editor null; updateContentView needs all three once device and
	 * product are present.
	 */
	public DeviceDisconnetcedPopUpCard(Context context, int layoutResource) {
		super(context);
		mLayoutResource = layoutResource;
		mContext = context;
	}
	
	@Override
	public void updateContentView(Device<?> device) {
		super.updateContentView(device);
		Product product = getProduct();
		// Returns before touching any view when either is missing, leaving the host view's
		// visibility as it was.
		if (device == null || product == null){
			return;
		}
		tf = Typeface.createFromAsset(mContext.getAssets(), "Audiowide-Regular.ttf");
		
		ViewPager viewPager = (ViewPager) mCardView.findViewById(R.id.view_pager);
		viewPager.setAdapter(new ImagePagerAdapter());

		CirclePageIndicator titleIndicator = (CirclePageIndicator)mCardView.findViewById(R.id.indicator);
		titleIndicator.setViewPager(viewPager);

		mDontShow = (CheckBox) mCardView.findViewById(R.id.do_not_show_check_box);
		mDontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					editor.putBoolean("DO_NOT_SHOW", true);
					// commit writes synchronously, so the choice is stored before the next update
					// reads it.
					editor.commit();
				} else {
					editor.putBoolean("DO_NOT_SHOW", false);
					editor.commit();
				}
			}
		});
		
		mDisconnectPanel = (RelativeLayout) mCardView.findViewById(R.id.disconnect_popup_panel);
		mDisconnectPanel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The flag flips only when an animation ends, so a tap during a running slide
				// starts the same direction again.
				if (isDisconnectVisible) {
					performSlideDown();
				} else {
					performSlideUp();
				}
			}
		});
		disconnectShowArrow = (ImageView) mCardView.findViewById(R.id.disconnect_popup_arrow);
		mDisconnectPanelLayout = (LinearLayout) mCardView.findViewById(R.id.disconnect_popup_layout);

		boolean dontShow = pref.getBoolean("DO_NOT_SHOW", false);
		
		// Shown only for a disconnected device whose product id is Drake, ignoring case, and only
		// if the user has not chosen do-not-show.
		if(device.connectionState == ConnectionState.DISCONNECTED  && product.getId().equalsIgnoreCase("Drake") && !dontShow){
			mAnimateView.setVisibility(View.VISIBLE);
		} else {
			mAnimateView.setVisibility(View.GONE);
		}
	}
	
	@Override
	public View getCardContentsView(LayoutInflater inflater) {
		mCardView = getViewForLayout(inflater,mLayoutResource);
		updateContentView(getDevice());
		return mCardView;
	}
	
	/**
	 * Must be set before the first panel tap, since both slides compute y from it.
	 */
	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}
	
	private class ImagePagerAdapter extends PagerAdapter{
	    /**
	     * Images and texts are parallel arrays indexed by position; getCount uses the image count,
	     * so both must keep the same length.
	     */
	    private int[] mImages = new int[] {
	    		R.drawable.disconnect_slide_01, 
	    		R.drawable.disconnect_slide_02, 
	    		R.drawable.disconnect_slide_03, 
	    		R.drawable.disconnect_slide_04,
	    };
	    private int[] mTexts = new int[] {
	    		R.string.disconnect_slide_text_01, 
	    		R.string.disconnect_slide_text_02, 
	    		R.string.disconnect_slide_text_03, 
	    		R.string.disconnect_slide_text_04
	    };
	    
		@Override
		public int getCount() { 
			return mImages.length; 
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			// Inflated without a parent and added to the container by hand; the view itself is
			// returned as the page key, which isViewFromObject compares by identity.
			View itemView = inflater.inflate(R.layout.disconnect_slide, null);
			ImageView imageView = (ImageView) itemView.findViewById(R.id.disconnect_slide_image);
			imageView.setImageResource(mImages[position]);
			TextView textView = (TextView) itemView.findViewById(R.id.disconnect_slide_text);
			textView.setText(mContext.getString(mTexts[position]));
			container.addView(itemView);
			return itemView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((View) object); 
		}
	}
	
	private void performSlideDown() {
		// Heights are read at tap time, so the card must already be laid out. With displayHeight
		// 1280, card 400, child 200 and title 40, y moves from 880 to 1120, leaving the rest of
		// the card on screen.
		final int popupHeight = mCardView.getHeight();
		int disconnectLayoutHeight = mCardView.findViewById(R.id.key_remote_child_layout).getHeight();
		int disconnectTitle = mCardView.findViewById(R.id.device_lost_sub_title1).getHeight();
		
		ObjectAnimator countAnim = ObjectAnimator.ofFloat(
				mAnimateView, "y", 
				displayHeight - popupHeight, 
				displayHeight - popupHeight + disconnectLayoutHeight + disconnectTitle);

		countAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) { 
				// The arrow points up so the next tap slides the panel back up.
				disconnectShowArrow.setBackgroundResource(R.drawable.up_arrow);
				isDisconnectVisible = false;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		countAnim.start();
	}
	
	/**
	 * Moves the view up by the child layout height plus the subtitle height. With displayHeight
	 * 1920, card 600, child 300 and title 50, y moves from 1670 to 1320.
	 */
	private void performSlideUp() {
		int popupHeight = mCardView.getHeight();
		int disconnectLayout = mCardView.findViewById(R.id.key_remote_child_layout).getHeight();
		ObjectAnimator countAnim = ObjectAnimator.ofFloat(
				mAnimateView, "y", 
				displayHeight - popupHeight + disconnectLayout + mCardView.findViewById(R.id.device_lost_sub_title1).getHeight(), 
				displayHeight - popupHeight);

		countAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) { 
				// The arrow points down to match the next tap, which slides the panel down.
				disconnectShowArrow.setBackgroundResource(R.drawable.down_arrow);
				isDisconnectVisible = true;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});

		countAnim.start();
	}
}
