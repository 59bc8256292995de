package com.welvidex.zaro;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base de las pantallas web que MainActivity pone en content_frame; igual que WebScreenActivity.
 */
public abstract class WebScreenFragment extends Fragment {

    /** Página de /views/ que muestra el fragment. */
    protected abstract String page();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_contacts_directory, container, false);
        view.findViewById(R.id.btnRefreshLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebScreenActivity.mostrarPagina(getActivity(), view, page());
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        WebScreenActivity.mostrarPagina(getActivity(), getView(), page());
    }
}
