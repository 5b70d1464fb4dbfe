/**
 * Plain mutable box for passing one entity, and a cell that goes with it, by reference.
 */
final class Holder {

  Entity entity;

  /** The cell that goes with the entity: for a unit's move, the tile it would strike from. */
  ShortPoint point = new ShortPoint(0, 0);
}
