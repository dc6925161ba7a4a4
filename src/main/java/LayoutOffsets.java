/**
 * Derives panel and margin offsets from ScreenLayout's screen size, where subtraction binds before
 * the shift. At 176 by 220, centeredLeft is (176-156)>>1 = 10, footerGap is 200-160 = 40 and
 * footerInnerGap is 40-30 = 10.
 */
interface LayoutOffsets {

	int wideMargin = ScreenLayout.screenWidth - 20;
	int bottomPanelTop = ScreenLayout.screenHeight - 60;
	int footerTop = ScreenLayout.screenHeight - 20;
	int centeredLeft = ScreenLayout.screenWidth - wideMargin >> 1;
	int footerGap = footerTop - bottomPanelTop;
	int footerInnerGap = (footerTop - bottomPanelTop) - 10 - 20;
	int rightMargin = ScreenLayout.screenWidth - 30;
	int centerY = ScreenLayout.screenHeight >> 1;
	int centeredX = ScreenLayout.screenWidth - rightMargin >> 1;
}
