/*
 * Holds the firmware details response, whose "product" JSON field Gson maps into the nested
 * product details object.
 */
package com.jalbebex.loop.network.pojo;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DrakeFwDetails implements Serializable {

	@SerializedName("product")
	private DrakeProductDetails mDrakeProductDetails;
	
	public DrakeProductDetails getDrakeProduct() {
		return mDrakeProductDetails;
	}
	
	class DrakeProductDetails {
		
	}
}
