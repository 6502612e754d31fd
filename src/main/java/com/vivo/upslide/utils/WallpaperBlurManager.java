/*
 * Singleton that keeps one blurred, darkened, screen-shaped copy of the current wallpaper plus a
 * flag saying whether the wallpaper's top strip is light. Construction registers a receiver for
 * wallpaper-change broadcasts; each broadcast and each updateCachedBlurWallpaper call posts work
 * to WorkerHandler. That work loads the wallpaper, shrinks it to 100 dp height, crops the center
 * to the display's aspect, blurs it through BlurManager and draws a black mask over it. The
 * getters return the outcome of the latest finished update: null and false before the first one.
 */
package com.vivo.upslide.utils;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * 模糊壁纸对象管理类
 * 1.监听壁纸变化并自动更新缓存
 * 2.支持壁纸的缩放，裁剪和模糊化
 */

public class WallpaperBlurManager
{
    private static WallpaperBlurManager instance = null;
    private Context context = null;
    private boolean wallpaperWhiteStyle = false;

    private Bitmap blurredBitmap = null;

    private WallpaperManager wallpaperManager = null;

    /**
     * 壁纸是否已发生变化
     */
    private boolean wallpaperChanged = true;
    /**
     * Color of the masked, blurred bitmap at its horizontal center, getNavBarSize() rows above the
     * bottom edge.
     */
    private int bottomPixel;

    private WallpaperBlurManager(Context context)
    {
        this.context = context;

        // init only registers the receiver; the cache stays empty until updateCachedBlurWallpaper
        // is called or a change broadcast arrives.
        init();
    }

    public static WallpaperBlurManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new WallpaperBlurManager(context);
        }
        return instance;
    }

    public Bitmap getCachedBlurWallpaper()
    {
        if (blurredBitmap == null)
        {
            // A null cache is logged as a warning and still returned, so callers must handle null.
            UpSlideLog.logWarn("WallpaperBlurManager", "cached blur wallpaper is null!");
        }
        return blurredBitmap;
    }

    private void init()
    {
        wallpaperManager = WallpaperManager.getInstance(context);

        // Listens for the platform wallpaper-changed action and a custom live-wallpaper action;
        // both lead to the same rebuild.
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        filter.addAction("com.vivo.action.livewallpaper.changed");
        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                wallpaperChanged = true;
                updateCachedBlurWallpaper();
            }
        }, filter);
    }

    /**
     * 异步更新缓存壁纸
     */
    public void updateCachedBlurWallpaper()
    {
        // Loading, scaling and blurring run on the WorkerHandler thread, and any exception is
        // caught there, so a failed update keeps the previous cache.
        WorkerHandler.getHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    doUpdateCachedBlurWallpaper();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    UpSlideLog.logDebug("wallpaper", "updateCachedBlurWallpaperByDefault occurs error.");
                }
            }
        });
    }

    private void doUpdateCachedBlurWallpaper()
    {
        Bitmap defaultBitmap = null;

        if (isLiveWallpaper())
        {
            UpSlideLog.logDebug("wallpaper", "updateCachedBlurWallpaperByDefault : live wallpaper");
            // Live wallpapers are read from a fixed PNG path; if the file is missing or cannot be
            // decoded, the bitmap stays null and the update ends.
            defaultBitmap = BitmapFactory.decodeFile("/data/bbkcore/background/livewallpaper.png");
        }
        else
        {
            UpSlideLog.logDebug("wallpaper", "updateCachedBlurWallpaperByDefault : static wallpaper");
            if (wallpaperManager.getDrawable() != null)
            {
                // toBitmap casts to BitmapDrawable; any other Drawable type throws
                // ClassCastException, which the Runnable catches.
                defaultBitmap = toBitmap(wallpaperManager.getDrawable());
            }
        }

        /*释放已加载的壁纸*/
        wallpaperManager.forgetLoadedWallpaper();

        if (defaultBitmap == null)
        {
            UpSlideLog.logDebug("wallpaper", "updateCachedBlurWallpaperByDefault " +
                    ">>> defaultBitmap is null");
            return;
        }
        else
        {
            // Min and max display sizes give the short and long sides whatever the current
            // rotation, so the crop always has a portrait aspect.
            float displayWidth = DimenUtils.getInstance(context).getMinDisplaySize();
            float displayHeight = DimenUtils.getInstance(context).getMaxDisplaySize();

            Bitmap originBitmap = defaultBitmap;

            //高度超过100dp时缩放到100dp
            int count = 100;
            // 100 dp in pixels: at density 3 that is 300, so a 1440x2560 wallpaper is scaled by
            // 300/2560 to about 169x300.
            float targetHeight = (float) count * context.getResources().getDisplayMetrics().density;

            if (originBitmap.getHeight() > targetHeight)
            {
                Matrix matrix = new Matrix();
                float scale = targetHeight / originBitmap.getHeight();
                matrix.postScale(scale, scale);
                originBitmap = Bitmap.createBitmap(
                        originBitmap, 0, 0,
                        originBitmap.getWidth(), originBitmap.getHeight(),
                        matrix, true);
            }

            //按屏幕宽高比从中间裁剪
            int cacheBoundedHeight = originBitmap.getHeight();
            // Crop width = height × short side / long side: 300 × 1080 / 1920 = 168.75, truncated
            // to 168, and x = (169 - 168) / 2 = 0.
            int cacheBoundedWidth = (int) (((float) cacheBoundedHeight * displayWidth / displayHeight));
            int x = (originBitmap.getWidth() - cacheBoundedWidth) / 2;
            // For a wallpaper narrower than the display aspect, x goes negative and is clamped to
            // 0, and the width is capped at the bitmap width, so the crop stays in bounds at full
            // height.
            if (x < 0)
            {
                x = 0;
            }
            if (x + cacheBoundedWidth > originBitmap.getWidth())
            {
                cacheBoundedWidth = originBitmap.getWidth() - x;
            }

            originBitmap = Bitmap.createBitmap(
                    originBitmap, x, 0,
                    cacheBoundedWidth, cacheBoundedHeight);

            // Scale 1 keeps the cropped size, and radius 25 is the largest ScriptIntrinsicBlur
            // accepts.
            Bitmap bitmap = BlurManager.getInstance(context).blurBitmap(originBitmap, 1.0f, 25);
            //根据状态栏区域的平均灰度判断壁纸是否为浅色
            wallpaperWhiteStyle = BitmapUtils.isLightBitmap(Bitmap.createBitmap(
                    originBitmap, 0, 0,
                    originBitmap.getWidth(),
                    (int) (DimenUtils.getInstance(context).getStatusBarHeight() / displayHeight * originBitmap.getHeight())
            ));
            UpSlideLog.logDebug("WallpaperBlurManager", "mWallpaperWhiteStyle = " + wallpaperWhiteStyle);

            if (bitmap != null)
            {
                //加上半透明黑色遮罩
                Bitmap result2 = Bitmap.createBitmap(bitmap.getWidth(),
                        bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas2 = new Canvas(result2);
                Paint paint2 = new Paint();
                canvas2.drawBitmap(bitmap, 0, 0, paint2);
                //#66黑色半透明遮罩
                canvas2.drawColor(0x66000000);
                // The cache and bottomPixel are replaced only when the blur returned a bitmap;
                // otherwise the previous cache stays.
                blurredBitmap = result2;
                bottomPixel = blurredBitmap.getPixel(bitmap.getWidth() / 2,
                        bitmap.getHeight() - DimenUtils.getInstance(context).getNavBarSize());
            }
        }
    }

    private boolean isLiveWallpaper()
    {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        // getWallpaperInfo returns component info only for a live wallpaper and null for a static
        // image.
        if (wallpaperManager != null && wallpaperManager.getWallpaperInfo() != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public boolean isWallpaperWhiteStyle()
    {
        return wallpaperWhiteStyle;
    }

    private Bitmap toBitmap(Drawable drawable)
    {
        return ((BitmapDrawable) drawable).getBitmap();
    }
}
