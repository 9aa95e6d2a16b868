package kd.fi.bcm.spread.domain.view;

import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;

/**
 * The report sheet model: the workbook, the common filter and the data areas.
 */
public class SpreadManager {

	private final Book book = new Book();
	private final Filter filter = new Filter();
	private final AreaManager areaManager = new AreaManager();
	private boolean sheetOnlyRead;

	public Book getBook() {
		return book;
	}

	public Filter getFilter() {
		return filter;
	}

	public AreaManager getAreaManager() {
		return areaManager;
	}

	public boolean isSheetOnlyRead() {
		return sheetOnlyRead;
	}

	public void setSheetOnlyRead(boolean sheetOnlyRead) {
		this.sheetOnlyRead = sheetOnlyRead;
	}

	/**
	 * The column of an extension area's source-org column: the header cell (the row above the area) that
	 * names "Entity"; -1 when there is none.
	 */
	public Integer getExtEntityHeadCol(PositionInfo pos) {
		RangeModel range = new RangeModel(pos.getAreaRange());
		for (Cell cell : book.getSheet(0).getRow(Math.max(range.getY_start() - 1, 0))) {
			if (cell.getCol() >= range.getX_start() && cell.getCol() <= range.getX_end() && "Entity".equals(cell.getEXTColNumber())) {
				return cell.getCol();
			}
		}
		return -1;
	}
}
