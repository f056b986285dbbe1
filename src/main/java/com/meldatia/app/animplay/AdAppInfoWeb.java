/*
 * Picks one app to promote and supplies its picture (a bundled drawable or a bitmap fetched from
 * the web) and its store link. load() starts a background thread that resets the instance to the
 * bundled fallback and downloads a whitespace-separated list into ads.txt. It then filters entries
 * by flag and install state, picks one at random and decodes its first loadable image. setAll
 * writes all fields under the lock that each getter also takes.
 */
package com.meldatia.app.animplay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

public class AdAppInfoWeb {
    private static final String GAME = "G";
    private static final String APP = "A";
    private static final String RELIGIOUS = "R";
    private static final String INDIAN = "I";
    private static final String OKFLAGS = GAME+APP+INDIAN;
    private String flags; //Field for "GAME", "INDIAN" etc

    private String packageName;
    /**
     * Null until load() decodes a web image; setAll then sets image to 0 in the same step.
     */
    private Bitmap adBmp = null;
    /**
     * Drawable resource id used by the fallback ad; 0 once a web bitmap is chosen.
     */
    private int image;
    private ArrayList<String> imgUrls;

    // The ads.url system property, set only by a test run, points both at this machine instead.
    private final String ADS_URL = System.getProperty("ads.url", "https://ads.example/ads/?id=list");

    private final String ADS_URL2 = System.getProperty("ads.url", "https://drive.google.com/uc?id=DRIVE_FILE_ID");

    public AdAppInfoWeb() {
        setAll("", null, R.drawable.exit_meldatia, null,"");
    }

    public AdAppInfoWeb(String packageName, int image) {
        setAll(packageName, null, image, null,"");
    }

    public AdAppInfoWeb(String packageName, ArrayList<String> imgUrls) {
        setAll(packageName, imgUrls, 0,null,"");
    }

    /**
     * Writes every field in one step under the object lock, so a getter never runs in the middle
     * of an update.
     */
    private synchronized void setAll(String packageName, ArrayList<String> imgUrls, int image, Bitmap bmp, String flags) {
        this.image = image;
        this.packageName = packageName;
        this.imgUrls = imgUrls;
        this.adBmp = bmp;
        this.flags = flags;
    }

    public void load( final Context context) {
        new Thread() {
            public void run() {
                super.run();
                // Resetting first means a run that finds nothing leaves the fallback rather than
                // the previous ad.
                setAll("", null, R.drawable.exit_meldatia, null,"");

                File file = new File(context.getFilesDir(), "ads.txt");
                // If both downloads fail, an ads.txt left by an earlier run is still read below.
                if(!downloadFile(ADS_URL, file)) downloadFile(ADS_URL2, file);
                if (!file.exists()) return;
                List<String> lines = new ArrayList<>();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!line.trim().isEmpty()) lines.add(line);
                    }
                    br.close();
                } catch (IOException ignored) {
                }
                if (lines.isEmpty()) return;

                try {
                    final String ownName = context.getPackageName();
                    final ArrayList<AdAppInfoWeb> adAppInfos = new ArrayList<>();
                    for (String str : lines) {
                        if (!str.startsWith("com.")) continue;
                        //Check whether the ad is allowed:
                            // 1. Package name, 2. flags, 3+. Images (any quantity, multiple spaces or tabs are allowed)
                        final String[] strings = str.replaceAll("\\s+", "\t").split("\\t");
                        if (strings.length < 3) continue;

                        final String packageName = strings[0].trim(); //remove spaces
                        final String flags = strings[1].trim();
                        if (!isAllowed(flags)) continue;

                        ArrayList<String> images = new ArrayList<>();
                        for(int i=2; i<strings.length; i++){
                            String s = strings[i].trim();
                            if (s.startsWith("http")) images.add(strings[i]);
                        }
                        // Skips this app itself and apps already installed; an entry with no http
                        // image is still kept.
                        if (packageName.equals(ownName) || isInstalled(context, packageName)) continue;
                        adAppInfos.add(new AdAppInfoWeb(packageName, images));

                    }

                    adAppInfos.add(new AdAppInfoWeb("", R.drawable.exit_meldatia)); //inner link
                    // The fallback entry is always appended, so a size of 1 means no line passed
                    // the filters and the defaults stay.
                    if(adAppInfos.size() == 1) return;
                    AdAppInfoWeb randomAppInfo = adAppInfos.get((new Random()).nextInt(adAppInfos.size()));
                    // Drawing the fallback (null imgUrls) or an entry without images keeps the
                    // defaults; with three entries plus the fallback, each has a 1 in 4 chance.
                    if (randomAppInfo.imgUrls == null || randomAppInfo.imgUrls.isEmpty()) return;

                    for(String url : randomAppInfo.getImgUrls()){
                        URL imageUrl = new URL( url);
                        // a URL that fails leaves the next one to try
                        try (InputStream in = imageUrl.openConnection().getInputStream()) {
                            Bitmap adBmp = BitmapFactory.decodeStream(in);
                            if(adBmp!=null) {
                                // The first URL that decodes to a bitmap wins; the chosen entry's
                                // package and flags are stored together with it.
                                setAll(randomAppInfo.packageName, null, 0, adBmp, randomAppInfo.flags); break;
                            }
                        } catch (IOException ignore) {
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }.start();
    }

    private boolean isIndian(){
        // 19800000 ms is a raw offset of 5 h 30 min; getRawOffset leaves daylight saving out.
        return TimeZone.getDefault().getRawOffset() == 19800000;
    }

    private boolean isAllowed(String flags){
        //flags are checked in fixed priority order, the first match decides
        if(flags.contains(RELIGIOUS)) return false;
        if(flags.contains(INDIAN)) return isIndian();
        if(flags.contains(GAME)) return true;
        if(flags.contains(APP)) return true;
        return false;
    }

    /**
     * Takes the size from Content-Length and gives up when it is missing or zero. readFully needs
     * exactly that many bytes or throws, and the file is opened only after a complete read, so a
     * failed read leaves any existing file untouched. Returns true only after the bytes are
     * flushed.
     */
    private static boolean downloadFile(String urlStr, File file) {
        try {
            URL url = new URL(urlStr);
            URLConnection c = url.openConnection();
            int total = c.getContentLength();

            if(total <= 0 ) return false;

            byte[] buffer = new byte[total];
            try (DataInputStream stream = new DataInputStream(url.openStream())) {
                stream.readFully(buffer);
            }

            try (DataOutputStream outputStream =  new DataOutputStream(new FileOutputStream( file))) {
                outputStream.write(buffer);
                outputStream.flush();
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public ArrayList<String> getImgUrls() {
        return imgUrls;
    }

    public synchronized Bitmap getAdBmp() {
        return adBmp;
    }

    public synchronized int getImage() {
        return image;
    }

    public synchronized String getPackageName() {
        return packageName;
    }

    public synchronized String getUrl() {
        // An empty package name marks the fallback, which opens the publisher search page instead
        // of one app's details page.
        return packageName.isEmpty() ? "https://play.google.com/store/search?q=pub:EXAMPLE_PUBLISHER" :
                "https://play.google.com/store/apps/details?id=" + packageName;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * case becomes false.
     */
    public static boolean isInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
