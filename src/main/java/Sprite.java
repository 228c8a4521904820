/*
 * Loads a sprite sheet from a .bin table and per-image PNG files and draws its frames. Each frame
 * has 4 info bytes: low bytes of the x and y offsets, a 12-bit index of its cut, and flag bits in
 * byte 3, where bits 6 and 7 make the offsets negative and bits 4 and 5 select mirroring. Each cut
 * has 5 bytes: source x, y, width, height and image number. loadImages keeps only the images
 * selected by ResourceLoader.imageMask, draw clips each frame to the view and to the
 * ResourceLoader clip bounds, and loading may rebuild ResourceLoader.fonts.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * One id per image, tested against imageMask in loadImages.
     */
    private int[] frameIds;
    private byte[] frameData, frameInfo;
    private int entryCount, infoCount;
    private Image[] images;
    private String basePath;
    private int count;

    public static boolean altMode = false;

    /**
     * Header: two skipped bytes, little-endian 32-bit cut and info counts, an image count byte,
     * one skipped byte, a 32-bit id per image, then a font count byte with bit 7 masked off and a
     * 32-bit base frame per font.
     */
    private void load(String filename, boolean loadAhead)
    {
        int numFonts = 0;
        int[] fontNames = null;
        try
        {
            basePath = filename;
            InputStream stream = ResourceLoader.openStream(filename + ".bin");

            stream.read();
            stream.read();

            entryCount = ResourceLoader.readLe32(stream);
            infoCount = ResourceLoader.readLe32(stream);
            count = stream.read();
            frameIds = new int[count]; // новая таблица картинок с номерами в пикчах

            stream.read();

            for (int i = 0; i < count; i++)
                frameIds[i] = ResourceLoader.readLe32(stream);

            numFonts = stream.read();
            if((numFonts & 0x80) != 0)
                numFonts = numFonts & 0x7F;

            if(numFonts != 0)
            {
                fontNames = new int[numFonts];
                for(int i = 0; i < numFonts; i++)
                    fontNames[i] = ResourceLoader.readLe32(stream);
            }

            frameData = new byte[entryCount * 5];  // описание cut'ов 5байта - x, y, w, h, img
            frameInfo = new byte[infoCount << 2];    // инфа

            int maxTmp = infoCount;
            if (entryCount > maxTmp)
                maxTmp = entryCount;

            byte[] tmp = new byte[maxTmp];

            // The data is stored column-wise, as five planes of entryCount bytes and then four
            // planes of infoCount bytes, and is transposed so field j of entry i lands at i*5+j
            // for cuts and i*4+j for infos.
            for (int j = 0; j < 5; j++)
            {
                ResourceLoader.readInto(stream, tmp, 0, entryCount);
                for (int i = 0; i < entryCount; i++)
                    frameData[i * 5 + j] = tmp[i];
            }

            for (int j = 0; j < 4; j++)
            {
                ResourceLoader.readInto(stream, tmp, 0, infoCount);
                for (int i = 0; i < infoCount; i++)
                    frameInfo[(i << 2) + j] = tmp[i];
            }

            stream.close();

            // Unless loading ahead, the sheet's fonts replace ResourceLoader.fonts after the text
            // cache is cleared; BitmapFont reads offsets and widths from this object, so the
            // tables must be filled first.
            if(!loadAhead)
            {
                // append fonts
                ResourceLoader.clearTextCache();
                ResourceLoader.fonts = null;
                ResourceLoader.fonts = new BitmapFont[numFonts];
                for(int i = 0; i < numFonts; i++)
                    ResourceLoader.fonts[i] = new BitmapFont(this, fontNames[i]);
            }

        }
        catch(Exception e)
        {
            // An error stops loading silently and keeps the fields read so far.
            return;
        }
    }

    public Sprite(String filename, boolean loadAhead)
    {
        load(filename, loadAhead);
        // count is 0 when loading failed before the image count was read.
        images = new Image[count];
        loadImages();   // загрузка картинок
    }

    /**
     * A frame id of 65535 always loads. Any other id loads only when its bit is set in imageMask;
     * otherwise the image is dropped to free memory.
     */
    public final void loadImages()
    {
        int pause = 0;
        int imgNum;
        boolean launchThread = false;

        // Java masks an int shift distance to 5 bits, so id 33 tests bit 1 and 65535 tests bit 31.
        // This pass drops unwanted images and counts wanted images still missing.
        for (int i=0; i< count; i++)
        {
            int cmd = frameIds[i];
            imgNum = 1 << cmd;

            if(((imgNum & ResourceLoader.imageMask) != 0) || (cmd == 65535))
            {
                if (images[i] == null) pause++;
            }
            else images[i] = null;
        }

        // The call that finds no load in progress owns the progress bar: it sets textLoading,
        // refreshes at 0% when anything must load and clears the flags at the end; a nested call
        // leaves the bar to its owner.
        if(!ResourceLoader.textLoading)
        {
            ResourceLoader.textLoading = true;
            launchThread = true;

            if(pause != 0){
                ScriptInterpreter.refreshAndWait(0);
            }
        }

        for (int i=0; i< count; i++)
        {
            int cmd = frameIds[i];
            imgNum = 1 << cmd;

            if( ((imgNum & ResourceLoader.imageMask) != 0)||(cmd == 65535) )
            {
                String filename = basePath + i + ".png";
                int perc;
                // The owner reports 0 to 100 and a nested call 20 to 40. Example: count 4 and i 2
                // give 50 or 30.
                if(launchThread) {
                    perc = 100 * i / count;
                } else {
                    perc = 20 + 20 * i / count;
                }

                // The screen is refreshed for each wanted image only when something was missing.
                if(pause != 0){
                    ScriptInterpreter.refreshAndWait(perc);
                }

                if(images[i] == null)
                {
                    images[i] = ResourceLoader.loadImage(filename, null);
                }
            }
        }

        if(launchThread)
        {
            ResourceLoader.textLoading = false;
            ResourceLoader.textDone = false;
        }
    }

    /**
     * Bytes 2 and 3 of the info form a little-endian 16-bit value whose low 12 bits index the cut.
     * Example: 0x0A and 0x41 give 0x410A & 0xFFF = 266, byte offset 1330.
     */
    private int dataOffset(int frameId)
    {
        // смещение в descTable для областей рисования в i-м кадре
        int offset = frameId << 2;

        int dataBase = (frameInfo[offset + 2] & 0xff) | ((frameInfo[offset + 3] & 0xff) << 8);
        dataBase &= 0xFFF;		// = offset for rects in descTable

        return dataBase * 5;

    }

    /**
     * Byte 0 is the low byte, bit 6 of byte 3 makes it negative, and the result is negated.
     * Example: 0xFB with the bit set is -5, giving 5; without it, 251 gives -251.
     */
    public final int getOffsetX(int frameId)
    {
        int offset = frameId << 2;

        // left, top
        int bb0 = frameInfo[offset] & 0xff, bb1 = frameInfo[offset + 3] & 0x40;

        if((bb1) != 0)
            bb0 |= 0xffffff00;
        return -bb0;
    }

    /**
     * Same scheme as getOffsetX, using byte 1 and bit 7.
     */
    public final int getOffsetY(int frameId)
    {
        // смещение в descTable
        int offset = frameId << 2;
        // left, top
        int bb0 = frameInfo[offset + 1] & 0xff, bb1 = frameInfo[offset + 3] & 0x80;

        if((bb1) != 0)
            bb0 |= 0xffffff00;
        return -bb0;
    }

    public final int getWidth(int frameId)
    {
        // смещение в descTable для областей рисования в i-м кадра
        int offset = dataOffset(frameId);
        offset += 2;
        return frameData[offset]&0xFF;
    }

    public final int getHeight(int frameId)
    {
        // смещение в descTable для областей рисования в i-м кадра
        int offset = dataOffset(frameId);
        offset += 3;
        return frameData[offset]&0xFF;
    }

    public final void draw(Graphics gc, int frameId, int drawX, int drawY, boolean altClip)
    {
        int clipRight, clipBottom;
        // altMode clips to the full screen and skips the origin shift; otherwise frames are
        // clipped to the view size and then shifted by originX and originY.
        if(!altMode)
        {
            clipRight = ResourceLoader.viewW;
            clipBottom = ResourceLoader.viewH;
        }
        else
        {
            clipRight = ResourceLoader.screenW;
            clipBottom = ResourceLoader.screenH;
        }

        // описание cut'а
        int offset = dataOffset(frameId);

        int cutWidth = frameData[offset + 2] & 0xff;
        int cutHeight = frameData[offset + 3] & 0xff;

        // Bits 4 and 5 of info byte 3 give the mirroring, remapped below to a drawRegion transform
        // with 1 and 2 swapped.
        int typeMirror = frameInfo[(frameId << 2) + 3];
        typeMirror = (typeMirror >> 4) & 3;

        // The width is unsigned, so only 0 returns here.
        if (cutWidth <= 0)
            return;

        int wsave = cutWidth;
        int hsave = cutHeight;

        int offsetX = getOffsetX(frameId);
        int offsetY = getOffsetY(frameId);

        int i0 = frameData[offset + 4] & 0xff; // номер img

        drawX += offsetX;
        drawY += offsetY;

        int left = drawX;
        int top = drawY;
        int width = cutWidth;
        int height = cutHeight;

        // Trims the cut rectangle to 0..clipRight and 0..clipBottom in view coordinates. Example:
        // drawX -3 and width 10 give left 0 and width 7.
        if (left < 0)      // clip_left
        {
            width += left;
            left = 0;
        }

        if (top < 0)       // clip_top
        {
            height += top;
            top = 0;
        }

        if (top + height > clipBottom)    // clip_bottom
            height = clipBottom - top;

        if (left + width > clipRight)   // clip_right
            width = clipRight - left;

        if (width <= 0 || height <= 0)
            return;

        if (!altMode)
        {
            drawX += ResourceLoader.originX;
            drawY += ResourceLoader.originY;

            left += ResourceLoader.originX;
            top += ResourceLoader.originY;
        }

        gc.setClip(left, top, width, height);

        // An image that is not loaded draws nothing, though the clip has already been set.
        if (images[i0] == null)
            return;

        int x = frameData[offset] & 0xff;
        int y = frameData[offset + 1] & 0xff;
        int t = typeMirror;

        int old_clip_left = ResourceLoader.clipLeft;
        int old_clip_right = ResourceLoader.clipRight;
        int old_clip_top = ResourceLoader.clipTop;
        int old_clip_bottom = ResourceLoader.clipBottom;

        int rectLeft = left;
        int rectTop = top;
        int rectRight = left + width;
        int rectBottom = top + height;

        switch (t)
        {
            case 1:
                t = 2;
                break;
            case 2:
                t = 1;
                break;
            case 3:
                t = 3;
                break;
        }

        // When the on-screen rectangle misses the ResourceLoader clip bounds, the frame is drawn
        // once within its own clip. Otherwise only the strips sticking out above, below, left and
        // right of those bounds are drawn, each with its own clip, so a frame wholly inside them
        // draws nothing.
        if (rectRight <= old_clip_left || rectLeft >= old_clip_right ||
                rectTop >= old_clip_bottom || rectBottom <= old_clip_top)
            {
                gc.setClip(left, top, width, height);
                gc.drawRegion(images[i0], x, y, wsave, hsave, t, drawX, drawY, 0);
                return;
            }

            // Отсечения по new квартиркам
            if(rectBottom > old_clip_top && rectTop < old_clip_top)
            {
                // top
                gc.setClip(rectLeft, rectTop, rectRight - rectLeft, old_clip_top - rectTop);
                gc.drawRegion(images[i0], x, y, wsave, hsave, t, drawX, drawY, 0);
            }
            if(rectTop < old_clip_bottom && rectBottom > old_clip_bottom)
            {
                // bottom
                gc.setClip(rectLeft, old_clip_bottom, rectRight - rectLeft, rectBottom - old_clip_bottom);
                gc.drawRegion(images[i0], x, y, wsave, hsave, t, drawX, drawY, 0);
            }
            if(rectRight > old_clip_left && rectLeft < old_clip_left)
            {
                // left
                gc.setClip(rectLeft, rectTop, old_clip_left-rectLeft, rectBottom-rectTop);
                gc.drawRegion(images[i0], x, y, wsave, hsave, t, drawX, drawY, 0);
            }
            if(rectLeft < old_clip_right && rectRight > old_clip_right)
            {
                // right
                gc.setClip(old_clip_right, rectTop, rectRight-old_clip_right, rectBottom-rectTop);
                gc.drawRegion(images[i0], x, y, wsave, hsave, t, drawX, drawY, 0);
            }

    }
}
