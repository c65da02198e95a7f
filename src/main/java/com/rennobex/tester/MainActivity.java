/*
 * Lists the sheets held by Aplicacion and starts CamaraActivity with an "accion" extra. A tap
 * sends "corregir" with the sheet's title and solution, a long press sends "actualizar" with its
 * key, and the floating button sends "crear". The adapter's filter flag decides which pair of
 * lists is on screen. getFichasTests and getKeysFichasTests read that same flag, so a row position
 * always indexes the list that row came from. The screen also asks for GET_ACCOUNTS and records
 * the outcome on Aplicacion.
 */
package com.rennobex.tester;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.List;

/**
 * Main screen: lists the sheets (the active ones, or the user's own with the "Mis fichas" filter)
 * and opens CamaraActivity to create, grade or update one.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * onRequestPermissionsResult acts only on this request code and ignores any other.
     */
    private static final int SOLICITUD_PERMISO_CUENTAS = 2;

    Aplicacion aplicacion;
    AdaptadorFichaTest adaptador;
    RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        aplicacion = (Aplicacion) getApplication();

        adaptador = new AdaptadorFichaTest(aplicacion.getFichasTestsActivos(), aplicacion.getFichasTestsCreador());
        adaptador.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listeners only fire after onCreate has returned, so recyclerView is assigned
                // by then even though it is set below. getChildAdapterPosition gives the tapped
                // row's index in the list the filter selects.
                FichaTest fichaTest = getFichasTests().get(recyclerView.getChildAdapterPosition(view));
                Intent intent = new Intent(MainActivity.this, CamaraActivity.class);
                intent.putExtra("accion", "corregir");
                intent.putExtra("titulo", fichaTest.getTitulo());
                intent.putExtra("solucion", fichaTest.getSolucion());
                startActivity(intent);
            }
        });
        adaptador.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                Intent intent = new Intent(MainActivity.this, CamaraActivity.class);
                intent.putExtra("accion", "actualizar");
                // Only the key is passed on, so the later screens can find this same sheet object
                // and change it in place.
                intent.putExtra("key", getKeysFichasTests().get(recyclerView.getChildAdapterPosition(view)));
                startActivity(intent);
                return true;
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.lista);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adaptador);

        findViewById(R.id.fabNuevo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, CamaraActivity.class);
                intent.putExtra("accion", "crear");
                startActivity(intent);
            }
        });

        // When the permission is already granted, the flag is set at once; otherwise the answer
        // arrives in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            aplicacion.setPermisoObtenerCuentas(true);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS},
                    SOLICITUD_PERMISO_CUENTAS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A sheet saved in FichaTestActivity shows on coming back.
        adaptador.notifyDataSetChanged();
    }

    // The list that the filter shows, and its keys at the same positions
    List<FichaTest> getFichasTests() {
        return adaptador.isFiltroMisFichas() ? aplicacion.getFichasTestsCreador() : aplicacion.getFichasTestsActivos();
    }

    List<String> getKeysFichasTests() {
        // The filter must be the same as in getFichasTests, so keys and sheets come from one pair
        // of aligned lists.
        return adaptador.isFiltroMisFichas() ? aplicacion.getKeysFichasTestsCreador() : aplicacion.getKeysFichasTestsActivos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.accionMisFichas) {
            // The code flips the check state itself, then passes the new state to the adapter as
            // the filter.
            item.setChecked(!item.isChecked());
            adaptador.setFiltroMisFichas(item.isChecked());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SOLICITUD_PERMISO_CUENTAS) {
            // An empty grantResults, as from a cancelled request, counts as not granted.
            aplicacion.setPermisoObtenerCuentas(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }
}
