/*
 * Drives the add-book photo flows under Robolectric. barcode() and cover() render a back cover
 * with an EAN-13 barcode or a front cover of plain text as bitmaps. photo() saves a bitmap as a
 * JPEG file and returns its URI as a gallery pick. The tests cover the camera path, a gallery
 * photo with no barcode, and a cover photo whose text picks the book and then becomes its saved
 * cover.
 */
package br.com.brivevio.livros;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** "Fotografar código de barras / ISBN" and cover photos, from the camera and from the gallery. */
@RunWith(RobolectricTestRunner.class)
public class PhotoScanTest {
    @After
    public void finish() {
        Ui.finishAll();
    }

    /** The back of a book: an EAN-13 barcode of the ISBN on white. */
    static Bitmap barcode(String isbn) {
        // The 760×300 barcode is drawn at offset (70, 100) on a 900×500 white canvas and ends at x
        // 830 and y 400. That leaves white margins on every side.
        BitMatrix matrix = new EAN13Writer().encode(isbn, BarcodeFormat.EAN_13, 760, 300);
        Bitmap bitmap = Bitmap.createBitmap(900, 500, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 0; y < matrix.getHeight(); y++)
            for (int x = 0; x < matrix.getWidth(); x++)
                if (matrix.get(x, y)) bitmap.setPixel(x + 70, y + 100, Color.BLACK);
        return bitmap;
    }

    /** A cover with its title and author printed large. */
    static Bitmap cover(String title, String author) {
        Bitmap bitmap = Bitmap.createBitmap(900, 1300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // The title uses text size 110 and the author 60, on baselines 500 px apart, so the title
        // is by far the largest text.
        paint.setTextSize(110);
        canvas.drawText(title, 60, 400, paint);
        paint.setTextSize(60);
        canvas.drawText(author, 60, 900, paint);
        return bitmap;
    }

    static Uri photo(Ui ui, Bitmap bitmap) throws Exception {
        // System.nanoTime in the name keeps photos made in one test from overwriting each other.
        // Each photo is saved at JPEG quality 95 in the activity's cache directory.
        File file = new File(ui.activity.getCacheDir(), "gallery-" + System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void barcodeFromTheCameraFillsTheForm() throws Exception {
        Ui ui = Ui.start();
        ui.click("＋");
        ui.click("Fotografar código de barras / ISBN");
        ui.item("Fotografar código de barras/ISBN (atrás)");
        // Robolectric only records the capture intent and does not run it. The test therefore acts
        // as the camera and writes the JPEG into the content URI the app put in EXTRA_OUTPUT
        // before answering.
        Intent camera = org.robolectric.Shadows.shadowOf(ui.activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        try (OutputStream out = ui.activity.getContentResolver().openOutputStream(output)) {
            barcode("9788535932096").compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The camera result carries no data intent, because the image is already at the output
        // URI.
        ui.answer(Activity.RESULT_OK, null);
        ui.untilShown("Dados e capa preenchidos. Tudo continua editável antes de salvar.");
        assertEquals("Grande Sertão: Veredas", ui.field("Nome do livro").getText().toString());
        assertEquals("João Guimarães Rosa", ui.field("Quem escreveu?").getText().toString());
    }

    @Test
    public void galleryPhotoWithoutBarcodeAsksForTheBackOfTheBook() throws Exception {
        Ui ui = Ui.start();
        ui.click("＋");
        ui.click("Fotografar código de barras / ISBN");
        ui.item("Escolher foto do código de barras/ISBN");
        // An all-white image has no bars to find, so the app must show the message asking for the
        // back of the book.
        Bitmap blank = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        ui.answer(Activity.RESULT_OK, new Intent().setData(photo(ui, blank)));
        ui.untilShown("Não conseguimos ler o código de barras/ISBN. Fotografe a parte de trás, de perto e com foco, incluindo o número abaixo das barras. Você também pode digitar o ISBN.");
    }

    @Test
    public void coverPhotoIsReadIdentifiedAndUsedAsCover() throws Exception {
        Ui ui = Ui.start();
        ui.click("＋");
        ui.click("Fotografar código de barras / ISBN");
        ui.item("Escolher foto da capa");
        ui.answer(Activity.RESULT_OK, new Intent().setData(photo(ui, cover("VIDAS SECAS", "GRACILIANO RAMOS"))));
        ui.untilShown("Encontramos estas opções na foto. Confira o título e toque em Usar este livro.");
        ui.click("Usar este livro");
        // The cover is printed in capitals, yet the form expects the title in title case once the
        // result is chosen.
        assertEquals("Vidas Secas", ui.field("Nome do livro").getText().toString());
        // The scanned-photo option is awaited together with the end of the edition cover search,
        // so the click that follows finds it.
        ui.until(() -> !ui.shows("Buscando a capa desta edição…") && ui.find("Usar foto escaneada como capa") != null);
        ui.click("Usar foto escaneada como capa");
        assertEquals("Foto escolhida como capa. Salve o livro para confirmar.", ui.toast());
        ui.click("Salvar livro");
        LibraryDb.Book saved = ui.db().books(0).get(0);
        Bitmap stored = android.graphics.BitmapFactory.decodeFile(
                new File(new File(ui.activity.getFilesDir(), "covers"), saved.cover).getAbsolutePath());
        // Compares the ratio by cross-multiplying: the stored cover must keep the photo's 900:1300
        // proportions. A delta of 1300 lets the width be off by about one pixel.
        assertEquals(stored.getWidth() * 1300, stored.getHeight() * 900, 1300);
    }
}
