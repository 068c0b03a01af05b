import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    private byte[] charIndex;
    private SpriteSheet glyphs;
    public int lineHeight;
    private int color;
    private int[] pageIds;
    private byte[] pageStyles;

    public BitmapFont(byte[] fontData) {
        this.charIndex = new byte[95];
        this.color = 0;

        int j;
        for (j = 0; j < 95; ++j) {
            this.charIndex[j] = -1;
        }

        j = 0;

        // Each range entry holds the first character code and the number of characters it covers.
        int k;
        int range;
        for (range = 0; range < fontData[0]; ++range) {
            k = 1 + (range << 1);
            int first = fontData[k] - 32;

            for (int l = first + fontData[k + 1]; first < l; ++j) {
                this.charIndex[first++] = (byte) j;
            }
        }

        k = fontData.length - (fontData[0] << 1) - 1;
        byte[] spriteData = new byte[k];
        System.arraycopy(fontData, fontData.length - spriteData.length, spriteData, 0, spriteData.length);
        this.glyphs = new SpriteSheet(spriteData);
        this.pageIds = new int[]{0};
        this.pageStyles = new byte[]{-1};
        this.lineHeight = this.glyphs.getFrameHeight(0);
    }

    public final void appendChar(int pageId, int styleFlags) {
        this.glyphs.cacheFrames(pageId, styleFlags);
    }

    public final void appendText(String glyphSheet, int styleFlags) {
        for (int i = glyphSheet.length() - 1; i >= 0; --i) {
            char ch = glyphSheet.charAt(i);
            if (ch >= 32 && ch <= 126 && this.charIndex[ch - 32] != -1) {
                this.glyphs.cacheFrames(this.charIndex[ch - 32], styleFlags);
            }
        }
    }

    private int measureWidth(String charShapeId) {
        int i = 0;
        Font font = Papaya.app.defaultFont;

        for (int i2 = charShapeId.length() - 1; i2 >= 0; --i2) {
            char ch;

            int width;
            if ((ch = charShapeId.charAt(i2)) >= 32 && ch <= 126 && this.charIndex[ch - 32] != -1) {
                width = this.glyphs.getFrameWidth(this.charIndex[ch - 32]);
                i += width;
            } else {
                width = font.charWidth((char) ch);
                i += width;
            }
        }

        return i;
    }

    public final int setTransform(int pageId, byte style) {
        byte[] tile = this.glyphs.getTileBytes(0);
        int basePageId = this.pageIds[0];
        byte baseStyle = this.pageStyles[0];

        // Patch the copied tile's colour and transparency bytes, then refresh their checksums.
        if (pageId != basePageId) {
            tile[11] = (byte) (pageId >> 16);
            tile[12] = (byte) (pageId >> 8);
            tile[13] = (byte) pageId;
            byte[] crc = DataUtil.checksum(tile, 4, 10);
            System.arraycopy(crc, 0, tile, 14, 4);
        }

        if (style != baseStyle) {
            tile[27] = style;
            byte[] crc = DataUtil.checksum(tile, 22, 6);
            System.arraycopy(crc, 0, tile, 28, 4);
        }

        this.glyphs.appendFrame(tile);
        int index = this.pageIds.length;
        int[] newPageIds = DataUtil.grow(this.pageIds, index + 1);
        newPageIds[index] = pageId;
        this.pageIds = null;
        this.pageIds = newPageIds;
        byte[] newPageStyles = DataUtil.grow(this.pageStyles, index + 1);
        newPageStyles[index] = style;
        this.pageStyles = null;
        this.pageStyles = newPageStyles;
        return index;
    }

    public final void setColor(int color) {
        this.color = color;
    }

    public final void drawText(String text, int x, int y, int anchor, Graphics g) {
        int frameColor = this.color;
        int index;
        if ((anchor & 8) != 0) {
            int cleared = anchor & -9;
            anchor = cleared | 4;
            x -= this.measureWidth(text);
        } else if ((anchor & 1) != 0) {
            index = anchor & -2;
            anchor = index | 4;
            x -= this.measureWidth(text) / 2;
        }

        int length = text.length();
        Font font = Papaya.app.defaultFont;

        for (index = 0; index < length; ++index) {
            char ch;
            if ((ch = text.charAt(index)) >= 32 && ch <= 126 && this.charIndex[ch - 32] != -1) {
                this.glyphs.drawFrame(this.charIndex[ch - 32], frameColor, x, y, anchor, g);
                x += this.glyphs.getFrameWidth(this.charIndex[ch - 32]);
            } else {
                g.drawChar((char) ch, x, y, anchor);
                x += font.charWidth((char) ch);
            }
        }

    }
}
