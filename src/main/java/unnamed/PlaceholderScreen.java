package unnamed;

final class PlaceholderScreen extends Bootstrap {
}
