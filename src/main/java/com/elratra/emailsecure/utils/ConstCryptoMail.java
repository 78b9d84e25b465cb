package com.elratra.emailsecure.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Patterns;

import com.elratra.emailsecure.model.Core;

import java.util.Locale;

/**
 * Static helpers for email addresses and app info. No method keeps state, so all of them may be
 * called from any thread.
 */
public class ConstCryptoMail {

    private static final String TAG = ConstCryptoMail.class.getSimpleName();

    /**
     * Avatar background colours; an address always gets the same one.
     */
    private static final int[] AVA_COLORS = {0xFFE57373, 0xFFF06292, 0xFFBA68C8, 0xFF7986CB,
            0xFF4FC3F7, 0xFF4DB6AC, 0xFF81C784, 0xFFFFB74D, 0xFFA1887F, 0xFF90A4AE};

    public static boolean checkEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Draws the first letter of the address on a colour derived from it. A null or blank address
     * gives "?" on the first colour.
     */
    public static Bitmap createBitmap(String email, Context context, int width, int height) {
        // Trimming and lower-casing first gives one colour and letter for addresses that differ
        // only in case or surrounding spaces.
        String address = email == null ? "" : email.trim().toLowerCase(Locale.US);
        // The mask clears the sign bit, so the index stays in 0..9 even for a negative hashCode.
        // Math.abs would stay negative for Integer.MIN_VALUE.
        int color = AVA_COLORS[(address.hashCode() & 0x7fffffff) % AVA_COLORS.length];
        String letter = address.isEmpty() ? "?" : address.substring(0, 1).toUpperCase(Locale.US);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(height / 2f);
        paint.setTextAlign(Paint.Align.CENTER);
        // ascent is negative, so subtracting half of descent + ascent moves the baseline down and
        // centres the glyph vertically.
        canvas.drawText(letter, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2f, paint);
        return bitmap;
    }

    /**
     * The manifest versionName, or an empty string when it can't be read.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            Core.writeLogError(TAG, e);
            return "";
        }
    }

    /**
     * The part before "@", or the whole text when there is none.
     */
    public static String getNameFromEmail(String email) {
        // A null email throws NullPointerException here.
        int index = email.indexOf('@');
        // index > 0 also keeps an address that starts with "@" whole, rather than returning an
        // empty name.
        return index > 0 ? email.substring(0, index) : email;
    }
}
