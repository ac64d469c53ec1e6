/*
 * Implements poll drawing on a Surface, taking positions and sizes as fractions of the surface's
 * logical width and height and converting them to pixels. Font sizes and line thickness are
 * fractions of the logical height. Checkboxes and radio buttons are drawn as nested filled shapes,
 * and their box and label rectangles are reported to the RegionCallback together with the value
 * they select. clearCanvas also tells the callback that its combo boxes were cleared.
 */
package com.ixdero.nat.gui.sharecanvas;

import java.util.ArrayList;
import java.util.logging.Logger;

public class SurfacePollCanvas implements PollCanvas {

    private static final Logger log = Logger.getLogger(SurfacePollCanvas.class.getName());
    private final Surface surface;
    private final RegionCallback callback;

    public SurfacePollCanvas(Surface surface, RegionCallback callback) {
        this.surface = surface;
        this.callback = callback;
        // Opaque white background, set once at construction.
        this.surface.setBackgroundColor(0xffffffff);
    }

    public Surface surface() {
        return surface;
    }

    // scale float rectangle to logical rectangle
    private FloatRectangle scale(FloatRectangle r) {
        return new FloatRectangle(r.x * surface.logicalWidth(),
                r.y * surface.logicalHeight(),
                r.width * surface.logicalWidth(),
                r.height * surface.logicalHeight());
    }

    private Rectangle round(FloatRectangle r) {
        return scale(r).round();
    }

    private Rectangle floor(FloatRectangle r) {
        return scale(r).floor();
    }

    private Rectangle ceil(FloatRectangle r) {
        return scale(r).ceil();
    }

    public void clearCanvas() {
        surface.clear();
        callback.comboBoxesCleared();
    }

    public float aspectRatio() {
        // Width over height as floats, e.g. 800x600 gives about 1.333.
        return (float) surface.logicalWidth() / (float) surface.logicalHeight();
    }

    public float stringWidth(String text, float fontSize) {
        // Measures the text in pixels at the font size scaled by the logical height, then divides
        // by the logical width to return a fraction. Example: fontSize 0.05 on a 600-high surface
        // is a 30-pixel font.
        return (float) surface.textWidth(text, (int) (surface.logicalHeight() * fontSize))
                / (float) surface.logicalWidth();
    }

    public void drawString(String text, float fontSize, FloatRectangle bounds) {
        drawString(text, fontSize, bounds, Surface.Alignment.LEFT, 0f);
    }

    public void drawString(String text, float fontSize, FloatRectangle bounds, Surface.Alignment alignment) {
        drawString(text, fontSize, bounds, alignment, 0f);
    }

    public void drawString(String text, float fontSize, FloatRectangle bounds, Surface.Alignment alignment, float minFontSize) {
        // Text is always black; minFontSize is converted like fontSize, so the 0 passed by the
        // shorter overloads becomes a 0-pixel minimum.
        surface.setColor(0xff000000);
        surface.drawText(text,
                (int) (surface.logicalHeight() * fontSize),
                round(bounds),
                alignment,
                (int) (surface.logicalHeight() * minFontSize));
    }

    // draw a checkbox and register its clickable region
    public void drawCheckbox(FloatRectangle boxBounds, String displayText, float fontSize, FloatRectangle textBounds,
            String selectedValue, boolean checked) {
        ArrayList<Rectangle> checkboxRegion = new ArrayList<Rectangle>();
        // The box and the label are registered as separate rectangles before anything is drawn.
        checkboxRegion.add(ceil(boxBounds));
        checkboxRegion.add(round(textBounds));
        callback.addCheckboxRegion(selectedValue, checkboxRegion);
        // draw the checkbox
        surface.setColor(0xff000000);
        // Black outer box from the ceil rectangle, then a white fill over the box scaled by 0.9
        // and floored.
        surface.fill(ceil(boxBounds));
        surface.setColor(0xffffffff);
        surface.fill(floor(boxBounds.scaleCentered(0.9f)));
        // draw the check if checked
        if (checked) {
            surface.setColor(0xff000000);
            // The check is an X joining opposite corners of the box scaled by 0.6, drawn with
            // radius 2.
            Rectangle inset = floor(boxBounds.scaleCentered(0.6f));
            surface.drawLine(2, inset.x, inset.y, inset.x + inset.width, inset.y + inset.height);
            surface.drawLine(2, inset.x + inset.width, inset.y, inset.x, inset.y + inset.height);
        }
        // draw the text
        drawString(displayText, fontSize, textBounds, Surface.Alignment.LEFT);
    }

    // draw a radio button and register its clickable region
    public void drawRadioButton(FloatRectangle buttonBounds, String displayText, float fontSize,
            FloatRectangle textBounds, String selectedValue, String radioGroupId, boolean selected, boolean centerText) {
        ArrayList<Rectangle> radioRegion = new ArrayList<Rectangle>();
        radioRegion.add(ceil(buttonBounds));
        radioRegion.add(round(textBounds));
        callback.addRadioRegion(selectedValue, radioRegion);
        // draw the button
        surface.setColor(0xff000000);
        surface.fillOval(ceil(buttonBounds));
        surface.setColor(0xffffffff);
        surface.fillOval(floor(buttonBounds.scaleCentered(0.9f)));
        // draw the filled center if selected
        if (selected) {
            surface.setColor(0xff000000);
            // A selected button gets a black disc at 0.8 scale inside the white disc at 0.9 scale.
            surface.fillOval(floor(buttonBounds.scaleCentered(0.8f)));
        }
        // draw the text
        drawString(
                displayText,
                fontSize,
                textBounds,
                centerText ? Surface.Alignment.CENTER : Surface.Alignment.LEFT);
    }

    // draw a line on canvas.  thickness is a fraction of the logical height,
    // coordinates are fractions of the logical width and height
    public void drawLine(float thickness, float x1, float y1, float x2, float y2) {
        // Each value is truncated by the int cast; e.g. thickness 0.01 on a 600-high surface is 6,
        // and x1 0.5 on an 800-wide surface is 400.
        surface.drawLine((int) (surface.logicalHeight() * thickness), (int) (surface.logicalWidth() * x1),
                (int) (surface.logicalHeight() * y1), (int) (surface.logicalWidth() * x2),
                (int) (surface.logicalHeight() * y2));
    }

    // fill a rectangle
    public void fillRectangle(FloatRectangle bounds, int rgb) {
        // The OR forces full alpha, so rgb only needs its colour bits.
        surface.setColor(0xff000000 | rgb);
        surface.fill(round(bounds));
    }
}
