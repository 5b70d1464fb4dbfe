/**
 * Lays out and draws text in which a NUL character ends a line and &c plus one digit switches to
 * that palette entry. wrapText splits a string into lines that fit a width, trimming a line one
 * character at a time. drawWrapped and drawParagraph align the whole block by anchor, then draw it
 * row by row. drawColoredText draws one line as coloured runs, while drawLine draws up to a break
 * or tag and returns where the next call resumes. The lines and run buffers are reused across
 * calls.
 */
public final class TextRenderer
{
  static TextRenderer instance = new TextRenderer();
  /**
   * Set to 19 when a TextRenderer is built, as the static instance is; wrapText's height uses a
   * literal 19 instead.
   */
  static int lineSpacing;
  /**
   * Scratch for up to 80 wrapped lines; palette is indexed by the one digit after &c.
   */
  private String[] lines = new String[80];private static int[] palette = { 16711935, 65280, 255, 16776960, 15728655, 16777113, 13744989, 16711680, 11842740, 16777215 };
  private int[] runColors = new int[10];private String[] runTexts = new String[10];

  public TextRenderer()
  {
    lineSpacing = 19;
  }

  static int getLineSpacing() { return lineSpacing; }

  static void drawText(TextBuilder text, int x, int y, int anchor) { UiRenderer.drawText(GameCanvas.graphics, text.text, x, y, anchor); }

  static int measureText(TextBuilder text)
  {
    return UiRenderer.textWidth(text.text);
  }

  final int countLines(TextBuilder text, int maxWidth)
  {
    String str = text.text;
    TextBlock result = wrapText(new TextBlock(), maxWidth, 2, str);
    return result.count;
  }

  /**
   * A separator found after index 0 ends the line; otherwise the rest of the text is the line. If
   * the piece is at least maxWidth wide, its end moves back one character until it fits, and the
   * next line starts at the cut. Otherwise the separator is skipped. "abc\0de" that fits gives 2
   * lines and a height of (19 + 2) * 2 - 2 = 40 with lineHeight 2.
   */
  final TextBlock wrapText(TextBlock result, int maxWidth, int lineHeight, String text)
  {
    int count = 0;
    int len = text.length();
    // A negative width means no wrapping, treated as 32767 pixels.
    if (maxWidth < 0) {
      maxWidth = 32767;
    }
    int maxW = 0;
    int pos = 0;

    while (pos < len) {
      count++;
      int breakAt;
      int width;
      if ((breakAt = text.indexOf("\000", pos)) > 0) {
        String lineText;
        if ((width = UiRenderer.textWidth(lineText = text.substring(pos, breakAt))) >= maxWidth) {
          while (width >= maxWidth) {
            width = UiRenderer.textWidth(lineText = text.substring(pos, --breakAt));
          }
          pos = breakAt;
          this.lines[(count - 1)] = lineText;
        } else {
          this.lines[(count - 1)] = lineText;
          pos = breakAt + 1;
        }
      } else {
        breakAt = len;
        String lineText;
        if ((width = UiRenderer.textWidth(lineText = text.substring(pos, len))) >= maxWidth) {
          while (width >= maxWidth) {
            width = UiRenderer.textWidth(lineText = text.substring(pos, --breakAt));
          }
          pos = breakAt;
          this.lines[(count - 1)] = lineText;
        } else {
          pos = len + 1;
          this.lines[(count - 1)] = lineText;
        }
      }
      if (width > maxW) {
        maxW = width;
      }
    }
    result.width = maxW;
    result.height = ((19 + lineHeight) * count - lineHeight);
    result.count = count;
    result.length = len;
    // Copied out because the next call overwrites the scratch buffer.
    result.lines = new String[result.count];
    for (int k = 0; k < result.count; k++) {
      result.lines[k] = this.lines[k];
    }
    return result;
  }

  /**
   * drawCentered takes anchor before gap and drawLeft takes gap before anchor; both forward to
   * drawWrapped in its own order.
   */
  final void drawCentered(TextBuilder text, int x, int y, int maxWidth, int anchor, int gap) {
    String str = text.text;

    drawWrapped(str, x, y, maxWidth, gap, anchor);
  }

  final void drawLeft(TextBuilder text, int x, int y, int maxWidth, int gap, int anchor) {
    String str = text.text;

    drawWrapped(str, x, y, maxWidth, gap, anchor);
  }

  /**
   * Aligns the block by the wrapped size, then draws each line from its top-left and moves down
   * lineSpacing plus gap; clipWidth 0 means no clipping.
   */
  final void drawWrapped(String text, int x, int y, int maxWidth, int gap, int anchor)
  {
    TextBlock layout = wrapText(new TextBlock(), maxWidth, gap, text);

    int[] coords = UiRenderer.alignCoords(x, y, layout.width, layout.height, anchor);
    int gx = coords[0];int gy = coords[1];

    for (int i = 0; i < layout.count; i++) {
      String lineStr = layout.lines[i];

      drawColoredText(lineStr, 0, lineStr.length(), gx, gy, 0, 0, 0);

      gy = gy + lineSpacing + gap;
    }
  }

  /**
   * Draws to the next separator if that fits, else to the longest prefix that fits, stopping at a
   * second &c tag, and returns the next start, or -1 for empty text. With "&c3Hi&c1yo" and a
   * separator, from 0 it sets palette[3], draws "Hi" and returns 5, the second tag; from 5 it
   * draws "yo".
   */
  static int drawLine(String text, int start, int x, int y, int maxWidth)
  {
    String segment = null;
    if (maxWidth < 0) {
      maxWidth = 32767;
    }
    int offset = 0; int offset2 = 0; int end = 0; int tagIndex = 0;
    if ((end = text.indexOf("\000", start)) > 0) {
      String sub = text.substring(start, end);
      if (UiRenderer.textWidth(sub) < maxWidth) {
        if ((tagIndex = sub.indexOf("&c")) >= 0)
        {
          int c = Integer.parseInt(sub.substring(tagIndex + 2, tagIndex + 3));
          UiRenderer.setRgbColor(GameCanvas.graphics, palette[c]);
          offset = tagIndex + 3;
          if ((offset2 = sub.substring(offset).indexOf("&c")) >= 0) {
            segment = sub.substring(offset, offset + offset2);
            // the next call resumes at the second tag (an index into text, as start is)
            end = start + offset + offset2 - 1;
          } else {
            segment = sub.substring(offset);
          }
        } else {
          segment = sub;
        }
        UiRenderer.drawText(GameCanvas.graphics, segment, x, y, 20);
        return end + 1;
      }
    } else {
      end = text.length();
    }
    if (end <= 0) {
      return -1;
    }
    do {
      String sub;
      if (UiRenderer.textWidth(sub = text.substring(start, end)) <= maxWidth) {
        if ((tagIndex = sub.indexOf("&c")) >= 0)
        {
          int c = Integer.parseInt(sub.substring(tagIndex + 2, tagIndex + 3));
          UiRenderer.setRgbColor(GameCanvas.graphics, palette[c]);
          offset = tagIndex + 3;
          if ((offset2 = sub.substring(offset).indexOf("&c")) >= 0) {
            segment = sub.substring(offset, offset + offset2);
            end = start + offset + offset2;
          } else {
            segment = sub.substring(offset);
          }
        } else {
          segment = sub;
        }
        UiRenderer.drawText(GameCanvas.graphics, segment, x, y, 20);
        // A line cut for width returns end without skipping a character, so the next call starts
        // at the cut.
        return end;
      }
      end--;
    } while (true);
  }

  final void measureLine(int[] out, TextBuilder text, int i, int maxWidth) {
    String str = text.text;

    findLineBreak(out, str, 0, maxWidth);
  }

  /**
   * A newline (char 10) after index 0 whose line fits gives its index and width. Otherwise
   * characters are added until the width reaches maxWidth, giving that index and the width before
   * it. If the width never reaches maxWidth, out[1] stays at start with the full width. Only -1
   * becomes a 300 pixel limit.
   */
  private static void findLineBreak(int[] out, String str, int start, int maxWidth) {
    int width = 0;
    if (maxWidth == -1) maxWidth = 300;
    int len = str.length();int end = start + 1;
    int newline;
    if ((newline = str.indexOf(10, start)) > 0 && (width = UiRenderer.textWidth(str.substring(start, newline))) < maxWidth) {
      out[0] = width;
      out[1] = newline;
      return;
    }

    while (end <= len) {
      int prevWidth = width;
      if ((width = UiRenderer.textWidth(str.substring(start, end))) >= maxWidth) {
        start = end;
        width = prevWidth;
        break;
      }
      end++;
    }

    out[0] = width;
    out[1] = start;
  }

  /**
   * The measured width only aligns the line; drawLine decides where drawing stops.
   */
  final int drawLineAt(TextBuilder text, int length, int start, int x, int y, int maxWidth, int anchor) {
    String str = text.text;int[] out = new int[2];
    findLineBreak(out, str, start, maxWidth);

    int[] coords = UiRenderer.alignCoords(x, y, out[0], lineSpacing, anchor);
    int gx = coords[0];int gy = coords[1];

    return drawLine(str, start, gx, gy, maxWidth);
  }

  /**
   * Draws from offset 0 with anchor 4, left-aligned, and returns drawLine's resume offset.
   */
  final int measureLineWidth(TextBuilder text, int offset, int x, int y, int maxWidth, int anchor) {
    String str = text.text;
    TextBuilder copy = new TextBuilder(str);

    int end = drawLineAt(copy, str.length(), 0, x, y, maxWidth, 4);

    return end;
  }

  static void resetColor(int savedColor) { UiRenderer.setDrawColor(12761773); }

  final void drawParagraph(String text, int x, int y, int maxWidth, int spacing, int flags, int highlightWidth, int anchor)
  {
    TextBlock layout = wrapText(new TextBlock(), maxWidth, 2, text);
    int n = text.length();int width = maxWidth;
    if (maxWidth < 0) width = layout.width;

    int[] coords = UiRenderer.alignCoords(x, y, layout.width, layout.height, anchor);
    int gx = coords[0];int gy = coords[1];int offset = 0;
    // shadow pass one pixel to the right, then the text itself
    UiRenderer.setDrawColor(0);
    while (offset < n) {
      // Each drawLine call moves down a row, even one that stops at a colour tag, and a tag
      // overrides the shadow colour.
      offset = drawLine(text, offset, gx + 1, gy, width);
      gy += lineSpacing + 2;
    }gy = coords[1];
    UiRenderer.setDrawColor(flags);
    offset = 0;

    while (offset < n) {
      offset = drawLine(text, offset, gx, gy, width);
      gy += lineSpacing + 2;
    }
  }

  static int drawSegment(String str, int offset, int gx, int gy, int width) {
    offset = drawLine(str, offset, gx, gy, width);

    return offset;
  }

  /**
   * Splits the first end characters into runs at &c tags and draws them 2 pixels apart, returning
   * the x after the last gap. "&c2AB&c5C" gives "AB" in palette[2] and "C" in palette[5]. A
   * positive clipWidth clips to clipWidth - 3 by lineSpacing and then restores the saved
   * SpriteCanvas clip.
   */
  final int drawColoredText(String text, int maxLen, int end, int x, int y, int clipX, int clipY, int clipWidth)
  {
    String sub = text.substring(0, end);
    int idx = 0;int more = 1;int count = 0;
    // a first run with no tag before it keeps the current colour
    this.runColors[0] = -1;
    while (more != 0) {
      if ((idx = sub.indexOf("&c", 0)) >= 0) {
        if (idx == 0) {
          this.runColors[count] = Integer.parseInt(sub.substring(idx + 2, idx + 3));
          sub = sub.substring(idx + 3);
        } else {
          this.runTexts[count] = sub.substring(0, idx);
          count++;
          sub = sub.substring(idx);
        }
      } else {
        this.runTexts[count] = sub;
        count++;
        more = 0;
      }
    }

    int clipLeft = SpriteCanvas.instance.clip.left;
    int clipTop = SpriteCanvas.instance.clip.top;
    int clipRight = SpriteCanvas.instance.clip.right;
    int clipBottom = SpriteCanvas.instance.clip.bottom;

    if (clipWidth > 0) {
      UiRenderer.setClipRect(GameCanvas.graphics, clipX, clipY, clipWidth - 3, lineSpacing);
    }

    int currentX = x;

    for (int i = 0; i < count; i++)
    {
      if (this.runColors[i] >= 0)
      {
        UiRenderer.setDrawColor(palette[this.runColors[i]]);
      }
      UiRenderer.drawText(GameCanvas.graphics, this.runTexts[i], currentX, y, 20);
      currentX += UiRenderer.textWidth(this.runTexts[i]) + 2;
    }
    if (clipWidth > 0) {
      UiRenderer.setClipRect(GameCanvas.graphics, clipLeft, clipTop, clipRight, clipBottom);
    }
    return currentX;
  }
}
