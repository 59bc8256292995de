/*
 * Shows a success or failure result screen chosen by the boolean "Resultado" in the fragment
 * arguments. Success shows the success image and the start-trip button, and failure shows the
 * error image and the continue button. The attach, detach and onButtonPressed methods add nothing
 * beyond calling super, or do nothing at all.
 */
package com.welvidex.zaro;

import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

public class Response_Fragment extends Fragment {


    private ImageView mResponseSuccess, mResponseError;
    private View view;
    private boolean mRespuesta;
    private Button mError, mIniciarViaje;

    public Response_Fragment() {
        // Required empty public constructor
    }


    /**
     * Both parameters are ignored and the bundle stays empty, so "Resultado" is absent; getBoolean
     * then returns false and a fragment made here always shows the failure layout.
     */
    public static Response_Fragment newInstance(String param1, String param2) {
        Response_Fragment fragment = new Response_Fragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view=inflater.inflate(R.layout.fragment_response, container, false);

        mResponseSuccess=(ImageView) view.findViewById(R.id.response_success);
        mResponseError=(ImageView) view.findViewById(R.id.response_error);
        mError=(Button)view.findViewById(R.id.btn_continuar);
        mIniciarViaje=(Button)view.findViewById(R.id.btn_iniciarViaje);

        // A fragment made with the plain constructor has no arguments, so neither branch runs and
        // every view keeps the visibility set in the layout.
        if (getArguments()!=null) {

            getArguments().get("Resultado");
            mRespuesta=getArguments().getBoolean("Resultado");

            // Success shows the start-trip button (mError keeps its layout visibility); failure
            // shows the continue button mError and hides the start-trip button.
            if (mRespuesta){
                mResponseSuccess.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the hidden image's space, while GONE below removes the
                // start-trip button from the layout entirely.
                mResponseError.setVisibility(View.INVISIBLE);
                mIniciarViaje.setVisibility(View.VISIBLE);
            }
            else
            {
                mResponseError.setVisibility(View.VISIBLE);
                mResponseSuccess.setVisibility(View.INVISIBLE);
                mError.setVisibility(View.VISIBLE);
                mIniciarViaje.setVisibility(View.GONE);
            }
        }
        return view;
    }

    /**
     * Empty; calling it has no effect.
     */
    public void onButtonPressed(Uri uri) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
