package com.welvidex.zaro;

/**
 * Toques sobre la fila en la posición dada de una lista.
 */
public interface ClickListener {

    void onPositionClicked(int position);

    void onLongClicked(int position);
}
