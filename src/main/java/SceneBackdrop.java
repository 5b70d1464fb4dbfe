/**
 * A full-screen box holding a scene's backdrop image, an overlay image with its position and a
 * fill colour; centerX and centerY place the backdrop, and write and read save and restore this
 * state, storing each image by its id behind a presence flag.
 */
public final class SceneBackdrop extends Box {
  SpriteCanvas backdropImage;
  SpriteCanvas overlayImage;
  int overlayX;
  int overlayY;
  int fillColor;

  public SceneBackdrop() {
    setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    this.fillColor = 0;
    this.backdropImage = null;
    this.overlayImage = null;
  }

  final int centerX() {
    int val = 0;
    // Centres the image across the screen, e.g. screen 240 and image 200 give 20; without an image
    // the offset is 0.
    if (this.backdropImage != null) val = (GameCanvas.screenWidth - this.backdropImage.width) / 2;
    return val;
  }

  /**
   * With screen height 320 and a 200-pixel image, the top is (320 - 200 - 55) / 2 = 32.
   */
  final int centerY() {
    int val = 0;
    // 55 pixels are reserved below the image, so the backdrop image is centred in the remaining height.
    if (this.backdropImage != null) val = (GameCanvas.screenHeight - this.backdropImage.height - 55) / 2;
    return val;
  }

  final void write(ByteWriter out) {
    super.write(out);
    out.writeInt(this.overlayX);
    out.writeInt(this.overlayY);
    out.writeInt(this.fillColor);

    // The id follows only when the flag is true, so read must take the flag first, in this same
    // order.
    if (out.writeBoolean(this.backdropImage != null)) out.writeInt(this.backdropImage.imageId);

    if (out.writeBoolean(this.overlayImage != null)) out.writeInt(this.overlayImage.imageId);
  }

  /**
   * Fields are read back in exactly the order write stored them; an absent image stays null.
   */
  final void read(ByteReader in) {
    super.read(in);
    this.overlayX = in.readInt();
    this.overlayY = in.readInt();
    this.fillColor = in.readInt();
    int imageId = 0;
    this.backdropImage = null;
    if (in.readBoolean()) {
      imageId = in.readInt();
      this.backdropImage = UiRenderer.createSprite(imageId);
    }
    this.overlayImage = null;
    if (in.readBoolean()) {
      imageId = in.readInt();
      this.overlayImage = UiRenderer.createSprite(imageId);
    }
  }
}
