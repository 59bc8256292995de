/*
 * Binds a list of survey questions to RecyclerView rows. Each row shows the question text and an
 * answer widget chosen by the question type: 1 gives a star rating bar, 3 a seek bar with its
 * number beside it, and 2 neither of these. Answers go back through two callbacks keyed by row
 * position. Typed text goes through OnEditTextChanged, while both star ratings and seek bar values
 * go through OnSeekBarChange. The holder finds its views once and keeps its current text watcher,
 * so a recycled row can drop it.
 */
package com.welvidex.zaro;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.List;

public class ItemEncuestaAdapter extends RecyclerView.Adapter<ItemEncuestaAdapter.ItemEncuestaViewHolder> {

    /**
     * Read by position on every bind and for the item count. The constructor keeps the caller's
     * list itself, so changes to it show on the next bind.
     */
    List<EncuestaModel.Responses> itemsEncuesta;

    List<DataHolder> mDataSet;
    private OnEditTextChanged onEditTextChanged;

    private OnSeekBarChange onSeekBarChange;

    String mResponse;


    public ItemEncuestaAdapter(List<EncuestaModel.Responses> itemsEncuesta , OnEditTextChanged onEditTextChanged, OnSeekBarChange onSeekBarChange){
       this.itemsEncuesta=itemsEncuesta;
       this.onEditTextChanged=onEditTextChanged;
       this.onSeekBarChange=onSeekBarChange;
    }

    @NonNull
    @Override
    public ItemEncuestaViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_encuesta,viewGroup,false);
        return new ItemEncuestaViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ItemEncuestaViewHolder itemEncuestaViewHolder, int position) {
        itemEncuestaViewHolder.mTextView.setText(itemsEncuesta.get(position).getDescription());

        if (itemsEncuesta.get(position).getType()==1){
            itemEncuestaViewHolder.mRatingBar.setVisibility(View.VISIBLE);
            itemEncuestaViewHolder.mSeekBar.setVisibility(View.GONE);
            // The stars are reported like a slider value, under this position.
            itemEncuestaViewHolder.mRatingBar.setOnRatingBarChangeListener(
                    (ratingBar, rating, fromUser) -> onSeekBarChange.onProgressChanged(position, (int) rating));
            itemEncuestaViewHolder.mTextViewSeekBar.setVisibility(View.GONE);
        }else if (itemsEncuesta.get(position).getType()==2){
            itemEncuestaViewHolder.mRatingBar.setVisibility(View.GONE);
            itemEncuestaViewHolder.mSeekBar.setVisibility(View.GONE);
            itemEncuestaViewHolder.mTextViewSeekBar.setVisibility(View.GONE);
        }else if (itemsEncuesta.get(position).getType()==3){
            itemEncuestaViewHolder.mRatingBar.setVisibility(View.GONE);
            itemEncuestaViewHolder.mSeekBar.setVisibility(View.VISIBLE);
            // The seek bar starts from the stored ranking response; the listener of an earlier
            // bind of this holder must not report it under that bind's position.
            itemEncuestaViewHolder.mSeekBar.setOnSeekBarChangeListener(null);
            itemEncuestaViewHolder.mSeekBar.setProgress(itemsEncuesta.get(position).getRankingResponse());
            itemEncuestaViewHolder.mTextViewSeekBar.setText(Integer.toString(itemsEncuesta.get(position).getRankingResponse()));

        }

        // Installed for every type, even when the bar is hidden. The position is captured at bind
        // time, so a row reports under the index it had when bound.
        itemEncuestaViewHolder.mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                itemEncuestaViewHolder.mTextViewSeekBar.setText(Integer.toString(progress));

                // The value is reported before the zero correction below. Dragging to 0 therefore
                // reports 0 first, and then 1, because setProgress(1) calls this listener again.
                onSeekBarChange.onProgressChanged(position, progress);

                // The minimum accepted value is 1
                if (progress==0){
                    itemEncuestaViewHolder.mSeekBar.setProgress(1);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A recycled holder keeps one watcher: the one of its earlier bind is removed.
        itemEncuestaViewHolder.mTextInputEncuesta.removeTextChangedListener(itemEncuestaViewHolder.mTextWatcher);
        // Stored in the holder so the next bind of this holder can remove exactly this watcher.
        itemEncuestaViewHolder.mTextInputEncuesta.addTextChangedListener(itemEncuestaViewHolder.mTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each change reports the whole current text of the field, not just the edit.
                onEditTextChanged.onTextChanged(position,editable.toString());
            }
        });

    }

    @Override
    public int getItemCount() {
        return itemsEncuesta.size();
    }

    /**
     * Caches the row's views, looked up once for each inflated row.
     */
    public static class ItemEncuestaViewHolder extends RecyclerView.ViewHolder{

        private RatingBar mRatingBar;
        private TextInputLayout mTextInputLayoutEncuesta;
        private TextInputEditText mTextInputEncuesta;
        private TextView mTextView;
        private SeekBar mSeekBar;
        private TextView mTextViewSeekBar;
        /**
         * Null until the first bind, and afterwards the watcher added by the latest bind.
         */
        private TextWatcher mTextWatcher;


        public ItemEncuestaViewHolder(@NonNull View itemView) {
            super(itemView);
            mRatingBar= (RatingBar) itemView.findViewById(R.id.ratingBarEncuesta);
            mTextInputLayoutEncuesta=(TextInputLayout) itemView.findViewById(R.id.textInputLayoutEncuesta);
            mTextInputEncuesta=(TextInputEditText) itemView.findViewById(R.id.textInputMensajeEncuesta);
            mTextView=(TextView) itemView.findViewById(R.id.textViewPregunta);
            mSeekBar=(SeekBar) itemView.findViewById(R.id.seekBar);
            mTextViewSeekBar=(TextView) itemView.findViewById(R.id.tv_seekBar);

        }
    }



}
