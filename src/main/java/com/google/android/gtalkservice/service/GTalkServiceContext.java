/*
 * Holds the GTalkService and makes sure the IM provider table has a row named GTalk, remembering
 * that row's id. On construction it queries the table for that name. If no row matches, it inserts
 * every provider listed in the bundled XML resource. If the row exists but has an empty category,
 * it only writes each listed provider's category. The resulting id is served by
 * getGtalkProviderId, and the service is handed out as both Context and service.
 */
package com.google.android.gtalkservice.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Im;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.util.XmlUtils;
import com.google.android.apps.gtalkservice.R;
import com.google.android.gtalkservice.LogTag;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A common service object to hold some global data and provide
 * some settings that are used across different classes in the service.
 */
public class GTalkServiceContext {

    /**
     * The order of these columns fixes COLUMN_ID and COLUMN_CATEGORY, so reordering one means
     * changing the other.
     */
    private String[] PROJECTION = {
        Im.Provider._ID,
        Im.Provider.CATEGORY,
    };

    private static final int COLUMN_ID = 0;
    private static final int COLUMN_CATEGORY = 1;

    private GTalkService mGTalkService;

    /**
     * Set from the queried row, or on the insert path from each inserted row; it stays 0 if
     * neither happens.
     */
    private long mGtalkProviderId;

    private static final boolean DBG = false;

    public GTalkServiceContext(GTalkService gtalkservice) {
        mGTalkService = gtalkservice;
        ContentResolver resolver = gtalkservice.getContentResolver();

        createImProviders(resolver);
    }

    private void createImProviders(ContentResolver resolver) {
        boolean foundProvider = false;
        boolean foundCategory = false;

        Cursor c = resolver.query(Im.Provider.CONTENT_URI,
                                  PROJECTION, "name=?",
                                  new String[]{"GTalk"}, null);
        if (c != null) {
            try {
                // Only the first matching row is read; any further rows named GTalk are ignored.
                if (c.moveToFirst()) {
                    long id = c.getLong(COLUMN_ID);
                    String category = c.getString(COLUMN_CATEGORY);

                    mGtalkProviderId = id;
                    foundProvider = true;

                    if (!TextUtils.isEmpty(category)) {
                        foundCategory = true;
                    }
                }
            } finally {
                c.close();
            }
        } else {
            // A null cursor is logged and treated as no row found, which leads to inserting every
            // provider from the XML.
            logEmptyCursor("createImProviders");
        }

        // There are three outcomes: no row gives a full insert, a row with a null or empty
        // category gives a category-only update, and a row with a category changes nothing.
        if (!foundProvider) {
            loadProviderSettings(resolver, false);
        } else if (!foundCategory) {
            loadProviderSettings(resolver, true);
        }
    }

    public long getGtalkProviderId() {
        return mGtalkProviderId;
    }

    private void loadProviderSettings(ContentResolver resolver, boolean categoryOnly) {
        XmlResourceParser parser = getContext().getResources().getXml(R.xml.gtalk_service_providers);

        try {
            XmlUtils.beginDocument(parser, "im_providers");
            while (true) {
                // At the end of the document getName returns null, so the check below ends the
                // loop there as well as at the first element not named provider.
                XmlUtils.nextElement(parser);
                String element = parser.getName();

                if (!"provider".equals(element)) {
                    break;
                }

                // get all the attribute names and values
                // and then add them into database
                int numAttrs = parser.getAttributeCount();
                // Attribute names are matched against the Im.Provider column names, so an
                // attribute spelled differently is not found and its lookup yields null.
                HashMap<String, String> prefs = new HashMap<String, String>();
                for (int i = 0; i < numAttrs; i++) {
                    String attrName = parser.getAttributeName(i);
                    String value = parser.getAttributeValue(i);

                    prefs.put(attrName, value);
                }

                String category = prefs.get(Im.Provider.CATEGORY);
                String name = prefs.get(Im.Provider.NAME);

                ContentValues values = new ContentValues();
                values.put(Im.Provider.CATEGORY, category);
                if (categoryOnly) {
                    if (LogTag.sDebug) log("update provider table for " + name + ", category= " + category);

                    // The update matches rows by name, so a provider listed in the XML without a
                    // table row changes nothing.
                    resolver.update(Im.Provider.CONTENT_URI, values, "name=?",
                                    new String[]{name});
                } else {
                    // insert the provider settings in a dynamic way
                    if (LogTag.sDebug) log("insert " + name + " into provider table");

                    values.put(Im.Provider.NAME, name);
                    values.put(Im.Provider.FULLNAME, prefs.get("full_name"));

                    Uri result = resolver.insert(Im.Provider.CONTENT_URI, values);
                    // This is overwritten on each insert, so after the loop it holds the id of the
                    // last provider inserted.
                    mGtalkProviderId = ContentUris.parseId(result);
                }

            }
        } catch (XmlPullParserException e) {
            // Ignore
        } catch (IOException e) {
            // Ignore
        } finally {
            parser.close();
        }
    }

    public Context getContext() {
        return mGTalkService;
    }

    /**
     * Get the service object
     */
    public GTalkService getService() {
        return mGTalkService;
    }

    private void log(String msg) {
        Log.v("GTalkService", "[ServiceContext] " + msg);
    }

    private void logEmptyCursor(String function) {
        Log.e("GTalkService", "[ServiceContext] " + function +
                ": empty cursor, possibly low memory");
    }
}
