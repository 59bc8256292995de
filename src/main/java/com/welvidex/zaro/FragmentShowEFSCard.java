/*
 * Shows a card layout in a fragment whose only control is a close image. onCreateView inflates the
 * layout, finds that image and only then calls setListeners. Tapping the image calls the hosting
 * activity's onBackPressed.
 */
package com.welvidex.zaro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

public class FragmentShowEFSCard extends Fragment {

    private View view;

    private ImageView mImageViewCerrarFragment;

    public FragmentShowEFSCard() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void setListeners(){
        mImageViewCerrarFragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_fragment_show_efscard, container, false);

        // Must be found before setListeners runs, since the listener is attached to this view.
        mImageViewCerrarFragment = view.findViewById(R.id.btnCerrarFragment);

        setListeners();

        return view;
    }


}
