/*
 * Plays two roles depending on the constructor used. Built from a list, it is a RecyclerView
 * adapter that shows each trip's id and a status label. Built from a context, a RecyclerView and a
 * listener, it is an item touch listener that uses a GestureDetector to turn taps and long presses
 * into position callbacks. Each constructor leaves the other role's fields null, so a single
 * instance fills only one role, and the activity makes one of each.
 */
package com.welvidex.zaro;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RejectedTripsAdapter extends RecyclerView.Adapter<RejectedTripsAdapter.RejectedTripsViewHolder> implements RecyclerView.OnItemTouchListener {

    private List<GetRejectedTripsModel> mRejectedTripsList;
    GestureDetector mGestureDetector;
    private OnItemClickListener mListener;


    /**
     * The list is kept by reference, so clear empties the caller's list too.
     */
    public RejectedTripsAdapter(List<GetRejectedTripsModel> mRejectedTripsList) {

        this.mRejectedTripsList = mRejectedTripsList;

    }

    /**
     * Leaves the list null; this instance works only through onInterceptTouchEvent and the gesture
     * callbacks.
     */
    public RejectedTripsAdapter(Context mContext, final RecyclerView mRecyclerView, OnItemClickListener listener){

        this.mListener= listener;
        mGestureDetector= new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener(){

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector report the up event of a tap as handled, which
                // is the condition onInterceptTouchEvent uses to fire onItemClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {

                // Finds the row under the press point; a long press between rows finds no view and
                // is ignored.
                View view=mRecyclerView.findChildViewUnder(e.getX(),e.getY());


                if (view!=null && mListener!=null){

                    mListener.onLongItemClick(view,mRecyclerView.getChildAdapterPosition(view));
                }

            }
        });


    }


    public class RejectedTripsViewHolder extends RecyclerView.ViewHolder {


       TextView mTextIdViaje, mTextViewStatusRejected;

        public RejectedTripsViewHolder(@NonNull View itemView) {
            super(itemView);

            mTextIdViaje=itemView.findViewById(R.id.tv_idViajeRejected);
            mTextViewStatusRejected=itemView.findViewById(R.id.tv_statusRejectedTrip);
        }
    }


    @NonNull
    @Override
    public RejectedTripsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view= LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rejected_trips,viewGroup,false);
        return new RejectedTripsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RejectedTripsViewHolder rejectedTripsViewHolder, int i) {

        rejectedTripsViewHolder.mTextIdViaje.setText(mRejectedTripsList.get(i).getTrip_id());

        // Status "2", "0" and "1" map to rejected, pending and approved labels; any other value
        // sets no text and leaves what the recycled view already shows.
        if (mRejectedTripsList.get(i).getStatus().equals("2")){
            rejectedTripsViewHolder.mTextViewStatusRejected.setText("Rechazado");
        }else if(mRejectedTripsList.get(i).getStatus().equals("0")){
            rejectedTripsViewHolder.mTextViewStatusRejected.setText("Pendiente por aprobar");
        }else if(mRejectedTripsList.get(i).getStatus().equals("1")){
            rejectedTripsViewHolder.mTextViewStatusRejected.setText("Aprobado");
        }
    }

    @Override
    public int getItemCount() {
        return mRejectedTripsList.size();
    }

    /**
     * A tap over a row is reported and then consumed by returning true; events away from rows, or
     * with no listener set, are never passed to the detector.
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View childView=rv.findChildViewUnder(e.getX(),e.getY());

        if(childView!=null && mListener!=null && mGestureDetector.onTouchEvent(e)){

            mListener.onItemClick(childView,rv.getChildAdapterPosition(childView));

            return true;
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    public void clear(){
        // The size is read before clearing because the list is empty afterwards, and the removal
        // notice needs the old count.
        final int size=mRejectedTripsList.size();
        mRejectedTripsList.clear();
        notifyItemRangeRemoved(0,size);
    }

    public interface OnItemClickListener{

        public void onItemClick(View view, int position);
        public void onLongItemClick(View view,int position);
    }

}
