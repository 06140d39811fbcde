package com.quanevel.app.util;

import android.content.Context;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small static helpers: logging, strings, toasts, the date formats stored in the database
 * (yyyy-MM-dd HH:mm:ss) and shown on screen (dd/MM/yyyy), and the app's files folder.
 */
public class Helper {

    private static final String FORMATO_DB = "yyyy-MM-dd HH:mm:ss";
    private static final String FORMATO_FECHA_DB = "yyyy-MM-dd";
    private static final String FORMATO_FECHA = "dd/MM/yyyy";

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static boolean validarEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static String getMd5Hash(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(value.getBytes());
            return String.format("%032x", new BigInteger(1, hash));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void showMsg(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showMsgLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static Date getDateFromString(String value, String pattern) throws ParseException {
        return new SimpleDateFormat(pattern).parse(value);
    }

    /** dd/MM/yyyy to yyyy-MM-dd. */
    public static String getDateToDb(String value) {
        return convertir(value, FORMATO_FECHA, FORMATO_FECHA_DB);
    }

    /** yyyy-MM-dd[ HH:mm:ss] to dd/MM/yyyy. */
    public static String getDateFromDb(String value) {
        return convertir(value, FORMATO_FECHA_DB, FORMATO_FECHA);
    }

    /** yyyy-MM-dd HH:mm:ss to dd/MM/yyyy HH:mm; the callers add "hs". */
    public static String getDateTimeFromDb(String value) {
        return convertir(value, FORMATO_DB, "dd/MM/yyyy HH:mm");
    }

    public static String getYearFromDb(String value) {
        return convertir(value, FORMATO_FECHA_DB, "yyyy");
    }

    public static String getDateTimeStringFromDate(Date date) {
        return new SimpleDateFormat(FORMATO_DB).format(date);
    }

    /**
     * Folder of the app's files (KML/, Imagen/, Sentinel/), ending in "/".
     */
    public static String getExternalStorageDirectory(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    /** A value that does not parse is returned as it is. */
    private static String convertir(String value, String desde, String hacia) {
        try {
            return new SimpleDateFormat(hacia).format(new SimpleDateFormat(desde).parse(value));
        } catch (ParseException | NullPointerException e) {
            return value;
        }
    }
}
