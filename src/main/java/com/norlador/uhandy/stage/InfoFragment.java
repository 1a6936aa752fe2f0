/*
 * Shows a knowledge page for one item: a thumbnail image, up to two banner photos and a block of
 * text. newInstance packs the three values into the fragment's argument bundle, onCreate reads
 * them back into fields, and onViewCreated binds those fields to the views of the inflated layout,
 * so the fields are filled before any view uses them. Each image string is turned into a URI by
 * Utils.getUriFromDataPack and loaded with Utils.setFrescoImage.
 */
package com.norlador.uhandy.stage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlador.uhandy.R;
import com.norlador.uhandy.utils.Utils;
import com.facebook.drawee.view.SimpleDraweeView;

public class InfoFragment extends Fragment {
    public static final String TAG = "InfoFragment";

    /**
     * Keys into the argument bundle; they only need to differ from each other, because newInstance
     * writes and onCreate reads the same bundle.
     */
    private static final String PARAM_IMG_URL = "Param1";
    private static final String PARAM_BANNER_URLS = "Param2";
    private static final String PARAM_KNOWLEDGE = "Param3";

    // SimpleDraweeView
    private SimpleDraweeView mItemThumbDraweeView;
    private SimpleDraweeView mItemBackgroundDraweeViewLeft;
    private SimpleDraweeView mItemBackgroundDraweeViewRight;
    // TextView
    private TextView mInfoTextView;
    // Item info
    private String mImgUrl;
    /**
     * Banner photo strings; a length of one or two chooses the banner layout in onViewCreated.
     */
    private String[] mBannerUrls;
    private String mKnowledge;

    public InfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment InfoFragment.
     */
    public static InfoFragment newInstance(String imgUrl, String[] bannerUrl, String knowledge) {
        InfoFragment fragment = new InfoFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_IMG_URL, imgUrl);
        // A String[] is Serializable, so the array goes in with putSerializable and comes back out
        // through the cast in onCreate.
        args.putSerializable(PARAM_BANNER_URLS, bannerUrl);
        args.putString(PARAM_KNOWLEDGE, knowledge);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the three fields stay null, so onViewCreated skips both image loads
        // and sets null text.
        if (getArguments() != null) {
            mImgUrl = getArguments().getString(PARAM_IMG_URL);
            mBannerUrls = (String[])getArguments().getSerializable(PARAM_BANNER_URLS);
            mKnowledge = getArguments().getString(PARAM_KNOWLEDGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mItemThumbDraweeView = view.findViewById(R.id.draweeView_info_image);
        mItemBackgroundDraweeViewLeft = view.findViewById(R.id.draweeView_info_background_left);
        mItemBackgroundDraweeViewRight = view.findViewById(R.id.draweeView_info_background_right);
        mInfoTextView = view.findViewById(R.id.textView_info);

        // A null or empty image string leaves the thumbnail as the layout draws it.
        if (mImgUrl != null && !mImgUrl.equals("")) {
            Utils.setFrescoImage(mItemThumbDraweeView, Utils.getUriFromDataPack(mImgUrl));
        }
        if (mBannerUrls != null && mBannerUrls.length > 0) {
            // One banner gets the full width on the left with no padding and the right view is
            // hidden. Two banners show side by side, each padded by banner_photos_center_padding
            // on its inner edge, so the gap between them is twice that dimension.
            switch (mBannerUrls.length) {
                case 1:
                    mItemBackgroundDraweeViewLeft.setVisibility(View.VISIBLE);
                    mItemBackgroundDraweeViewRight.setVisibility(View.GONE);
                    mItemBackgroundDraweeViewLeft.setPadding(0,0,0,0);
                    Utils.setFrescoImage(mItemBackgroundDraweeViewLeft, Utils.getUriFromDataPack(mBannerUrls[0]));
                    break;
                case 2:
                    mItemBackgroundDraweeViewLeft.setVisibility(View.VISIBLE);
                    mItemBackgroundDraweeViewRight.setVisibility(View.VISIBLE);
                    mItemBackgroundDraweeViewLeft.setPadding(0,0,
                            getResources().getDimensionPixelSize(R.dimen.banner_photos_center_padding),0);
                    mItemBackgroundDraweeViewRight.setPadding(
                            getResources().getDimensionPixelSize(R.dimen.banner_photos_center_padding),0,0,0);
                    Utils.setFrescoImage(mItemBackgroundDraweeViewLeft, Utils.getUriFromDataPack(mBannerUrls[0]));
                    Utils.setFrescoImage(mItemBackgroundDraweeViewRight, Utils.getUriFromDataPack(mBannerUrls[1]));
                    break;
                // Three or more banners load no image, so both banner views keep the visibility
                // and padding of the inflated layout.
                default:
                    Log.e("MARS", "bannerUrl >= 3 ");
            }

        }
        mInfoTextView.setText(mKnowledge);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
