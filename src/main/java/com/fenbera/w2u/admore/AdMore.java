/*
 * Banner view that shows one house ad chosen from a JSON list. After construction, a caller must
 * call InitializeAds. Its thread fetches the list at most once per 24 hours, keeps the JSON in
 * private preferences and the images in AdMoreFileCache, and posts message 0 to the handler. The
 * handler marks the view initialized and calls updateAd. updateAd picks an ad at random and runs
 * AdLoadTask, which gets the bitmap off the UI thread and then binds the image, texts and click
 * link. The updating flag allows only one load at a time.
 */
package com.fenbera.w2u.admore;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbera.w2u.R;
import com.fenbera.w2u.utils.AppLog;
import com.fenbera.w2u.utils.WebServiceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdMore extends LinearLayout {

    static final String LOG_TAG = AdMore.class.getSimpleName();
    SharedPreferences prefs;
    final Context context;

    /**
     * Created in InitializeAds, so getBitmap depends on that call having run first.
     */
    AdMoreFileCache fileCache;

    private int screenWidth;
    private float density;

    /**
     * Filled by parseAds and read by updateAd; both methods are synchronized on this view.
     */
    ArrayList<AdMoreItem> ads = new ArrayList<>();
    private View adView = null;

    /**
     * Set by updateAd before a load starts and cleared in onPostExecute, so overlapping calls are
     * ignored.
     */
    private boolean updating = false;
    private boolean initialized = false;

    // Handler for task finish events.
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    initialized = true;
                    try {
                        updateAd();
                    } catch (Exception e) {
                        AppLog.e(LOG_TAG, e.getMessage());
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public AdMore(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        context = ctx;

        try {
            // Inflates the layout into this view. If inflation fails, adView stays null, and both
            // InitializeAds and updateAd return early.
            adView = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.admore_elements, this);
        } catch (InflateException ex) {
            // not admore loader, ignore it.
            AppLog.e(LOG_TAG, ex.getMessage());
        }
    }

    public void InitializeAds() {
        if (adView == null) return;

        fileCache = new AdMoreFileCache(this.context);
        // get some dimension here
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        density = metrics.density;
        prefs = context.getSharedPreferences("AdMore_prefs", Context.MODE_PRIVATE);

        Thread t = new Thread() {
            public void run() {
                try {
                    synchronized (AdMore.this) {
                        if (!ads.isEmpty()) {
                            ads.clear();
                        }
                    }

                    // is it time to update data?
                    long lastUpdate = prefs.getLong("lastUpdate", 0);
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The default lastUpdate of 0
                    // makes the first run always fetch.
                    boolean needUpdate = (Calendar.getInstance().getTimeInMillis() - lastUpdate) > 24 * 60 * 60 * 1000;
                    if (needUpdate) {
                        JSONObject params = new JSONObject();

                        try {
                            params.put("language", Locale.getDefault().getLanguage());
                            params.put("country", Locale.getDefault().getCountry());
                            params.put("v",  context.getString(R.string.app_version));
                        } catch (Exception e) {
                            // ignore it
                        }

                        String json = WebServiceHelper.getData("http://ads.example/android/adMore.php", params);
                        AppLog.e(LOG_TAG, "Ads fetched from server: " + json);
                        parseAds(json);

                        // if we got any ads
                        if (ads.size() > 0) {
                            // save last update time in preferences
                            Calendar calendar = Calendar.getInstance();
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("lastUpdate", calendar.getTimeInMillis());
                            editor.putString("data", json);
                            editor.commit();

                            // clean cache from not used files
                            Set<String> exceptions = new HashSet<>();
                            for(AdMoreItem ad : ads) {
                                // Keeps only the cached images whose hashed file names match the
                                // current ads' image links; all other files are deleted.
                                exceptions.add(fileCache.generateFilenameHashCode(ad.getImgLink()));
                            }
                            fileCache.removeAllCachedFilesExcept(exceptions);

                            handler.sendEmptyMessage(0);
                        }
                    }

                    // check data in preferences, unless the fetch above has already filled the list
                    String cached = prefs.getString("data", null);
                    if (cached != null && ads.isEmpty()) {
                        parseAds(cached);
                        handler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    // Any exception in this thread ends here, so no ad is shown for this
                    // initialization.
                    handler.sendEmptyMessage(1);
                }
            }
        };
        // start thread
        t.start();
    }

    /**
     * Looks up the cache file for the url and decodes it if it exists. Otherwise it downloads the
     * url into that file and decodes the result. An empty url, or any exception, gives null.
     */
    public Bitmap getBitmap(String url) {
        try {
            File f = fileCache.getFile(url);
            // Is the bitmap in our cache?
            Bitmap b = decodeFile(f);
            if (b != null) {
                AppLog.i(LOG_TAG, "Image ad is retrieved from local storage.");
                return b;
            }

            // Nope, lets download it from url...
            try {
                // Only if we specify an url
                if (!url.equals("")) {
                    Bitmap bitmap;
                    // Both streams are closed by try-with-resources before the file is decoded.
                    try (InputStream is = new URL(url).openStream(); OutputStream os = new FileOutputStream(f)) {
                        copyStream(is, os);
                    }

                    bitmap = decodeFile(f);
                    AppLog.i(LOG_TAG, "Image ad is retrieved from server.");

                    return bitmap;
                }
            } catch (Exception ex) {
                AppLog.e(LOG_TAG, ex.getMessage());
                return null;
            }
        } catch (Exception ex) {
            AppLog.e(LOG_TAG, ex.getMessage());
            return null;
        }

        return null;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; it neither flushes nor closes, so the
     * caller owns both streams.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        int buffersize = 1024;
        byte[] bytes = new byte[buffersize];

        for (; ; ) {
            int count = is.read(bytes, 0, buffersize);
            if (count == -1)
                break;

            os.write(bytes, 0, count);
        }
    }

    /**
     * Returns null when the file is missing, which is the cache-miss signal getBitmap relies on.
     * It also returns null when the data cannot be decoded.
     */
    private static Bitmap decodeFile(File f) {
        // Decode the file on the parameter
        try (FileInputStream is = new FileInputStream(f)) {
            return BitmapFactory.decodeStream(is);
        } catch (FileNotFoundException e) {
            AppLog.w(LOG_TAG, e.getMessage());
        } catch (Exception e) {
            AppLog.e(LOG_TAG, e.getMessage());
        } finally {
            System.gc();
        }
        return null;
    }

    /**
     * Throws until the handler has received message 0. It does nothing while a load is in
     * progress, and hides the view when there are no ads.
     */
    public synchronized void updateAd() throws Exception {
        if (!initialized) {
            throw new Exception("AdView was not initialized. Did you call InitializeAds() method?");
        }

        if (adView == null) {
            AppLog.w(LOG_TAG, "AdView is null.");
            return;
        }

        if (updating) return;

        // Pick an ad to display
        if (!ads.isEmpty()) {
            Random random = new Random();
            // Picks uniformly among the ads; with 3 ads, nextInt(3) returns 0, 1 or 2.
            int pick = random.nextInt(ads.size());
            AdMoreItem newAd = ads.get(pick);

            // Load ad
            if (!newAd.isEmpty()) {
                updating = true;
                new AdLoadTask(newAd, this).execute();
            }

        } else {
            adView.setVisibility(GONE);
            AppLog.w(LOG_TAG, "AdMore ads are empty.");
        }
    }

    // Parses a JSON array of ads and adds the non-empty ones to the list
    private synchronized void parseAds(String json) {
        if (json == null) return;

        try {
            JSONArray array = new JSONArray(json);
            // isNull(0) is true for an empty array or a null first element, and either ends
            // parsing. If an exception occurs partway, the ads added before it are kept.
            if (array.isNull(0)) return;

            for (int i = 0; i < array.length(); i++) {
                AdMoreItem ad = new AdMoreItem(array.getJSONObject(i));
                if (!ad.isEmpty()) {
                    ads.add(ad);
                }
            }
        } catch (Exception e) {
            AppLog.e(LOG_TAG, e.getMessage());
        }
    }

    // Asynchronous Ad loading
    final class AdLoadTask extends AsyncTask {
        private AdMoreItem item;
        private String imageUrl;
        private AdMore adMore;

        public AdLoadTask(AdMoreItem item, AdMore adMore) {
            super();
            this.item = item;
            this.adMore = adMore;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (adView != null) {
                adView.setVisibility(VISIBLE);
            }

            // Only image ads set a url; for any other ad, imageUrl stays null, getBitmap returns
            // null, and the image view is hidden.
            if (item != null) {
                // Fetch image url from AdMoreItem
                if (item.isImgAd())
                    this.imageUrl = item.getImgLink();
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Load image ad
            // the file cache handles the image caching
            return adMore.getBitmap(imageUrl);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The load has finished, so updateAd may start the next one.
            updating = false;
            Bitmap bitmap = (Bitmap) result;
            super.onPostExecute(bitmap);

            if (adView != null) {
                ImageView adImage = adView.findViewById(R.id.adimage);
                // check for image ad
                if (bitmap != null) {
                    adImage.setVisibility(VISIBLE);

                    // Screens up to 480 px wide use the full width; wider ones use 320 dp. With
                    // density 2.0 on a 1080 px screen, the image is scaled to 640 by 100 px.
                    int scaledWidth = screenWidth;
                    if (screenWidth > 480) {
                        // 320 is ADMored default width size
                        scaledWidth = (int) (320 * density);
                    }
                    // 50 is ADMored default height size
                    int scaledHeight = (int) (50 * density);

                    adImage.setImageBitmap(Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false));
                } else {
                    adImage.setVisibility(GONE);
                }

                TextView txtv = adView.findViewById(R.id.adtitle);
                txtv.setText(item.getTitleAd());
                txtv = adView.findViewById(R.id.adbody);
                txtv.setText(item.getBodyAd());
                txtv = adView.findViewById(R.id.adsubtitle);
                txtv.setText(item.getSubtitleAd());

                // Set action for url click
                AdMore.this.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String url = item.getLinkAd();

                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = "http://" + url;

                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(browserIntent);
                    }
                });
            }
        }

    }
}
