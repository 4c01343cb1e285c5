/*
 * Fills a Bluetooth device's summary row through the base class, then shows the setup-required
 * text in the device_action label when the device needs setup.
 */
package com.jalbebex.loop.plugin.bluetooth;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugininterface.R;
import com.jalbebex.loop.setup.BaseSummaryView;

public class BluetoothSummaryView extends BaseSummaryView {
	public BluetoothSummaryView(Context context, Device<?> device,
			Product product) {
		super(context, device, product);
	}
	
	@Override
	 protected void setItem(Device<?> device, Product product, View view) {
		super.setItem(device, product, view);
	    TextView setupLabel = (TextView) view.findViewById(R.id.device_action);
		// When setup is not required, the label keeps whatever the base class set.
		if (device.setupRequired) {
			setupLabel.setText(R.string.text_setup_required);
		}
	  }
}
