/**
 * Stand-in for the extras portal that the game links against: a separate, online module that
 * offers extra content from the main menu and the credits. It cannot be had here, so it reports
 * itself as unavailable and the game hides its entries.
 */
final class Extras {

    static boolean isAvailable() {
        return false;
    }
}
