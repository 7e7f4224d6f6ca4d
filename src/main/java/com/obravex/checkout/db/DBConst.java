/*
 * Holds the provider authority, the database file name and the record table URI that the provider
 * and DBManager share, plus a helper that returns a URI's last path segment.
 */
package com.obravex.checkout.db;

import android.net.Uri;

public class DBConst {

    public static final String CHECKOUT_CONTENT_PROVIDER_AUTHORITY = "com.obravex.checkout";

    public static final String DATABASE_NAME = "Record2u_checkout.db";

    public static final Uri RECORD_TABLE_URI = Uri.parse("content://" + CHECKOUT_CONTENT_PROVIDER_AUTHORITY + "/pass_table_rawquery_uri");

    /**
     * Returns the text after the last slash. RECORD_TABLE_URI gives "pass_table_rawquery_uri",
     * which is the path the provider's matcher registers.
     */
    public static final String getUriPath(Uri uri) {
        String uris = uri.toString();
        return uris.substring(uris.lastIndexOf("/") + 1, uris.length());
    }
}
