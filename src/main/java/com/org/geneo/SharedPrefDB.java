/*
 * Stores two string values under the keys "asmid" and "ukey" in one app-private preferences file;
 * each setter writes its value to disk at once.
 */
package com.org.geneo;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefDB {

    Context mContext;
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    // Shared preferences file name
    private static final String PREF_NAME = "GeneoPref";

    /**
     * A mode of 0 is Context.MODE_PRIVATE, so only this app can read the file.
     */
    int PRIVATE_MODE = 0;

    public static final String strAsmId = "asmid",
                               strUKey = "ukey";

    public SharedPrefDB(Context ctx) {
        this.mContext = ctx;
        pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // Every setter reuses this one editor and calls commit, which writes synchronously on the
        // calling thread.
        editor = pref.edit();
    }

    public String getStrAsmId() {
        // Returns an empty string if the value was never set.
        return pref.getString(strAsmId, "");
    }

    public void setStrAsmId(String asmId) {
        editor.putString(strAsmId, asmId);
        editor.commit();
    }

    public String getStrUKey() {
        return pref.getString(strUKey, "");
    }

    public void setStrUKey(String ukey) {
        editor.putString(strUKey, ukey);
        editor.commit();
    }
}
