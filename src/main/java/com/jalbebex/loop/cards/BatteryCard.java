/*
 * Card that shows battery levels either for one device or for a left/right pair of child devices.
 * For a standalone device it fills a single-battery area, plus a second right-side slot for two
 * particular product names. For a logical parent or child it relies on fetchChildren returning
 * exactly two devices. It shows both levels when both are known, one level when only one is known,
 * and hides the card when neither is known. A fully known pair is also copied into the shared
 * DeviceList singleton as percentages with a connection state.
 */
package com.jalbebex.loop.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalbebex.loop.DeviceList;
import com.jalbebex.loop.VerveDevice;
import com.jalbebex.loop.device.ConnectionState;
import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.LeftRightPair;
import com.jalbebex.loop.plugininterface.R;

import java.util.ArrayList;
import java.util.List;

public class BatteryCard extends BaseDeviceDetailCard {

	public static final String TAG = "LoopUI." + BatteryCard.class.getSimpleName();
	
	protected View mCardView;

	public BatteryCard(Context context, int id, Device<?> device) {
		super(context);
		setId(id);
		setType(CardType.INFO);
		setDevice(device);

	}

	@Override
	public View getCardContentsView(LayoutInflater inflater) {
		mCardView = getViewForLayout(inflater, R.layout.card_battery);
		updateBatteryInfo(getDevice());
		return mCardView;
	}

	/**
	 * Returns an empty list here, so the logical parent/child branch draws nothing unless a
	 * subclass returns the two children.
	 */
	protected List<Device<?>> fetchChildren(
			@SuppressWarnings("rawtypes") Device device) {
		return new ArrayList<Device<?>>();
	}

	@SuppressWarnings("unchecked")
	protected void updateBatteryInfo(@SuppressWarnings("rawtypes") Device device) {
		
		boolean isLeftRightPair = false;
		
		View oneBatteryArea= mCardView.findViewById(R.id.one_battery_area);
		View twoBatteryArea= mCardView.findViewById(R.id.two_battery_area);
		
		// The standalone branch covers devices that neither are a logical parent nor have one.
		if(!device.isLogicalParent() && !device.hasLogicalParent()){ //Not a logical parent or child
			
			// With no level known the card is made visible without filling either battery area.
			if(device.fastBundle.batteryLevel==null){
				mCardView.setVisibility(View.VISIBLE);
			} 
			else
			{
				oneBatteryArea.setVisibility(View.VISIBLE);
				twoBatteryArea.setVisibility(View.GONE);
				
				ImageView batteryImage = (ImageView) mCardView.findViewById(R.id.device_battery);
				TextView batteryText = (TextView) mCardView.findViewById(R.id.device_battery_level);
				TextView batteryMasterText = (TextView) mCardView.findViewById(R.id.battery_master_level);
				LinearLayout lRightBattery = (LinearLayout) mCardView.findViewById(R.id.ll_rightbattery);
				ImageView batteryRightImage = (ImageView) mCardView.findViewById(R.id.img_right_battery);
				TextView batteryRightText = (TextView) mCardView.findViewById(R.id.right_battery_level);
				TextView batteryRightText0 = (TextView) mCardView.findViewById(R.id.right_battery);
				
				// The right-side slot draws the same device's level as the main slot, so both show
				// the same percentage.
				if(device !=null && device.productSpecificName !=null)
		        {
					if (device.productSpecificName
							.equalsIgnoreCase("VerveOnes ME")
							|| device.productSpecificName
									.equalsIgnoreCase("VerveOnes+ ME")) {
						batteryMasterText.setVisibility(View.VISIBLE);
						lRightBattery.setVisibility(View.VISIBLE);
						batteryRightText0.setVisibility(View.VISIBLE);
						drawBatteryInfo(batteryRightImage, batteryRightText, device);
					} else {
						batteryMasterText.setVisibility(View.GONE);
						lRightBattery.setVisibility(View.GONE);
						batteryRightText0.setVisibility(View.GONE);
					}
		         }
				
				drawBatteryInfo(batteryImage, batteryText, device);
			}
			
		}
		else //Logical parent or child
		{
			List<Device<?>> children = fetchChildren(device);
			
			// Any child count other than two leaves isLeftRightPair false, so the views are left
			// unchanged.
			if (children.size() == 2) { 
				Float left = ((Device<?>) children.get(0)).fastBundle.batteryLevel;
				Float right = ((Device<?>) children.get(1)).fastBundle.batteryLevel;
				if (left != null && right != null) {
					isLeftRightPair = true;
				} else if (left == null && right == null) {
					isLeftRightPair = false;
					mCardView.setVisibility(View.GONE);

				} else {
					// Only one side has a level. The card is shown, and the one-battery area is
					// filled from whichever child has a level.
					isLeftRightPair = false;
					mCardView.setVisibility(View.VISIBLE);
					oneBatteryArea.setVisibility(View.VISIBLE);
					twoBatteryArea.setVisibility(View.GONE);

					ImageView batImage = (ImageView) mCardView.findViewById(R.id.device_battery);
					TextView batText = (TextView) mCardView.findViewById(R.id.device_battery_level);
					
					Device<?> device2 = null;
					
					if (left != null) {
						device2 = (Device<?>) children.get(0);
					} else {
						device2 = (Device<?>) children.get(1);
					}

					drawBatteryInfo(batImage, batText, device2); 
				}
			}		
			
			if (isLeftRightPair) {
				mCardView.setVisibility(View.VISIBLE);
				oneBatteryArea.setVisibility(View.GONE);
				twoBatteryArea.setVisibility(View.VISIBLE);
				
				Device<?> leftDevice = (Device<?>) children.get(0);
				Device<?> rightDevice = (Device<?>) children.get(1);
				
				LeftRightPair.Side side1 = null, side2 = null;
				
				boolean showLeftChild = false;
				boolean showRightChild = false;
				
				// Reordering by side happens only when both product bundles carry sidedness;
				// otherwise children keep list order and the side labels are left as they are.
				if ((leftDevice.productBundle instanceof LeftRightPair.Sidedness)
						&& (rightDevice.productBundle instanceof LeftRightPair.Sidedness)) {
					LeftRightPair leftRightPair = new LeftRightPair((Device) leftDevice, (Device) rightDevice);

					leftDevice = leftRightPair.getLeftDevice();
					rightDevice = leftRightPair.getRightDevice();

					side1 = ((LeftRightPair.Sidedness) leftDevice.productBundle).getSide();
					side2 = ((LeftRightPair.Sidedness) rightDevice.productBundle).getSide();

					// For example, LEFT and RIGHT hide both labels, while LEFT and LEFT, or one
					// Unknown side, keeps the matching label shown.
					if (!side1.equals(LeftRightPair.Side.Unknown) && !side1.equals(side2)) {
						showLeftChild = true;
					}

					if (!side2.equals(LeftRightPair.Side.Unknown) && !side2.equals(side1)) {
						showRightChild = true;
					}	
					
					// A label is hidden when its own side is known and differs from the other side,
					// and shown otherwise.
					mCardView.findViewById(R.id.battery_left_label)
							.setVisibility(
									showLeftChild ? View.GONE : View.VISIBLE);
					mCardView
							.findViewById(R.id.battery_right_label)
							.setVisibility(
									showRightChild ? View.GONE : View.VISIBLE);

				} 
				
				drawBatteryInfo((ImageView) mCardView.findViewById(R.id.device_battery_left), (TextView) mCardView.findViewById(R.id.device_battery_left_level), leftDevice);
				drawBatteryInfo((ImageView) mCardView.findViewById(R.id.device_battery_right), (TextView) mCardView.findViewById(R.id.device_battery_right_level), rightDevice);
				
				// Both levels are non-null here, because the pair branch is entered only when both
				// were non-null. A level of 0.756 becomes 75.6, and intValue gives 75.
				Float leftLevel = ((Device<?>) leftDevice).fastBundle.batteryLevel * 100.0f;
				Float rightLevel = ((Device<?>) rightDevice).fastBundle.batteryLevel * 100.0f;
				
	            VerveDevice verveDevice = new VerveDevice();
	            verveDevice.setBatteryLevelLeft(leftLevel.intValue());
	            verveDevice.setBatteryLevelRight(rightLevel.intValue());
	            verveDevice.setProductName(((Device<?>) leftDevice).productSpecificName);
	            verveDevice.setProductSpecificId(((Device<?>) leftDevice).productSpecificId);

	            verveDevice.setPeerSpecificId(((Device<?>) leftDevice).peerSpecificId);
	            // The connection state comes from the device passed in, not from the children:
	            // CONNECTED and CONNECTING map directly, and every other state maps to
	            // DISCONNECTED.
	            verveDevice.setConnectionState(device.connectionState == ConnectionState.CONNECTED ? VerveDevice.CONNECTED :
	                    (device.connectionState == ConnectionState.CONNECTING ? VerveDevice.CONNECTING : VerveDevice.DISCONNECTED));

	            DeviceList deviceList = DeviceList.getInstance();
	            deviceList.insertVerveDevice(verveDevice);
			}
			
		}
	}
	
	/**
	 * Stores the device and redraws; mCardView must already be inflated.
	 */
	@Override
	public void updateContentView(Device<?> device) {
		setDevice(device);
		updateBatteryInfo(device);
	}	
	
	/**
	 * The level is a fraction, scaled to a truncated percentage. For example, 0.42 gives 42, which
	 * selects the image's drawable level and shows as "42%". A null level would fail on unboxing,
	 * so callers pass only devices with a known level.
	 */
	private void drawBatteryInfo(ImageView batImage, TextView batText, Device device){
		int pct = Float.valueOf(device.fastBundle.batteryLevel
				* 100.0F).intValue();
		batImage.setImageLevel(pct);
		batText.setText(pct + "%");
	}
}
