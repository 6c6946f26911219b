package uz.eventagrate.jac.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Static bitmap helpers for photos: down-sampled decoding and EXIF rotation.
 */
public final class ImageHelper {

	private ImageHelper() {
	}

	/** Largest power of two that keeps both sides at least the requested size. */
	static int sampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// For 4000x3000 and 500x500 this gives 4: a 1000x750 decode, since 8 would give 375 rows.
		int size = 1;
		while (options.outWidth / (size * 2) >= reqWidth && options.outHeight / (size * 2) >= reqHeight) size *= 2;
		return size;
	}

	/** Null when the bytes are not an image. */
	public static Bitmap decodeSampledBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, allocating no pixels.
		options.inJustDecodeBounds = true;
		// Bytes that are not an image give no size, so the sample is 1 and the second decode
		// returns null.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = sampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	/** The photo scaled so its longer side is at most maxSize. */
	public static Bitmap decodeSampledChatCropedBitmapFromByteArray(byte[] data, int maxSize) {
		Bitmap bitmap = decodeSampledBitmapFromByteArray(data, maxSize, maxSize);
		// A 1000x750 decode with maxSize 500 gives scale 0.5 and a 500x375 result.
		float scale = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
		// Never scales up.
		if (scale >= 1) return bitmap;
		return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
	}

	/** bmp turned upright by the EXIF orientation of the file at path, or bmp itself. */
	public static Bitmap rotateIfNeed(Bitmap bmp, String path) {
		int degrees = 0;
		try {
			// Flipped and transposed orientations, like an unreadable file, leave bmp unchanged.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degrees = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degrees = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degrees = 270;
				break;
			}
		} catch (IOException e) {
			return bmp;
		}
		if (degrees == 0) return bmp;
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// bmp itself is not changed; 90 and 270 degrees swap its width and height.
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
	}
}
