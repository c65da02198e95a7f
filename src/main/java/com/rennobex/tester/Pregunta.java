/*
 * Holds a question's options in the order they are added; getOpcion indexes that order from 0 to
 * getNumeroOpciones() minus one.
 */
package com.rennobex.tester;

import java.util.ArrayList;
import java.util.List;

public class Pregunta {
    List<Opcion> opciones=new ArrayList<Opcion>();

    public void addOpcion(Opcion opcion) {
        opciones.add(opcion);
    }

    public int getNumeroOpciones() {
        return opciones.size();
    }

    public Opcion getOpcion(int o) {
        return opciones.get(o);
    }
}
