/*
 * Edits the title, description and active flag of one answer sheet and stores it in the lists held
 * by the Aplicacion object, the same lists MainActivity's adapter shows. onCreate reads the extras
 * and, for "actualizar", fills the fields from the sheet that buscarFichaTest finds. The save
 * button then runs guardar or actualizar and closes the screen. Aplicacion keeps each sheet list
 * beside a key list, and index i of one always matches index i of the other. Every change here
 * adds to or removes from both lists at the same position.
 */
package com.rennobex.tester;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.UUID;

/**
 * Sheet editor. "guardar" stores a new sheet with the scanned solution; "actualizar" gives the sheet
 * with that key the new solution and the edited fields, keeping its key, creator and date.
 */
public class FichaTestActivity extends AppCompatActivity {

    /**
     * Only "guardar" and "actualizar" do any work, and only "actualizar" prefills the fields.
     */
    String accion;
    String key;
    String solucion;
    int numeroPreguntas;
    /**
     * Only guardar uses fechaCreacion; actualizar leaves the stored sheet's own date untouched.
     */
    long fechaCreacion;

    EditText editTextTitulo;
    EditText editTextDescripcion;
    CheckBox checkBoxActivo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ficha_test);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        editTextTitulo = (EditText) findViewById(R.id.editTextTitulo);
        editTextDescripcion = (EditText) findViewById(R.id.editTextDescripcion);
        checkBoxActivo = (CheckBox) findViewById(R.id.checkBoxActivo);

        Bundle extras = getIntent().getExtras();
        accion = extras.getString("accion");
        key = extras.getString("key");
        solucion = extras.getString("solucion");
        numeroPreguntas = extras.getInt("numeroPreguntas");
        // Bundle.getInt and getLong return 0 when the extra is absent.
        fechaCreacion = extras.getLong("fechaCreacion");

        ((TextView) findViewById(R.id.textViewNumeroPreguntas)).setText("Preguntas: " + numeroPreguntas);

        if (accion.equals("actualizar")) {
            // The sheet object is read in place, so the fields show its current values.
            FichaTest fichaTest = buscarFichaTest();
            editTextTitulo.setText(fichaTest.getTitulo());
            editTextDescripcion.setText(fichaTest.getDescripcion());
            checkBoxActivo.setChecked(fichaTest.isActivo());
        }

        findViewById(R.id.botonGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (accion) {
                    case "guardar":
                        guardar();
                        break;
                    case "actualizar":
                        actualizar();
                        break;
                }
                // finish runs after either branch, so the screen closes even when accion matches
                // neither case.
                finish();
            }
        });
    }

    // The sheet with that key, from the user's own sheets or else from the active ones
    FichaTest buscarFichaTest() {
        Aplicacion aplicacion = (Aplicacion) getApplication();
        // The key's index in the key list is the sheet's index in the matching sheet list. A sheet
        // the user created is found first; otherwise the active lists are searched.
        int indice = aplicacion.getKeysFichasTestsCreador().indexOf(key);
        if (indice >= 0) {
            return aplicacion.getFichasTestsCreador().get(indice);
        }
        return aplicacion.getFichasTestsActivos().get(aplicacion.getKeysFichasTestsActivos().indexOf(key));
    }

    void guardar() {
        Aplicacion aplicacion = (Aplicacion) getApplication();

        FichaTest fichaTest = new FichaTest.FichaTestBuilder()
                .withTitulo(editTextTitulo.getText().toString())
                .withDescripcion(editTextDescripcion.getText().toString())
                .withCreador(aplicacion.getUsuario())
                .withNumeroPreguntas(numeroPreguntas)
                .withFechaCreacion(fechaCreacion)
                .withSolucion(solucion)
                .isActivo(checkBoxActivo.isChecked())
                .build();
        // Every save draws a fresh random key, so saving the same scan twice gives two separate
        // entries.
        key = UUID.randomUUID().toString();

        // Adding to both lists at the end keeps them aligned.
        aplicacion.getFichasTestsCreador().add(fichaTest);
        aplicacion.getKeysFichasTestsCreador().add(key);
        // An inactive sheet goes only into the creator lists. The active lists get the same object
        // under the same key.
        if (fichaTest.isActivo()) {
            aplicacion.getFichasTestsActivos().add(fichaTest);
            aplicacion.getKeysFichasTestsActivos().add(key);
        }
    }

    void actualizar() {
        Aplicacion aplicacion = (Aplicacion) getApplication();
        List<FichaTest> fichasTestsActivos = aplicacion.getFichasTestsActivos();
        List<String> keysFichasTestsActivos = aplicacion.getKeysFichasTestsActivos();

        // Changes are made on the stored object itself. When both the creator and active lists
        // hold it, both see the new values.
        FichaTest fichaTest = buscarFichaTest();
        fichaTest.setTitulo(editTextTitulo.getText().toString());
        fichaTest.setDescripcion(editTextDescripcion.getText().toString());
        fichaTest.setActivo(checkBoxActivo.isChecked());
        fichaTest.setSolucion(solucion);
        fichaTest.setNumeroPreguntas(numeroPreguntas);

        // Four cases: checked and absent appends to the active lists; unchecked and present
        // removes from them; the other two leave them as they are. For example, an inactive sheet
        // under "k1" that gets checked is appended together with "k1".
        int indiceActivo = keysFichasTestsActivos.indexOf(key);
        if (fichaTest.isActivo() && indiceActivo < 0) {
            fichasTestsActivos.add(fichaTest);
            keysFichasTestsActivos.add(key);
        } else if (!fichaTest.isActivo() && indiceActivo >= 0) {
            // remove(int) removes by position, and the same index is used in both lists, so they
            // stay aligned.
            fichasTestsActivos.remove(indiceActivo);
            keysFichasTestsActivos.remove(indiceActivo);
        }
    }
}
