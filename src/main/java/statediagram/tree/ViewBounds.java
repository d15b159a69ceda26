/*
 * Mutable holder for a view's size, origin and cell dimensions, all set in one setGeometry call.
 */
package statediagram.tree;

import java.awt.Dimension;

public class ViewBounds {

	public int originX;
	public int originY;
	public int cellWidth;
	public int cellHeight;
	public Dimension size;

public void setGeometry(Dimension size, int originX, int originY, int cellWidth, int cellHeight) {
		
		this.size = size;
		this.originX = originX;
		this.originY = originY;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		
	}
	
}
