/*
 * Holds a cover's encoded bytes until one decode into an RGB_565 bitmap, which drops the bytes so
 * isFilled turns false.
 */
package com.brilavex.mediamodel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class CoverArtData
{
	byte[] rawData = null;

	public CoverArtData()
	{
	}

	public boolean isFilled()
	{
		return (rawData != null);
	}

	public void setData(byte[] b)
	{
		rawData = b;
	}

	public byte[] getData()
	{
		return rawData;
	}

	/**
	 * Call only while isFilled is true; a second call finds rawData null.
	 */
	public Bitmap convertRawDataToBitmap()
	{
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bitmap = BitmapFactory.decodeByteArray(
				rawData, 0, rawData.length, opt);

		// Remove the byte array so it can go on GC
		rawData = null;

		return bitmap;

	}
}
