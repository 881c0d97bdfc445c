/*
 * Static wrappers around three platform builder calls: creating and building PrecomputedText
 * params, and marking a key spec as StrongBox-backed.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;
import android.text.PrecomputedText;
import android.text.TextPaint;

public abstract class TextParamsHelper {
    public static void buildParams(PrecomputedText.Params.Builder builder) {
        builder.build();
    }

    public static PrecomputedText.Params.Builder createParamsBuilder(TextPaint paint) {
        return new PrecomputedText.Params.Builder(paint);
    }

    public static void setStrongBoxBacked(KeyGenParameterSpec.Builder builder) {
        // Key generation with this spec fails on devices that have no StrongBox.
        builder.setIsStrongBoxBacked(true);
    }
}
