/*
 * Shows a share dialog with a thumbnail of a mood image, passed as bytes under "bitmapArray", and
 * a message naming the user's most common library mood. onCreate turns the image into PNG bytes.
 * onCreateView shows the thumbnail, fills in the message and wires the buttons, and post dismisses
 * the dialog and asks the Facebook manager to share. The newest instance and its message view are
 * kept in static fields so other code can reach them.
 */
package com.brilavex.moodid.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavex.habumusic.R;
import com.brilavex.moodid.MoodIDApplication;
import com.brilavex.moodid.controllers.MoodIDController;
import com.brilavex.utils.OurLogger;

import java.io.ByteArrayOutputStream;

public class ShareDialogFragment  extends MoodIdDialogFragment {
	private static final String TAG = "ShareDialogFragment";
    private static final boolean DEBUG = false;

	/**
	 * Set only by newInstance. getCurrentDialog returns the most recently created instance, or
	 * null before the first call.
	 */
	private static ShareDialogFragment sInstance = null;

	/**
	 * Stays null when there were no arguments or preparing the image failed; then the thumbnail
	 * stays hidden and post does nothing.
	 */
	private byte[] mMoodPhoto = null;
    /**
     * Static, so it points at the description view of the most recently created dialog view.
     */
    private static TextView mTv;

	public ShareDialogFragment() {
		// Empty constructor required for DialogFragment
	}

	public static ShareDialogFragment newInstance() {
		sInstance = new ShareDialogFragment();
		return sInstance;
	}

	public static ShareDialogFragment getCurrentDialog() {
		return sInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			try {
				// Any failure while decoding or re-encoding is logged and swallowed, which leaves
				// mMoodPhoto null.
				mMoodPhoto = prepareThumb(args.getByteArray("bitmapArray"));
			} catch (Exception e) {
				OurLogger.error(TAG, "error grabbing bitmap", e);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.share_dialog, container, false);

        getDialog().setOwnerActivity(getActivity());

        Context ctx = getActivity().getApplicationContext();

        if (mRobotoLight == null) {
            mRobotoLight = Typeface.createFromAsset(ctx.getAssets(), "fonts/Roboto-Light.ttf");
        }

        v.setOnClickListener (new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            dismiss ();
	        }
	    });

	    setThumb (v);

		mTv = (TextView)v.findViewById(R.id.share_description);

		if (mTv != null) {
            mTv.setTypeface(mRobotoLight);
		    mTv.setText(getShareMessage (getActivity ().getApplicationContext ()));
	    }

		TextView cancel = (TextView) v.findViewById(R.id.btn_share_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		TextView post = (TextView) v.findViewById (R.id.btn_share_post);
		post.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMoodPhoto != null) {
					dismiss();
					MoodIDApplication.getMoodIDController().getFbManager().share();
				}
			}
	    });

	    return v;
	}

	private void setThumb (View v) {
		// Without a photo the layout keeps its default visibility, so the loading image is neither
		// hidden nor swapped for the thumbnail.
		if (mMoodPhoto != null) {

			ImageView anim = (ImageView) v.findViewById (R.id.share_loading_anim);
			if (anim != null) {
			    anim.setVisibility (View.GONE);
			}

			ImageView iv = (ImageView) v.findViewById (R.id.share_thumb);
			if (iv != null) {
			    iv.setVisibility (View.VISIBLE);
                // Decodes the PNG bytes again for display; a null result leaves the thumbnail view
                // visible but empty.
                Bitmap bm = BitmapFactory.decodeByteArray(mMoodPhoto, 0, mMoodPhoto.length);
                if (bm != null) {
                    iv.setImageBitmap(bm);
                }
            }
        }
	}

    /**
     * Returns a copy so callers cannot change the stored bytes; it requires a prepared photo.
     */
    public byte[] getMoodPhoto () {
        return mMoodPhoto.clone();
    }

	private String getShareMessage (Context context) {
		// share_msg_fmt receives the library's most common mood as its only argument.
		return String.format(context.getString(R.string.share_msg_fmt),
				MoodIDController.getInstance().getMostCommonLibraryMood ());
	}

    /**
     * Valid only after a dialog view has been created. The empty-string prefix turns the view's
     * CharSequence text into a String.
     */
    public static String getModifiedShareMessage (){
        return "" + mTv.getText();
    }

    // redraws the decoded image into a new bitmap and re-encodes it as PNG
	private byte [] prepareThumb(byte [] bytes) {
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

		// The output keeps the source's size and pixel config, so a 640×480 input comes back as a
		// 640×480 PNG. Quality 100 has no effect for PNG, which is lossless.
		Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Canvas c = new Canvas(b);
		c.drawBitmap(bitmap, 0f, 0f, null);

		ByteArrayOutputStream screenShotOS = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, screenShotOS);
		return screenShotOS.toByteArray();
	}
}
