/*
 * Keeps state for the whole process: lists of FichaTest items and their string keys, permission
 * flags and whether the OpenCV manager is present. Activities read and change it through the
 * getters and setters. onCreate creates four of the lists before any activity runs, and the
 * getters return those same instances, so changes are shared. sePuedeCargarOpenCV combines two
 * flags, and getUsuario derives a display name from the first Google account when the accounts
 * permission flag is set.
 */
package com.rennobex.tester;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class Aplicacion extends Application {

    List<FichaTest> fichasTestsActivos;
    List<String> keysFichasTestsActivos;
    List<Integer> indicesMisFichasTests;
    List<FichaTest> fichasTestsCreador;
    List<String> keysFichasTestsCreador;

    boolean opencvManagerInstalado = false;

    //permisos
    boolean permisoCamara = false;
    boolean permisoObtenerCuentas = false;
    boolean permisoAlmacenamiento = false;

    @Override
    public void onCreate() {
        super.onCreate();
        fichasTestsActivos = new ArrayList<>();
        keysFichasTestsActivos = new ArrayList<>();
        fichasTestsCreador = new ArrayList<>();
        keysFichasTestsCreador = new ArrayList<>();
    }


    public List<FichaTest> getFichasTestsActivos() {
        return fichasTestsActivos;
    }

    public List<String> getKeysFichasTestsActivos() {
        return keysFichasTestsActivos;
    }

    public List<Integer> getIndicesMisFichasTests() {
        return indicesMisFichasTests;
    }

    public List<FichaTest> getFichasTestsCreador() {
        return fichasTestsCreador;
    }

    public List<String> getKeysFichasTestsCreador() {
        return keysFichasTestsCreador;
    }

    public boolean isOpencvManagerInstalado() {
        return opencvManagerInstalado;
    }

    public void setOpencvManagerInstalado(boolean opencvManagerInstalado) {
        this.opencvManagerInstalado = opencvManagerInstalado;
    }

    public boolean isPermisoCamara() {
        return permisoCamara;
    }

    public void setPermisoCamara(boolean permisoCamara) {
        this.permisoCamara = permisoCamara;
    }

    public boolean isPermisoObtenerCuentas() {
        return permisoObtenerCuentas;
    }

    public void setPermisoObtenerCuentas(boolean permisoObtenerCuentas) {
        this.permisoObtenerCuentas = permisoObtenerCuentas;
    }

    public boolean isPermisoAlmacenamiento() {
        return permisoAlmacenamiento;
    }

    public void setPermisoAlmacenamiento(boolean permisoAlmacenamiento) {
        this.permisoAlmacenamiento = permisoAlmacenamiento;
    }

    /**
     * OpenCV may be loaded only when the manager is installed and camera permission was recorded;
     * either flag being false gives false.
     */
    public boolean sePuedeCargarOpenCV()
    {
        return opencvManagerInstalado && permisoCamara;
    }

    /**
     * Without the accounts permission the result is lowercase "anónimo", while getUsername falls
     * back to capitalised "Anónimo", so the two defaults differ.
     */
    public String getUsuario()
    {
        String usuario = "anónimo";
        if(permisoObtenerCuentas)
        {
            usuario = getUsername();
        }
        return usuario;
    }

    //Devuelve la parte anterior a la @ de la primera cuenta de Google
    public String getUsername() {
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.google");
        List<String> possibleEmails = new LinkedList<String>();

        for (Account account : accounts) {
            possibleEmails.add(account.name);
        }

        // Only the first account counts. With no accounts, the result is "Anónimo".
        if(!possibleEmails.isEmpty() && possibleEmails.get(0) != null){
            String email = possibleEmails.get(0);
            String[] parts = email.split("@");

            // A name with no "@" splits into one part and falls through to "Anónimo"; so does
            // "abc@", because split drops trailing empty strings.
            if(parts.length > 1)
                return parts[0];
        }
        return "Anónimo";
    }

}
