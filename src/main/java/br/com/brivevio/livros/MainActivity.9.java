package br.com.brivevio.livros;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;
import android.util.LruCache;
import android.widget.LinearLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String[] STATUS_KEYS={"want","reading","paused","finished"};

    private LibraryDb db;
    private File coverDir;
    /**
     * The cache limit is counted in bytes (16 MiB) because sizeOf returns each bitmap's byte
     * count.
     */
    private final LruCache<String,Bitmap> images=new LruCache<String,Bitmap>(16*1024*1024){
        @Override protected int sizeOf(String key,Bitmap value){return value.getByteCount();}
    };
    private LinearLayout list;

    private File saveCover(Uri uri) throws Exception {
        BitmapFactory.Options bounds=new BitmapFactory.Options();
        bounds.inJustDecodeBounds=true;
        InputStream input=getContentResolver().openInputStream(uri);
        // This pass reads only the dimensions and uses up the stream, so the pixels are decoded
        // from a second stream opened from the same Uri.
        try{BitmapFactory.decodeStream(input,null,bounds);}finally{if(input!=null) input.close();}
        if(bounds.outWidth<=0||bounds.outHeight<=0)throw new IllegalArgumentException("Escolha uma foto JPG, PNG ou WebP válida.");
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize=1;
        // Halve the decode size until the image fits within 1400x1800.
        while((bounds.outWidth/options.inSampleSize)>1400||(bounds.outHeight/options.inSampleSize)>1800)options.inSampleSize*=2;
        input=getContentResolver().openInputStream(uri);
        Bitmap decoded;
        try{decoded=BitmapFactory.decodeStream(input,null,options);}finally{if(input!=null) input.close();}
        if(decoded==null) throw new IllegalArgumentException("Não foi possível abrir esta foto.");
        int rotation=1;
        InputStream exifInput=null;
        // Orientation comes from a third stream. If EXIF cannot be read for any reason, the value
        // stays 1 and the pixels are kept as decoded.
        try{exifInput=getContentResolver().openInputStream(uri);rotation=new ExifInterface(exifInput).getAttributeInt(ExifInterface.TAG_ORIENTATION,1);}catch(Exception ignored){}
        finally{if(exifInput!=null)try{exifInput.close();}catch(Exception ignored){}}
        // Apply the EXIF orientation to the pixels.
        Matrix matrix=new Matrix();
        switch(rotation){
            case ExifInterface.ORIENTATION_ROTATE_90:matrix.setRotate(90);break;
            case ExifInterface.ORIENTATION_ROTATE_180:matrix.setRotate(180);break;
            case ExifInterface.ORIENTATION_ROTATE_270:matrix.setRotate(270);break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:matrix.setScale(-1,1);break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:matrix.setScale(1,-1);break;
            case ExifInterface.ORIENTATION_TRANSPOSE:matrix.setRotate(90);matrix.postScale(-1,1);break;
            case ExifInterface.ORIENTATION_TRANSVERSE:matrix.setRotate(-90);matrix.postScale(-1,1);break;
        }
        if(!matrix.isIdentity()){
            Bitmap rotated=Bitmap.createBitmap(decoded,0,0,decoded.getWidth(),decoded.getHeight(),matrix,true);
            // createBitmap can return the same instance, so the source is recycled only when a new
            // bitmap was made. Otherwise the result itself would be recycled.
            if(rotated!=decoded)decoded.recycle();
            decoded=rotated;
        }
        // This never enlarges the image. A 1000x1400 image gets scale min(0.72, 0.714)=0.714 and
        // becomes 714x1000.
        float scale=Math.min(1f,Math.min(720f/decoded.getWidth(),1000f/decoded.getHeight()));
        if(scale<1){
            Bitmap scaled=Bitmap.createScaledBitmap(decoded,Math.max(1,Math.round(decoded.getWidth()*scale)),Math.max(1,Math.round(decoded.getHeight()*scale)),true);
            if(scaled!=decoded)decoded.recycle();
            decoded=scaled;
        }
        File cover=new File(coverDir,"cover-"+UUID.randomUUID()+".jpg");
        // A failed write or compress deletes the partial file. The finally block recycles the
        // bitmap on every path.
        try(FileOutputStream output=new FileOutputStream(cover)){if(!decoded.compress(Bitmap.CompressFormat.JPEG,85,output))throw new IllegalStateException("Não foi possível salvar a capa.");}
        catch(Exception error){cover.delete();throw error;}
        finally{decoded.recycle();}
        return cover;
    }

    private File saveAvatar(Uri uri)throws Exception{
        // saveCover writes into coverDir. The finally block below deletes that copy, so only the
        // draft in the cache dir survives, and the caller owns it.
        File source=saveCover(uri);
        File draft=new File(getCacheDir(),"avatar-draft-"+UUID.randomUUID()+".jpg");
        Bitmap bitmap=null,square=null;
        try{
            bitmap=BitmapFactory.decodeFile(source.getAbsolutePath());
            if(bitmap==null)throw new IllegalArgumentException("Não foi possível abrir esta foto.");
            // Center-crop to a square, then shrink to at most 384x384.
            int size=Math.min(bitmap.getWidth(),bitmap.getHeight());
            square=Bitmap.createBitmap(bitmap,(bitmap.getWidth()-size)/2,(bitmap.getHeight()-size)/2,size,size);
            if(square!=bitmap)bitmap.recycle();
            // Squares of 384 or smaller keep their size and are never enlarged.
            bitmap=size>384?Bitmap.createScaledBitmap(square,384,384,true):square;
            if(bitmap!=square)square.recycle();
            try(FileOutputStream out=new FileOutputStream(draft)){
                if(!bitmap.compress(Bitmap.CompressFormat.JPEG,88,out))throw new IllegalStateException("Não foi possível salvar esta foto.");
            }
            return draft;
        }catch(Exception e){draft.delete();throw e;}
        finally{source.delete();if(bitmap!=null)bitmap.recycle();if(square!=null&&square!=bitmap)square.recycle();}
    }

    private String iso(long time){return Instant.ofEpochMilli(time).toString();}
    private long time(JSONObject json,String key){
        // A timestamp that is missing or does not parse becomes the current time instead of
        // failing the import.
        try{return Instant.parse(json.optString(key)).toEpochMilli();}catch(Exception error){return System.currentTimeMillis();}
    }

    private JSONObject backup() throws Exception {
        JSONObject root=new JSONObject();
        root.put("app","VLO Livros");
        root.put("version",1);
        root.put("exportedAt",iso(System.currentTimeMillis()));
        JSONArray library=new JSONArray();
        for(LibraryDb.Book book:db.books(0)){
            JSONObject item=new JSONObject();
            item.put("id",book.id);item.put("title",book.title);item.put("author",book.author);item.put("category",book.category);item.put("status",book.status);item.put("page",book.page);item.put("total",book.total);item.put("summary",book.summary);item.put("color",book.color);item.put("order",book.order);item.put("createdAt",iso(book.created));item.put("updatedAt",iso(book.updated));item.put("identificationNote",book.identification);
            item.put("rating",book.rating);item.put("review",book.review);item.put("reviewPublic",book.reviewPublic);
            item.put("cover",book.cover.isEmpty()?"":OnlineClient.coverData(new File(coverDir,book.cover)));
            JSONArray notes=new JSONArray();
            for(LibraryDb.Note note:db.notes(book.id)){
                JSONObject saved=new JSONObject();
                // A missing page is written as JSON null, and restore turns it back into null.
                saved.put("id",note.id);saved.put("page",note.page==null?JSONObject.NULL:note.page);saved.put("label",note.label);saved.put("text",note.text);saved.put("createdAt",iso(note.created));saved.put("updatedAt",iso(note.updated));notes.put(saved);
            }
            item.put("notes",notes);library.put(item);
        }
        root.put("books",library);
        root.put("shelves",db.shelvesBackup());
        return root;
    }

    private void validateBackup(JSONObject root)throws Exception{
        String app=root.optString("app");
        if(!app.equals("VLO Livros")&&!app.equals("Entrelinhas"))throw new IllegalArgumentException("Escolha um backup do VLO Livros.");
        if(root.optInt("version")!=1)throw new IllegalArgumentException("Esta versão de backup não é compatível.");
        JSONArray books=root.getJSONArray("books");
        if(books.length()>3000)throw new IllegalArgumentException("O limite é de 3.000 livros por backup.");
        HashSet<String> bookIds=new HashSet<>(),noteIds=new HashSet<>();
        for(int index=0;index<books.length();index++){
            JSONObject book=books.getJSONObject(index);
            String id=book.optString("id");
            // Book ids must have 1 to 100 characters and be unique in the backup.
            if(id.isEmpty()||id.length()>100||!bookIds.add(id))throw new IllegalArgumentException("O backup contém um identificador de livro inválido.");
            if(book.optString("title").trim().isEmpty()||book.optString("title").length()>220)throw new IllegalArgumentException("Há um título inválido no backup.");
            JSONArray notes=book.optJSONArray("notes");
            if(notes!=null){
                if(notes.length()>5000)throw new IllegalArgumentException("Há notas demais em um livro.");
                for(int noteIndex=0;noteIndex<notes.length();noteIndex++){
                    JSONObject note=notes.getJSONObject(noteIndex);
                    if(note.optString("text").trim().isEmpty()||note.optString("text").length()>50000)throw new IllegalArgumentException("Há uma nota inválida no backup.");
                    String noteId=note.optString("id");
                    // Note ids share one set across all books, so they must be unique in the whole
                    // backup, not just within one book.
                    if(noteId.isEmpty()||!noteIds.add(noteId))throw new IllegalArgumentException("Há notas com identificadores repetidos.");
                }
            }
            String cover=book.optString("cover");
            // The cover must be a base64 data URI of jpeg, png or webp and hold at most 1,200,000
            // characters.
            if(!cover.isEmpty()&&(!cover.matches("data:image/(jpeg|png|webp);base64,[A-Za-z0-9+/=]+")||cover.length()>1_200_000))throw new IllegalArgumentException("Uma imagem do backup é inválida.");
        }
        JSONArray shelves=root.optJSONArray("shelves");
        if(shelves==null)return;
        // At most one shelf may carry the library flag, and at most 50 others are allowed. The
        // counters rise before the check, so the 51st standard shelf fails.
        int standard=0,libraries=0;
        for(int index=0;index<shelves.length();index++){
            JSONObject shelf=shelves.getJSONObject(index);
            if(shelf.optBoolean("library"))libraries++;else standard++;
            if(libraries>1||standard>50||shelf.optString("name").trim().isEmpty()||shelf.optString("name").length()>80||shelf.optString("description").length()>300)throw new IllegalArgumentException("Há uma estante inválida no backup.");
            JSONArray list=shelf.getJSONArray("books");
            if(list.length()>3000)throw new IllegalArgumentException("Há livros demais em uma estante.");
            if(shelf.optBoolean("manualOrder")){
                HashSet<String> positions=new HashSet<>();
                for(int position=0;position<list.length();position++)if(!positions.add(list.getString(position)))throw new IllegalArgumentException("Há posições repetidas na grade do backup.");
                // A manually ordered library shelf must list every book id exactly once.
                if(shelf.optBoolean("library")&&!positions.equals(bookIds))throw new IllegalArgumentException("A ordem da biblioteca está incompleta no backup.");
            }
            // Every shelf entry must be a string that names a book in this backup.
            for(int position=0;position<list.length();position++)if(!(list.get(position) instanceof String)||!bookIds.contains(list.getString(position)))throw new IllegalArgumentException("Uma estante faz referência a um livro ausente no backup.");
        }
    }

    /**
     * Clamps to 0..100000, and a missing key gives 0.
     */
    private int bounded(JSONObject item,String key){return Math.max(0,Math.min(100000,item.optInt(key,0)));}
    /**
     * Over-long text is cut to the limit rather than rejected.
     */
    private String clipped(JSONObject item,String key,int length){String value=item.optString(key,"");return value.length()>length?value.substring(0,length):value;}
    private void restore(JSONObject root) throws Exception {
        // The whole backup is checked before any file is written, so a rejected backup leaves no
        // side effects.
        validateBackup(root);
        ArrayList<LibraryDb.Book> books=new ArrayList<>();
        ArrayList<LibraryDb.Note> notes=new ArrayList<>();
        ArrayList<File> newCovers=new ArrayList<>();
        try{
        JSONArray sourceBooks=root.getJSONArray("books");
        for(int index=0;index<sourceBooks.length();index++){
            JSONObject item=sourceBooks.getJSONObject(index);
            LibraryDb.Book book=new LibraryDb.Book();
            book.id=item.getString("id");book.title=item.getString("title").trim();book.author=clipped(item,"author",180);book.category=BookCategories.clean(clipped(item,"category",70));book.status="want";
            // Any status outside STATUS_KEYS falls back to "want".
            for(String status:STATUS_KEYS) if(status.equals(item.optString("status"))) book.status=status;
            // Page is capped at total only when total is known (>0). Rating is clamped to 0..5 and
            // rounded to halves: 3.74 → 7.48 → 7 → 3.5. Order defaults to the array index.
            book.total=bounded(item,"total");book.page=bounded(item,"page");if(book.total>0)book.page=Math.min(book.page,book.total);book.summary=clipped(item,"summary",200_000);book.rating=Math.round(Math.max(0,Math.min(5,item.optDouble("rating",0)))*2)/2d;book.review=clipped(item,"review",10_000);book.reviewPublic=item.optBoolean("reviewPublic",true);book.identification=clipped(item,"identificationNote",500);book.order=Math.max(0,item.optInt("order",index));book.created=time(item,"createdAt");book.updated=time(item,"updatedAt");book.color=item.optString("color","#4c7061");
            String cover=item.optString("cover");
            if(!cover.isEmpty()){
                // The regex check guarantees a comma, so everything after it is the base64
                // payload.
                byte[] data=Base64.decode(cover.substring(cover.indexOf(',')+1),Base64.DEFAULT);
                BitmapFactory.Options options=new BitmapFactory.Options();options.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(data,0,data.length,options);if(options.outWidth<=0||options.outHeight<=0||options.outWidth>20000||options.outHeight>20000)throw new IllegalArgumentException("Uma capa do backup não é uma imagem válida.");
                // The file is listed before writing, so a failed write is also removed by the
                // catch below.
                File file=new File(coverDir,"import-"+UUID.randomUUID()+".jpg");newCovers.add(file);try(FileOutputStream output=new FileOutputStream(file)){output.write(data);}book.cover=file.getName();
            }
            books.add(book);
            JSONArray noteArray=item.optJSONArray("notes");
            if(noteArray!=null) for(int noteIndex=0;noteIndex<noteArray.length();noteIndex++){
                JSONObject note=noteArray.getJSONObject(noteIndex);
                LibraryDb.Note saved=new LibraryDb.Note();saved.id=note.getString("id");saved.bookId=book.id;saved.page=(note.isNull("page")||!note.has("page"))?null:Integer.valueOf(bounded(note,"page"));saved.label=clipped(note,"label",100);saved.text=note.getString("text");saved.created=time(note,"createdAt");saved.updated=time(note,"updatedAt");notes.add(saved);
            }
        }
        // Stale covers are removed only after the database replace succeeds, so a failed replace
        // keeps the old library's files.
        db.replace(books,notes);db.restoreShelves(root.optJSONArray("shelves"));
        // Remove cover files no longer referenced by any restored book.
        HashSet<String> kept=new HashSet<>();for(LibraryDb.Book book:books)if(!book.cover.isEmpty())kept.add(book.cover);File[] files=coverDir.listFiles();if(files!=null)for(File file:files)if(!kept.contains(file.getName()))file.delete();
        // Cached bitmaps may belong to covers that were just deleted or replaced.
        images.evictAll();
        }catch(Exception error){for(File file:newCovers)file.delete();throw error;}
    }

}
