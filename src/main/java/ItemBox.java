/**
 * Full-screen box holding up to two sprites, saved by their locale id and not by their pixels.
 */
public final class ItemBox extends Rect2 {
  SpriteCanvas headItem;
  SpriteCanvas tailItem;
  int posX;
  int posY;
  int flags;

  public ItemBox() {
    setBounds(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    this.flags = 0;
    this.headItem = null;
    this.tailItem = null;
  }

  final int centerX() {
    int val = 0;
    if (this.headItem != null) val = (GameCanvas.screenWidth - this.headItem.width) / 2;
    return val;
  }

  final int centerY() {
    int val = 0;
    // 55 pixels are reserved below the item, so the head item is centred in the remaining height.
    if (this.headItem != null) val = (GameCanvas.screenHeight - this.headItem.height - 55) / 2;
    return val;
  }

  final void write(ByteWriter out) {
    super.write(out);
    out.writeInt(this.posX);
    out.writeInt(this.posY);
    out.writeInt(this.flags);

    // A presence flag comes before each id; read must consume the fields in exactly this order.
    if (out.writeBoolean(this.headItem != null)) out.writeInt(this.headItem.locale);

    if (out.writeBoolean(this.tailItem != null)) out.writeInt(this.tailItem.locale);
  }

  final void read(ByteReader in) {
    super.read(in);
    this.posX = in.readInt();
    this.posY = in.readInt();
    this.flags = in.readInt();
    int loc = 0;
    // Sprites are recreated from the stored id, or set to null when the flag is false.
    this.headItem = null;
    if (in.readBoolean()) {
      loc = in.readInt();
      this.headItem = UiRenderer.createSprite(loc);
    }
    this.tailItem = null;
    if (in.readBoolean()) {
      loc = in.readInt();
      this.tailItem = UiRenderer.createSprite(loc);
    }
  }
}
