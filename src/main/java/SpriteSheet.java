/*
 * Keeps one byte array holding a header, a run of equal-size palettes, a table of frame records
 * and the frames' image data. It turns any frame and palette pair into an Image by placing those
 * bytes between a fixed PNG header and trailer. The cache methods store images in an array indexed
 * palette * frameCount + frame, and the draw methods use a cached image or build one for that
 * call. addPalette inserts bytes, so the frame table and data offsets shift and the cache grows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames stored as PNG image data that share a set of palettes; each
 * frame and palette pair is rebuilt into a PNG image on demand.
 */
public final class SpriteSheet {
    // PNG signature and IHDR chunk data; width, height and bit depth are patched per frame
    private static byte[] pngHeader = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 30, 0, 0, 0, 16, 8, 3, 0, 0, 0 };
    // empty IEND chunk
    private static byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    /**
     * Bytes before the first palette: byte 2 holds flags, 3 the frame count, 4 the bit depth put
     * into every PNG, 5 and 6 the palette size, and 7 the palette count.
     */
    private byte headerSize = 8;
    private byte[] data;
    private byte flags;
    private boolean wideSize;
    private boolean hasOffsets;
    /**
     * Ends up 8, 10 or 12 bytes per frame record.
     */
    private byte recordSize = 8;
    private int frameCount;
    private int paletteCount;
    private int paletteSize;
    private int[] frameOffsets;
    private int paletteStart;
    private int frameTableStart;
    private Image[] images;

    public SpriteSheet(final byte[] data) {
        this.data = data;
        this.flags = this.data[2];
        // each frame record grows by two bytes for 16-bit sizes and two for drawing offsets
        if (this.wideSize = ((this.flags & 1) != 0)) {
            this.recordSize += 2;
        }
        if (this.hasOffsets = ((this.flags & 2) != 0)) {
            this.recordSize += 2;
        }
        this.frameCount = (this.data[3] & 0xFF);
        this.paletteSize = readShort(this.data, 5);
        this.paletteCount = (this.data[7] & 0xFF);
        this.paletteStart = this.headerSize;
        this.frameTableStart = this.paletteStart + this.paletteCount * this.paletteSize;
        this.frameOffsets = new int[this.frameCount];
        // Frame data follows the record table, each frame starting where the previous one ended.
        // Example: 4 frames, 2 palettes of 50 bytes and 12-byte records put the table at 108 and
        // frame 0 at 156, and frame 1 at 156 plus the length in frame 0's record.
        this.frameOffsets[0] = this.frameTableStart + this.recordSize * this.frameCount;
        for (int frame = 1; frame < this.frameCount; ++frame) {
            this.frameOffsets[frame] = this.frameOffsets[frame - 1] + readShort(this.data, this.frameTableStart + this.recordSize * (frame - 1));
        }
        this.images = new Image[this.frameCount * this.paletteCount];
    }

    private Image buildImage(final int frame, final int palette) {
        // Record layout: bytes 0 and 1 hold the data length, 2 to 5 follow the header, then come
        // width and height of one byte each or two bytes each, then two offset bytes when present.
        final int record = this.frameTableStart + this.recordSize * frame;
        final int dataLength = readShort(this.data, record);
        final byte[] png = new byte[pngHeader.length + 4 + this.paletteSize + dataLength + pngTrailer.length];
        int offset = pngHeader.length;
        System.arraycopy(pngHeader, 0, png, 0, offset);
        // four bytes from the frame record complete the IHDR chunk
        System.arraycopy(this.data, record + 2, png, offset, 4);
        offset += 4;
        System.arraycopy(this.data, this.paletteStart + this.paletteSize * palette, png, offset, this.paletteSize);
        offset += this.paletteSize;
        System.arraycopy(this.data, this.frameOffsets[frame], png, offset, dataLength);
        System.arraycopy(pngTrailer, 0, png, offset + dataLength, pngTrailer.length);
        // Width and height go into the PNG header; with one-byte sizes only the low bytes are set,
        // and the high bytes keep pngHeader's values.
        if (this.wideSize) {
            png[18] = this.data[record + 6];
            png[19] = this.data[record + 7];
            png[22] = this.data[record + 8];
            png[23] = this.data[record + 9];
        }
        else {
            png[19] = this.data[record + 6];
            png[23] = this.data[record + 7];
        }
        png[24] = this.data[4];
        return Image.createImage(png, 0, png.length);
    }

    public final int getFrameWidth(final int frame) {
        if (this.wideSize) {
            // A 16-bit width sits at record byte 6 and the height at 8; one-byte sizes sit at 6
            // and 7.
            return readShort(this.data, this.frameTableStart + this.recordSize * frame + 6);
        }
        return this.data[this.frameTableStart + this.recordSize * frame + 6] & 0xFF;
    }

    public final int getFrameHeight(final int frame) {
        if (this.wideSize) {
            return readShort(this.data, this.frameTableStart + this.recordSize * frame + 8);
        }
        return this.data[this.frameTableStart + this.recordSize * frame + 7] & 0xFF;
    }

    /**
     * Builds and caches the images of one frame, or with a negative frame
     * the frames 0 through frameCount + frame, for one palette or, with -1,
     * for every palette.
     */
    public final void cacheFrames(final int frame, final int palette) {
        int firstFrame = 0;
        int firstPalette = 0;
        // With frameCount 4, frame -1 caches frames 0 to 3 and frame -2 caches 0 to 2; a frame of
        // 0 or more caches only that frame.
        int lastFrame = this.frameCount + frame;
        int lastPalette = this.paletteCount - 1;
        if (frame >= 0) {
            lastFrame = frame;
            firstFrame = frame;
        }
        if (palette != -1) {
            lastPalette = palette;
            firstPalette = palette;
        }
        for (int i = firstPalette; i <= lastPalette; ++i) {
            for (int j = firstFrame; j <= lastFrame; ++j) {
                if (null == this.images[i * this.frameCount + j]) {
                    this.images[i * this.frameCount + j] = this.buildImage(j, i);
                }
            }
        }
    }

    /**
     * Builds and caches the images of the frames first through last (negative
     * values count from the end) for one palette or, with -1, for every palette.
     */
    public final void cacheFrameRange(int first, int last, final int palette) {
        int firstPalette = 0;
        int lastPalette = this.paletteCount - 1;
        if (first < 0) {
            // With frameCount 4, first -2 and last -1 become frames 2 and 3.
            first += this.frameCount;
        }
        if (last < 0) {
            last += this.frameCount;
        }
        if (palette != -1) {
            lastPalette = palette;
            firstPalette = palette;
        }
        for (int i = firstPalette; i <= lastPalette; ++i) {
            for (int j = first; j <= last; ++j) {
                if (null == this.images[i * this.frameCount + j]) {
                    this.images[i * this.frameCount + j] = this.buildImage(j, i);
                }
            }
        }
    }

    public final void drawFrame(final int frame, final int palette, final int x, final int y, final int anchor, final Graphics graphics) {
        Image image;
        // A missing image is built for this call only and is not stored, so drawing an uncached
        // frame rebuilds its PNG every time.
        if ((image = this.images[frame + this.frameCount * palette]) == null) {
            image = this.buildImage(frame, palette);
        }
        if (this.hasOffsets) {
            // Offsets follow the sizes, at record byte 8 or at 10 with 16-bit sizes; they are read
            // as signed bytes, so each ranges from -128 to 127.
            final int offset = this.frameTableStart + this.recordSize * frame + 8 + (this.wideSize ? 2 : 0);
            graphics.drawImage(image, x + this.data[offset], y + this.data[offset + 1], anchor);
            return;
        }
        graphics.drawImage(image, x, y, anchor);
    }

    public final void drawFrameRegion(final int frame, final int palette, final int x, final int y, final int transform, final int anchor, final Graphics graphics) {
        Image image;
        if ((image = this.images[frame + this.frameCount * palette]) == null) {
            image = this.buildImage(frame, palette);
        }
        if (this.hasOffsets) {
            final int offset = this.frameTableStart + this.recordSize * frame + 8 + (this.wideSize ? 2 : 0);
            // Draws the whole frame with the transform applied and the offsets added as in
            // drawFrame.
            graphics.drawRegion(image, 0, 0, this.getFrameWidth(frame), this.getFrameHeight(frame), transform, x + this.data[offset], y + this.data[offset + 1], anchor);
            return;
        }
        graphics.drawRegion(image, 0, 0, this.getFrameWidth(frame), this.getFrameHeight(frame), transform, x, y, anchor);
    }

    /**
     * Returns a copy, so changing it leaves the sheet's data unchanged.
     */
    public final byte[] getPaletteBytes(final int index) {
        final byte[] tile = new byte[this.paletteSize];
        System.arraycopy(this.data, this.paletteStart + this.paletteSize * index, tile, 0, this.paletteSize);
        return tile;
    }

    public final int addPalette(final byte[] bytes) {
        // The new palette goes right after the existing ones; bytes shorter than paletteSize leave
        // the remaining bytes zero, and everything after shifts by paletteSize.
        final byte[] grown = new byte[this.data.length + this.paletteSize];
        System.arraycopy(this.data, 0, grown, 0, this.frameTableStart);
        System.arraycopy(bytes, 0, grown, this.frameTableStart, bytes.length);
        System.arraycopy(this.data, this.frameTableStart, grown, this.frameTableStart + this.paletteSize, this.data.length - this.frameTableStart);
        this.data = grown;
        this.frameTableStart += this.paletteSize;
        for (int i = this.frameCount - 1; i >= 0; --i) {
            this.frameOffsets[i] += this.paletteSize;
        }
        // Old images keep their indexes, because the new palette's slots come after all of them.
        final Image[] cache = new Image[this.frameCount * (1 + this.paletteCount)];
        for (int i = 0; i < this.images.length; ++i) {
            cache[i] = this.images[i];
        }
        final int lastFrame = this.frameCount - 1;
        final int lastPalette = this.paletteCount - 1;
        // Clears the old array's slots once their images are held by the new array, before a
        // collection is requested.
        for (int palette = 0; palette <= lastPalette; ++palette) {
            for (int frame = 0; frame <= lastFrame; ++frame) {
                this.images[palette * this.frameCount + frame] = null;
            }
        }
        this.images = cache;
        System.gc();
        // Returns the new palette's index, the count before the increment: with 2 palettes it
        // returns 2 and the count becomes 3.
        return this.paletteCount++;
    }

    private static int readShort(final byte[] array, int n) {
        // Reads a big-endian unsigned 16-bit value: bytes 1 and 44 give 300.
        return array[n++] << 8 & 0xFF00 | (array[n] & 0xFF);
    }
}
