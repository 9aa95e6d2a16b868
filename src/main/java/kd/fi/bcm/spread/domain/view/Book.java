/*
 * A workbook that starts with one sheet; getSheet throws for an index outside the list.
 */
package kd.fi.bcm.spread.domain.view;

import java.util.ArrayList;
import java.util.List;

public class Book {

	private final List<Sheet> sheets = new ArrayList<>(List.of(new Sheet()));

	public Sheet getSheet(int index) {
		return sheets.get(index);
	}
}
