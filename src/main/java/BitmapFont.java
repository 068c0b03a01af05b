/*
 * Draws printable ASCII text with glyphs from a sprite sheet and falls back to the default font
 * for characters the font data lacks. The constructor maps character codes to consecutive frame
 * numbers and hands the remaining bytes to SpriteSheet. addPalette derives recoloured palettes and
 * returns an index, setColor selects one, and drawText and measureWidth share the same mapping, so
 * each character is measured and drawn from the same source.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Frame number for each code 32 to 126, stored at code - 32, or -1 when the font has no glyph
     * for it.
     */
    private byte[] charIndex;
    private SpriteSheet glyphs;
    public int lineHeight;
    private int palette;
    private int[] colors;
    private byte[] alphas;

    public BitmapFont(byte[] fontData) {
        this.charIndex = new byte[95];
        this.palette = 0;

        int j;
        for (j = 0; j < 95; ++j) {
            this.charIndex[j] = -1;
        }

        j = 0;

        // Each range entry holds the first character code and the number of characters it covers.
        int k;
        int range;
        // Frame numbers j keep counting across ranges: with ranges (48, 10) and (65, 26), '0' to
        // '9' get frames 0 to 9 and 'A' to 'Z' get frames 10 to 35.
        for (range = 0; range < fontData[0]; ++range) {
            k = 1 + (range << 1);
            int first = fontData[k] - 32;

            for (int l = first + fontData[k + 1]; first < l; ++j) {
                this.charIndex[first++] = (byte) j;
            }
        }

        // Sprite data is everything after the count byte and the two-byte range entries; with 2
        // ranges it starts at offset 5.
        k = fontData.length - (fontData[0] << 1) - 1;
        byte[] spriteData = new byte[k];
        System.arraycopy(fontData, fontData.length - spriteData.length, spriteData, 0, spriteData.length);
        this.glyphs = new SpriteSheet(spriteData);
        this.colors = new int[]{0};
        this.alphas = new byte[]{-1};
        this.lineHeight = this.glyphs.getFrameHeight(0);
    }

    public final void cacheGlyphs(int glyph, int palette) {
        this.glyphs.cacheFrames(glyph, palette);
    }

    public final void cacheText(String text, int palette) {
        for (int i = text.length() - 1; i >= 0; --i) {
            char ch = text.charAt(i);
            if (ch >= 32 && ch <= 126 && this.charIndex[ch - 32] != -1) {
                this.glyphs.cacheFrames(this.charIndex[ch - 32], palette);
            }
        }
    }

    private int measureWidth(String text) {
        int width = 0;
        Font font = Papaya.app.defaultFont;

        for (int i = text.length() - 1; i >= 0; --i) {
            char ch;

            if ((ch = text.charAt(i)) >= 32 && ch <= 126 && this.charIndex[ch - 32] != -1) {
                width += this.glyphs.getFrameWidth(this.charIndex[ch - 32]);
            } else {
                width += font.charWidth(ch);
            }
        }

        return width;
    }

    public final int addPalette(int color, byte alpha) {
        byte[] paletteBytes = this.glyphs.getPaletteBytes(0);
        int baseColor = this.colors[0];
        byte baseAlpha = this.alphas[0];

        // Patch the copied palette's colour and transparency bytes, then refresh their checksums.
        if (color != baseColor) {
            // Red goes to byte 11, green to 12 and blue to 13; the checksum covers 10 bytes from
            // offset 4 and is written to bytes 14 to 17.
            paletteBytes[11] = (byte) (color >> 16);
            paletteBytes[12] = (byte) (color >> 8);
            paletteBytes[13] = (byte) color;
            byte[] crc = DataUtil.checksum(paletteBytes, 4, 10);
            System.arraycopy(crc, 0, paletteBytes, 14, 4);
        }

        if (alpha != baseAlpha) {
            paletteBytes[27] = alpha;
            byte[] crc = DataUtil.checksum(paletteBytes, 22, 6);
            System.arraycopy(crc, 0, paletteBytes, 28, 4);
        }

        this.glyphs.addPalette(paletteBytes);
        // The new index is the old array length, so the first call returns 1; colors and alphas
        // stay parallel by index.
        int index = this.colors.length;
        int[] newColors = DataUtil.grow(this.colors, index + 1);
        newColors[index] = color;
        this.colors = newColors;
        byte[] newAlphas = DataUtil.grow(this.alphas, index + 1);
        newAlphas[index] = alpha;
        this.alphas = newAlphas;
        return index;
    }

    public final void setColor(int palette) {
        this.palette = palette;
    }

    /**
     * Right and centre anchors become LEFT after x is moved back by the full or half measured
     * width, because glyphs are then placed one by one from the left. A 50-pixel string centred at
     * x 100 starts at 75.
     */
    public final void drawText(String text, int x, int y, int anchor, Graphics g) {
        int index;
        if ((anchor & Graphics.RIGHT) != 0) {
            anchor = anchor & ~Graphics.RIGHT | Graphics.LEFT;
            x -= this.measureWidth(text);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            anchor = anchor & ~Graphics.HCENTER | Graphics.LEFT;
            x -= this.measureWidth(text) / 2;
        }

        int length = text.length();
        Font font = Papaya.app.defaultFont;

        for (index = 0; index < length; ++index) {
            char ch;
            if ((ch = text.charAt(index)) >= 32 && ch <= 126 && this.charIndex[ch - 32] != -1) {
                this.glyphs.drawFrame(this.charIndex[ch - 32], this.palette, x, y, anchor, g);
                x += this.glyphs.getFrameWidth(this.charIndex[ch - 32]);
            } else {
                // Unmapped characters use the Graphics object's current font but advance by the
                // default font's width.
                g.drawChar(ch, x, y, anchor);
                x += font.charWidth(ch);
            }
        }

    }
}
