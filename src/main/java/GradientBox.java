/*
 * Draws a visible-only box filled with a 14-band vertical gradient that darkens toward the bottom,
 * then bevel lines and a black shadow. show stores the rectangle and enables drawing, hide
 * disables it, and draw reads the stored values each time it is called.
 */
import javax.microedition.lcdui.Graphics;

/**
 * This is a class that can draw a nice gradient box, with a beveled edge.
 */
public class GradientBox {

    private boolean visible = false;

    private int left, top, width, height, remainder;

    private int red, green, blue;

    public void hide() {
        visible = false;
    }

    public void show(int left, int top, int width, int height) {
        visible = true;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void draw(Graphics g) {
        if (!visible) {
            return;
        }

        // The height is split into 14 equal bands and the leftover rows go to the first band. For
        // a height of 100, each band is 7 rows, the remainder is 2, band 0 covers rows 0–8 and
        // band 1 starts at row 9.
        int eachHeight = height / 14;
        remainder = height - (eachHeight * 14);

        for (int counter = 0; counter < 14; counter++) {
            // gradient
            red = 79 - (counter * 6);
            if (red < 0)
                red = 0;
            green = 146 - (counter * 6);
            if (green < 0)
                green = 0;
            blue = 230 - (counter * 6);
            if (blue < 0)
                blue = 0;

            g.setColor(red, green, blue);

            if (counter == 0) {
                g.fillRect(left, top + (counter * eachHeight),
                        width, eachHeight + remainder);
            } else {
                g.fillRect(left, top + (counter * eachHeight)
                        + remainder, width, eachHeight);
            }
        }

        // bevels
        // up-left outer
        g.setColor(255, 255, 255);
        // The outer bevel runs along x = left + width and y = top + height, one pixel past the
        // filled area. The shadow sits one pixel further out, so the box covers width + 2 by
        // height + 2 pixels.
        g.drawLine(left, top, left + width, top);
        g.drawLine(left, top, left, top + height);

        // up-left inner
        g.setColor(180, 180, 200);
        g.drawLine(left + 1, top + 1, left + width - 2, top + 1);
        g.drawLine(left + 1, top + 1, left + 1, top + height);

        // bottom-right inner
        g.setColor(150, 150, 170);
        g.drawLine(left + width - 1, top + 1, left + width - 1, top
                + height - 1);
        g.drawLine(left + 1, top + height - 1, left + width - 1, top
                + height - 1);

        // bottom-right outer
        g.setColor(70, 70, 90);
        g.drawLine(left + width, top, left + width, top + height);
        g.drawLine(left, top + height, left + width, top + height);

        // shadow
        g.setColor(0, 0, 0);
        g.drawLine(left + width + 1, top + 1, left + width + 1, top
                + height + 1);
        g.drawLine(left + 1, top + height + 1, left + width + 1, top
                + height + 1);
    }
}
