/*
 * Feeds a RecyclerView with FichaTest rows taken from one of two lists, and the filtroMisFichas
 * flag picks which list is used. onCreateViewHolder inflates a row and attaches the stored click
 * listeners. onBindViewHolder fills the holder's six text views from the item at the given
 * position. getItemCount measures the same list as the binding does, so switching the flag through
 * setFiltroMisFichas changes both count and content together. Listeners must be set before rows
 * are created, because they are read only at creation.
 */
package com.rennobex.tester;

import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class AdaptadorFichaTest extends RecyclerView.Adapter<AdaptadorFichaTest.FichaTestViewHolder> {

    /**
     * The adapter keeps the lists passed to the constructor, so any changes callers make to them
     * show up at the next bind, but only after the RecyclerView is notified.
     */
    List<FichaTest> fichasTestsActivos;
    List<FichaTest> fichasTestsCreador;
    /**
     * These listeners are read only in onCreateViewHolder, so replacing them later leaves rows
     * that already exist with the old ones, or with null.
     */
    View.OnClickListener onClickListener;
    View.OnLongClickListener onLongClickListener;

    boolean filtroMisFichas = false;

    public AdaptadorFichaTest(List<FichaTest> fichasTestsActivos, List<FichaTest> fichasTestsCreador) {
        this.fichasTestsActivos = fichasTestsActivos;
        this.fichasTestsCreador = fichasTestsCreador;
    }

    @Override
    public FichaTestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.elemento_listado, parent, false);
        view.setOnClickListener(onClickListener);
        view.setOnLongClickListener(onLongClickListener);

        FichaTestViewHolder fichaTestViewHolder = new FichaTestViewHolder(view);

        return fichaTestViewHolder;
    }

    public boolean isFiltroMisFichas() {
        return filtroMisFichas;
    }

    public void setFiltroMisFichas(boolean filtroMisFichas) {
        this.filtroMisFichas = filtroMisFichas;
        // Telling the RecyclerView that all data changed makes it ask getItemCount again and
        // rebind every row from the newly chosen list.
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(FichaTestViewHolder holder, int position) {

        FichaTest fichaTest;
        // The position is only valid for the list that getItemCount measured, so this branch must
        // test the same flag as getItemCount.
        if(filtroMisFichas)
        {
            fichaTest = fichasTestsCreador.get(position);
        }
        else
        {
            fichaTest = fichasTestsActivos.get(position);
        }

        if(fichaTest.isActivo())
        {
            holder.textViewActivo.setText("Sí");
        }else
        {
            holder.textViewActivo.setText("No");
        }
        holder.textViewTitulo.setText(fichaTest.getTitulo());
        holder.textViewDescripcion.setText(fichaTest.getDescripcion());
        holder.textViewCreador.setText(fichaTest.getCreador());
        // The number is turned into a String first, because TextView.setText(int) would treat an
        // int as a resource id.
        holder.textViewNumeroPreguntas.setText(""+fichaTest.getNumeroPreguntas());
        String ts = getDate(fichaTest.getFechaCreacion());
        holder.textViewFechaCreacion.setText(ts);

    }


    /**
     * Turns epoch milliseconds into day-month-year with a 24-hour clock, for example "05-03-2017,
     * 14:07:09". The Calendar uses the device's default time zone; the English locale does not
     * change the digits.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time);
        String date = DateFormat.format("dd-MM-yyyy, HH:mm:ss", cal).toString();
        return date;
    }


    @Override
    public int getItemCount() {
        int itemCount = 0;
        // A null list gives a count of 0 instead of throwing, so an empty adapter still draws
        // nothing.
        if(filtroMisFichas)
        {
            if(fichasTestsCreador!=null)
                itemCount = fichasTestsCreador.size();
        }
        else
        {
            if(fichasTestsActivos!=null)
                itemCount = fichasTestsActivos.size();
        }
        return itemCount;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * Looks up the six text views once per inflated row so that binding does not search the view
     * tree again.
     */
    public static class FichaTestViewHolder extends RecyclerView.ViewHolder {

        TextView textViewActivo;
        TextView textViewTitulo;
        TextView textViewDescripcion;
        TextView textViewNumeroPreguntas;
        TextView textViewCreador;
        TextView textViewFechaCreacion;

        public FichaTestViewHolder(View itemView) {
            super(itemView);

            textViewActivo = (TextView) itemView.findViewById(R.id.textViewActivo);
            textViewTitulo = (TextView) itemView.findViewById(R.id.textViewTitulo);
            textViewDescripcion = (TextView) itemView.findViewById(R.id.textViewDescripcion);
            textViewNumeroPreguntas = (TextView) itemView.findViewById(R.id.textViewNumeroPreguntas);
            textViewCreador = (TextView) itemView.findViewById(R.id.textViewCreador);
            textViewFechaCreacion = (TextView) itemView.findViewById(R.id.textViewFechaCreacion);
        }
    }
}
