package kd.fi.bcm.common.util;

/**
 * Cell references such as "B5": the letters give the column, the digits the row; both become 0-based.
 */
public class ExcelUtils {

	public static Point pos2Point(String pos) {
		return new Point(pos2X(pos), pos2Y(pos));
	}

	public static int pos2X(String pos) {
		int x = 0;
		for (char c : pos.trim().toUpperCase().toCharArray()) {
			if (Character.isLetter(c)) {
				x = x * 26 + (c - 'A' + 1);
			}
		}
		return x - 1;
	}

	public static int pos2Y(String pos) {
		return Integer.parseInt(pos.trim().replaceAll("[^0-9]", "")) - 1;
	}
}
