/**
 * Three lists plus a label; the fields start null.
 * GameState2.connection: the shop stock and orders (Audio), the world-map areas (MapScreen2,
 * saved by GameState2) and the shop title.
 */
final class ItemSet {
    VectorList primaryList;
    VectorList secondaryList;
    VectorList areas;

    TextBuilder pendingText;

    ItemSet() {
    }
}
