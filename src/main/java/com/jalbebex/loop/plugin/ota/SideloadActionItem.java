/*
 * Asks OtaService to sideload a firmware zip from a local file onto a Drake pair. run packs the
 * file path, the pair and the product into a DO_SIDELOAD intent and queues it. It returns true
 * once the intent is queued.
 */
package com.jalbebex.loop.plugin.ota;

import android.content.Context;
import android.content.Intent;

import com.jalbebex.loop.plugin.DrakeProduct;
import com.jalbebex.loop.plugin.Product;

import java.io.File;

class SideloadActionItem extends OtaActivity.StateFragment.ActionItem {
	final OtaActivity.UpdateCheckFragment fragment;
	final File file;

	SideloadActionItem(OtaActivity.UpdateCheckFragment fragment, File file) {
		this.fragment = fragment;
		this.file = file;
	}

	@Override
	public boolean run(Context context, DrakeProduct.DrakePair pair, Product product) {
		// The intent is built with the fragment's activity rather than the context passed to run.
		Intent intent = new Intent(fragment.getActivity(), OtaService.class);
		intent.setAction("com.jalbebex.loop.plugin.ota.action.DO_SIDELOAD");
		intent.putExtra("com.jalbebex.loop.extra.DEVICE_TYPE", true);
		intent.putExtra("com.jalbebex.loop.plugin.ota.extra.OTA_FILE_ZIP_LOCATION", file.getPath());
		intent.putExtra("device_pair", pair);
		intent.putExtra("product", product);
		// The work is queued to OtaService instead of being done on the caller's thread.
		OtaService.enqueueWork(fragment.getActivity(), intent);
		return true;
	}
}
