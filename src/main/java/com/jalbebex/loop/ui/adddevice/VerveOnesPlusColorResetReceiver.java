/*
 * Handles a broadcast by walking every product in PluginManager's supported list and calling
 * setColorType(-1) on each product of seven specific classes. Null entries are skipped, and
 * products of any other class are left unchanged. Nothing is read from the Context or the Intent,
 * so every broadcast delivered to this receiver has the same effect.
 */
package com.jalbebex.loop.ui.adddevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalbebex.loop.plugin.Product;
import com.jalbebex.loop.plugin.SonicBoost210Product;
import com.jalbebex.loop.plugin.SphereHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusHeadPhonesProduct;
import com.jalbebex.loop.plugin.SpherePlusProduct;
import com.jalbebex.loop.plugin.SphereProduct;
import com.jalbebex.loop.plugin.VerveBuds500Product;
import com.jalbebex.loop.plugin.VerveMePlusProduct;
import com.jalbebex.loop.plugin.manager.PluginManager;

import java.util.List;

public class VerveOnesPlusColorResetReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        // The list is fetched again on each broadcast, and the color type is set on the returned
        // product objects themselves.
        List<com.jalbebex.loop.plugin.Product> listProducts = PluginManager.get().getSupportedProducts();
    	Product productSupported;
        for (int i = 0; i < listProducts.size(); i++) {
        	productSupported = listProducts.get(i);
            // Null entries are skipped instead of stopping the whole loop.
            if (productSupported != null) {
                // The instanceof checks run in order and only the first matching branch calls
                // setColorType, so an object that is an instance of two of these classes still
                // gets one call.
                if (productSupported instanceof VerveMePlusProduct) {
                    VerveMePlusProduct vervemePlusProduct = (VerveMePlusProduct) productSupported;
                    vervemePlusProduct.setColorType(-1);
                } else if (productSupported instanceof SphereProduct) {
                    SphereProduct sphereProduct = (SphereProduct) productSupported;
                    sphereProduct.setColorType(-1);
                } else if (productSupported instanceof SphereHeadPhonesProduct) {
                	SphereHeadPhonesProduct sphereHeadPhonesProduct = (SphereHeadPhonesProduct) productSupported;
                	sphereHeadPhonesProduct.setColorType(-1);
                } else if(productSupported instanceof SpherePlusProduct){
                	SpherePlusProduct spherePlusProduct = (SpherePlusProduct)productSupported;
                	 spherePlusProduct.setColorType(-1);
                } else if(productSupported instanceof SpherePlusHeadPhonesProduct){
                	SpherePlusHeadPhonesProduct spherePlusHeadPhonesProduct = (SpherePlusHeadPhonesProduct)productSupported;
                	spherePlusHeadPhonesProduct.setColorType(-1);
                } else if(productSupported instanceof VerveBuds500Product) {
                    VerveBuds500Product verveBuds500Product = (VerveBuds500Product) productSupported;
                    verveBuds500Product.setColorType(-1);
                } else if(productSupported instanceof SonicBoost210Product) {
                    SonicBoost210Product sonicBoost210Product = (SonicBoost210Product) productSupported;
                    sonicBoost210Product.setColorType(-1);
                }
            }
		}
    }
}
