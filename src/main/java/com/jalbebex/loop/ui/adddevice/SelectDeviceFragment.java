/*
 * Lists four device brands with logos and routes a tap to the next setup screen. onCreateView
 * wraps the parallel devices and deviceLogo arrays in the nested ProductArrayAdapter.
 * onListItemClick turns the tapped position into a type key and replaces the add-device container
 * with a brand-specific fragment, pushing the step on the back stack so Back returns here.
 * Position 0 opens MotoProductFragment, position 1 a Maskfone screen chosen by API level, and
 * positions 2 and 3 SelectProductFragment. onResume sets the title through the host, which must be
 * an AddDeviceActivity.
 */
package com.jalbebex.loop.ui.adddevice;

import com.jalbebex.loop.R;

import android.app.Activity;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A list fragment showing the device brands that users can set up.
 */
public class SelectDeviceFragment extends ListFragment {

	private static final String TAG = "LoopUI."
			+ SelectDeviceFragment.class.getSimpleName();
	private boolean isDialogOpen = false;
	private Activity mActivity = null;

	private ListView deviceListView;
	private ProductArrayAdapter mAdapter;
	private int position;

	/**
	 * Order matters: deviceLogo and the position checks in onListItemClick follow the same
	 * indexes.
	 */
	String[] devices = { "Motorola", "MaskFone", "iBall", "OZWI" };

	int[] deviceLogo = { R.drawable.motolog, R.drawable.maskfone_logo,
			R.drawable.iballlogo, R.drawable.ozwilogo };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_device_select,
				container, false);

		ListView listView = (ListView) view.findViewById(android.R.id.list);

		// The count comes from devices through the ArrayAdapter superclass, so deviceLogo must
		// hold at least as many entries.
		mAdapter = new ProductArrayAdapter(getActivity(), devices, deviceLogo);
		setListAdapter(mAdapter);

		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {

		deviceListView = l;
		this.position = position;

		Bundle args = new Bundle();
		// For example, tapping "iBall" (position 2) stores "iball" and reaches the
		// SelectProductFragment branch below.
		if (position == 0) {
			args.putString("type", "mono");
		} else if (position == 1) {
			args.putString("type", "maskfone");
		} else if (position == 2) {
			args.putString("type", "iball");
		} else if (position == 3) {
			args.putString("type", "ozwi");
		}

		if (position == 0) {

			MotoProductFragment fragment = (MotoProductFragment) Fragment
					.instantiate(getActivity(),
							MotoProductFragment.class.getName());
			fragment.setArguments(args);
			getFragmentManager().beginTransaction()
					.replace(R.id.add_device_container, fragment)
					.addToBackStack(null).commit();

		} else if (position == 1) {
			args.putString("type", "maskfone");

			// Build.VERSION_CODES.M is API 23; from there the onboarding screen is shown, and
			// below it the pairing screen is opened directly.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Fragment fragment = MaskfoneOnBoardingFragment
						.newInstance("maskfone");
				fragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.add_device_container, fragment)
						.addToBackStack(null).commit();

			} else {
				Fragment fragment = MaskfonePairingFragment
						.newInstance("maskfone");
				fragment.setArguments(args);
				getFragmentManager().beginTransaction()
						.replace(R.id.add_device_container, fragment)
						.addToBackStack(null).commit();
			}
		} else {

			SelectProductFragment fragment = (SelectProductFragment) Fragment
					.instantiate(getActivity(),
							SelectProductFragment.class.getName());
			fragment.setArguments(args);
			getFragmentManager().beginTransaction()
					.replace(R.id.add_device_container, fragment)
					.addToBackStack(null).commit();
		}

	}

	public void onResume() {
		// Runs on every resume, so the title comes back after Back from a later step; the cast
		// throws under any other host activity.
		super.onResume();

		((AddDeviceActivity) getActivity()).setActionBarTitle(getResources()
				.getString(R.string.add_device_title_select_device));

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
	}

	public static class ProductArrayAdapter extends ArrayAdapter<String> {

		private final Context context;
		private final String[] products;
		private final int[] procutLogo;

		public ProductArrayAdapter(Context context, String[] products,
				int[] procutLogo) {
			// The superclass also keeps products, and that list gives getCount its value.
			super(context, R.layout.view_select_manually, products);

			this.context = context;
			this.products = products;
			this.procutLogo = procutLogo;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolderItem viewHolder = null;
			// Check if we can reuse the view
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.view_select_manually,
						parent, false);
				viewHolder = new ViewHolderItem();
				viewHolder.addListLayout = (ImageView) convertView
						.findViewById(R.id.addDeviceList);

				viewHolder.name = (TextView) convertView
						.findViewById(R.id.tvdeviceName);
				viewHolder.description = (TextView) convertView
						.findViewById(R.id.tvDescription);
				viewHolder.logo = (ImageView) convertView
						.findViewById(R.id.img_logo);
				viewHolder.bgColor = (RelativeLayout) convertView
						.findViewById(R.id.row);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolderItem) convertView.getTag();
			}

			viewHolder.name.setText(products[position]);
			// The brand image is set as the background of addListLayout; both this and the name
			// are rebound on every call because recycled rows carry old data.
			viewHolder.addListLayout.setBackgroundResource(procutLogo[position]);

			// Alternates row backgrounds by parity: rows 0 and 2 use add_device_list_bg, rows 1
			// and 3 the _color variant. This is set on every call, since a recycled row may come
			// from the other parity.
			if (position % 2 == 0) {
				viewHolder.bgColor
						.setBackgroundResource(R.drawable.add_device_list_bg);
			} else {
				viewHolder.bgColor
						.setBackgroundResource(R.drawable.add_device_list_bg_color);
			}

			return convertView;
		}

		static class ViewHolderItem {
			ImageView logo;
			TextView name;
			RelativeLayout bgColor;
			ImageView addListLayout;
			TextView description;
		}

	}

}
