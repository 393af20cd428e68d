/*
 * Tracks whether the user has agreed, storing the answer twice: as a boolean in the default shared
 * preferences and as a fixed marker string in a private app file. isAgreed checks the preference
 * first and falls back to the file. saveAgreement writes both, so either copy alone is enough to
 * report agreement.
 */
package com.beltatra.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

final public class Agreement {
    private static final String _FILE_NAME = "agreement.txt";
    private static final String AGREE_CONST_TEST = "isAgree";
    private static final String AGREEMENT_HELPER_ISAGREE = "AgreementHelper_isAgree";

    /**
     * Returns true when the preference flag is set. Otherwise it reads the whole private file in
     * 128-byte chunks and returns true only if the text equals the marker. A missing file or a
     * read error returns false.
     */
    public static boolean isAgreed(Context context) {
        boolean isAgree = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AGREEMENT_HELPER_ISAGREE, false);
        if (!isAgree) {
            try {
                FileInputStream fio = context.openFileInput(_FILE_NAME);
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bytes = new byte[128];
                while (true) {
                    int read = fio.read(bytes);
                    if (read == -1) {
                        break;
                    }
                    byteArrayOutputStream.write(bytes, 0, read);
                }
                byteArrayOutputStream.close();
                fio.close();
                // The comparison is exact, so any extra bytes such as a trailing newline give
                // false. The bytes are decoded with the platform default charset.
                return AGREE_CONST_TEST.equals(byteArrayOutputStream.toString());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return isAgree;
            }
            catch (IOException e) {
                return isAgree;
            }
        } else {
            return isAgree;
        }
    }

    /**
     * The preference is committed synchronously before the file is written. File errors are
     * ignored, so the preference may end up as the only copy.
     */
    public static void saveAgreement(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(AGREEMENT_HELPER_ISAGREE, true);
        editor.commit();
        try {
            FileOutputStream fio = context.openFileOutput(_FILE_NAME, Context.MODE_PRIVATE);
            fio.write(AGREE_CONST_TEST.getBytes());
            fio.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
        }
    }
}
