/**
 * Fixed pixel geometry for a bottom bar and a centred panel, derived from Layout's screen size; at
 * the default 320×240 the bar runs from y 180 to 220 starting at x 10, and the panel is 240×120 at
 * (40, 60) under a title bar at y 40.
 */
interface BarLayout {

    int innerWidthMargin = Layout.screenWidth - 20;
    int topBarY = Layout.screenHeight - 60;
    int bottomBarY = Layout.screenHeight - 20;
    int barLeftX = (Layout.screenWidth - innerWidthMargin) >> 1;
    int barHeight = bottomBarY - topBarY;
    int innerBarHeight = bottomBarY - topBarY - 10 - 20;
    int barRightX = Layout.screenWidth - 30;
    int midY = Layout.screenHeight >> 1;
    int barInsetX = (Layout.screenWidth - barRightX) >> 1;
    /**
     * The in-game option panel, centred, with its 20-pixel title bar right above it.
     */
    int panelWidth = Layout.screenWidth - 80;
    int panelHeight = Layout.screenHeight >> 1;
    int panelX = (Layout.screenWidth - panelWidth) >> 1;
    int panelY = (Layout.screenHeight - panelHeight) >> 1;
    int titleBarY = panelY - 20;
}
