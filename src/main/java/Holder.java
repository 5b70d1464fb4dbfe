/**
 * Plain mutable box for passing one entity by reference.
 */
final class Holder {

  Entity data;
}
