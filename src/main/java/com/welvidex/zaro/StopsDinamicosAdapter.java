/*
 * Binds each entry of a StopsDinamicosModel's status list to one button row, choosing the done or
 * pending look from the entry's date. The adapter keeps the model itself rather than a copy of the
 * list, so changes to its status list show once the adapter is notified. Each holder wires its
 * button once, when it is created, and both listeners report the row's current adapter position to
 * the ClickListener, which decides what a step tap does.
 */
package com.welvidex.zaro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Un botón por paso del viaje (StopsDinamicosModel.status), con su descripción. Los pasos ya
 * hechos (con fecha) van en verde claro con una palomita; los pendientes, en azul. El toque y el
 * toque largo se pasan al ClickListener con la posición.
 */
public class StopsDinamicosAdapter extends RecyclerView.Adapter<StopsDinamicosAdapter.StopViewHolder> {

    private static final int FONDO_HECHO = Color.parseColor("#C8E6C9");
    private static final int FONDO_PENDIENTE = Color.parseColor("#1565C0");
    private static final int TEXTO_HECHO = Color.parseColor("#2E7D32");

    private final StopsDinamicosModel mStopsDinamicosModel;
    private final ClickListener mClickListener;

    public StopsDinamicosAdapter(StopsDinamicosModel stopsDinamicosModel, ClickListener clickListener, Context context) {
        mStopsDinamicosModel = stopsDinamicosModel;
        mClickListener = clickListener;
    }

    @NonNull
    @Override
    public StopViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_stop_dinamico, parent, false);
        return new StopViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull StopViewHolder holder, int position) {
        StopsDinamicosModel.Status paso = mStopsDinamicosModel.getStatus().get(position);
        // Only null counts as pending; any date string, whatever its text, marks the step done.
        boolean hecho = paso.getDate() != null;
        holder.mBtnPaso.setText(hecho ? "\u2713 " + paso.getDescription() : paso.getDescription());
        holder.mBtnPaso.setBackgroundColor(hecho ? FONDO_HECHO : FONDO_PENDIENTE);
        holder.mBtnPaso.setTextColor(hecho ? TEXTO_HECHO : Color.WHITE);
    }

    @Override
    public int getItemCount() {
        // A null status list shows no rows; onBindViewHolder has no such check and relies on
        // RecyclerView calling it only for positions below this count.
        return mStopsDinamicosModel.getStatus() == null ? 0 : mStopsDinamicosModel.getStatus().size();
    }

    class StopViewHolder extends RecyclerView.ViewHolder {

        final Button mBtnPaso;

        StopViewHolder(View itemView) {
            super(itemView);
            mBtnPaso = (Button) itemView.findViewById(R.id.btnStopDinamico);
            mBtnPaso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so it follows the holder's current row
                    // after rebinding; during a layout change it can be RecyclerView.NO_POSITION
                    // (-1).
                    mClickListener.onPositionClicked(getAdapterPosition());
                }
            });
            mBtnPaso.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mClickListener.onLongClicked(getAdapterPosition());
                    // Returning true consumes the long press, so no plain click follows it.
                    return true;
                }
            });
        }
    }
}
