/*
 * Loads images from the app's assets folder and checks whether an asset exists.
 * getBitmapFromAssest opens and decodes an asset stream, and getDrawableFromAssest wraps that
 * bitmap either as a NinePatchDrawable or as a BitmapDrawable matched to the screen density.
 * isFileExisted tests existence by trying to open the asset. Every method that opens a stream
 * closes it in a finally block and reports failure as null or false instead of throwing an
 * IOException.
 */
package cn.jiguang.share.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

public class ResourcesManager
{
    /**
     * Decodes the named asset into a Bitmap. context must not be null, since getAssets is called
     * without a check. Returns null when the AssetManager is unavailable, when open throws (for
     * example for a missing file) or when BitmapFactory cannot decode the data.
     */
    public static Bitmap getBitmapFromAssest(Context context, String res)
    {
        AssetManager assetManager = context.getAssets();
        if (assetManager == null) {
            Logger.e(strings[3], strings[4]);
            return null;
        }
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            inputStream = assetManager.open(res);
            if (inputStream != null) {
                bitmap = BitmapFactory.decodeStream(inputStream);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed whether decoding succeeded or not; a failing close is printed
            // and ignored, and the bitmap already decoded is still returned.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                inputStream = null;
            }
        }
        return bitmap;
    }

    /**
     * Turns an asset image into a Drawable, returning null whenever getBitmapFromAssest does. With
     * ninePatchChunk true the bitmap's own nine-patch chunk defines the stretchable regions;
     * otherwise a plain bitmap drawable is built.
     */
    public static Drawable getDrawableFromAssest(Context context, String res, boolean ninePatchChunk)
    {
        Bitmap bitmap = getBitmapFromAssest(context, res);
        if (bitmap == null) {
            return null;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        Drawable drawable;
        if (ninePatchChunk) {
            Configuration configuration = context.getResources().getConfiguration();
            // A Resources built over the same assets, display metrics and configuration is handed
            // to NinePatchDrawable so it scales against the current display; the all-zero Rect
            // gives the drawable no padding.
            Resources resources = new Resources(context.getAssets(), dm, configuration);
            drawable = new NinePatchDrawable(resources, bitmap, bitmap.getNinePatchChunk(), new Rect(0, 0, 0, 0), null);
        } else {
            // Setting the bitmap density to the screen's densityDpi makes the source and target
            // densities of BitmapDrawable equal, so its intrinsic size equals the bitmap's pixel
            // size: a 96-pixel-wide asset reports a width of 96 on any screen.
            bitmap.setDensity(dm.densityDpi);
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    /**
     * Reports whether an asset can be opened. A null context, a null or empty name and a missing
     * AssetManager return false without logging; otherwise the outcome is logged at debug level
     * together with the file name.
     */
    public static boolean isFileExisted(Context context, String fileName)
    {
        if ((context == null) || (TextUtils.isEmpty(fileName))) {
            return false;
        }
        AssetManager assetManager = context.getAssets();
        if (assetManager == null) {
            return false;
        }
        InputStream inputStream = null;
        try {
            // Opening the asset is the existence test: success returns true and IOException
            // returns false, and the finally block still closes the stream after the return value
            // is chosen.
            inputStream = assetManager.open(fileName);
            Logger.d(strings[3], strings[1] + fileName + strings[0]);
            return true;
        } catch (IOException e) {
            Logger.d(strings[3], strings[1] + fileName + strings[2]);
            return false;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                inputStream = null;
            }
        }
    }
    // obfuscated string table, each entry XOR-decoded with a five-value key
    private  static  final  String[]strings;
    static {
        // Five entries: index 3 is the first Logger argument in every log call above, and the
        // others are the message pieces placed around the file name; filled once at class load.
        String[]s=new String[5];
        String n="";
        char[]temp=n.toCharArray();

        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)54);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)12);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)14);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)122);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)102);
            }
        }
        s[0]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)54);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)12);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)14);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)122);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)102);
            }
        }
        s[1]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)54);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)12);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)14);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)122);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)102);
            }
        }
        s[2]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)54);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)12);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)14);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)122);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)102);
            }
        }
        s[3]=new String(temp).intern();
        n="";
        temp=n.toCharArray();
        for(int j=0;j<temp.length;j++){
            switch(j%5){
                case  0:
                    temp[j]=(char) (temp[j]^(int)54);
                    break;
                case 1:
                    temp[j]=(char) (temp[j]^(int)12);
                    break;
                case  2:
                    temp[j]=(char) (temp[j]^(int)14);
                    break;
                case  3:
                    temp[j]=(char) (temp[j]^(int)122);
                    break;
                default:
                    temp[j]=(char) (temp[j]^(int)102);
            }
        }
        s[4]=new String(temp).intern();
        strings=s;
    }
}
