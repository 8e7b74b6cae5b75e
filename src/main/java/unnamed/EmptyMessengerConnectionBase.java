/*
 * A concrete subclass that adds nothing, so MessengerConnectionBase can be instantiated.
 */
package unnamed;

final class EmptyMessengerConnectionBase extends MessengerConnectionBase {
}
