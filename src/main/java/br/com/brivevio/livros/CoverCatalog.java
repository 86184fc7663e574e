/*
 * Finds book covers for a title and author and loads their images, calling back on the main
 * thread. A search first reads bundled hints and asks a cover gateway, then also asks Google Books
 * and Open Library when no preview has arrived after 1.4 s or once all lookups have finished. Each
 * matching candidate gets a small preview loaded on a separate pool, and every new preview sends
 * the whole list so far to the caller. Every network read goes through download(), which checks
 * each redirect hop against a host allow-list and caps the size. fullSize() later loads the large
 * image for one chosen result.
 */
package br.com.brivevio.livros;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CoverCatalog {
    /**
     * Both methods are only ever invoked through the main-thread Handler, never on a pool thread.
     */
    interface Callback<T> { void success(T value); void failure(); }
    /**
     * The key prefix shows where a result came from: h- and g- from hints or Google, e- an Open
     * Library edition, o- an Open Library cover id, i- an exact ISBN lookup; gateway keys are used
     * as given. preview stays null on lookup results; search() hands out copies that carry the
     * preview.
     */
    static final class Result { final String key, title, author, image, large; final Bitmap preview; String isbn = "", subtitle = ""; Result(String k,String t,String a,String i,String l,Bitmap p){key=k;title=t;author=a;image=i;large=l;preview=p;}}
    /**
     * worker runs search coordinators, lookups runs text queries, pictures loads previews and
     * downloads loads full-size covers, so slow full-size loads never hold up preview threads.
     */
    private final Context app; private final ExecutorService worker=Executors.newFixedThreadPool(2), lookups=Executors.newFixedThreadPool(3), pictures=Executors.newFixedThreadPool(4), downloads=Executors.newFixedThreadPool(2); private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Only the application context is kept; it is used to open assets.
     */
    CoverCatalog(Context c){app=c.getApplicationContext();}
    private static String enc(String s)throws Exception{return URLEncoder.encode(s,"UTF-8");}
    /**
     * Removes accents, lowercases and keeps only a-z and 0-9, so "São Paulo-1" becomes "saopaulo1"
     * and a hyphenated ISBN becomes bare digits.
     */
    private static String plain(String s){return Normalizer.normalize(s,Normalizer.Form.NFD).replaceAll("\\p{M}","").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]","");}
    /**
     * Asks for at most 24 works with their editions; the author parameter is added only when the
     * author is not blank.
     */
    static String searchUrl(String title,String author)throws Exception{return "https://openlibrary.org/search.json?q="+enc(BookCatalog.openQuery(title))+"&lang=pt&limit=24&fields=title,author_name,cover_i,isbn,editions,editions.key,editions.title,editions.isbn"+(author.trim().isEmpty()?"":"&author="+enc(author));}
    /**
     * Accepts only https with no user info and the default or 443 port, on an exact host from the
     * list or any subdomain of archive.org.
     */
    private static boolean allowed(URL u){String h=u.getHost();return "https".equals(u.getProtocol())&&u.getUserInfo()==null&&(u.getPort()==-1||u.getPort()==443)&&(
        "openlibrary.org".equals(h)||"covers.openlibrary.org".equals(h)||"archive.org".equals(h)||h.endsWith(".archive.org")||"www.googleapis.com".equals(h)||"books.google.com".equals(h)||"books.google.com.br".equals(h)||"books.googleusercontent.com".equals(h)||"covers-gateway.example".equals(h));}
    private byte[] download(String address,int limit)throws Exception{if(address.startsWith("asset://catalog/")){try(InputStream in=app.getAssets().open(address.substring(8));ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];int r;while((r=in.read(b))!=-1){if(out.size()+r>limit)throw new IllegalArgumentException("Arquivo muito grande.");out.write(b,0,r);}return out.toByteArray();}}
        URL url=new URL(address);
        // redirects are followed by hand so that every hop is checked against allowed()
        for(int hop=0;hop<5;hop++){
            if(!allowed(url))throw new IllegalArgumentException("Endereço inválido.");
            HttpURLConnection c=(HttpURLConnection)url.openConnection();
            // JSON reads (limit 1<<20) get an 11 s read timeout and image reads 12 s; automatic
            // redirects are off so the loop sees each hop.
            c.setConnectTimeout(5000);c.setReadTimeout(limit==1<<20?11000:12000);c.setInstanceFollowRedirects(false);
            c.setRequestProperty("User-Agent","VLOLivros/2.9.0 (https://books-app.example/)");
            // A Location header is resolved against the current URL, so relative redirects work; a
            // redirect without one fails at once.
            try{int code=c.getResponseCode();if(code>=300&&code<=308){String l=c.getHeaderField("Location");if(l==null)throw new IllegalStateException();url=new URL(url,l);continue;}
                if(code!=200)throw new IllegalStateException("Catálogo indisponível.");
                // Interruption is checked per 8 KiB chunk, so cancelling a search stops large
                // downloads midway.
                try(InputStream in=c.getInputStream();ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[8192];int r;while((r=in.read(b))!=-1){if(Thread.currentThread().isInterrupted())throw new InterruptedException();if(out.size()+r>limit)throw new IllegalArgumentException("Arquivo muito grande.");out.write(b,0,r);}return out.toByteArray();}
            }finally{c.disconnect();}
        }throw new IllegalStateException("Muitos redirecionamentos.");
    }
    /**
     * Reads only the bounds first and rejects images under 10 or over 20000 pixels on a side
     * before decoding any pixels.
     */
    static Bitmap decode(byte[] b){BitmapFactory.Options opt=new BitmapFactory.Options();opt.inJustDecodeBounds=true;BitmapFactory.decodeByteArray(b,0,b.length,opt);if(opt.outWidth<10||opt.outHeight<10||opt.outWidth>20000||opt.outHeight>20000)throw new IllegalArgumentException("Capa inválida.");
        // The sample size doubles until the image fits 800×1200; a 3000×4500 cover tries 1 and 2,
        // stops at 4 and decodes to 750×1125.
        BitmapFactory.Options real=new BitmapFactory.Options();real.inSampleSize=1;while(opt.outWidth/real.inSampleSize>800||opt.outHeight/real.inSampleSize>1200)real.inSampleSize*=2;Bitmap bitmap=BitmapFactory.decodeByteArray(b,0,b.length,real);if(bitmap==null)throw new IllegalArgumentException("Capa inválida.");return bitmap;}
    /**
     * Builds the front-cover address from the volume id alone; loadImage() swaps zoom=1 for zoom=2
     * as a further fallback.
     */
    private static String googleImage(String id){return "https://books.google.com/books/content?id="+id+"&printsec=frontcover&img=1&zoom=1&source=gbs_api";}
    /**
     * The whole hints asset is read into memory before parsing.
     */
    private ArrayList<Result> hints(String query)throws Exception{ByteArrayOutputStream json=new ByteArrayOutputStream();try(InputStream in=app.getAssets().open("catalog-hints.json")){byte[] b=new byte[4096];int r;while((r=in.read(b))!=-1)json.write(b,0,r);}
        // An entry is kept when its title, or title plus subtitle, scores above zero, or when the
        // query reduced by plain() equals its ISBN. Both image addresses point to the same bundled
        // cover.
        JSONArray a=new JSONArray(json.toString("UTF-8"));ArrayList<Result> out=new ArrayList<>();for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);int score=Math.max(BookSearch.relevance(o.optString("title"),o.optString("author"),query),BookSearch.relevance(o.optString("title")+" "+o.optString("subtitle"),o.optString("author"),query));if(score<=0&&!plain(query).equals(o.getString("isbn")))continue;String id=o.optString("googleId");Result r=new Result((id.isEmpty()?"h-"+o.getString("isbn"):"g-"+id),o.getString("title"),o.getString("author"),"asset://"+o.getString("localCover"),"asset://"+o.getString("localCover"),null);r.isbn=o.optString("isbn");r.subtitle=o.optString("subtitle");out.add(r);}return out;}
    /**
     * Only image paths under the two known relative prefixes are accepted; catalog-endpoint images
     * get size=preview for the preview address, while the large address stays without it.
     */
    private ArrayList<Result> gateway(String title,String author)throws Exception{String base="https://covers-gateway.example";JSONObject root=new JSONObject(new String(download(base+"/api/covers/search?title="+enc(title)+"&author="+enc(author),1<<20),"UTF-8"));ArrayList<Result> out=new ArrayList<>();JSONArray a=root.optJSONArray("covers");if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i);String image=o.optString("image");if(!image.startsWith("/api/covers/catalog?")&&!image.startsWith("/assets/catalog/"))continue;Result r=new Result(o.getString("key"),o.getString("title"),o.optString("author"),base+image+(image.startsWith("/api/covers/catalog?")?"&size=preview":""),base+image,null);r.isbn=o.optString("isbn");r.subtitle=o.optString("subtitle");out.add(r);}return out;}
    private ArrayList<Result> google(String title,String author)throws Exception{
        // The author is appended unless blank or already contained in the title after normalising.
        String query=title+(author.trim().isEmpty()||BookCatalog.plain(title).contains(BookCatalog.plain(author))?"":" "+author.trim());
        // A valid ISBN in the title replaces the whole query with an isbn: search.
        String isbn=CatalogQuery.isbn(title);if(CoverText.validIsbn(isbn))query="isbn:"+isbn;
        JSONArray a=new JSONObject(new String(download("https://www.googleapis.com/books/v1/volumes?q="+enc(query)+"&maxResults=16&printType=books",1<<20),"UTF-8")).optJSONArray("items");
        ArrayList<Result> out=new ArrayList<>();if(a==null)return out;
        // Items lacking volumeInfo, imageLinks or a plain id are skipped. When several identifiers
        // are valid ISBNs the last one wins, with hyphens and spaces stripped.
        for(int i=0;i<a.length();i++){JSONObject o=a.getJSONObject(i),v=o.optJSONObject("volumeInfo");String id=o.optString("id");if(v==null||v.optJSONObject("imageLinks")==null||!id.matches("[A-Za-z0-9_-]{1,60}"))continue;JSONArray al=v.optJSONArray("authors");String image=googleImage(id);Result r=new Result("g-"+id,v.optString("title",title),al==null?"":al.optString(0),image,image,null);r.subtitle=v.optString("subtitle");JSONArray ids=v.optJSONArray("industryIdentifiers");if(ids!=null)for(int k=0;k<ids.length();k++){JSONObject identifier=ids.optJSONObject(k);if(identifier!=null&&CoverText.validIsbn(identifier.optString("identifier")))r.isbn=identifier.optString("identifier").replaceAll("[-\\s]","");}out.add(r);}return out;}
    /**
     * A valid ISBN in the title skips the text search and uses the exact bibkeys lookup.
     */
    private ArrayList<Result> open(String title,String author)throws Exception{if(CoverText.validIsbn(CatalogQuery.isbn(title)))return exactIsbn(CatalogQuery.isbn(title));String json=new String(download(searchUrl(title,author),1<<20),"UTF-8");JSONObject root=new JSONObject(json);JSONArray docs=root.optJSONArray("docs");ArrayList<Result> out=new ArrayList<>();if(docs==null)return out;
        // Per work, only the first edition whose key is a valid edition id and whose title scores
        // above zero is taken; its first valid ISBN is kept.
        for(int i=0;i<docs.length();i++){JSONObject o=docs.getJSONObject(i);long cover=o.optLong("cover_i",0L);String a=o.optJSONArray("author_name")==null?"":o.optJSONArray("author_name").optString(0);JSONObject editions=o.optJSONObject("editions");JSONArray eds=editions==null?null:editions.optJSONArray("docs");boolean used=false;if(eds!=null)for(int k=0;k<eds.length();k++){JSONObject e=eds.optJSONObject(k);if(e==null)continue;String olid=e.optString("key").replaceFirst("^/books/","");if(olid.matches("OL[0-9]+M")&&BookSearch.relevance(e.optString("title"),a,title)>0){String image="https://covers.openlibrary.org/b/olid/"+olid+"-L.jpg?default=false";Result eb=new Result("e-"+olid,e.optString("title"),a,image,image,null);JSONArray ids=e.optJSONArray("isbn");if(ids!=null)for(int t=0;t<ids.length();t++)if(CoverText.validIsbn(ids.optString(t))){eb.isbn=ids.optString(t).replaceAll("[-\\s]","");break;}out.add(eb);used=true;break;}}
            // Without such an edition, the work's cover id is used instead: medium size for the
            // preview, large for full size.
            if(!used&&cover>0L)out.add(new Result("o-"+cover,o.optString("title",title),a,"https://covers.openlibrary.org/b/id/"+cover+"-M.jpg?default=false","https://covers.openlibrary.org/b/id/"+cover+"-L.jpg?default=false",null));
        }return out;}
    /**
     * Uses the edition cover when the returned key is a valid edition id, otherwise the cover by
     * ISBN; author names are joined with ", ".
     */
    private ArrayList<Result> exactIsbn(String isbn)throws Exception{JSONObject root=new JSONObject(new String(download("https://openlibrary.org/api/books?bibkeys=ISBN:"+isbn+"&format=json&jscmd=data",1<<20),"UTF-8"));JSONObject b=root.optJSONObject("ISBN:"+isbn);ArrayList<Result> out=new ArrayList<>();if(b==null)return out;String edition=b.optString("key").replaceFirst("^/books/","");String image="https://covers.openlibrary.org/b/"+(edition.matches("OL[0-9]+M")?"olid/"+edition:"isbn/"+isbn)+"-L.jpg?default=false";JSONArray auth=b.optJSONArray("authors");ArrayList<String> names=new ArrayList<>();if(auth!=null)for(int i=0;i<auth.length();i++){JSONObject a=auth.optJSONObject(i);if(a!=null)names.add(a.optString("name"));}Result r=new Result("i-"+isbn,b.optString("title"),String.join(", ",names),image,image,null);r.isbn=isbn;out.add(r);return out;}
    // tries the result's own address first, then every fallback cover address that can be derived from it
    private Bitmap loadImage(Result r,boolean large)throws Exception{ArrayList<String> urls=new ArrayList<>();urls.add(large?r.large:r.image);Uri u=Uri.parse(r.image);String e=u.getQueryParameter("edition"),openId=u.getQueryParameter("open");if(e!=null&&e.matches("OL[0-9]+M"))urls.add("https://covers.openlibrary.org/b/olid/"+e+"-L.jpg?default=false");if(openId!=null&&openId.matches("[0-9]{1,12}"))urls.add("https://covers.openlibrary.org/b/id/"+openId+"-L.jpg?default=false");if(r.key.matches("g-[A-Za-z0-9_-]{1,60}")){urls.add(googleImage(r.key.substring(2)));urls.add(googleImage(r.key.substring(2)).replace("zoom=1","zoom=2"));}if(CoverText.validIsbn(r.isbn))urls.add("https://covers.openlibrary.org/b/isbn/"+r.isbn+"-L.jpg?default=false");
        // Each address may be up to 4 MiB; a failed address moves on to the next unless the thread
        // was interrupted, which rethrows.
        for(String address:urls){if(Thread.currentThread().isInterrupted())throw new InterruptedException();try{return decode(download(address,4<<20));}catch(Exception ex){if(Thread.currentThread().isInterrupted())throw ex;}}throw new IllegalStateException("Capa indisponível.");}
    /**
     * The returned Future lets the caller cancel; a cancelled search never calls back.
     */
    Future<?> search(String title,String author,Callback<ArrayList<Result>> callback){return worker.submit(()->{
        // Missing or unreadable hints are ignored so the remote lookups still run.
        ArrayList<Result> hinted=new ArrayList<>(),sent=new ArrayList<>();try{hinted.addAll(hints(title));}catch(Exception ignored){}
        CompletionService<ArrayList<Result>> text=new ExecutorCompletionService<>(lookups);CompletionService<Result> images=new ExecutorCompletionService<>(pictures);ArrayList<Future<?>> active=new ArrayList<>();boolean local=!hinted.isEmpty();
        // waiting counts text lookups still running and pending counts previews still loading; the
        // whole search stops 22 s after begin.
        HashSet<String> done=new HashSet<>();active.add(text.submit(()->gateway(title,author)));long begin=System.nanoTime(),timeout=begin+TimeUnit.SECONDS.toNanos(22);int waiting=1,pending=0;boolean fallback=false;
        // Polls without blocking, and a lookup that fails still counts as finished.
        try{while(true){if(Thread.currentThread().isInterrupted())break;Future<ArrayList<Result>> f=text.poll();if(f!=null){waiting--;try{hinted.addAll(f.get());local=true;}catch(Exception ignored){}}
            // each matching candidate gets its preview loaded once, at most 24 in total
            for(Result r:hinted){boolean match;if(CoverText.validIsbn(CatalogQuery.isbn(title)))match=CatalogQuery.isbnKey(r.isbn).equals(CatalogQuery.isbnKey(title));else match=Math.max(BookSearch.relevance(r.title,r.author,title),BookSearch.relevance(r.title+" "+r.subtitle,r.author,title))>0;
                // Previews are scaled to fit 180×270, so a 750×1125 cover has scale 0.24 and
                // becomes 180×270. The full bitmap is recycled only when scaling made a new one. A
                // copy is returned so the lookup result itself is never changed.
                if(match&&done.size()<24&&done.add(r.key)){pending++;active.add(images.submit(()->{Bitmap full=loadImage(r,false);float scale=Math.min(1.0F,Math.min(180.0F/full.getWidth(),270.0F/full.getHeight()));Bitmap small;if(scale<1.0F){small=Bitmap.createScaledBitmap(full,Math.max(1,Math.round(full.getWidth()*scale)),Math.max(1,Math.round(full.getHeight()*scale)),true);if(small!=full)full.recycle();}else small=full;Result copy=new Result(r.key,r.title,r.author,r.image,r.large,small);copy.isbn=r.isbn;copy.subtitle=r.subtitle;return copy;}));}}
            // hinted is cleared so each candidate is checked only once. Each ready preview sends a
            // fresh snapshot of all previews so far, so the main thread never sees the list
            // change.
            hinted.clear();Future<Result> ready=images.poll();if(ready!=null){pending--;try{sent.add(ready.get());ArrayList<Result> snapshot=new ArrayList<>(sent);main.post(()->callback.success(snapshot));}catch(Exception ignored){}}
            // with no cover yet after 1.4 s or once everything has finished, also ask Google Books and Open Library
            if(sent.isEmpty()&&!fallback&&((waiting==0&&pending==0)||System.nanoTime()-begin>=TimeUnit.MILLISECONDS.toNanos(1400))){ArrayList<String> variants=CatalogQuery.variants(title,author);String q=variants.size()>1?variants.get(1):title;fallback=true;active.add(text.submit(()->google(q,author)));active.add(text.submit(()->open(q,"")));waiting+=2;}
            // Waits 40 ms and loops while work remains, the deadline has not passed and fewer than
            // 12 previews have been sent.
            if((waiting!=0||pending!=0)&&System.nanoTime()<timeout&&sent.size()<12){Thread.sleep(40);continue;}break;}}
        catch(InterruptedException ex){Thread.currentThread().interrupt();}finally{for(Future<?> captured:active)captured.cancel(true);}
        // With no preview sent, the caller gets an empty success when a lookup answered but
        // nothing matched, and failure otherwise, including when matches existed but no image
        // loaded.
        if(Thread.currentThread().isInterrupted())return;if(sent.isEmpty()){boolean hadHints=local&&done.isEmpty();main.post(()->{if(hadHints)callback.success(new ArrayList<>());else callback.failure();});}});}
    /**
     * If the full-size load fails, the caller gets its own copy of the preview instead. A cancelled
     * load never calls back.
     */
    Future<?> fullSize(Result r,Callback<Bitmap> callback){return downloads.submit(()->{try{Bitmap b=loadImage(r,true);main.post(()->callback.success(b));}catch(Exception e){if(Thread.currentThread().isInterrupted())return;Bitmap copy=r.preview.copy(Bitmap.Config.ARGB_8888,false);main.post(()->callback.success(copy));}});}
    /**
     * shutdownNow interrupts running tasks, so in-flight searches and loads end without calling
     * back.
     */
    void close(){worker.shutdownNow();lookups.shutdownNow();pictures.shutdownNow();downloads.shutdownNow();}
}
