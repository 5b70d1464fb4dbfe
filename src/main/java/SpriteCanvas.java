/*
 * Wraps an LCDUI Image and Graphics pair as a drawing surface, with the static instance standing
 * for the screen and its clip bounding screen drawing. init builds that instance from UiRenderer's
 * screen size and GameCanvas.graphics. Other instances are buffers from createBuffer or images
 * from loadImage, drawn onto the screen by drawRegion, drawAligned, drawAt or blit. Fills and
 * gradients go through drawFill, which fills solid or through an alpha rectangle depending on the
 * static mode that setState chooses. setState returns the previous BlendState so that applyState
 * can restore it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteCanvas {

	/**
	 * Alpha pair set by setState case 1 from a percentage: value 40 gives fadeIn 102 and fadeOut
	 * 153.
	 */
	private static int fadeIn = 0;
	private static int fadeOut = 0;
	/**
	 * Mutated in place by setState, and getState returns this same object, so holders of it see
	 * later changes.
	 */
	private static BlendState transition = new BlendState(0, 100);
	static SpriteCanvas instance = null;
	/**
	 * Current fill color, shared by drawFill and fillIfVisible; gradientFill overwrites it once
	 * per line it draws.
	 */
	private static int color = 0xFFFFFF;

	Rect clip = new Rect();
	Image image = null;

	Graphics graphics = null;
	int width;
	int height;
	int imageId;

	/**
	 * Paired by index with targetRegions: for a canvas with imageId 0x40E, a requested region
	 * equal to sourceRegions[i] is drawn from targetRegions[i]. Both arrays hold eight entries.
	 */
	private Box[] sourceRegions = { new Box(0, 0, 16, 10), new Box(16, 0, 16,  
			10), new Box(32, 0, 18, 10), new Box(50, 0, 24, 10), new Box(0, 
			10, 7, 9), new Box(7, 10, 7, 9), new Box(14, 10, 32, 9), new Box(46, 
			10, 28, 6), };
	private Box[] targetRegions = { new Box(0, 0, 23, 12), new Box(24, 0, 23, 
			12), new Box(48, 0, 23, 12), new Box(73, 0, 46, 12), new Box(0, 12, 
			11, 12), new Box(12, 12, 12, 12), new Box(24, 12, 48, 12), new Box(
			72, 12, 23, 12), };

	/**
	 * 0 makes drawFill fill solid, 1 makes it use drawAlphaRectAt; setState sets 1 for every state
	 * except 0.
	 */
	private static int mode = 0;
	private static int transitionType = 0;
	private static int pendingCount = 0;

	static void normalize(Rect r) {
		if (r.left > r.right) {
			int tmp = r.left; r.left = r.right; r.right = tmp;
		}
		if (r.top > r.bottom) {
			int tmp = r.top; r.top = r.bottom; r.bottom = tmp;
		}
	}

	static int width(Rect r) {
		return r.right - r.left;
	}

	static int centerX(Rect r) {
		return r.left + (r.right - r.left) / 2;
	}

	static int height(Rect r) {
		return r.bottom - r.top;
	}

	static BlendState getState() {
		return transition;
	}

	/**
	 * rect is {x, y, w, h}, trimmed in place to the edges; for example {-5, 0, 20, 10} with left 0
	 * becomes {0, 0, 15, 10}. Returns false when no width or height remains.
	 */
	private static boolean clipRect(int[] rect, int left, int top, int right, 
			int bottom) {
		int dx;

		if ((dx = rect[0] - left) < 0) {
			rect[2] += dx; rect[0] = left;
		}

		int dy;

		if ((dy = rect[1] - top) < 0) {
			rect[3] += dy; rect[1] = top;
		}

		int overX;

		if ((overX = (rect[0] + rect[2]) - right) > 0) {
			rect[2] -= overX;
		}

		int overY;

		if ((overY = (rect[1] + rect[3]) - bottom) > 0) {
			rect[3] -= overY;
		}

		if (rect[2] <= 0) return false;
		if (rect[3] <= 0) return false;
		return true;
	}

	static void init() {
		(SpriteCanvas.instance = new SpriteCanvas()).width = UiRenderer.screenWidth;
		SpriteCanvas.instance.height = UiRenderer.screenHeight;

		SpriteCanvas.instance.image = null;
		SpriteCanvas.instance.graphics = GameCanvas.graphics;
		GameCanvas.graphics = SpriteCanvas.instance.graphics;
		SpriteCanvas.instance.clip.left = 0;
		SpriteCanvas.instance.clip.top = 0;
		// The clip starts very large and is then cut down to the screen size.
		SpriteCanvas.instance.clip.right = 0x7FFF;
		SpriteCanvas.instance.clip.bottom = 0x7FFF;

		if (UiRenderer.screenWidth < SpriteCanvas.instance.clip.right) {
			SpriteCanvas.instance.clip.right = UiRenderer.screenWidth;
		}

		if (UiRenderer.screenHeight < SpriteCanvas.instance.clip.bottom) {
			SpriteCanvas.instance.clip.bottom = UiRenderer.screenHeight;
		}
	}

	/**
	 * Negative x or y is pinned to 0 after right and bottom are computed, so x -4 with w 10 gives
	 * left 0 and right 6. Returns the shared clip object itself, not a copy.
	 */
	static Rect setClip(int x, int y, int w, int h) {
		SpriteCanvas.instance.clip.left = x; SpriteCanvas.instance.clip.top = y;
		SpriteCanvas.instance.clip.right = x + w; SpriteCanvas.instance.clip.bottom = y + 
				h;
		if (x < 0) SpriteCanvas.instance.clip.left = 0;
		if (y < 0) SpriteCanvas.instance.clip.top = 0;

		if (UiRenderer.screenWidth < SpriteCanvas.instance.clip.right) {
			SpriteCanvas.instance.clip.right = UiRenderer.screenWidth;
		}

		if (UiRenderer.screenHeight < SpriteCanvas.instance.clip.bottom) {
			SpriteCanvas.instance.clip.bottom = UiRenderer.screenHeight;
		}

		return SpriteCanvas.instance.clip;
	}

	static Rect copyClip(Rect r) {
		return setClip(r.left, r.top, r.right - r.left, r.bottom - r.top);
	}

	/**
	 * Sets both the shared fill color and this canvas's graphics color.
	 */
	final void setColor(int rgb) {
		SpriteCanvas.color = rgb; UiRenderer.setRgbColor(graphics, SpriteCanvas.color);
	}

	public SpriteCanvas() {
		image = null; graphics = null; width = 0; height = 0; imageId = 0xFFFF;
	}

	final void release() {
		image = null; graphics = null;
	}

	final void createBuffer(int w, int h) {
		try {
			image = Image.createImage(w, h);
			graphics = image.getGraphics();
			// Fills the new buffer with one fixed color so it starts uniform.
			UiRenderer.setRgbColor(graphics, 16711935);
			UiRenderer.fillRect(graphics, 0, 0, w, h);
			width = w;
			height = h;
		} catch (Exception ex) {
			// The exception is printed and swallowed, so width and height keep their old values on
			// failure.
			ex.printStackTrace();
		}
	}

	/**
	 * Draws a region of this canvas onto the screen instance at x, y. Clipping moves the source
	 * origin by the same amount as the destination: x -3 with clip left 0 gives srcX + 3, w - 3
	 * and drawX 0. Returns false only when the region is clipped away entirely.
	 */
	final boolean drawRegion(int x, int y, int srcX, int srcY, int w, int h) {
		int srcYv = srcY, srcXv = srcX, srcHv = h, srcWv = w;
		int drawY = y, drawX = x;
		SpriteCanvas dest = SpriteCanvas.instance;
		SpriteCanvas src = this;
		// dest is always the screen instance, so this clip block always runs.
		if (dest.equals(SpriteCanvas.instance)) {
			int clipLeft = SpriteCanvas.instance.clip.left, clipTop = SpriteCanvas.instance.clip.top;
			int clipRight = SpriteCanvas.instance.clip.right, clipBottom = SpriteCanvas.instance.clip.bottom;
			int[] pos = { drawX, drawY };
			int[] size = { srcXv, srcYv, srcWv, srcHv };
			{
				int dx;

				if ((dx = pos[0] - clipLeft) < 0) {
					size[0] -= dx; size[2] += dx; pos[0] = clipLeft;
				}

			}
			{
				int dy;

				if ((dy = pos[1] - clipTop) < 0) {
					size[1] -= dy; size[3] += dy; pos[1] = clipTop;
				}

			}
			{
				int overX;

				if ((overX = (pos[0] + size[2]) - clipRight) > 0) {
					size[2] -= overX;
				}

			}
			{
				int overY;

				if ((overY = (pos[1] + size[3]) - clipBottom) > 0) {
					size[3] -= overY;
				}

			}
			if (size[2] <= 0 || size[3] <= 0) return false;
			drawX = pos[0]; drawY = pos[1]; srcXv = size[0]; srcYv = size[1];
			srcWv = size[2]; srcHv = size[3];
			// Drawing the screen onto itself copies the whole screen area to drawX, drawY,
			// ignoring the clipped source region.
			if (src.equals(SpriteCanvas.instance)) {
				src.graphics.copyArea(0, 0, src.width, src.height, drawX, drawY, Graphics.TOP | Graphics.LEFT);
				return true;
			}
		}

		// Source regions are remapped only for canvases whose imageId is 0x409 or 0x40E. The
		// default imageId 0xFFFF leaves the region unchanged.
		if (src.imageId == 0x409) {
			// Three regions at y 10 are widened to 23 pixels, and the second also moves the
			// destination one pixel left.
			if (srcXv == 0 && srcYv == 10 && srcWv == 16) {
				srcWv = 23;
			} else if (srcXv == 16 && srcYv == 10 && srcWv == 18) {
				drawX--; srcXv = 24; srcWv = 23;
			} else if (srcXv == 34 && srcYv == 10 && srcWv == 16) {
				srcXv = 48; srcWv = 23;
			}
		} else if (src.imageId == 0x40E) {

			// The first exact match is replaced; index 0 also moves the destination 2 pixels left,
			// and indices 4 to 7 move it 2 pixels up. For example, (16, 0, 16, 10) at index 1
			// becomes (24, 0, 23, 12) with no shift.
			for (int idx = 0; idx < src.sourceRegions.length; idx++) {
				if (src.sourceRegions[idx].x == srcXv && src.sourceRegions[idx].y == 
						srcYv && src.sourceRegions[idx].width == srcWv
						&& src.sourceRegions[idx].height == srcHv) {
					srcXv = src.targetRegions[idx].x;
					srcYv = src.targetRegions[idx].y;
					srcWv = src.targetRegions[idx].width;
					srcHv = src.targetRegions[idx].height;
					if (idx == 0) {
						drawX -= 2;
					} else if (idx >= 4) {
						drawY -= 2;
					}

					break;
				}
			}
		}

		// Anchor 20 is Graphics.TOP | Graphics.LEFT.
		UiRenderer.drawSprite(dest.graphics, drawX, drawY, src, srcXv, srcYv, srcWv, 
				srcHv, 20);
		return true;
	}

	/**
	 * Flag bits follow the LCDUI anchors, with RIGHT 8, HCENTER 1, BOTTOM 32 and VCENTER 2; right
	 * and bottom take priority. For example, width 40, flag 1 and x 100 give dx 80.
	 */
	final void drawAligned(int x, int y, int flags) {
		int dx = x, dy = y;

		if ((flags & 8) > 0) {
			dx = x - width;
		} else if ((flags & 1) > 0) {
			dx = x - (width / 2);
		}

		if ((flags & 32) > 0) {
			dy = y - height;
		} else if ((flags & 2) > 0) {
			dy = y - (height / 2);
		}

		drawRegion(dx, dy, 0, 0, width, height);
	}

	/**
	 * Only sets the graphics color and draws nothing. It does so when dest is not the screen, or
	 * when the point lies inside the clip, whose right and bottom edges are exclusive.
	 */
	static void fillIfVisible(SpriteCanvas dest, int x, int y) {
		if (!(dest.equals(SpriteCanvas.instance)) || !(x < SpriteCanvas.instance.clip.left 
				|| SpriteCanvas.instance.clip.right <= x || y < SpriteCanvas.instance.clip.top 
				|| SpriteCanvas.instance.clip.bottom <= y)) {
			UiRenderer.setRgbColor(dest.graphics, SpriteCanvas.color);
		}
	}

	static void gradientFill(SpriteCanvas dest, int x, int y, int width, int height, 
			int colorA, int colorB, int type) {
		// Types 0 and 2 become 1 and 3 with the colors swapped. Type 1 draws one-pixel rows from
		// top to bottom, type 3 draws one-pixel columns from left to right, and any other type
		// draws nothing.
		if (type == 0 || type == 2) {
			int tmp = colorA; colorA = colorB; colorB = tmp; type++;
		}

		int startColor = colorA, endColor = colorB;
		// Channels stay in place, masked but unshifted. Red uses long arithmetic because a red
		// delta near 0xFF0000 times a few hundred steps overflows int.
		int rStart = startColor & 0xFF0000, gStart = startColor & 0xFF00, bStart = 
				startColor & 0xFF;
		int rDelta = (endColor & 0xFF0000) - rStart, gDelta = (endColor & 0xFF00) - 
				gStart, bDelta = (endColor & 0xFF) - bStart;
		int step = 0;

		if (type == 1) {

			while (step < height) {
				// step is incremented before use, so the last line reaches exactly endColor and
				// startColor itself is never drawn. A height of 0 draws nothing and never divides.
				step++;
				SpriteCanvas.color = (int) ((rStart + (long) rDelta * step / height) & 0xFF0000) |

				((gStart + gDelta * step / height) & 0xFF00) |

				((bStart + bDelta * step / height) & 0xFF);
				drawFill(dest, x, y++, width, 1);
			}
		} else if (type == 3) {

			while (step < width) {
				step++;
				SpriteCanvas.color = (int) ((rStart + (long) rDelta * step / width) & 0xFF0000) |

				((gStart + gDelta * step / width) & 0xFF00) |

				((bStart + bDelta * step / width) & 0xFF);
				drawFill(dest, x++, y, 1, height);
			}
		}

	}

	private static void drawFill(SpriteCanvas dest, int x, int y, int w, int h) {
		if (mode == 0) {
			{
				// Bounds are the screen clip for the screen instance and the full buffer size for
				// any other canvas.
				int left, top, right, bottom;
				if (dest.equals(SpriteCanvas.instance)) {
					left = SpriteCanvas.instance.clip.left;
					top = SpriteCanvas.instance.clip.top;
					right = SpriteCanvas.instance.clip.right;
					bottom = SpriteCanvas.instance.clip.bottom;
				} else {
					left = 0;
					top = 0;
					right = dest.width;
					bottom = dest.height;
				}

				int[] rect;
				if (clipRect(rect = new int[] { x, y, w, h }, left, top, right, bottom)) {
					int rgb = SpriteCanvas.color;
					UiRenderer.setRgbColor(dest.graphics, rgb);
					UiRenderer.fillRect(dest.graphics, rect[0], rect[1], rect[2], rect[3]);
				}

			}
		} else if (mode == 1) {
			{
				int left, top, right, bottom;
				if (dest.equals(SpriteCanvas.instance)) {
					left = SpriteCanvas.instance.clip.left;
					top = SpriteCanvas.instance.clip.top;
					right = SpriteCanvas.instance.clip.right;
					bottom = SpriteCanvas.instance.clip.bottom;
				} else {
					left = 0;
					top = 0;
					right = dest.width;
					bottom = dest.height;
				}

				int[] rect;
				if (clipRect(rect = new int[] { x, y, w, h }, left, top, right, bottom)) {
					int rgb = SpriteCanvas.color;
					// The blend chosen by setState is applied before the alpha rectangle is drawn.
					UiRenderer.setImageMode(SpriteCanvas.transitionType, 0);
					UiRenderer.drawAlphaRectAt(dest.graphics, rect[0], rect[1], rect[2], 
							rect[3], rgb, 0);
				}

			}
		}

	}

	private static void setFade(int value) {
		// Converts a percentage to alpha: 100 gives 0, 0 gives 255 and 25 gives 191.
		UiRenderer.setImageMode(-1, ((100 - value) * 255) / 100);
	}

	static BlendState setState(int state, int value) {
		// The previous state is copied before any change so that the caller can restore it through
		// applyState.
		BlendState prev = new BlendState(SpriteCanvas.transition.mode, SpriteCanvas.transition.value);
		do {
			SpriteCanvas.transition.mode = state;
			SpriteCanvas.transition.value = value;
			SpriteCanvas.mode = 1;
			switch (state) {
			case 0:
				SpriteCanvas.transitionType = 0;
				SpriteCanvas.mode = 0;
				UiRenderer.setImageMode(0, 0);
				break;
			case 1:
				// A negative value only records the state. A value of 100 or more loops back as
				// state 0 with value 0, which turns blending off. For example, value 40 gives
				// image mode 1 with alpha 153.
				if (value >=0 ) {
					if(value >= 100){
						value = 0; state = 0; continue;
					}
					
					SpriteCanvas.fadeIn = (value * 255) / 100;
					SpriteCanvas.fadeOut = (255 - SpriteCanvas.fadeIn);
					UiRenderer.setImageMode(1, SpriteCanvas.fadeOut);
					SpriteCanvas.transitionType = 1;
				}
				break;
			case 2:
				SpriteCanvas.transitionType = 2; setFade(value); UiRenderer.setImageMode(2, -1);
				break;
			case 3:
				SpriteCanvas.transitionType = 3; setFade(value); UiRenderer.setImageMode(3, -1);
				break;
			case 4:
				SpriteCanvas.transitionType = 4; setFade(value); UiRenderer.setImageMode(4, -1);
				break;
			// States 5 and unknown values leave mode at 1, so fills still go through the alpha
			// path.
			case 5:
				SpriteCanvas.transitionType = 0;
				break;
			case 6:
				SpriteCanvas.transitionType = 0; UiRenderer.setImageMode(6, -1);
				break;
			}
			return prev;
		} while (true);
	}

	static BlendState applyState(BlendState s) {
		return setState(s.mode, s.value);
	}

	/**
	 * Does no clipping of its own; it only skips empty sizes.
	 */
	static void blit(SpriteCanvas src, SpriteCanvas dest, int x, int y, int w, 
			int h, int srcX, int srcY) {
		if (w <= 0) return;
		if (h <= 0) return;
		UiRenderer.drawSprite(dest.graphics, x, y, src, srcX, srcY, w, h, 20);
	}

	final void loadImage(int id) {
		// The resource is named by the decimal id, so id 12 loads "12"; imageId is not changed
		// here.
		byte[] data = UiRenderer.loadResource(new StringBuffer().append(id).toString());
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	/**
	 * Draws the whole canvas with its top-left at x, y, the same as drawAligned with flags 0.
	 */
	final void drawAt(int x, int y) {
		drawRegion(x, y, 0, 0, width, height);
	}
}
