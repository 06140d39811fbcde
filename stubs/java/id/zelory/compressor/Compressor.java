/*
 * compressToFile reads only the size first, swaps width and height when the EXIF rotation is 90 or
 * 270, and derives one scale no greater than 1 from both limits. It decodes with the largest
 * power-of-two sample size that keeps at least that scale, then applies the remaining scale and
 * the rotation in one matrix pass. It writes under the same name, overwriting any file there. The
 * Builder defaults to no size limit, quality 100, JPEG and the cache folder.
 */
package id.zelory.compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Compressor's Builder API (1.0.x): reads a picture, turns it upright by its EXIF
 * orientation, scales it down to fit max width x max height (never up) and writes it, with the
 * same file name, in the chosen format and quality into the destination folder.
 */
public class Compressor {

    private final float maxWidth;
    private final float maxHeight;
    private final int quality;
    private final Bitmap.CompressFormat compressFormat;
    private final String destinationDirectoryPath;

    private Compressor(Builder builder) {
        this.maxWidth = builder.maxWidth;
        this.maxHeight = builder.maxHeight;
        this.quality = builder.quality;
        this.compressFormat = builder.compressFormat;
        this.destinationDirectoryPath = builder.destinationDirectoryPath;
    }

    public File compressToFile(File imageFile) throws IOException {
        BitmapFactory.Options opciones = new BitmapFactory.Options();
        opciones.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opciones);
        if (opciones.outWidth <= 0 || opciones.outHeight <= 0) {
            throw new IOException("Not a picture: " + imageFile);
        }
        int grados = rotacion(imageFile);
        boolean girada = grados == 90 || grados == 270;
        float ancho = girada ? opciones.outHeight : opciones.outWidth;
        float alto = girada ? opciones.outWidth : opciones.outHeight;
        float escala = Math.min(1f, Math.min(maxWidth / ancho, maxHeight / alto));

        // Decoded at the largest power-of-two reduction that still leaves enough pixels.
        opciones.inJustDecodeBounds = false;
        opciones.inSampleSize = 1;
        while (escala * opciones.inSampleSize * 2 <= 1f) opciones.inSampleSize *= 2;
        Bitmap leida = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), opciones);
        if (leida == null) throw new IOException("Not a picture: " + imageFile);

        float resto = escala * opciones.inSampleSize;
        Matrix matriz = new Matrix();
        matriz.postScale(resto, resto);
        matriz.postRotate(grados);
        Bitmap resultado = Bitmap.createBitmap(leida, 0, 0, leida.getWidth(), leida.getHeight(), matriz, true);

        File carpeta = new File(destinationDirectoryPath);
        if (!carpeta.isDirectory() && !carpeta.mkdirs()) {
            throw new IOException("Cannot create " + carpeta);
        }
        File destino = new File(carpeta, imageFile.getName());
        try (FileOutputStream out = new FileOutputStream(destino)) {
            resultado.compress(compressFormat, quality, out);
        }
        return destino;
    }

    private static int rotacion(File imageFile) {
        try {
            switch (new ExifInterface(imageFile.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static class Builder {
        private float maxWidth = Float.MAX_VALUE;
        private float maxHeight = Float.MAX_VALUE;
        private int quality = 100;
        private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
        private String destinationDirectoryPath;

        public Builder(Context context) {
            this.destinationDirectoryPath = context.getCacheDir().getAbsolutePath();
        }

        public Builder setMaxWidth(float maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder setMaxHeight(float maxHeight) {
            this.maxHeight = maxHeight;
            return this;
        }

        public Builder setQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat compressFormat) {
            this.compressFormat = compressFormat;
            return this;
        }

        public Builder setDestinationDirectoryPath(String destinationDirectoryPath) {
            this.destinationDirectoryPath = destinationDirectoryPath;
            return this;
        }

        public Compressor build() {
            return new Compressor(this);
        }
    }
}
