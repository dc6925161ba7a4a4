/**
 * Screen geometry and tuning tables read once from PortraitScreen when the interface is
 * initialized. Later changes to PortraitScreen's fields do not reach these constants. Halves use
 * shifts: 176>>1 = 88 and 220>>1 = 110. titleBaseline is 88+15 = 103, and bottomInset is 220-3 =
 * 217. directions holds eight x,y pairs, each component being -1, 0 or 1. computeButtonSizes
 * returns the fixed array {225, 105, 75, 127, 225}.
 */
public interface ScreenLayout {

	int screenWidth = PortraitScreen.width;
	int screenHeight = PortraitScreen.height;
	int halfScreenWidth = screenWidth >> 1;
	int halfScreenHeight = screenHeight >> 1;
	int canvasWidth = screenWidth;
	int canvasHeight = screenHeight;
	int viewWidth = canvasWidth;
	int viewHeight = canvasHeight;
	int halfViewWidth = viewWidth >> 1;
	int halfViewHeight = viewHeight >> 1;
	int titleBaseline = computeTitleBaseline();

	int[] xPositions = { 40, 88, 138 };
	int[] yPositions = { 67, 64, 67 };
	int[] yOffsets = { 48, 86, 135 };
	int[] tints = { 0xb8, 0xab, 0xaf };
	int bottomInset = screenHeight - 3;
	int[] directions = new int[] { 1, 0, 1, -1, 0, -1, -1, -1, -1, 0, -1, 1, 0, 1, 1, 1 };
	int[] buttonSizes = computeButtonSizes();
	int[] speeds = new int[] { 142, 120, 97, 82, 82 };
	int[] durations = new int[] { 4608, 2048, 2048, 2048, 3072 };
	int[] delays = new int[] { 0, 500, 500, 200, 0 };
	int[] widths = new int[] { 90, 75, 105, 90 };
	int[] heights = new int[] { 75, 90, 90, 75 };
	int[] alphas = new int[] { 0xf00, 0xf00, 0xf00, 0xf00 };
	int[] timeouts = new int[] { 100, 800, 500, 500 };

	static int computeTitleBaseline() {
		int[] palette = new int[] { 0xff000000, 0xffff0000, 0xffffffff };
		return halfScreenWidth + 0xf;
	}

	static int[] computeButtonSizes() {
		int[] table = new int[] { 2, 30, 128, 0, 30, 128, 0, 50, 128, 1, 70, 55, 3, 0, 0 };
		return new int[] { 225, 105, 75, 127, 225 };
	}
}
