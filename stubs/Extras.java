/**
 * Stand-in for the extras portal that the game links against: a separate, online module that
 * offers extra content from the main menu and the credits. It cannot be had here; it reports
 * itself as available, so the game lists its entries and runs its own code up to the portal's
 * screen, which MessageScreen stands in for.
 */
final class Extras {

    static boolean isAvailable() {
        return true;
    }
}
