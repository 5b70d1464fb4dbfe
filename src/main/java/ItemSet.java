/**
 * Three lists plus a label; the fields start null.
 * GameSession.sharedLists: the shop stock and orders (ShopState), the world-map areas (WorldMapScreen,
 * saved by GameSession) and the shop title.
 */
final class ItemSet {
    VectorList primaryList;
    VectorList secondaryList;
    VectorList areas;

    TextBuilder pendingText;

    ItemSet() {
    }
}
