/*
 * Lightbox bar shown over a photo: the constructor inflates it, present adds it to the fragment's
 * view and wires back, delete and share controls, and absent removes it. Deletion asks for
 * confirmation and records its outcome in one analytics session; sharing sends a single event.
 * Delete and share reach the file only when the fragment is a PhotoFragment.
 */
package com.norlador.uhandy.photo;

import android.app.AlertDialog;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norlador.uhandy.R;
import com.norlador.uhandy.UIPresenter;
import com.norlador.uhandy.ampltitude.AmplitudeEventSender;
import com.norlador.uhandy.utils.ViewUtils;

public class ViewPresenter extends UIPresenter {

    private Fragment mFragment;
    private View mView;

    public ViewPresenter(Fragment frag) {
        mFragment = frag;
        mView = LayoutInflater.from(frag.getContext()).inflate(R.layout.photo_view, null);
    }

    @Override
    public void present(ViewGroup superView) {
        // Full width, height wrapped to the bar's content.
        superView.addView(mView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        View topBar = mView.findViewById(R.id.layout_tabbar_lightbox);

        // Sets the top margin to the status bar height so the bar sits below it, keeping the other
        // margins; the params must be FrameLayout's.
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) topBar.getLayoutParams();
        layout.setMargins(layout.leftMargin, ViewUtils.getStatusBarHeight(mFragment.getContext()), layout.rightMargin, layout.bottomMargin);
        topBar.setLayoutParams(layout);

        Button backBtn = (Button) mView.findViewById(R.id.button_lightbox_cancel);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFragment.getActivity().onBackPressed();
            }
        });

        TextView delete = (TextView) mView.findViewById(R.id.textView_lightbox_trash);
        delete.setOnClickListener(view -> {
            // Opens one session per tap; confirm, the negative button and dismissal each close it
            // with a confirm value.
            AmplitudeEventSender.getInstance().startRecordSession("lightbox: delete photo");
            AlertDialog.Builder builder= new AlertDialog.Builder(mFragment.getContext());
            builder.setMessage(mFragment.getContext().getString(R.string.photo_delete_message));

            builder.setPositiveButton(
                    mFragment.getContext().getString(R.string.photo_delete_confirm),
                    (d, i) -> {
                        AmplitudeEventSender.getInstance().addSessionEventProperty("lightbox: delete photo", "confirm", true);
                        AmplitudeEventSender.getInstance().closeSessionAndSendEvent("lightbox: delete photo");
                        // Deletes only through a PhotoFragment, but the back stack is popped
                        // either way, leaving the deleted photo's screen.
                        if (mFragment instanceof PhotoFragment) {
                            ((PhotoFragment) mFragment).delete();
                        }
                        mFragment.getFragmentManager().popBackStackImmediate();
                    }
            );
            builder.setNegativeButton(
                    mFragment.getContext().getString(R.string.photo_delete_cancel),
                    (d, i) -> {
                        AmplitudeEventSender.getInstance().addSessionEventProperty("lightbox: delete photo", "confirm", false);
                        AmplitudeEventSender.getInstance().closeSessionAndSendEvent("lightbox: delete photo");
                    }
            );
            // Dismissing by back or outside touch is recorded as not confirmed, like the negative
            // button.
            builder.setOnCancelListener((d) -> {
                AmplitudeEventSender.getInstance().addSessionEventProperty("lightbox: delete photo", "confirm", false);
                AmplitudeEventSender.getInstance().closeSessionAndSendEvent("lightbox: delete photo");
            });

            builder.create().show();
        });


        Button share = (Button) mView.findViewById(R.id.button_lightbox_share);
        share.setOnClickListener(view -> {
            AmplitudeEventSender.getInstance().sendEventOnly("lightbox: share");
            if (mFragment instanceof PhotoFragment) {
                ((PhotoFragment) mFragment).share();
            }
        });
    }

    @Override
    public void absent(ViewGroup superView) {
        superView.removeView(mView);
    }
}
