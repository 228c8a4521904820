/*
 * Measures and draws proportional text from a sprite sheet in which each character has two frames,
 * one at baseIndex plus its glyph index and a paired frame 224 frames later, drawn on top of each
 * other. The constructor precomputes each glyph's advance from the combined horizontal extent of
 * both frames. drawText and charWidth map character bytes through glyphIndex and advance by those
 * widths plus ResourceLoader.charSpacing.
 */
import javax.microedition.lcdui.Graphics;

final class BitmapFont {

    /**
     * Indexed by glyphIndex; entries 0 and 128 get the space width, two thirds of the 'A' width,
     * at the end of the constructor.
     */
    byte[] glyphWidths;
    private int baseIndex;

    BitmapFont(Sprite font, int code0)
    {
        baseIndex = code0;
        glyphWidths = new byte[224];   // 0xE0

        // Index 0 is filled after the loop; each glyph spans the union of both frames, with
        // getOffsetX as the left edge and offset plus getWidth as the right edge.
        for (int i = 1; i < 224; i++)
        {
            int i1 = i + code0;
            int i0 = i + 224 + code0;    // ref index
            int x0 = font.getOffsetX(i1);
            int x1 = font.getOffsetX(i0);
            int w0 = x0 + font.getWidth(i1);
            int w1 = x1 + font.getWidth(i0);

            // A paired frame of zero width is ignored. Example: main x0 -1 and width 6 give w0 5,
            // paired x1 0 and width 7 give w1 7, so the width is 7-(-1) = 8 plus widthTrim.
            if (x1 != w1)
            {
                int min = x0;
                if (x1 < x0)
                    min = x1;

                int max = w0;
                if (w1 > w0)
                    max = w1;

                glyphWidths[i] = (byte)(max - min + ResourceLoader.widthTrim);
            }
            else
            {
                glyphWidths[i] = (byte)(w0 - x0 + ResourceLoader.widthTrim);
            }
        }

        //1-ый символ = space
        glyphWidths[128] = glyphWidths[0] = (byte)((glyphWidths[33] << 1) / 3 + ResourceLoader.widthTrim); // width from 'A'
    }

    /**
     * Masks the code to 0..255 and subtracts 32, so 'A' (65) gives 33 and byte -1 (255) gives 223;
     * codes below 32 map to 0, the space slot.
     */
    final int glyphIndex(int l)
    {
        int idx = l;
        idx &= 0xFF;
        l = idx - 32; // ASCII

        if (idx < 32)    // символы с номером меньше "space"
            l = 0;
        return l;
    }

    final int  drawText(Graphics g, byte[] charCode, int code1, int code2, int startX, int startY, boolean flag)
    {
        int fntAdvance = ResourceLoader.charSpacing; // added to width of each symbol

        int offsetRefImg = 224;    // number of symbols

        // minimum x-coordinate of sprite bitmap(to eliminate negative addX fraction)
        int minx;

        // The left offset of the first glyph, or of 'A' when the first glyph is the space slot,
        // sets one shift of -minx for the whole string so it does not start left of startX.
        // Example: minx -2 moves every glyph 2 pixels right.
        int codeDec = charCode[code1];
        int di = glyphIndex(codeDec);
        if (di == 0)
        {
            // 'A':
            minx = ScriptInterpreter.spriteSheet.getOffsetX(baseIndex + (glyphIndex(65)));
        }
        else
        {
            int xx0 = ScriptInterpreter.spriteSheet.getOffsetX((baseIndex + di));
            int xx1 = ScriptInterpreter.spriteSheet.getOffsetX((baseIndex + di + offsetRefImg));
            minx = xx0;
            if (xx1 < xx0)
                minx = xx1;
        }

        int xOffset = -minx;
        int end = code1 + code2;
        // Stops after code2 bytes or at the first zero byte, whichever comes first.
        for (int i = code1; i < end && charCode[i] != 0; i++)
        {
            int ii = glyphIndex(charCode[i]);

            // glyph 124 is skipped
            if (ii != 124)
            {
                // Glyph index 124 (byte 156) draws nothing and adds no advance.
                int imgId = ii + baseIndex;

                // A zero-width glyph is not drawn but still advances the pen.
                if (ScriptInterpreter.spriteSheet.getWidth(imgId) != 0)
                {
                    ScriptInterpreter.spriteSheet.draw(g, imgId, startX + xOffset, startY, false);
                    ScriptInterpreter.spriteSheet.draw(g, imgId + offsetRefImg, startX + xOffset, startY, false);
                }
                int jj;
                // With flag set every glyph advances by the width of index 16, the '0' digit,
                // which gives fixed-width text.
                if (flag)
                    jj = (int)glyphWidths[16];
                else
                    jj = (int)glyphWidths[ii];
                startX += jj + fntAdvance;
            }
        }
        // Returns the pen x after the last glyph, where following text can start.
        return startX;
    }

    /**
     * The same advance drawText uses without flag, so text can be measured before drawing.
     */
    final int charWidth(int l)
    {
        int glyph = glyphIndex(l);
        return glyphWidths[glyph] + ResourceLoader.charSpacing;
    }

    final int lineHeight()
    {
        // height of 'A' scaled by 10/8
        int refId = baseIndex + 65 - 32;
        // Height of the 'A' frame times 10/8; a 16-pixel 'A' gives 160 >> 3 = 20.
        return ScriptInterpreter.spriteSheet.getHeight(refId) * 10 >> 3;
    }
}
