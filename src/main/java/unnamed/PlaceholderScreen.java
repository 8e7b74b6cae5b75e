package unnamed;

final class PlaceholderScreen extends MessengerConnectionBase {
}
