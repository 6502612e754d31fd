/*
 * Tracks the current theme id, read from an XML description file, and redraws app icons onto
 * fixed-size bitmaps. getInstance lazily creates one shared instance, which reads the icon and
 * mask sizes from dimension resources. While themeId is still -1, ensureThemeLoaded starts an
 * asynchronous read. readThemeInfo then runs on BackgroundThread, picks the first description file
 * that exists, parses it with ThemeXmlHandler and stores the parsed id. applyIconTheme doesn't
 * depend on the theme id and redraws only icons that report a positive intrinsic size.
 */
package com.vivo.upslide.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.android.internal.os.BackgroundThread;
import com.vivo.upslide.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ThemeIconManager {
    private static ThemeIconManager instance;
    private ThemeXmlHandler themeParser;
    private Context context;

    public static ThemeIconManager getInstance(Context context) {
        // The Context of the first call is kept; any later argument is ignored.
        if (null == instance) {
            instance = new ThemeIconManager(context);
        }
        return instance;
    }

    protected ThemeIconManager(Context context) {
        // -1 means the theme has not been read yet, and ensureThemeLoaded depends on this value.
        this.themeId = -1;
        this.context = context;
        themeParser = new ThemeXmlHandler();
        iconSize = this.context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_recent_app_icon_size);
        iconMaskSize = this.context.getResources().getDimensionPixelSize(R.dimen.vivo_upslide_recent_app_icon_mask_size);
    }

    private int themeId;
    private int iconSize;
    private int iconMaskSize;

    /**
     * 异步读取主题信息
     */
    public void loadThemeAsync() {
        // File reading and parsing run on the shared background thread, not on the caller's
        // thread.
        BackgroundThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                readThemeInfo();
            }
        });
    }

    /*
     * 读取主题描述文件，获取当前主题 id
     */
    private void readThemeInfo() {
        File themeXmlFile = null;
        // Null when neither candidate file exists, and themeId then stays -1.
        themeXmlFile = this.findThemeFile();
        if (null == themeXmlFile) {
            UpSlideLog.logWarn("ThemeUtils", "theme  xml not exists!");
            return;
        }
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(themeXmlFile);
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            parser.parse(inputStream, this.themeParser);
            HashMap<String, String> values = themeParser.getValues();
            // A missing id key or non-numeric text throws, which the catch logs, leaving themeId
            // unchanged.
            themeId = Integer.parseInt(values.get("id"));
        } catch (Exception e1) {
            UpSlideLog.logInfo("ThemeUtils", "readThemeInfo exception: " + e1);
        } finally {
            if (null != inputStream) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    UpSlideLog.logInfo("ThemeUtils", "readThemeInfo IOException: " + e);
                }
            }
        }
        UpSlideLog.logInfo("ThemeUtils", "ThemeId:" + this.themeId);
    }

    /* 查找主题文件，主要是检查文件是否存在 */
    private File findThemeFile() {
        File xmlFile = new File("/data/bbkcore/theme/description.xml");
        // The first path takes precedence, and the second is used only when the first is absent.
        if (!xmlFile.exists()) {
            UpSlideLog.logInfo("ThemeUtils", "base theme xml not exists:/data/bbkcore/theme/description.xml");
            xmlFile = new File("/oem/etc/theme/description.xml");
            if (!xmlFile.exists()) {
                xmlFile = null;
            }
        }
        return xmlFile;
    }

    /**
     * 主题 id 为 2 或尚未读取时返回 true，尚未读取时会异步读取主题
     */
    public boolean ensureThemeLoaded() {
        // Returns true for id 2, and for -1 while starting a load; any other id gives false. Each
        // call made while themeId is still -1 posts another load, because the id changes only
        // after a successful read.
        boolean ret = true;
        if (this.themeId != 2) {
            if (this.themeId == -1) {
                this.loadThemeAsync();
            } else {
                ret = false;
            }
        }
        return ret;
    }

    /*
     * 将图标居中绘制到 iconMaskSize 大小的位图上
     */
    private Bitmap createIconBitmap(Drawable icon, int iconSize, int iconMaskSize) {
        Bitmap bitmap = Bitmap.createBitmap(iconMaskSize, iconMaskSize, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        // Example: with a mask size of 120 and an icon size of 100, gap is 10, so the icon spans
        // 10 to 110 inside a 120-pixel bitmap.
        int gap = (iconMaskSize - iconSize) / 2;
        icon.setBounds(gap, gap, iconSize + gap, iconSize + gap);
        icon.draw(canvas);
        // Detaches the bitmap from the canvas before returning it.
        canvas.setBitmap(null);

        return bitmap;
    }

    /**
     * 将有固定尺寸的图标重新绘制为统一尺寸的位图
     */
    public Drawable applyIconTheme(Drawable icon) {
        Drawable result = icon;
        int iconWidth = icon.getIntrinsicWidth();
        int iconHeight = icon.getIntrinsicHeight();
        // Icons without an intrinsic size, such as color drawables that report -1, are returned
        // unchanged.
        if (iconWidth > 0 && iconHeight > 0) {
            Bitmap sourceIcon = this.createIconBitmap(icon, this.iconSize, this.iconMaskSize);
            result = new BitmapDrawable(this.context.getResources(), sourceIcon);
        }
        return result;
    }

    /**
     * Collects the text of title, open and id elements into a map. It is an inner class, so each
     * handler holds a reference to its ThemeIconManager.
     */
    public class ThemeXmlHandler extends DefaultHandler {
        private String currentTag;
        private HashMap<String, String> values;

        /* 获取解析BBKTheme的结果.key:value，都是String类型 */
        public HashMap<String, String> getValues() {
            return this.values;
        }

        @Override
        public void startDocument() {
            // A fresh map for each parse keeps values from an earlier file from carrying over.
            this.values = new HashMap<String, String>();
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each call for the same tag replaces the value stored before it, so the map holds the
            // most recent text seen for that tag.
            if (null != this.values) {
                String tempStr = new String(ch, start, length);
                if ("title".equals(this.currentTag)) {
                    this.values.put("title", tempStr);
                } else if ("open".equals(this.currentTag)) {
                    this.values.put("open", tempStr);
                } else if ("id".equals(this.currentTag)) {
                    this.values.put("id", tempStr);
                }
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Entering one of these elements resets the map and discards any values collected
            // before it.
            if ("ICONSIZE".equals(localName) || "bbktheme".equals(localName) || "BBKTHEME".equals(localName)) {
                this.values = new HashMap<String, String>();
            }
            this.currentTag = localName;
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            // Clearing the tag keeps whitespace between elements from being stored under the tag
            // that just closed.
            this.currentTag = null;
        }
    }

}
