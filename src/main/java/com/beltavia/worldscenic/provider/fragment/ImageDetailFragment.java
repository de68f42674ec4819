/*
 * Builds one page of the detail pager. newInstance stores the image URL in the arguments,
 * onCreateView creates a bare RecyclingImageView, and onActivityCreated passes that URL and view
 * to the application's full-image fetcher and sends taps to the hosting activity.
 */
package com.beltavia.worldscenic.provider.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.beltavia.worldscenic.MyApplication;
import com.beltavia.worldscenic.view.RecyclingImageView;

/**
 * One page of the detail pager: a full-size image whose taps go to the hosting activity.
 */
public class ImageDetailFragment extends Fragment {
    private static final String IMAGE_DATA_EXTRA = "extra_image_data";
    private ImageView mImageView;

    /**
     * The URL goes in the arguments bundle so that it is still there when the fragment manager
     * recreates the fragment.
     */
    public static ImageDetailFragment newInstance(String imageUrl) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(IMAGE_DATA_EXTRA, imageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageView = new RecyclingImageView(getActivity());
        return mImageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MyApplication) getActivity().getApplication()).getFullImageFetcher()
                .loadImage(getArguments().getString(IMAGE_DATA_EXTRA), mImageView);
        // The cast requires the hosting activity to implement View.OnClickListener, or it throws
        // ClassCastException.
        mImageView.setOnClickListener((View.OnClickListener) getActivity());
    }
}
