/*
 * Pairs a boolean value with its OpenCV cell rectangle and compares cells by position: rows by
 * vertical offset, groups and distance by horizontal offset.
 */
package com.rennobex.tester;

import org.opencv.core.Rect;

public class Opcion {
    boolean valor;
    Rect casilla;

    public Opcion(boolean valor, Rect casilla) {
        this.valor = valor;
        this.casilla = casilla;
    }

    public boolean getValor() {
        return valor;
    }

    public void setValor(boolean valor) {
        this.valor = valor;
    }

    public Rect getCasilla() {
        return casilla;
    }

    public void setCasilla(Rect casilla) {
        this.casilla = casilla;
    }

    public boolean mismaLinia(Opcion otra){
        // Same row when the top edges differ by less than this cell's height, e.g. y 100 and 120
        // with height 30 gives true.
        return ((Math.abs(casilla.y- otra.getCasilla().y))< casilla.height);
    }

    public boolean mismoGrupo(Opcion otra, int distanciaEntreCasillas){
        // Same group when the left edges are less than twice the given spacing apart.
        return (Math.abs(casilla.x-otra.getCasilla().x)) < (distanciaEntreCasillas*2);
    }

    public int distancia(Opcion otra){
        return (Math.abs(casilla.x-otra.getCasilla().x));
    }

    /**
     * Shows only the value, not the rectangle.
     */
    public String toString() {
        String s = "";
        s=s+valor;
        return s;
    }
}
