/*
 * Shows a grid of headset kinds and, on a tap, opens SelectProductFragment with a type key for the
 * tapped cell. onCreateView picks the image and label arrays by API level and hands them to the
 * nested ProductArrayAdapter, which binds cell i to image i and label i. The click handler maps
 * the same position to a type key, so images, labels and keys must stay in the same order.
 * onResume sets the action bar title through the host, which must be an AddDeviceActivity.
 */
package com.jalbebex.loop.ui.adddevice;

import com.jalbebex.loop.R;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class MotoProductFragment extends Fragment {

	private static final String TAG = "LoopUI." + MotoProductFragment.class.getSimpleName();
	private boolean isDialogOpen = false;
	private Activity mActivity = null;
	private ProductArrayAdapter mAdapter;
	/**
	 * Parallel to headsetType: index i gives the picture and label for grid cell i, and the click
	 * handler maps that same index to a type key.
	 */
	private int[] headsetImages = 
		{R.drawable.truewireless, 
			R.drawable.inearheadset,
			R.drawable.overearheadset,
			R.drawable.sonicboostspeaker,
			R.drawable.monoheadset,
			R.drawable.wiredheadset};
	private String[] headsetType =
		{"TRUE WIRELESS", 
			"IN EAR HEADSET", "OVER EAR HEADSET", "BLUETOOTH SPEAKER", "MONO HEADSET", "WIRED HEADSET" };

	/**
	 * Same order as the full lists but without the wired entry, so below API 21 the grid has five
	 * cells and position 5 never occurs.
	 */
	private int[] headsetImagesPreLollipop =
	{R.drawable.truewireless,
			R.drawable.inearheadset,
			R.drawable.overearheadset,
			R.drawable.sonicboostspeaker,
			R.drawable.monoheadset};
	private String[] headsetTypePreLollipop =
	{"TRUE WIRELESS",
			"IN EAR HEADSET", "OVER EAR HEADSET", "BLUETOOTH SPEAKER", "MONO HEADSET" };

	private GridView gridView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_headset, container, false);

		gridView = (GridView) rootView.findViewById(R.id.gridview);
		// API 21 is Lollipop; only from there on does the grid include the wired headset.
		if (Build.VERSION.SDK_INT >= 21) {

			mAdapter = new ProductArrayAdapter(getActivity(), headsetImages, headsetType);
		}else {
			mAdapter = new ProductArrayAdapter(getActivity(), headsetImagesPreLollipop, headsetTypePreLollipop);
		}
		gridView.setAdapter(mAdapter);

		gridView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {


				Bundle args = new Bundle();
				// Maps position to key; for example, a tap on cell 3 stores "speaker". A position
				// outside 0 to 5 leaves the bundle without a type.
				if (position == 0) {
					args.putString("type", "truewireless");
				}else if (position == 1) {
					args.putString("type", "inEarHeadset");	
				}else if (position == 2) {
					args.putString("type", "overEarHeadset");
				}else if (position == 3) {
					args.putString("type", "speaker");
				}else if (position == 4) {
					args.putString("type", "monoHeadset");
				}else if (position == 5) {
					args.putString("type", "wiredHeadset");
				}

				// The arguments are attached before the commit, and addToBackStack lets Back
				// return to this grid.
				SelectProductFragment fragment = (SelectProductFragment) Fragment.instantiate(getActivity(),SelectProductFragment.class.getName());
				fragment.setArguments(args);		
				getFragmentManager().beginTransaction()
				.replace(R.id.add_device_container, fragment).addToBackStack(null).commit();

			}
		});

		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();


	}

	public void onResume() {
		// Runs on every resume, including a return via Back, so the title is restored; the cast
		// throws if the host is a different activity.
		super.onResume();

		((AddDeviceActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.add_device_title_select_headset) );

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public static class ProductArrayAdapter extends BaseAdapter {

		private final Context context;
		private int[] motoDeviceImages = null;
		private String[] motoDeviceNames = null;

		public ProductArrayAdapter(Context context,int[] productimages,  String[] devices) {

			this.context = context;	
			this.motoDeviceImages = productimages;
			this.motoDeviceNames = devices;
		}
		@Override
		public int getCount() {
			// The count comes from the image array, so the name array must be at least as long or
			// getView throws for the last positions.
			return motoDeviceImages.length;
		}

		@Override
		public Object getItem(int position) {

			// Nothing is exposed here; getView reads the arrays by position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		//Method that takes an integer position and the ViewGroup as parameters
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolderItem viewHolder = null;
			//Check if we can reuse the view
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.rowlayout_headset, parent, false);
				//Create the ViewHolder object and assign the views in it
				viewHolder = new ViewHolderItem();
				viewHolder.logo = (ImageView) convertView.findViewById(R.id.imgHeadset);
				viewHolder.name= (TextView) convertView.findViewById(R.id.txtHeadType);
				convertView.setTag(viewHolder);
			}
			else 
			{
				viewHolder = (ViewHolderItem) convertView.getTag();
			}	


			// Both fields are set on every call because a recycled view still shows the row it
			// last held.
			viewHolder.name.setText(motoDeviceNames[position]);
			viewHolder.logo.setImageResource(motoDeviceImages[position]);
			return convertView;
		}

		static class ViewHolderItem {
			ImageView logo;
			TextView name;

		}

	}

}
