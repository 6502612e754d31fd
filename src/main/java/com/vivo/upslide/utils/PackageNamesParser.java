/*
 * Reads XML shaped as a packagenames root holding item elements into a list of strings, one per
 * item in document order, from either an asset file or a caller-supplied stream. Both methods run
 * the same pull-parser loop and close the stream once parsing succeeds. Any other element name
 * where packagenames or item is expected makes require throw XmlPullParserException.
 */
package com.vivo.upslide.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 包名解析类。
 */
public class PackageNamesParser {
    public static ArrayList<String> loadPackageNamesFromAssets(Context context, String fileName)
            throws IOException, XmlPullParserException {
        ArrayList<String> packageNames = new ArrayList<>();
        // Opens the named file under the app's assets; an unknown name throws IOException before
        // parsing starts.
        InputStream inputStream = context.getAssets().open(fileName);
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
        xmlPullParser.setInput(inputStream, "utf-8");
        // nextTag skips the XML declaration and whitespace to reach the root start tag, which
        // require then checks.
        xmlPullParser.nextTag();
        xmlPullParser.require(XmlPullParser.START_TAG, null, "packagenames");
        // The loop stops at the first end tag nextTag reaches, the closing root tag; an empty root
        // gives an empty list.
        while (xmlPullParser.nextTag() == XmlPullParser.START_TAG) {
            xmlPullParser.require(XmlPullParser.START_TAG, null, "item");
            // nextText returns the item's text and leaves the parser on the item end tag; an empty
            // item adds "", duplicates are kept, and a child element inside an item makes nextText
            // throw.
            packageNames.add(xmlPullParser.nextText());
            // When nextText is already on the end tag no further step is taken, so the check below
            // sees the item end tag.
            if (xmlPullParser.getEventType() != XmlPullParser.END_TAG) {
                xmlPullParser.nextTag();
            }
            // Confirms the parser sits on the item end tag, so the next nextTag call moves to the
            // following sibling or the root end.
            xmlPullParser.require(XmlPullParser.END_TAG, null, "item");
        }
        if (inputStream != null) {
            inputStream.close();
        }
        return packageNames;
    }

    /**
     * Same parse as loadPackageNamesFromAssets, on a stream the caller supplies; it returns a
     * List, and the stream is closed here after a successful parse.
     */
    public static List<String> parsePackageNames(InputStream inputStream)
            throws IOException, XmlPullParserException {
        List<String> packageNames = new ArrayList<String>();

        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
        xmlPullParser.setInput(inputStream, "utf-8");
        xmlPullParser.nextTag();
        xmlPullParser.require(XmlPullParser.START_TAG, null, "packagenames");
        while (xmlPullParser.nextTag() == XmlPullParser.START_TAG) {
            xmlPullParser.require(XmlPullParser.START_TAG, null, "item");
            packageNames.add(xmlPullParser.nextText());
            if (xmlPullParser.getEventType() != XmlPullParser.END_TAG) {
                xmlPullParser.nextTag();
            }
            xmlPullParser.require(XmlPullParser.END_TAG, null, "item");
        }
        if (inputStream != null) {
            inputStream.close();
        }

        return packageNames;
    }
}
