/*
 * Application start-up that fills static fields for use across the app: the context and resources,
 * the pixel sizes of one dp, one mm and one sp, a folder path named after the app under external
 * storage, a large-screen flag, and ten decoded bitmaps. The bitmaps load on a separate thread
 * after onCreate returns, so each bitmap field stays null until its decode finishes.
 */
package com.mimero.dumanscanner_android;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.TypedValue;

import app.frame.process.AppInitializer;

import java.io.File;

public class MyApplication extends Application {
    public static Context context;

    public static Resources resources;
    public static boolean isLargeScreen;

    public static float pixelUnit, millimeterUnit, scaledPixelUnit;

    public static String appStoragePath;

    public static Bitmap shiBitmap;
    public static Bitmap quanBitmap;
    public static Bitmap miBitmap;
    public static Bitmap chaBitmap;
    public static Bitmap anchorAreaBitmap;
    public static Bitmap shiLiangBitmap;
    public static Bitmap quanLiangBitmap;
    public static Bitmap miLiangBitmap;
    public static Bitmap chaLiangBitmap;
    public static Bitmap traceBitmap;


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        resources = getResources();

        AppInitializer.init(context);

        // Each unit holds the pixels for one unit on this display; at density 2, pixelUnit is 2.0.
        pixelUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.getDisplayMetrics());
        millimeterUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 1f, resources.getDisplayMetrics());
        scaledPixelUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1f, resources.getDisplayMetrics());

        // Only the path string is built; no folder is created here.
        appStoragePath = new File(Environment.getExternalStorageDirectory(), context.getResources().getString(R.string.app_name)).getPath();

        // Masking out the size bits and comparing with LARGE makes both large and xlarge screens
        // count.
        isLargeScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Decoding runs off the main thread and nothing here waits for it, so readers must expect
        // null bitmaps early on.
        new Thread() {
            @Override
            public void run() {
                super.run();
                shiBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shi);
                quanBitmap = BitmapFactory.decodeResource(resources, R.mipmap.quan);
                miBitmap = BitmapFactory.decodeResource(resources, R.mipmap.mi);
                chaBitmap = BitmapFactory.decodeResource(resources, R.mipmap.cha);
                anchorAreaBitmap = BitmapFactory.decodeResource(resources, R.mipmap.anchor_area);
                shiLiangBitmap = BitmapFactory.decodeResource(resources, R.mipmap.shi_liang);
                quanLiangBitmap = BitmapFactory.decodeResource(resources, R.mipmap.quan_liang);
                miLiangBitmap = BitmapFactory.decodeResource(resources, R.mipmap.mi_liang);
                chaLiangBitmap = BitmapFactory.decodeResource(resources, R.mipmap.cha_liang);
                traceBitmap = BitmapFactory.decodeResource(resources, R.mipmap.traceh);
            }
        }.start();
    }

}
