/*
 * Shows a full-screen, swipeable set of feature slides, each an image with a caption, above two
 * buttons that open the login or register screen and then close this one. The private pager
 * adapter builds each slide on demand from parallel image and text arrays. It uses a four-slide
 * set on Lollipop and later and a three-slide set otherwise, and the page indicator is bound to
 * the same pager.
 */
package com.jalbebex.loop.ui.signin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jalbebex.loop.plugin.miscplugin.R;

public class LaunchScreenActivity extends Activity implements OnClickListener {

	private Button login, register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, since Android rejects them once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(2131492901);


		ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
		pager.setAdapter(new ImagePagerAdapter());

		ViewpageIndicator circle_indicator = (ViewpageIndicator) findViewById(R.id.indicator);
		circle_indicator.setViewPager(pager);

		login = (Button) findViewById(R.id.log_in);
		register = (Button) findViewById(R.id.register);

		register.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent login = new Intent(LaunchScreenActivity.this, RegisterActivity.class);
				startActivity(login);
				// Finishing here drops this screen from the back stack, so Back from the next
				// screen does not return to it.
				finish();
				
			}
		});
		
		login.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent login = new Intent(LaunchScreenActivity.this, LoginActivity.class);
				startActivity(login);
				finish();
				
			}
		});
		
	}

	@Override
	public void onClick(View v) 
	{
		
	}

	private class ImagePagerAdapter extends PagerAdapter {

		Typeface typeface = null;

		public ImagePagerAdapter() {
			typeface = Typeface.createFromAsset(
					getApplicationContext().getAssets(), "Audiowide-Regular.ttf");
		}

		/**
		 * Each image array pairs index-for-index with the description array of the same set. The
		 * four-entry set is the three-entry set with one extra entry in front.
		 */
		private int[] mfeatureImages_alexa = {2131230830, 
				 2131231167,
				  2131231391,
				  2131230980};
		
		
		private int[] mfeatureDescription_alexa = {2131821406,  
				2131821408,
				2131821407,
				2131821405};

		private int[] mfeatureImages = {2131231167, 
				  2131231391,
				  2131230980};
		
		
		private int[] mfeatureDescription = {2131821408,
				2131821407,
				2131821405};

		// Lollipop and later show an extra first slide
		@Override
		public int getCount() {
			
			// On API 21 or later the count is 4 and position 0 shows the extra slide; below that
			// the count is 3 and position 0 maps to position 1 of the longer set.
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? mfeatureDescription_alexa.length : mfeatureDescription.length ;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page is inflated without a parent and added to the container by hand. It is
			// returned as its own key, which isViewFromObject compares by identity and destroyItem
			// removes.
			View view = LayoutInflater.from(getApplicationContext()).inflate(
					2131493042, null);

			ImageView photoView = (ImageView) view.findViewById(R.id.image);

			TextView descriptionText = (TextView) view
					.findViewById(R.id.description);

			// This SDK check must match the one in getCount, so that position always stays inside
			// the chosen arrays.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				photoView.setImageResource(mfeatureImages_alexa[position]);
				descriptionText.setText(getApplicationContext().getString(
						mfeatureDescription_alexa[position]));
			}
			else
			{
				photoView.setImageResource(mfeatureImages[position]);
				descriptionText.setText(getApplicationContext().getString(
						mfeatureDescription[position]));
			}

			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}
}
