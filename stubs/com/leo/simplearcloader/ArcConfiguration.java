// Replacement for the SimpleArcLoader library, which no registry serves:
// what SimpleArcDialog shows (style, text, text size in sp, spin speed, colours).
package com.leo.simplearcloader;

import android.content.Context;
import android.graphics.Color;

public class ArcConfiguration {

    private SimpleArcLoader.STYLE loaderStyle = SimpleArcLoader.STYLE.SIMPLE_ARC;
    private String text = "";
    private int animationSpeed = 4;
    private int textSize = 16;
    private int[] colors = {Color.DKGRAY};

    public ArcConfiguration(Context context) {
    }

    /** Only SIMPLE_ARC exists, so the style changes nothing. */
    public void setLoaderStyle(SimpleArcLoader.STYLE loaderStyle) {
        this.loaderStyle = loaderStyle;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setAnimationSpeed(int animationSpeed) {
        this.animationSpeed = animationSpeed;
    }

    public int getAnimationSpeed() {
        return animationSpeed;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public int[] getColors() {
        return colors;
    }
}
