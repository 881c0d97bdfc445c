/*
 * Shared constant state for a shape drawable. It holds the shape model, tints, insets, alpha,
 * offsets, translation, scale and paint style, and makes new StateShapeDrawable instances bound to
 * itself. The copy constructor carries every field over but copies only insets into a new Rect, so
 * editing one state's insets does not reach the other. References such as shapeState and
 * innerState stay shared.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class ShapeDrawableState extends Drawable.ConstantState {
    /**
     * No initializer, so the model constructor leaves it at 0.
     */
    public float cornerRadius;
    public ShapeModel shapeState;
    /**
     * Defaults are no tints, SRC_IN tint mode, full alpha 255, no offset or translation, unit
     * scale and FILL_AND_STROKE painting.
     */
    public ColorStateList tintList = null;
    public ColorStateList backgroundTintList = null;
    public ColorStateList iconTintList = null;
    public PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
    public Rect insets = null;
    public OverlayProvider innerState = null;
    public int alpha = 255;
    public float translationX = 0.0f;
    public float translationY = 0.0f;
    public int offsetX = 0;
    public int offsetY = 0;
    public Paint.Style paintStyle = Paint.Style.FILL_AND_STROKE;
    public float scaleX = 1.0f;
    public float scaleY = 1.0f;

    public ShapeDrawableState(ShapeModel shapeModel) {
        this.shapeState = shapeModel;
    }

    public ShapeDrawableState(ShapeDrawableState shapeDrawableState) {
        this.shapeState = shapeDrawableState.shapeState;
        this.innerState = shapeDrawableState.innerState;
        this.cornerRadius = shapeDrawableState.cornerRadius;
        this.tintList = shapeDrawableState.tintList;
        this.backgroundTintList = shapeDrawableState.backgroundTintList;
        this.tintMode = shapeDrawableState.tintMode;
        this.iconTintList = shapeDrawableState.iconTintList;
        this.alpha = shapeDrawableState.alpha;
        this.scaleX = shapeDrawableState.scaleX;
        this.offsetY = shapeDrawableState.offsetY;
        this.scaleY = shapeDrawableState.scaleY;
        this.translationX = shapeDrawableState.translationX;
        this.translationY = shapeDrawableState.translationY;
        this.offsetX = shapeDrawableState.offsetX;
        this.paintStyle = shapeDrawableState.paintStyle;
        // A null insets stays null rather than becoming an empty Rect.
        if (shapeDrawableState.insets != null) {
            this.insets = new Rect(shapeDrawableState.insets);
        }
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final int getChangingConfigurations() {
        // Reports no changing configurations, as 0.
        return 0;
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public Drawable newDrawable() {
        // Each call returns a distinct drawable that refers to this same state object, flagged
        // dirty.
        StateShapeDrawable drawable = new StateShapeDrawable(this);
        drawable.dirty = true;
        return drawable;
    }
}
