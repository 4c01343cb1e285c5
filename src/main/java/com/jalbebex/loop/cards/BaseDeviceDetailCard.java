package com.jalbebex.loop.cards;

import android.content.Context;

import com.jalbebex.loop.plugin.Device;
import com.jalbebex.loop.plugin.Product;

/**
 * Base class for any of the cards shown in the Device Detail section of the
 * app.
 */
public abstract class BaseDeviceDetailCard extends BaseCard {

	private Device<?> mDevice;
	/**
	 * No constructor sets the product. It must be given through setProduct before anything calls
	 * getProduct.
	 */
	private Product mProduct;

	public BaseDeviceDetailCard(Context context) {
		super(context);
	}

	/**
	 * @return Returns the associated device.
	 */
	public Device<?> getDevice() {
		return mDevice;
	}

	/**
	 * @param device
	 *            Associates the card with a device.
	 */
	public void setDevice(Device<?> device) {
		mDevice = device;
	}

	/**
	 * @return Returns the associated product.
	 */
	public Product getProduct() {
		return mProduct;
	}

	/**
	 * @param product
	 *            Associates the card with a product.
	 */
	public void setProduct(Product product) {
		mProduct = product;
	}

	/**
	 * Update the view for device and product state changes.
	 */
	public void updateContentView(Device<?> device) {
		// Subclasses call this first so that getDevice returns the device being drawn during the
		// rest of their update.
		mDevice = device;
	}
}
