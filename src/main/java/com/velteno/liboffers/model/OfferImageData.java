/*
 * Serializable record of an image's name, URL, weight and raw bytes. getBitmap decodes the stored
 * bytes into a new Bitmap on every call, so only the bytes travel with serialization.
 */
package com.velteno.liboffers.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

public class OfferImageData implements Serializable {
    /**
     * Fixed version id; changing it makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1517986696058256476L;
    private String imageName;
    private String imageUrl;
	/**
	 * Boxed, so the weight may be null, and toString then prints null.
	 */
	private Double weight;
    private byte[] bitmapData;

    public Bitmap getBitmap() {
        // Null bytes return null here. Bytes that BitmapFactory cannot decode also come back as
        // null from decodeByteArray.
        if(bitmapData != null)
            return BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, null);
        else
            return null;
    }
	public byte[] getBitmapData() {
        return bitmapData;
    }

    public String getImageName() {
        return imageName;
    }

    public String getImageUrl() {
		return imageUrl;
	}

	public Double getWeight() {
		return weight;
	}

	public void setBitmapData(byte[] bitmapData) {
        this.bitmapData = bitmapData;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setWeight(Double weight) {
		this.weight = weight;
	}

	/**
	 * @return Returns a human readable representation of this object.
	 */
	@Override
	public String toString() {
		// bitmapData is omitted, so only the name, URL and weight appear.
		return "OfferImageData{" + "name='" + imageName + '\''
				+ ", url=" + imageUrl + " weight=" + weight + '}';
	}
}
