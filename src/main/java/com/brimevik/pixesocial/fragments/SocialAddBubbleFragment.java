/*
 * Builds the caption screen shown after a picture is taken and, when the forward button is
 * pressed, hands the next screen a Bundle through the hosting activity. newInstance stores the
 * picture details as fragment arguments. onAttach fixes the activity as the
 * OnFragmentInteractionListener. onCreateView wires the views and sets mIsBubbleAdded.
 * previewImage then copies those arguments and adds the typed caption and hashtag before calling
 * nextScreen. The host activity must implement the listener, or attaching fails at once.
 */
package com.brimevik.pixesocial.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brimevik.R;
import com.brimevik.base.databaseclasses.PixeImageDataSource;
import com.brimevik.base.fragments.BaseAddBubbleFragment;
import com.brimevik.base.model.PixeImage;
import com.brimevik.base.utils.AppSettings;

import java.lang.ref.WeakReference;

public class SocialAddBubbleFragment extends BaseAddBubbleFragment {
    private static final String TAG = SocialAddBubbleFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    /**
     * Packs the six picture values under fixed keys. previewImage copies the whole argument Bundle
     * forward, so the next screen receives these same keys alongside the caption.
     */
    public static SocialAddBubbleFragment newInstance(int orientation,
                                                      String previewPicture,
                                                      int facing,
                                                      int screenHeight,
                                                      int screenWidth,
                                                      boolean isFromCameraRoll) {
        SocialAddBubbleFragment fragment = new SocialAddBubbleFragment();
        Bundle args = new Bundle();
        args.putInt("orientation", orientation);
        args.putString("previewPicture", previewPicture);
        args.putInt("facing", facing);
        args.putInt("screenHeight", screenHeight);
        args.putInt("screenWidth", screenWidth);
        args.putBoolean("fromCameraRoll", isFromCameraRoll);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through this no-argument constructor, so all state has to travel
     * in the arguments set by newInstance.
     */
    public SocialAddBubbleFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The click handlers and the data source reach the activity through this reference by
        // calling mContext.get().
        mContext = new WeakReference<>(activity);
        try {
            // A host that does not implement the interface is reported here with its own name,
            // rather than failing later on the first click.
            mListener = ((OnFragmentInteractionListener)mContext.get());
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.activity_add_bubble_social, container, false);

        mCaptionBody = (EditText) v.findViewById(R.id.default_content_message);
        mHashTagEditText = (EditText) v.findViewById(R.id.name);
        mBubbleLayout = v.findViewById(R.id.pixe_message_layout);
        mMessageCountTextView = (TextView) v.findViewById(R.id.messageCount);
        mHashTagCountTextView = (TextView) v.findViewById(R.id.hashTagCount);

        mEventImageView = (ImageView) v.findViewById(R.id.eventImage);
        mSponsorImageView = (ImageView) v.findViewById(R.id.sponsorImage);
        mPoweredByImageView = (ImageView) v.findViewById(R.id.poweredByImage);

        ImageView backButton = (ImageView) v.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.get().onBackPressed();
            }
        });

        ImageView forwardButton = (ImageView) v.findViewById(R.id.forward_button);
        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the inflated root v, not the clicked button, because previewImage looks
                // up default_start_message and default_content_message inside the view it
                // receives.
                previewImage(v);
            }
        });

        populatePreview(v);

        mDataSource = new PixeImageDataSource(mContext.get());
        // A true value sends previewImage down the caption branch, which forwards text instead of
        // saving an image.
        mIsBubbleAdded = true;

        setImage(v);
        initImages();
        buildLogosView();
        // The data source is opened only after the images and logos are set up and before the view
        // is returned.
        mDataSource.open();

        return v;
    }

    @Override
    public void previewImage(View view) {
        TextView defaultStartMessage = (TextView) view.findViewById(R.id.default_start_message);
        // A heading override for CaptionHeadingText takes precedence. The Text attribute of
        // CaptionHeading is used only when no override exists.
        String s = AppSettings.getOverriddenAttribute("CaptionHeadingText", null);
        if (s == null) {
            s = AppSettings.getStringSettingAttribute("CaptionHeading","Text");
        }
        // The chosen heading is also shown on screen, so the user sees the same text that is
        // prefixed to the message.
        defaultStartMessage.setText(s);

        EditText contentMessage = (EditText) view.findViewById(R.id.default_content_message);

        // Only the caption is trimmed, so a hashtag made only of spaces still counts as non-empty
        // below.
        String content = contentMessage.getText().toString().trim();
        String title = mHashTagEditText.getText().toString();

        if (mIsBubbleAdded) {
            // Works on a copy so the fragment's own arguments stay unchanged if the user comes
            // back and presses forward again.
            Bundle bundle = new Bundle(getArguments());
            if (!content.isEmpty()) {
                // Example: heading "Hello" and caption "  great day " give "Hello great day".
                bundle.putString("messageContent", s + " " + content);
            } else {
                // With an empty caption the heading is dropped as well, and the next screen gets
                // an empty message.
                bundle.putString("messageContent", "");
            }

            // messageName is added only for a non-empty hashtag, so the key is absent otherwise
            // rather than empty.
            if (!title.isEmpty()) {
                bundle.putString("messageName", title);
            }

            mListener.nextScreen(true, bundle);
        } else {
            saveImage();
            Bundle bundle = new Bundle(getArguments());
            // saveImage records the picture, so that row's id travels as imageId.
            bundle.putLong("imageId", pixeImage.getId());
            mListener.nextScreen(false, bundle);
        }
    }

    /**
     * Implemented by the host activity. isBubbleAdded tells it whether extras carry caption text
     * or an imageId.
     */
    public interface OnFragmentInteractionListener {
        void nextScreen(boolean isBubbleAdded, Bundle extras);
    }

}
