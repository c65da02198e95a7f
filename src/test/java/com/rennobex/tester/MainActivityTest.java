/*
 * Drives MainActivity under Robolectric with sheets put straight into the application's lists. It
 * checks which sheets the list shows, the intents that rows and the add button send, the refresh
 * after coming back, and how a saved sheet's creator follows from the accounts permission.
 * getNextStartedActivity consumes each intent, so every check sees only the start caused by the
 * step just before it.
 */
package com.rennobex.tester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric makes a new application for each test, so the sheets one test adds never reach
     * another.
     */
    Aplicacion aplicacion = (Aplicacion) RuntimeEnvironment.getApplication();

    /**
     * Keeps each sheet list and its key list in step, so a sheet and its key share an index. The
     * row clicks below depend on this to send the right key.
     */
    void anadir(FichaTest fichaTest, String key) {
        aplicacion.getFichasTestsCreador().add(fichaTest);
        aplicacion.getKeysFichasTestsCreador().add(key);
        if (fichaTest.isActivo()) {
            aplicacion.getFichasTestsActivos().add(fichaTest);
            aplicacion.getKeysFichasTestsActivos().add(key);
        }
    }

    @Test
    public void muestraLasFichasActivasOLasPropiasYAbreLaCamara() {
        // Read as milliseconds, 43200000 is noon UTC on 1 January 1970, so the row shows
        // 01-01-1970 in any time zone from UTC-12 up to before UTC+12.
        anadir(new FichaTest("Historia", "Tema 1", "ana", 4, 43200000, "TF*FT*TF*FT*", true), "k1");
        anadir(new FichaTest("Borrador", "Sin terminar", "ana", 2, 0, "TF*FT*", false), "k2");
        ActivityController<MainActivity> controlador = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controlador.get();
        RecyclerView lista = main.findViewById(R.id.lista);

        // The list starts with active sheets only, so the inactive draft gives no row.
        assertEquals(1, lista.getChildCount());
        String fila = Hoja.textos(lista.getChildAt(0));
        assertTrue(fila, fila.startsWith("Historia\nTema 1\nSí\n4\nana\n"));
        assertTrue(fila, fila.contains("01-01-1970"));

        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.accionMisFichas, 0));
        assertTrue(menu.findItem(R.id.accionMisFichas).isChecked());
        // Runs what is queued on the main looper, so the list lays out the new rows before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, lista.getChildCount());
        View borrador = lista.getChildAt(1);
        assertTrue(Hoja.textos(borrador).startsWith("Borrador\nSin terminar\nNo\n2\n"));

        borrador.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CamaraActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("corregir", intent.getStringExtra("accion"));
        assertEquals("Borrador", intent.getStringExtra("titulo"));
        assertEquals("TF*FT*", intent.getStringExtra("solucion"));

        // The long click sends the key at the draft's index, k2; a key list out of step would send
        // another sheet's key.
        borrador.performLongClick();
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals("actualizar", intent.getStringExtra("accion"));
        assertEquals("k2", intent.getStringExtra("key"));

        main.findViewById(R.id.fabNuevo).performClick();
        assertEquals("crear", shadowOf(main).getNextStartedActivity().getStringExtra("accion"));

        // A sheet saved meanwhile shows on coming back
        controlador.pause().stop();
        // Inserted at index 0 of both lists, so the sheet and its key stay paired.
        aplicacion.getFichasTestsCreador().add(0, new FichaTest("Nueva", "", "ana", 1, 0, "TF*", false));
        aplicacion.getKeysFichasTestsCreador().add(0, "k3");
        controlador.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Hoja.textos(lista.getChildAt(0)).startsWith("Nueva\n"));
    }

    // Starts the app, answers the accounts request and saves a sheet
    String creadorDeUnaFichaNueva(int respuesta) {
        // The expected creator, ana.perez, is this account name cut at the '@'.
        shadowOf(AccountManager.get(aplicacion)).addAccount(new Account("ana.perez@example.com", "com.google"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Manifest.permission.GET_ACCOUNTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // The permission answer is delivered by calling the callback directly with the given
        // result.
        main.onRequestPermissionsResult(2, new String[]{Manifest.permission.GET_ACCOUNTS}, new int[]{respuesta});

        Intent intent = new Intent(aplicacion, FichaTestActivity.class).putExtra("accion", "guardar")
                .putExtra("solucion", "TF*").putExtra("numeroPreguntas", 1);
        FichaTestActivity ficha = Robolectric.buildActivity(FichaTestActivity.class, intent).setup().get();
        ficha.findViewById(R.id.botonGuardar).performClick();
        // Index 0 is read because a newly saved sheet is expected at the front of the creator's
        // list.
        return aplicacion.getFichasTestsCreador().get(0).getCreador();
    }

    @Test
    public void elCreadorEsLaCuentaDeGoogleSoloConPermiso() {
        assertEquals("ana.perez", creadorDeUnaFichaNueva(PackageManager.PERMISSION_GRANTED));
    }

    @Test
    public void sinPermisoDeCuentasElCreadorEsAnonimo() {
        assertEquals("anónimo", creadorDeUnaFichaNueva(PackageManager.PERMISSION_DENIED));
    }
}
