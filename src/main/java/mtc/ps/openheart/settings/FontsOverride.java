/*
 * Loads a font file from the app's assets and writes it into a named static Typeface field through
 * reflection, so later reads of that field return the loaded font.
 */
package mtc.ps.openheart.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static default faces (e.g. "MONOSPACE") with a font from the assets.
 */
public class FontsOverride {

    public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
        final Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
        replaceFont(staticTypefaceFieldName, regular);
    }

    protected static void replaceFont(String staticTypefaceFieldName, final Typeface newTypeface) {
        try {
            final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            // setAccessible is needed because the field need not be public. set(null, ...) takes
            // no instance because the field is static. Either failure is only logged and leaves
            // the old face in place.
            staticField.setAccessible(true);
            staticField.set(null, newTypeface);
        } catch (NoSuchFieldException e) {
            Log.e("FontsOverride", "no field " + staticTypefaceFieldName, e);
        } catch (IllegalAccessException e) {
            Log.e("FontsOverride", "can't set " + staticTypefaceFieldName, e);
        }
    }
}
